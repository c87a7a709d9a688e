/*
 * Runs an emulator core (NESCore) on a handset canvas and builds the whole user interface around
 * it. The canvas passes itself to each core it creates. The public hooks setPixels, startFrame,
 * endFrame, readJoyPadBit, readJoyPadBit2, resetJoyPad and setPalette are never called inside this
 * class; pixels they deliver go palette-mapped into fb and out through paint. Key events reach
 * processEvent and IME results reach processIMEEvent, and both branch on mode_, the one state
 * value that also picks what paintMenu draws and which list subMenu_ holds. Settings, key
 * bindings, save names and ROM names sit at fixed offsets in scratchpad 0: the constructor reads
 * them before it builds the first core, and each change is written back piece by piece, while ROM,
 * save and cheat files go through SDbinding.
 */
import com.nttdocomo.system.ImageStore;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Frame;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.ImageEncoder;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * One instance serves as both screen and input source; loadRom swaps the core object it holds, so
 * anything the core keeps between ROMs is lost while the settings held here survive.
 */
public final class NESCanvas extends Canvas {

	//======================================================================
	//  アプリ情報/定数
	//======================================================================

	
	private final int[] nes_palette = new int[]{
			-8882056,	-14679888,	-14155592,	-10481504,	-6807432,	-5238736,	-6279168,	-8896512,
			-12036096,	-13080576,	-13079552,	-13606848,	-13610880,	-16777216,	-16777216,	-16777216,
			-5197648,	-12558088,	-12566273,	-7323408,	-2604864,	-2604960,	-2076672,	-4165632,
			-7829504,	-11493376,	-12015600,	-12017560,	-12545856,	-16777216,	-16777216,	-16777216,
			-1513240,	-10444545,	-11501313,	-6262529,	-1023745,	-40784,		-34768,		-24576,
			-1519584,	-6756352,	-9375680,	-9379696,	-10432288,	-8882056,	-16777216,	-16777216,
			-1,			-7286529,	-6244097,	-4148993,	-2051841,	-18200,		-14152,		-10080,
			-3952,		-3608448,	-6229856,	-6225976,	-6225936,	-6250336,	-16777216,	-16777216,
	};
	/**
	 * cur_palette is what setPixels indexes with each pixel byte, so pixel values must be 0..63;
	 * setPalette fills its slots with entries copied from nes_palette.
	 */
	private final int[] cur_palette = new int[64];
	{
		int r, g, b;
		// Instance initializers run in textual order, so nes_palette is already filled here; each
		// packed value is split into its low three bytes (the top byte is dropped) and replaced in
		// both arrays by the platform colour from getColorOfRGB.
		for (int i = 0; i < 64; ++i) {
			r = (nes_palette[i] >> 16) & 0xFF;
			g = (nes_palette[i] >>  8) & 0xFF;
			b = (nes_palette[i] >>  0) & 0xFF;
			cur_palette[i] = nes_palette[i] = Graphics.getColorOfRGB(r, g, b);
		}
	}

	/**
	 * Shown as-is in the info dialog from main-menu item 11.
	 */
	private static final String VERSION_STR =
			"    NemulatorPlus Ver.1.25.14b \n"+"     - Nemulator Ver.1.25c\n"+"     - FDS Ver.14b";
	/**
	 * Soft key 1 always keeps the MENU label; soft key 2 is relabelled with these strings each
	 * time mode_ changes, or cleared with null.
	 */
	private static final String SOFTKEY_ROOT_STR = "MENU";
	private static final String SOFTKEY_ROM_STR = "名称編集";
	private static final String SOFTKEY_KEYSET_STR = "設定ｸﾘｱ";
	private static final String SOFTKEY_SAVE_STR = "ﾃﾞｰﾀ削除";
	private static final String SOFTKEY_PAD_STR = "PAD設定";
	private static final String SOFTKEY_CHEAT_STR = "CHEAT";
	private static final String SOFTKEY_RESET_STR = "RESET";
	private static final String SOFTKEY_DISK_STR = "DISK交換";
	private static final String SOFTKEY_RET_STR = " 戻る ";
	private static final String SOFTKEY_EXIT_STR = " 終了 ";

	/**
	 * Stored as the first int of scratchpad 0; readSP treats any other stored value as a foreign
	 * layout and wipes the settings area, so this must change whenever the writeSP/readSP field
	 * order changes.
	 */
	private static final int VERSION = 300;
	/**
	 * The mode values are only compared in switches, so gaps in the numbering carry no meaning;
	 * every new mode needs a case in paintMenu, in keyPressMenu's select and back handling, and a
	 * way back out.
	 */
	private static final int MODE_GAME				= 1;
	private static final int MODE_MENU_ROOT			= 2;
	private static final int MODE_MENU_SAVE			= 3;
	private static final int MODE_MENU_LOAD			= 4;
	private static final int MODE_MENU_ROM			= 5;
	private static final int MODE_MENU_EXPORT		= 6;
	private static final int MODE_MENU_IMPORT		= 7;
	private static final int MODE_MENU_SETTING		= 8;
	private static final int MODE_MENU_KEYCON		= 10;
	private static final int MODE_MENU_KEYCON_SET	= 11;
	private static final int MODE_MENU_BUTTON_SET	= 12;
	private static final int MODE_MENU_MICKEY_SET	= 13;
	private static final int MODE_MENU_CHEAT_SET	= 14;
	private static final int MODE_MENU_SOFTKEY		= 15;
	private static final int MODE_MENU_ROMFILE		= 16;
	private static final int MODE_MENU_CONFIRM		= 17;
	private static final int MODE_MENU_AUDIO_SET	= 18;
	private static final int MODE_MENU_DISKSIDE		= 19;
	private static final int MODE_MENU_TOOLS		= 20;

	/**
	 * Twelve save slots map to files NO01.SAV..NO12.SAV; twelve ROM files make one page, up to 20
	 * pages (240 ROMs); SIZE_SAVE is the byte buffer used for GIF export and import of a save.
	 */
	private static final int NUM_SAVE	= 12;
	private static final int NUM_SDROM	= 12;
	private static final int MAX_SDROM_PAGE = 20;
	private static final int SIZE_SAVE	= 60000;

	/**
	 * Scratchpad layout: settings at 0..99, key bindings at 100..339 (12 entries of 20 bytes),
	 * save names at 340..839 (12 of 34 bytes), reserve at 840..999, and ROM names from 1000 at 30
	 * bytes each; the first four sizes sum to SIZE_SP_SETTING.
	 */
	private static final int SIZE_SP_OTHERS			= 100;
	private static final int SIZE_SP_KEYS			= 240;
	private static final int SIZE_SP_SAVES			= 500;
	private static final int SIZE_SP_RESERVE		= 160;
	private static final int SIZE_SP_SETTING		= 1000;
	private static final int SIZE_SAVE_NAME			= 34;
	private static final int SIZE_ROM_NAME			= 30;
	/**
	 * Each exported data block is preceded by a one-byte length, so a block can carry at most 255
	 * bytes.
	 */
	private static final int EXPORT_BLOCK_SIZE		= 0xff;

	/**
	 * Used both as the number of cheat slots and as the per-slot byte capacity of chtDat_, which
	 * is why a code's byte count must be 1..4.
	 */
	private static final int NUM_CHEAT = 4;
		
	/**
	 * The order here must match the 1-based cases in selectMenuRoot, and the row labels drawn by
	 * menu let digit keys pick the first twelve entries.
	 */
	String[] MENU_ROOT = {
			"ROM選択",
			"データロード",
			"データセーブ",
			"リセット",
			"全般設定",
			"キー設定",
			"パッド機能設定",
			"ディスク交換",
			"簡易チート",
			"ツール",
			"Ver.情報",
	};

	/**
	 * Entries 0..7 are the pad functions sampled in readJoyPadBit (edge[n]); entries 8..11 are the
	 * load, save and frame-skip hotkeys checked in processEvent's default branch.
	 */
	String[] MENU_KEYCON = {
			"Aボタン","Bボタン",
			"SELECTボタン","STARTボタン",
			"↑キー","↓キー","←キー","→キー",
			"ロード","セーブ",
			"ﾌﾚｰﾑｽｷｯﾌﾟ+1","ﾌﾚｰﾑｽｷｯﾌﾟ-1"};
	
	/**
	 * Indexed directly by 0/1 or small mode values (sVol_, a toggle bit, sleep_, con2p_,
	 * flipMode_), so each array must cover the full range of its index.
	 */
	String[] SOFTKEY_SOUND_STR = {" ♪× "," ♪○ "};
	String[] ON_OFF_STR = {"OFF","ON"};
	String[] FRAMES_STR = {"OFF","LIMIT","AUTO"};
	String[] CTRL_STR = {"1P","1P/2P","2P"};
	String[] FLIPMODE_STR = {"通常","右90°","180°","左90°"};
	/**
	 * Index equals rSoftkey_; processEvent and setRightSoftkeyLabel hard-code what indexes 0..5
	 * do, so reordering this list changes behaviour.
	 */
	String[] SOFTKEY_STR = {
			"パッド設定","簡易チート","リセット","サウンド","任意ｷｰ設定","ディスク交換"};
	String[] BGCOLOR_STR = {"blue","gray"};
	String[] SOUND_STR = {"PRESET","N-MODE","P-MODE","CUSTOM"};
	String[] MINVOL_STR = {"標準","小さめ","大きめ"};

	//======================================================================
	//  プライベート変数
	//======================================================================

	//########### for emulation core ###########
	private NESCore core;
	/**
	 * Framebuffer of 256 ints per row; setPixels writes rows 0..223 and paint, menu and
	 * saveScreenShot read the first 224 rows.
	 */
	private final int[] fb	= new int[256*256];

	/**
	 * joypad holds the eight pad bits composed on the last sample; joypadBit and joypadBit2 are
	 * the 1P and 2P read cursors (0..7); joypadMic is 0 or 4.
	 */
	private int joypad, joypadBit, joypadBit2, joypadMic;
	/**
	 * Row flipMode_ maps pad function n to a bit position; rows 1..3 permute only functions 4..7
	 * so the direction keys follow the rotated screen, e.g. in row 1 function 4 lands on bit 6.
	 */
	private final int[][] padTbl = {{0,1,2,3,4,5,6,7},{0,1,2,3,6,7,5,4},{0,1,2,3,5,4,7,6},{0,1,2,3,7,6,4,5}};

	// for System
	private int	frame_count;
	/**
	 * last_frame is the frame_count at the last FPS update, stepping by 60; lastTime_ and
	 * startTime_ are millisecond clocks, and resetFrame zeroes them all.
	 */
	private int	last_frame;
	private int	skippedFrameCount;
	private long lastTime_, startTime_;

	//-----最終描画文字列(null時未表示)-----
	private String messageStr = "";

	//########### 設定変数等 ###########
	int fps_ = 0;
	/**
	 * Kept in 1..30 by every path that changes it, so the modulo in startFrame never divides by
	 * zero; in-game hotkeys change it without touching the persisted copy svframeSkip_.
	 */
	private int frameSkip_ = 5;
	private boolean fpsOff_;
	/**
	 * Flags stored as ints hold 0 or 1 and are flipped with (x+1)&1; con2p_ cycles 0..2, sleep_
	 * 0..2 and flipMode_ 0..3, matching the string tables above.
	 */
	private int startAndLoad_ = 0;
	private int aRen_ = 0;
	private int bRen_ = 0;
	private int aHold_ = 0;
	private int bHold_ = 0;
	private int con2p_ = 0;
	private boolean alpha_;
	private int mickey_ = 0;
	private int sleep_ = 0;
	private int flipMode_ = 0;
	private int rSoftkey_ = 0;	
	private int menuBGcolor_ = 0;
	/**
	 * Bits 6 and 7 (value 192) act as an initialised marker: readSP substitutes 254 when both are
	 * clear, and the menu's "all" item switches between 192 and 255 so the marker stays set.
	 */
	private int confirmMsg_ = 0;//0bit:データロード時 1bit:データセーブ時 2bit:リセット時 3bit:終了時  4bit:チート読込時 5bit:チート保存時
	public int sound_ = 0;
	/**
	 * Instrument numbers per channel, kept in 1..128 by the menu handlers; readSP turns a stored 0
	 * into 24, 24, 24 and 48.
	 */
	public int[] instNum_ = new int[4];
	/**
	 * Volume percent in steps of 10 between 10 and 100, passed to core.setSoundVolume together
	 * with the on/off flag sVol_.
	 */
	private int volValue_ = 100;
	private int sVol_ = 0;
	private boolean sCh1Off_ = false;
	private boolean sCh2Off_ = false;
	private boolean sCh3Off_ = false;
	private boolean sCh4Off_ = false;
	/**
	 * False only on a blank or reset scratchpad; the constructor then creates page 1 of SD files
	 * and persists true, so that set-up happens once.
	 */
	private boolean firstExec_ = false;
	/**
	 * Holds the 30-byte names for the page currently read by readSdromNameSP, not for all pages.
	 */
	private String[] sdRomnm_ = new String[NUM_SDROM];
	/**
	 * sdNo_ is the zero-based global index of the last ROM loaded successfully; sdPage_ counts how
	 * many pages of ROM files exist on the SD card.
	 */
	private int sdNo_ = 0;
	private int sdPage_ = 0;
	private String[] saveStr_ = new String[NUM_SAVE];
	/**
	 * Persisted frame-skip value; writeSP stores this rather than frameSkip_, and loadRom and the
	 * settings menu restore frameSkip_ from it.
	 */
	private int svframeSkip_ = 0;
	/**
	 * ANDed with the keypad state before pad sampling: -1 keeps every key, -0x400001 clears bit
	 * 22.
	 */
	private int skeyMask_ = 0;
	/**
	 * Starting in MODE_MENU_ROM makes the first screen the ROM list.
	 */
	private int mode_ = MODE_MENU_ROM;	//---実行モード
	private String curRom_ = "";
	/**
	 * 1-based page shown in the ROM list; the global ROM number for row r is (page_-1)*12 + r + 1.
	 */
	private int page_ = 1;

	/**
	 * selectMenuNo_ is the root-menu cursor and selectSubMenuNo_ is shared by every other list;
	 * the sv fields remember each list's cursor so reopening it restores the position.
	 */
	private int selectMenuNo_ = 0;
	private int selectSubMenuNo_ = 0;
	private int svSubMenuLoadNo = 0;
	private int svSubMenuSaveNo = 0;
	private int svSubMenuSettingNo = 0;
	private int svSubMenuCheatNo = 0;
	private int svSubMenuKeyConfNo = 0;
	private int svSubMenuPadNo = 0;
	private int svSubMenuToolNo = 0;
	private int svSubMenuImportNo = 0;
	private int svSubMenuExportNo = 0;
	/**
	 * Reassigned by paintMenu to the list on screen, and keyPressMenu uses its length for wrapping
	 * and digit checks, so a list must be painted before its cursor keys behave correctly.
	 */
	String[] subMenu_ = new String[1];
	/**
	 * keyconStr_ holds each binding as comma-terminated key codes such as "3,20,"; keyConfig_ is
	 * the parsed form built by keyStr2Vector and read in readJoyPadBit and processEvent.
	 */
	String[] keyconStr_ = new String[MENU_KEYCON.length];
	int[][] keyConfig_ = new int[keyconStr_.length][];
	/**
	 * True while a sub menu was opened straight from the game via soft key 2; in that state soft
	 * key 2 returns to the game instead of doing nothing.
	 */
	private boolean padDisp_ = false;

	/**
	 * cheat_ is the last one-shot code text; per slot, chtStr_ is the raw text, chtS_ selects RAM
	 * (0) or SRAM (1), chtAdr_ the start address, chtK_ the byte count (0 means empty or invalid)
	 * and chtDat_ the bytes, lowest address first.
	 */
	private String cheat_;
	private boolean[] chtSwitch_ = new boolean[NUM_CHEAT];
	private String[] chtStr_ = new String[NUM_CHEAT];
	private int[] chtS_ = new int[NUM_CHEAT];
	private int[] chtAdr_ = new int[NUM_CHEAT];
	private int[] chtK_ = new int[NUM_CHEAT];
	private byte[][] chtDat_ = new byte[NUM_CHEAT][NUM_CHEAT];
	/**
	 * Title picture drawn behind transparent menus while no ROM mapper exists; left null if the
	 * resource fails to load.
	 */
	private Image img;
	
	/**
	 * Off-screen 240x240 buffer that rotated game frames are drawn into before being blitted with
	 * a flip mode applied.
	 */
	private Image allImg = null;
	private Graphics allG = null;

	/**
	 * Fixed prefix written ahead of the data blocks by exportGIF; importGIF checks only the first
	 * six bytes and skips the rest by this array's length, so both methods depend on its exact
	 * size.
	 */
	private byte[] GIF_HEADER = {
			0x47,0x49,0x46,0x38,0x39,0x61,0x01,0x00,0x01,0x00,(byte)0x80,0x00,
			0x00,(byte)0xff,(byte)0xff,(byte)0xff,0x00,0x00,0x00,
			0x2c,0x00,0x00,0x00,0x00,0x01,0x00,0x01,0x00,0x00,0x02,0x02,0x44,0x01,0x00,
			0x21,(byte)0xfe,
	};
	
	//-----フォントサイズ-----
	private final Font DEFAULT_FONT = Font.getDefaultFont();
	/**
	 * Row pitch for menu lines is the font height plus 5 pixels, and BASE_LINE places text 3
	 * pixels below a row's top edge.
	 */
	private final int HEIGHT_LINE = DEFAULT_FONT.getHeight() + 1 + 4;
	private final int BASE_LINE = 3 + DEFAULT_FONT.getAscent();

	/**
	 * Screen graphics used for drawing outside repaint, by setMessage, endFrame and the digit-key
	 * preview in keyPressMenu.
	 */
	Graphics g;

	//======================================================================
	//  コンストラクタ
	//======================================================================
	NESCanvas() {
		// The constructor order matters: settings, keys and save names load before any use, the SD
		// set-up depends on firstExec_, and the core is built last so it starts with the restored
		// state.
		g = getGraphics();

		setSoftLabel(Frame.SOFT_KEY_1, SOFTKEY_ROOT_STR);
		setBackground(Graphics.getColorOfName(Graphics.BLACK));

		// Fixed 240x240 size regardless of the canvas size; rotated frames are composed here.
		allImg = Image.createImage(240, 240);
		allG = allImg.getGraphics();
		
		
		try {
			MediaImage image = MediaManager.getImage("resource:///title.gif");
			image.use();
			img = image.getImage();
		} catch (IOException e) {
		}

		//-----スクラッチパッドからSP読み込み。無ければ作成-----
		readSP();
		// Bindings and save names have their own scratchpad regions and are read separately after
		// the general settings.
		readSPkeys();
		readSPsaves();
		// On first run page 1 gets its 12 dummy ROM files and DISKSYS.ROM, and writeSP stores
		// firstExec_ so this block never repeats.
		if(!firstExec_){
		  sdPage_ = 1;
		  createSdfiles(sdPage_);
		  createDisksysfiles();
		  firstExec_ = true;
		  writeSP();
		}
		setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_ROM_STR);

		//-----前回実行ROMの選択位置を復元-----
		page_ = (sdNo_ / NUM_SDROM) + 1;
		// Row within the page from the saved global index, e.g. sdNo_ 25 gives page_ 3 above and
		// row 25 % 12 = 1.
		selectSubMenuNo_ = sdNo_ % NUM_SDROM;
		readSdromNameSP(page_);
		
		//-----チート初期化・コア生成-----
		cheatReset();	//初期化
		// Unlike loadRom, this first core is not given the saved volume or channel settings here.
		core = new NESCore(this);
		core.init();
		// Loads the ROM under the cursor just restored from sdNo_, i.e. the last one loaded
		// successfully.
		if (startAndLoad_ == 1) {
			loadRom();	//前回ROM読み込み
		}
	}

	//======================================================================
	//  public メソッド
	//======================================================================

	//######### インターフェース描画 #########
	public void setPixels(int line, byte[] src, int srcOff) {
		//画面上端の8ライン分切り捨て
		int base = (line - 8) << 8;
		for(int x = 0; x < 256; x++)
			fb[x + base] = cur_palette[src[x + srcOff]];
	}

	//######### フレーム制御 #########
	private final void resetFrame() {
		// Zero start time means the first AUTO-mode frame sees a huge drift in startFrame and
		// rebases its clock.
		frame_count = last_frame = skippedFrameCount = 0;
		startTime_ = lastTime_ = 0;
	}


	//--- フレーム開始処理 ---
	public boolean startFrame() {
		//----リアルタイムチート----
		for (int i=0;i<NUM_CHEAT;i++){
			// Enabled cheat slots are rewritten into RAM or SRAM at the start of every frame, so
			// the game cannot change those bytes for long; parsing has already bounded address
			// plus count.
			if(chtSwitch_[i]){
				if(chtS_[i]==0){
				  for(int k=0;k<chtK_[i];k++){
					core.RAM[chtAdr_[i]+k]=chtDat_[i][k];
				  }
				}
				else {
				  for(int k=0;k<chtK_[i];k++){
					core.SRAM[chtAdr_[i]+k]=chtDat_[i][k];
				  }
				}
			}
		}
		// frame_count drives frame skipping, the turbo phase in readJoyPadBit and the FPS checks
		// in endFrame.
		frame_count++;

		// AUTO mode (sleep_ 2) paces against the wall clock and returns whether to draw; the other
		// modes draw every frameSkip_-th frame, e.g. frameSkip_ 5 draws frames 5, 10, 15.
		if(sleep_ == 2){

			//-----61フレーム毎に速度表示出力-----
			if(frame_count % 61 == 0){
				if(!fpsOff_)
					messageStr = "" +(61 - 1 - skippedFrameCount) + "/60 frames.";
				// Every 61 frames the skip count resets; the text shows 60 minus the skips, e.g.
				// 10 skipped gives "50/60 frames.".
				skippedFrameCount = 0;
			}

			//-----フレームスキップ判定-----
			long currentTimeMillis = System.currentTimeMillis();
			// Target time of frame n is startTime_ plus n times 16.67 ms, one sixtieth of a second
			// per frame.
			double a = startTime_ + 16.66666 * frame_count;

			//-----時間ズレ判定-----
			double diff = currentTimeMillis - a;
			// A drift beyond half a second, such as after a pause or right after resetFrame,
			// rebases the clock to now and restarts the counts instead of trying to catch up.
			if(diff > 500.0 || diff < -500.0){
				startTime_ = System.currentTimeMillis();
				frame_count = last_frame = 0;
			}

			//実時間より進んでいれば描画する
			if (currentTimeMillis < a) return true;
			// Behind schedule: count the skip, and when the counter reaches exactly 60 draw anyway
			// so the screen is not frozen indefinitely.
			skippedFrameCount++;
			//スキップが続いたら強制的に描画
			if (skippedFrameCount == 60) {
				return true;
			}
			//遅れていたら描画しない
			return false;
		}

		//###### 固定再描画 #####
		return (frame_count % frameSkip_) == 0;
	}

	//--- フレーム終了処理 ----
	public void endFrame() {
		//-----60フレーム毎に速度表示出力-----
		if (frame_count - last_frame >= 60) {
			// Every 60 frames the FPS figure is 60000 divided by the milliseconds since the
			// previous update, e.g. 1200 ms gives 50.
			long currentTimeMillis = System.currentTimeMillis();
			fps_ = 60000 / (int)(currentTimeMillis - lastTime_);
			last_frame += 60;
			lastTime_ = currentTimeMillis;
			if(!fpsOff_ && sleep_ < 2){
				// AUTO mode writes its own frames message in startFrame, so this text is shown
				// only when sleep_ is 0 or 1.
				messageStr = "" + fps_ + "FPS FS="+frameSkip_;
			}
		}

		//###### 描画 #####
		paint(g);


		/**
		 * ******	リアルタイム制御  ******
		 */
		if (sleep_ == 1){

			// LIMIT mode (sleep_ 1) spins until frameSkip_ frames' worth of time has passed since
			// startTime_, e.g. frameSkip_ 5 waits until 1667*5/100 = 83 ms; the loop reassigns
			// startTime_ on every pass, so it ends holding the time the wait finished.
			long wantTime;
			long curTime;
			//目標時刻まで待機
			for(wantTime = startTime_ + 1667*frameSkip_/100 ; wantTime > (curTime = startTime_ = System.currentTimeMillis()) ;);

			//オーバー時間対策
			long overTime = curTime - wantTime;
			// An overshoot of 1..49 ms is moved back into startTime_ so the next wait is shorter
			// by that amount; larger overshoots are not carried over.
			if(overTime > 0 && overTime < 50){
				//50ms以上なら無視(タイミング失敗)
				startTime_ -= overTime;
			}

		}

	}

	//####### インターフェース情報取得 #######

	//ジョイパッドビット取得
	public int readJoyPadBit () {
		// The keypad is sampled only when the 1P cursor is at bit 0 and the game is running; the
		// other seven reads return bits of that same sample.
		int res = 0;

		//-----１回目のボタンのみ入力歴取得-----
		if(joypadBit == 0 && mode_ == MODE_GAME){

			//------2P用情報初期化------
			joypadBit2 = 0;
			
			//-----キーマスク-----
			int key = this.getKeypadState();
			// With skeyMask_ -0x400001, bit 22 of the keypad state is cleared here, so that key
			// cannot drive a pad button or the mic bit.
			key &= skeyMask_;

			// For each of the eight pad functions, every bound key code is a bit position in the
			// keypad state; the bits are ORed, reduced to bit 0 and moved to the position padTbl
			// gives for the current rotation, e.g. A bound to "3,20," with key 20 held yields
			// edge[0] = 1.
			int[] edge = new int[8];
			for(int n =0;n<edge.length;n++)
			{
				//-----キー情報読み取り-----
				int[] a = new int[5];
				// Sized 5 to match the cap keyStr2Vector applies; slots without a binding stay 0
				// and add nothing to the OR.
				for(int j=0;j<keyConfig_[n].length;j++) a[j] = (key >> keyConfig_[n][j]);
				//-----回転モードに応じたビット位置へ挿入-----
				edge[n] = ((a[0] | a[1] | a[2] | a[3] | a[4]) & 1) << padTbl[flipMode_][n];
			}

			//-----Aボタン連射・ホールド処理-----
			if(aHold_ == 1)	edge[0] = edge[0] ^ 1;
			// A always sits at bit 0 (padTbl column 0 is 0 in every row); hold inverts it so A
			// reads pressed while the key is up, and turbo clears it on frames where frame_count %
			// 4 is 2 or 3, two frames on and two off.
			if(aRen_ == 1 && edge[0] == 1 && (frame_count %4) > 1) edge[0] = 0;

			//-----Bボタン連射・ホールド処理-----
			if(bHold_ == 1)	edge[1] = edge[1] ^ 2;
			// Same for B, whose bit value is 2: hold inverts it and turbo drops it on frames 2 and
			// 3 of every 4.
			if(bRen_ == 1 && edge[1] == 2 && (frame_count %4) > 1) edge[1] = 0;

			//-----パッド情報合成-----
			joypad = edge[0] | edge[1] | edge[2] | edge[3] | edge[4] | edge[5] | edge[6] | edge[7];

			//-----Mickey処理(マイクは２ビット目)-----
			joypadMic = 0;
			// The mic bit (value 4) is taken from the key code mickey_ in the masked state,
			// independent of the pad bindings.
			if(((key>>mickey_)&1)==1){
				joypadMic = 4;
			}
		}

		//-----マイクは1P2P分2ビット目に組み込まれる-----
		if(con2p_ == 2){
			// With con2p_ 2 the 1P port reports only the mic bit while readJoyPadBit2 supplies the
			// pad; otherwise it returns the current bit plus the mic bit, and the cursor wraps
			// with & 7 so the ninth read starts a fresh sample.
			res = joypadMic;
		}
		else {
			res = ((joypad >> joypadBit) & 1) | joypadMic;
		}
		
		//-----次回ビットを指定-----
		joypadBit = (joypadBit + 1) & 7;

		return res;
	}

	//ジョイパッドビット取得(２Ｐ用)
	public int readJoyPadBit2 () {
		// Returns bits of the joypad value last sampled by readJoyPadBit when con2p_ is 1 or 2,
		// and 0 when it is 0; it never samples the keypad itself.
		int res = 0;

		//-----2P有効時のみパッド情報を返す-----
		if(con2p_ !=0) res =  (joypad >> joypadBit2) & 1;

		//-----次回ビットを指定-----
		joypadBit2 = (joypadBit2 + 1) & 7;

		return res;
	}
 
	//ジョイパッドビットリセット
	public void resetJoyPad () {
		// Setting the cursor to 0 makes the next readJoyPadBit call take a fresh keypad sample if
		// the game is running.
		joypadBit = 0;
	}

	//ジョイパッドビットリセット(2P)
	public void resetJoyPad2 () {
		joypadBit2 = 0;
	}

	//######## パレット変更 #######
	public void setPalette(int no, int color){
		// Both indexes must be 0..63: no picks the slot setPixels uses, color picks the converted
		// master colour.
		cur_palette[no] = nes_palette[color];
	}

	//######## セーブデータファイル名取得 #######
	public String getSaveFile (int sv_No) {
		// Slot numbers are 1-based and zero-padded to two digits, e.g. 3 gives "NO03.SAV".
		return "NO" + formatNumber(sv_No, 2) + ".SAV";
	}

	//----- メッセージ描画 -----
	public void setMessage(String msg) {
		// Draws into the bottom 16-pixel strip of the screen right away under lock/unlock, unlike
		// messageStr, which waits for the next paint.
		g.lock();
		g.setColor(Graphics.getColorOfName(Graphics.BLACK));
		g.fillRect(0, 224, 240, 16);
		g.setColor(Graphics.getColorOfName(Graphics.WHITE));
		g.drawString(msg, 4, 224 + BASE_LINE);
		g.unlock(true);
	}

	//----- イベント処理 ------
	public void processEvent(int type,int eventKey) {

		// Only event type 0 is handled; with the game running, keys are matched against soft key
		// codes and the hotkey bindings, key-capture modes take the raw code, and every other mode
		// goes to keyPressMenu.
		if(type==0){
		  switch (mode_){
		  case MODE_GAME:
			switch(eventKey){
			// Soft key 1 pauses the core, clears any pending text and opens the root menu with
			// soft key 2 set to exit.
			case 0x15:	//---ソフトキー1---

			  //---コア停止---
			  core.request(NESCore.REQUEST_SLEEP, 0);

			  //------初期化-----
		 	  setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_EXIT_STR);
			  messageStr = "";
			  mode_ = MODE_MENU_ROOT;
			  repaint();
			  break;

			case 0x16:  //---ソフトキー2---

				// Soft key 2 in game follows rSoftkey_: 0, 1 and 5 pause and open the pad, cheat
				// or disk-side list with padDisp_ set so soft key 2 can resume; 2 resets, 3
				// toggles sound.
				switch(rSoftkey_){
				case 0:
				case 1:
				case 5:
					core.request(NESCore.REQUEST_SLEEP, 0);
					padDisp_ = true;
		 			setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_RET_STR);
					if (rSoftkey_==0){
						selectSubMenuNo_=svSubMenuPadNo;
						mode_ = MODE_MENU_BUTTON_SET;
					}
					else if (rSoftkey_==1){
						selectSubMenuNo_=svSubMenuCheatNo;
						mode_ = MODE_MENU_CHEAT_SET;
					}
					else {
						byte dside = core.getDiskSide();
						// Disk sides 1..4 map to rows 0..3, e.g. side 3 puts the cursor on row 2;
						// any other value starts at row 0.
						selectSubMenuNo_=((dside>0)&&(dside<=4))?dside-1:0;
						mode_ = MODE_MENU_DISKSIDE;
					}
					repaint();
					break;
				case 2:
					boolean ret = true;
					// The core is paused only when a confirmation dialog will show; answering No
					// sends REQUEST_START so play resumes.
					if((confirmMsg_ & 4) !=0){	
						core.request(NESCore.REQUEST_SLEEP, 0);						
						ret = confirm("リセットしますか？");
					}
					if(ret){
						core.request(NESCore.REQUEST_RESET, 0);
					}
					else{
						core.request(NESCore.REQUEST_START, 0);
					}
					break;
				case 3:
					// Toggles sound, relabels the soft key with the new state, persists it and
					// pushes the volume to the core.
					sVol_ = (sVol_+1) & 1;
					setRightSoftkeyLabel();
					writeSP();
					core.setSoundVolume(sVol_, volValue_);
					break;
				// In mode 4 this event does nothing here because skeyMask_ is -1 and the key
				// reaches the pad through readJoyPadBit.
				case 4:
					break;
				}
				
				break;

			default:	//---各種設定---
				
				// Any key bound to functions 8..11 triggers them, and a key bound to both a hotkey
				// and a pad function acts as both.
				for(int n=8;n<keyConfig_.length;n++){
					for(int j=0;j<keyConfig_[n].length;j++){
						if(eventKey==keyConfig_[n][j]){
							switch (n){
							case 8:	//---LOAD---
							  selectSubMenuNo_=svSubMenuLoadNo;
							  core.request(NESCore.REQUEST_SLEEP, 0);
							  mode_ = MODE_MENU_LOAD;
							  setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_ROM_STR);
							  repaint();
							  break;
							case 9:	//---SAVE---
							  selectSubMenuNo_=svSubMenuSaveNo;
							  core.request(NESCore.REQUEST_SLEEP, 0);
							  mode_ = MODE_MENU_SAVE;
							  setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_SAVE_STR);
							  repaint();
							  break;
							case 10: //---フレームスキップ＋１---
							  // Bounded to 1..30 and not persisted; svframeSkip_ is unchanged, so
							  // loadRom and the settings menu restore the saved value.
							  if(frameSkip_ < 30) frameSkip_++;
							  break;
							case 11: //---フレームスキップ－１---
							  if(frameSkip_ > 1) frameSkip_--;
							  break;
							}
						}
					}
				}
				break;
			}
			break;

		   // Key capture: the next key is added to the binding list of the selected function
		   // unless it is soft key 1.
		   case MODE_MENU_KEYCON_SET:
			keyConfigSet(eventKey);
			break;

		   case MODE_MENU_MICKEY_SET:
			 // Any key except 0x15 becomes the mic key and is persisted; 0x15 leaves mickey_
			 // unchanged; either way the settings list is shown again.
			 if(eventKey != 0x15){
				  mickey_=eventKey;
				  writeSP();
			 }
			 mode_=MODE_MENU_SETTING;
			 repaint();
			 break;

		   // Cursor keys, digits, select and both soft keys in every other menu mode are handled
		   // by keyPressMenu.
		   default:
			 //-----メニュー内でのカーソル操作-----
			 keyPressMenu(eventKey);
			 break;
		  }
		}
	}

	//---メニュー内カーソル制御---
	private void keyPressMenu(int key){

		// Cursor keys auto-repeat while any key is held: the first repeat comes after 700 ms and
		// later ones every 180 ms, polling in 10 ms sleeps, so this call blocks the event thread
		// until the key is released.
		long counter = 0, repeatWait = 700;
		switch (key) {

		//######## カーソル移動 #######
		case 16:	//----左ｶｰｿﾙ
			// Left: previous ROM page (page 1 wraps to the last page), frame skip down (1 wraps to
			// 30, persisted), or in the audio list an instrument or volume step down.
			while(this.getKeypadState() != 0){
				counter = System.currentTimeMillis();
				switch(mode_){
				case MODE_MENU_ROM:
					if(page_ > 1) page_--;
					else page_ = sdPage_;
					readSdromNameSP(page_);
					break;
				case MODE_MENU_SETTING:
					if(selectSubMenuNo_==1){
						if(frameSkip_ > 1) frameSkip_--;
						else frameSkip_ = 30;
						svframeSkip_ = frameSkip_;
						writeSP();
					}
					break;
				case MODE_MENU_AUDIO_SET:
					if((selectSubMenuNo_>0)&&(selectSubMenuNo_<5)){
						// Rows 1..4 edit channel row-1; during fast repeat (repeatWait below 200)
						// the value drops to the previous multiple of 10, e.g. 37 to 30 and 30 to
						// 20, and 0 or below wraps to 128.
						if(repeatWait < 200) instNum_[selectSubMenuNo_-1] = ((instNum_[selectSubMenuNo_-1]-1)/10)*10;
						else instNum_[selectSubMenuNo_-1]--;
						if(instNum_[selectSubMenuNo_-1]<1) instNum_[selectSubMenuNo_-1]=128;
					}
					else if(selectSubMenuNo_==9){
						volValue_-=10;
						if(volValue_<10) volValue_=100;
					}
					break;
				}
				repaint();
				while(System.currentTimeMillis() - counter
						 < repeatWait && getKeypadState() != 0){
					try{Thread.sleep(10);}catch(Exception e){}
				}
				repeatWait = 180;
			}
			break;


		case 19:	//----下ｶｰｿﾙ
			while(this.getKeypadState() != 0){
				counter = System.currentTimeMillis();
				// incNo wraps at both ends using the root list length or the last painted sub list
				// length.
				if(mode_ == MODE_MENU_ROOT) selectMenuNo_=incNo(selectMenuNo_, 1, MENU_ROOT.length);
				else selectSubMenuNo_=incNo(selectSubMenuNo_, 1, subMenu_.length);
				repaint();
				while(System.currentTimeMillis() -
						counter < repeatWait && getKeypadState() != 0){
					try{Thread.sleep(10);}catch(Exception e){}
				}
				repeatWait = 180;
			}
			break;

		case 17:	//----上ｶｰｿﾙ
			while(this.getKeypadState() != 0){
				counter = System.currentTimeMillis();
				if(mode_ == MODE_MENU_ROOT) selectMenuNo_=incNo(selectMenuNo_, -1, MENU_ROOT.length);
				else selectSubMenuNo_=incNo(selectSubMenuNo_, -1, subMenu_.length);
				repaint();
				while(System.currentTimeMillis() -
						counter < repeatWait && getKeypadState() != 0){
					try{Thread.sleep(10);}catch(Exception e){}
				}
				repeatWait = 180;
			}
			break;

		case 18:	//----右ｶｰｿﾙ
			while(this.getKeypadState() != 0){
				counter = System.currentTimeMillis();
				switch(mode_){
				case MODE_MENU_ROM:
					// Right: next ROM page (the last page wraps to 1), frame skip up (30 wraps to
					// 1, persisted), or audio values upward.
					if(page_ < sdPage_) page_++;
					else page_ = 1;
					readSdromNameSP(page_);
					break;
				case MODE_MENU_SETTING:
					if(selectSubMenuNo_==1){
						if(frameSkip_ < 30) frameSkip_++;
						else frameSkip_ = 1;
						svframeSkip_ = frameSkip_;
						writeSP();
					}
					break;
				case MODE_MENU_AUDIO_SET:
					if((selectSubMenuNo_>0)&&(selectSubMenuNo_<5)){
						// Fast repeat jumps to the next multiple of 10, e.g. 37 to 40; a value
						// past 128 wraps to 1, so 128 becomes 130 and then 1.
						if(repeatWait < 200) instNum_[selectSubMenuNo_-1] = ((instNum_[selectSubMenuNo_-1]+10)/10)*10;
						else instNum_[selectSubMenuNo_-1]++;
						if(instNum_[selectSubMenuNo_-1]>128) instNum_[selectSubMenuNo_-1]=1;
					}
					else if(selectSubMenuNo_==9){
						volValue_+=10;
						// Volume steps up by 10 and wraps from 100 to 10.
						if(volValue_>100) volValue_=10;
					}
					break;
				}
				repaint();
				while(System.currentTimeMillis() -
						counter < repeatWait && getKeypadState() != 0){
					try{Thread.sleep(10);}catch(Exception e){}
				}
				repeatWait = 180;
			}
			break;

		// Soft key 1 in a menu goes back: lists opened from the root store their cursor and return
		// to the root, import and export return to rows 1 and 0 of the tools list, and settings
		// sub-screens return to their own row in the settings list.
		case 21:	//----ソフトキー1
			if(mode_ != MODE_MENU_ROOT){
				switch (mode_){
				case MODE_MENU_SETTING:
					svSubMenuSettingNo=selectSubMenuNo_;
					mode_ = MODE_MENU_ROOT;
					break;
				case MODE_MENU_SAVE:
					svSubMenuSaveNo=selectSubMenuNo_;
					mode_ = MODE_MENU_ROOT;
					break;
				case MODE_MENU_LOAD:
					svSubMenuLoadNo=selectSubMenuNo_;
					mode_ = MODE_MENU_ROOT;
					break;
				case MODE_MENU_KEYCON:
					svSubMenuKeyConfNo=selectSubMenuNo_;
					mode_ = MODE_MENU_ROOT;
					break;
				case MODE_MENU_IMPORT:
					svSubMenuImportNo = selectSubMenuNo_;
					selectSubMenuNo_ = 1;
					mode_ = MODE_MENU_TOOLS;
					break;
				case MODE_MENU_EXPORT:
					svSubMenuExportNo = selectSubMenuNo_;
					selectSubMenuNo_ = 0;
					mode_ = MODE_MENU_TOOLS;
					break;
				case MODE_MENU_TOOLS:
					svSubMenuToolNo=selectSubMenuNo_;
					mode_ = MODE_MENU_ROOT;
					break;
				case MODE_MENU_CONFIRM:
				  selectSubMenuNo_ = 11;
				  mode_ = MODE_MENU_SETTING;
				  break;
				case MODE_MENU_ROMFILE:
				  selectSubMenuNo_ = 10;
				  mode_ = MODE_MENU_SETTING;
				  break;
				case MODE_MENU_SOFTKEY:
				  selectSubMenuNo_ = 6;
				  mode_ = MODE_MENU_SETTING;
				  break;
				case MODE_MENU_CHEAT_SET:
					svSubMenuCheatNo=selectSubMenuNo_;
					mode_ = MODE_MENU_ROOT;
					break;
				case MODE_MENU_BUTTON_SET:
					svSubMenuPadNo=selectSubMenuNo_;
					mode_ = MODE_MENU_ROOT;
					break;
				case MODE_MENU_DISKSIDE:
					mode_ = MODE_MENU_ROOT;
					break;
				case MODE_MENU_AUDIO_SET:
					selectSubMenuNo_ = 9;
					mode_ = MODE_MENU_SETTING;
					// Leaving the audio list is the point where volume and channel switches reach
					// the core and all audio values are persisted.
					core.setSoundVolume(sVol_, volValue_);
					core.setChannelEnable(0, !sCh1Off_);
					core.setChannelEnable(1, !sCh2Off_);
					core.setChannelEnable(2, !sCh3Off_);
					core.setChannelEnable(3, !sCh4Off_);
					writeSP();
					break;
				 default:
					mode_ = MODE_MENU_ROOT;
					break;
				}
				// Soft key 2 reads exit only on the root menu; in the other lists it is blank.
				if(mode_ == MODE_MENU_ROOT)	setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_EXIT_STR);
				else setSoftLabel(Frame.SOFT_KEY_2, null);
			}else{
				//---ゲームに戻る
				messageStr="";
				// Back from the root menu resumes the core and restores the game's soft key 2
				// label.
				core.request(NESCore.REQUEST_START, 0);
				setRightSoftkeyLabel();
				mode_ = MODE_GAME;
			}
			padDisp_ = false;
			repaint();
			break;

		//######## 数字キーで項目選択 #######
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			// Digit key codes pick rows: 1..9 select rows 1..9, 0 selects row 10, and 10 and 11
			// select rows 11 and 12, the [*] and [#] labels drawn by menu; a row past the list end
			// is ignored.
			int no;
			switch(key){
			case 0:
				no = 10;
				break;
			case 10:
			case 11:
				no = key + 1;
				break;
			default:
				no = key;
				break;
			}
			if(mode_ == MODE_MENU_ROOT){
				if(no > MENU_ROOT.length) break;
				selectMenuNo_ = no - 1;
			}
			else{
				if(no > subMenu_.length) break;
				selectSubMenuNo_ = no - 1;
			}
			// The highlight is painted at once, then control falls through into the select case
			// with no break, so a digit both moves the cursor and confirms.
			paint(g);
			//---そのまま決定処理へ---

		case 20:	//---SEL/決定---

			// Select dispatches on the current mode; selectMenuRoot and the other handlers change
			// mode_ and repaint themselves.
			switch (mode_){
			     case MODE_MENU_ROOT:
					selectMenuRoot();
					break;
				 case MODE_MENU_SETTING:
					selectMenuSetting();
					break;
				 case MODE_MENU_CHEAT_SET:
					selectMenuCheatSetting();
					break;
				 case MODE_MENU_BUTTON_SET:
					selectMenuButtonSetting();
					break;
				 case MODE_MENU_ROM:
					loadRom();
					break;
				 case MODE_MENU_SOFTKEY:
					selectMenuSoftkey();
					break;
				 case MODE_MENU_ROMFILE:
					selectMenuRomFile();
					break;
				 case MODE_MENU_DISKSIDE:
					selectDiskSideSetting();
					break;
				 case MODE_MENU_CONFIRM:
					selectMenuConfirm();
					break;
				 case MODE_MENU_AUDIO_SET:
					selectAudioSetting();
					break;
				 case MODE_MENU_SAVE:
					 save();
					 break;
				 case MODE_MENU_LOAD:
					 // An all-space name marks an empty slot, because names are stored padded to
					 // 34 bytes.
					 if(saveStr_[selectSubMenuNo_].trim().equals("")){
						  infomsg("有効なデータではありません。");
					 }
					 else{
						boolean flag = true;
						if((confirmMsg_ & 1) !=0){	
						  flag = confirm("No."+(selectSubMenuNo_ + 1) +
						  "\n" + saveStr_[selectSubMenuNo_] + "\nをロードしますか？");
						}
						if(flag){
						  messageStr = "データロード中･･･";
						  setMessage(messageStr);
						  // The core receives the 1-based slot, matching file NOxx.SAV, and the
						  // game resumes at once.
						  core.request(NESCore.REQUEST_LOAD, selectSubMenuNo_ + 1);
						  setRightSoftkeyLabel();
						  svSubMenuLoadNo=selectSubMenuNo_;
						  messageStr = "";
						  mode_=MODE_GAME;
						}
					 }
					 break;
				 case MODE_MENU_EXPORT:
					 // Export needs a named slot; the actual file is read by exportGIF from the
					 // matching NOxx.SAV.
					 if(saveStr_[selectSubMenuNo_].trim().equals("")){
						  infomsg("有効なデータではありません。");
						  break;
					 }
					 messageStr = "データGIF出力中･･･";
					 setMessage(messageStr);
					 exportGIF();
					 break;
				 case MODE_MENU_IMPORT:
					 messageStr = "データGIF読込中･･･";
					 setMessage(messageStr);
					 importGIF();
					 break;
				 case MODE_MENU_TOOLS:
					 selectMenuTools();
					 break;
				 case MODE_MENU_KEYCON:
					 // Opens the capture screen; the next key event goes to keyConfigSet through
					 // processEvent.
					 setSoftLabel(Frame.SOFT_KEY_2, null);
					 mode_ = MODE_MENU_KEYCON_SET;
					 repaint();
					 break;
			}
			break;

		 case 22:	//----ソフトキー2---

			// Soft key 2 in menus: exit from the root, delete a save slot, rename a save or ROM
			// via the IME, toggle the menu colour, clear all key bindings, or return to the game
			// from lists opened in-game.
			switch (mode_){
			 case MODE_MENU_ROOT:
				 boolean ret = true;
				 if((confirmMsg_ & 8) !=0){	
				 	ret = confirm("終了しますか？");
				 }
				 if(ret){
				 	IApplication.getCurrentApp().terminate();
				 }
			 	 break;
			 case MODE_MENU_SAVE:
				 // Deletion removes the file and blanks the stored name, which is what marks the
				 // slot empty.
				 if(!saveStr_[selectSubMenuNo_].trim().equals("")){
					if(confirm("No."+
							(selectSubMenuNo_ + 1) + "\n" + saveStr_[selectSubMenuNo_] + "\nを削除しますか？")){
						messageStr = "データ削除中･･･";
						setMessage(messageStr);
						SDbinding file = new SDbinding();
						file.deleteFile("NO" + formatNumber(selectSubMenuNo_ + 1, 2) + ".SAV");
						saveStr_[selectSubMenuNo_]="";
						writeSPsaves(selectSubMenuNo_);
						messageStr = "";
						repaint();
					}
				 }
				 break;
			 case MODE_MENU_LOAD:
				 if(!saveStr_[selectSubMenuNo_].trim().equals("")) imeOn(saveStr_[selectSubMenuNo_].trim(), 0, 2);
				 break;
			 case MODE_MENU_ROM:
					imeOn(sdRomnm_[selectSubMenuNo_].trim(), 0, 2);
					break;
			 case MODE_MENU_SETTING:
				 // Only two colour schemes exist, so (x+1)&1 toggles between them.
				 menuBGcolor_ = (menuBGcolor_+1) & 1;
				 writeSP();
				 repaint();
				 break;
			 case MODE_MENU_KEYCON:
				if(confirm("キー設定をクリアしますか？")){
				  for(int n=0;n<keyConfig_.length;n++){
					keyconStr_[n]="";
					keyStr2Vector(n);
				  }
				  writeSPkeys();
				}
				 break;
			 case MODE_MENU_DISKSIDE:
			 case MODE_MENU_CHEAT_SET:
			 case MODE_MENU_BUTTON_SET:
				 // Returns to the game only when the list was opened from in-game soft key 2; the
				 // label is restored from rSoftkey_.
				 if(padDisp_){
					 if (rSoftkey_==0){
						svSubMenuPadNo = selectSubMenuNo_;
						setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_PAD_STR);
					 }
					 else if (rSoftkey_==1){
						svSubMenuCheatNo=selectSubMenuNo_;
						setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_CHEAT_STR);
					 }
					 else{
						setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_DISK_STR);
					 }
					 padDisp_ = false;
					 core.request(NESCore.REQUEST_START, 0);
					 mode_ = MODE_GAME;
					 repaint();
				 }
				 break;
			}
			break;
			}
	}

	//----- テキスト編集入力イベント ------
	public void processIMEEvent(int type,String editInfo) {
		// IME text comes back here and is routed by mode_ and selectSubMenuNo_, which are the mode
		// and row that opened the editor.
		String ed = "";
		if(type == 0){
			switch (mode_){
			case MODE_MENU_LOAD: //セーブデータ名変更
				// An empty result keeps the old save name; otherwise the name is padded or cut to
				// 34 bytes and written to its slot.
				if(editInfo.equals("")) break;
				ed = formatSpace(editInfo, SIZE_SAVE_NAME);
				saveStr_[selectSubMenuNo_]=ed;
				writeSPsaves(selectSubMenuNo_);
				repaint();
				break;
			// The ROM name goes to its global index, e.g. page 2 row 3 is index 15, at scratchpad
			// offset 1000 + 30*15.
			case MODE_MENU_ROM: //名称編集
				ed = formatSpace(editInfo, SIZE_ROM_NAME);
				sdRomnm_[selectSubMenuNo_]=ed;
				writeSdromNameSP((page_ - 1) * NUM_SDROM + selectSubMenuNo_, ed);
				repaint();
				break;
			case MODE_MENU_ROMFILE: //ROM名称インポート
				// Export (row 2) also opens the IME and lands here, but only row 3 with non-empty
				// text writes anything.
				if (selectSubMenuNo_ == 3 && !editInfo.equals("")){
					messageStr = "ROM名称インポート中･･･";
					repaint();

					//---文字列配列に変換---
					String[] editStr = split(editInfo,'\n',240);

					// Writes one 30-byte name per line from offset 1000, at most sdPage_*12 lines,
					// e.g. 24 for two pages; further lines are dropped and existing names past the
					// last line are left as they were.
					DataOutputStream os = null;
					try{
						//----ファイルオープン----
						os = Connector.openDataOutputStream(
						    "scratchpad:///0;pos=" + (SIZE_SP_OTHERS + SIZE_SP_KEYS + SIZE_SP_SAVES + SIZE_SP_RESERVE) +",length=7200");

						//---書き込み---
						for(int i = 0;(i < editStr.length)&&(i <= (NUM_SDROM * sdPage_ - 1));i++)
							os.write(formatSpace(editStr[i], SIZE_ROM_NAME).getBytes());

						os.flush();

					}catch(Exception e){
						alert("err writeInportSP: " + e);
					}finally{
						//----ファイルクローズ----
						try{
							os.close(); os = null;
						}catch(Exception ee){os = null;}
					}
					messageStr = "";
				}
				repaint();
				break;
			case MODE_MENU_CHEAT_SET: //簡易チート
				// Code format: char 0 selects RAM or SRAM, chars 1..4 are a hex address, char 6
				// the byte count k, and from char 8 k hex pairs with the last pair for the lowest
				// address, e.g. "00300 2 ABCD" writes CD to 0x300 and AB to 0x301.
				int err = 1;
				String str = "";
				int slot = 0;
				// Row 0 writes each line into memory at once and keeps nothing; parsing stops at
				// the first bad line, and lines already applied stay applied.
				if(selectSubMenuNo_ == 0){
					cheat_ = editInfo;
					if(editInfo.equals("")) break;

					// Input shorter than 10 characters (one 1-byte code) is not parsed and always alerts.
					if(editInfo.length() >= 10){
						//---改行区切り文字列→文字列配列に変換---
						String[] editStr = split(editInfo,'\n',NUM_CHEAT * 60);

						// str keeps the line being parsed, so the alert shows the line where
						// parsing stopped.
						for(int n = 0;n < editStr.length;n++){
							str = editStr[n];
							if(editStr[n].length() < 10) break;
							try{
								int se = Integer.parseInt(editStr[n].substring(0,1),16);
								int adr = Integer.parseInt(editStr[n].substring(1,5),16);
								int k = Integer.parseInt(editStr[n].substring(6,7),16);

								// Counts 1..4 only, and the text must hold all k pairs; RAM writes
								// must end at or below 0x7ff and SRAM writes at or below 0x1fff.
								if((k <=0)||(k>=5)||(editStr[n].length() < 8 + k * 2)) break;
								if(se==0){
								  if((adr >=0)&&((adr + k - 1)<=0x7ff)){
									for(int j=0;j<k;j++){
										core.RAM[adr+j]=(byte)Integer.parseInt(editStr[n].substring(8 + (k - 1 - j) * 2, 10 +(k - 1 - j) * 2),16);
									}
									// err = 0 means at least one line was applied, which suppresses
									// the error alert.
									err=0;
								  }
								  else break;
								}
								else if(se==1){
								  if((adr >=0)&&((adr + k - 1)<=0x1fff)){
									for(int j=0;j<k;j++){
										core.SRAM[adr+j]=(byte)Integer.parseInt(editStr[n].substring(8 + (k - 1 - j) * 2, 10 +(k - 1 - j) * 2),16);
									}
									err=0;
								  }
								  else break;
								}
								else break;
							}catch(Exception e){break;}
						}
					}
					else {
						str = editInfo;
					}
				}
				else{
				  // Code rows 2, 4, 6 and 8 map to slots 0..3; the odd rows are on/off toggles
				  // handled in selectMenuCheatSetting and never open the IME.
				  switch(selectSubMenuNo_){
					case 4:
					  slot=1;
					  break;
					case 6:
					  slot=2;
					  break;
					case 8:
					  slot=3;
					  break;
					default:
					  slot=0;
					  break;
				  }
				  // Empty text clears the slot completely, so no error mark is shown for it.
				  if(editInfo.equals("")){
					chtSwitch_[slot] = false;
					chtK_[slot]=0;
					chtStr_[slot]="";
					repaint();
					break;
				  }
				  chtStr_[slot]=editInfo;
				  str=editInfo;
				  if(editInfo.length() < 10) err = 1;
				  else{
				    try{
					  chtS_[slot] = Integer.parseInt(editInfo.substring(0,1),16);
					  chtAdr_[slot] = Integer.parseInt(editInfo.substring(1,5),16);
					  chtK_[slot] = Integer.parseInt(editInfo.substring(6,7),16);
					  // Any bad count, short text, space other than 0 or 1, or parse exception
					  // marks the code as an error.
					  if((chtK_[slot] <=0)||(chtK_[slot]>=5)||(editInfo.length() < 8 + chtK_[slot] * 2)||((chtS_[slot]!=0)&&(chtS_[slot]!=1))){err = 1;}
					  else if(chtS_[slot]==0){
						if((chtAdr_[slot] >=0)&&((chtAdr_[slot] + chtK_[slot] - 1)<=0x7ff)){
						  for(int j=0;j<chtK_[slot];j++){
							  chtDat_[slot][j]=(byte)Integer.parseInt(editInfo.substring(8 + (chtK_[slot] - 1 - j) * 2, 10 +(chtK_[slot] - 1 - j) * 2),16);
						  }
						  err=0;
						}
						else {err=1;}
					  }
					  else if(chtS_[slot]==1){
						if((chtAdr_[slot] >=0)&&((chtAdr_[slot] + chtK_[slot] - 1)<=0x1fff)){
						  for(int j=0;j<chtK_[slot];j++){
							  chtDat_[slot][j]=(byte)Integer.parseInt(editInfo.substring(8 + (chtK_[slot] - 1 - j) * 2, 10 +(chtK_[slot] - 1 - j) * 2),16);
						  }
						  err=0;
						}
						else {err=1;}
					  }
					}catch(Exception e){err = 1;}
	  			  }
				  // A failed code keeps its text but gets count 0 and is switched off, which
				  // paintMenu shows as an error; a valid code is switched on.
				  if(err==1){
					chtSwitch_[slot] = false;
	  				chtK_[slot]=0;
				  }
				  else {
					chtSwitch_[slot] = true;
				  }
				}
				// err stays 1 unless a code was applied, so row 0 alerts when no line succeeded.
				if(err==1){
				  alert("チートコードエラー\n" + str );
				}
				repaint();
				break;
			}
		}
	}

	//######## 描画処理 #######
	public void paint(Graphics gx) {
		// Game frames are drawn from fb and any pending message is printed once and then set to
		// null; every other mode goes to paintMenu; exceptions while drawing are swallowed.
		try{
            if (mode_ == MODE_GAME) {
            	// Without rotation fb is drawn centred, e.g. x = (240-256)/2 = -8 on a 240-wide
            	// canvas, trimming 8 pixels on each side.
            	if (flipMode_ == 0) {
	                //-----ゲーム画面描画-----
            		gx.setPixels((getWidth() - 256) / 2, 0, 256, 224, fb, 0);
	                if(messageStr != null){
	                    gx.setColor(Graphics.getColorOfName(Graphics.BLACK));
	                    gx.fillRect(0, 224, 240, 16);
	                    gx.setColor(Graphics.getColorOfName(Graphics.WHITE));
	                    gx.drawString(messageStr, 4, 224 + BASE_LINE);
	                    messageStr = null;
	                }
            	}
            	else
            	{
            		// For rotation the frame is built in allImg and blitted with the flip mode
            		// chosen for flipMode_.
            		switch (flipMode_) {
				    case 1:	//右90°
				    	gx.setFlipMode(5);
				    	break;
				    case 2:	//180°
				    	gx.setFlipMode(3);
				    	break;
				    case 3:	//左90°
				    	gx.setFlipMode(4);
				    	break;
				    }
            		allG.setPixels((getWidth() - 256) / 2, 0, 256, 224, fb, 0);
	                if(messageStr != null){
	                   	allG.setColor(Graphics.getColorOfName(Graphics.BLACK));
	                   	allG.fillRect(0, 224, 240, 16);
	                   	allG.setColor(Graphics.getColorOfName(Graphics.WHITE));
	                   	allG.drawString(messageStr, 4, 224 + BASE_LINE);
	                    messageStr = null;
	                }
	                // The flip mode is reset to 0 right after the blit, so later drawing on gx is
	                // not rotated.
	                gx.drawImage(allImg, 0, 0);
	                gx.setFlipMode(0);	//回転を戻す(メニュー等は回転しない)
            	}
            }
            else paintMenu(gx);
        }catch(Exception e){
        }
	}

	//######## メニュー描画処理 #######
	private void paintMenu(Graphics gx) {
		// The whole menu is drawn under one lock and shown with unlock, and the bottom strip is
		// redrawn last.
		gx.lock();

        //########## メニュー描画 ########
		switch (mode_){
		 case MODE_MENU_ROOT:
			menu(gx, "メインメニュー", MENU_ROOT, selectMenuNo_);
			break;
		 case MODE_MENU_LOAD:
		 case MODE_MENU_SAVE:
		 case MODE_MENU_EXPORT:
		 case MODE_MENU_IMPORT:
			String title = "";
			switch (mode_){
			 case MODE_MENU_LOAD:
				title = "データロード";
				break;
			 case MODE_MENU_SAVE:
				title = "データセーブ";
				break;
			 case MODE_MENU_EXPORT:
				title = "データGIF出力";
				break;
			 case MODE_MENU_IMPORT:
				title = "データGIF読込";
				break;
			}
			// The four save-related modes all list saveStr_ itself, so subMenu_ aliases that array
			// rather than copying it.
			subMenu_ = saveStr_;
			menu(gx, title, subMenu_, selectSubMenuNo_);
			break;
		 case MODE_MENU_ROM:
			subMenu_ = sdRomnm_;
			menu(gx, "ROM選択" +" (PAGE "+page_+"/"+sdPage_+")", subMenu_, selectSubMenuNo_);
			break;
		 case MODE_MENU_SETTING:
			 // These rows must stay in step with selectMenuSetting's cases and the return rows 6,
			 // 9, 10 and 11 set on back navigation.
			 int _fpsOn = 0;
			 if(!fpsOff_) _fpsOn = 1;

			 int _alpha = 0;
			 if(alpha_) _alpha = 1;

			subMenu_ = new String[]{
			  "FPS情報表示         : " + ON_OFF_STR[_fpsOn],
			  "フレームスキップ    : " + frameSkip_,
			  "速度調整(約60FPS)   : " + FRAMES_STR[sleep_],
			  "起動時前回ROM読込   : " + ON_OFF_STR[startAndLoad_],
			  "ゲーム画面の回転    : " + FLIPMODE_STR[flipMode_],
			  "サウンド出力        : " + SOFTKEY_SOUND_STR[sVol_].trim(),
			  "右ソフトキーの機能  : " + SOFTKEY_STR[rSoftkey_],
			  "マイクキー設定      : " + mickey_,
			  "メニューの透明化    : " + ON_OFF_STR[_alpha],
			  "オーディオ詳細設定",
			  "ROMファイル設定",
			  "確認メッセージ設定",
			};
			menu(gx, "全般設定", subMenu_, selectSubMenuNo_);
			break;
		 case MODE_MENU_KEYCON:
			subMenu_ = MENU_KEYCON;
			menu(gx, "キー設定", subMenu_, selectSubMenuNo_);
			break;
		 case MODE_MENU_KEYCON_SET:
		 	keyConfigWindow(gx);
		 	break;
		 case MODE_MENU_BUTTON_SET:
			subMenu_ = new String[]{
			  "Aボタンの連射       : " + ON_OFF_STR[aRen_],
			  "Aボタンのホールド   : " + ON_OFF_STR[aHold_],
			  "Aボタンの連射＋ホールド",
			  "Bボタンの連射       : " + ON_OFF_STR[bRen_],
			  "Bボタンのホールド   : " + ON_OFF_STR[bHold_],
			  "Bボタンの連射＋ホールド",
			  "マルチパッド機能    : " + CTRL_STR[con2p_],
			};
			menu(gx, "パッド機能設定", subMenu_, selectSubMenuNo_);
			break;
		 case MODE_MENU_MICKEY_SET:
		 	micKeyConfigWindow(gx);
		 	break;                        
         case MODE_MENU_CHEAT_SET:
            // A slot shows an error mark when its text is non-empty but its byte count is 0, the
            // state left by a failed parse or an out-of-range load.
            int[] sw = new int[NUM_CHEAT];
            String[] errMark = new String[NUM_CHEAT];

            for(int i=0;i<NUM_CHEAT;i++){
              if(chtSwitch_[i]) sw[i]=1; else sw[i]=0;
              if((chtK_[i] == 0)&&(!chtStr_[i].equals(""))){errMark[i]="(ｴﾗｰ)";}
              else {errMark[i]="";};
            }
			subMenu_ = new String[]{
			  "一時的に書換え",
			  "常に書換え#1        : " + ON_OFF_STR[sw[0]],
			  " → " + errMark[0] + formatSpace(chtStr_[0], SIZE_ROM_NAME),
			  "常に書換え#2        : " + ON_OFF_STR[sw[1]],
			  " → " + errMark[1] + formatSpace(chtStr_[1], SIZE_ROM_NAME),
			  "常に書換え#3        : " + ON_OFF_STR[sw[2]],
			  " → " + errMark[2] + formatSpace(chtStr_[2], SIZE_ROM_NAME),
			  "常に書換え#4        : " + ON_OFF_STR[sw[3]],
			  " → " + errMark[3] + formatSpace(chtStr_[3], SIZE_ROM_NAME),
			  "チートコードの読込",
			  "チートコードの保存"
		    };
			menu(gx, "簡易チート", subMenu_, selectSubMenuNo_);
			break;
		 case MODE_MENU_SOFTKEY:
			subMenu_ = SOFTKEY_STR;
			menu(gx, "右ソフトキーの機能", subMenu_, selectSubMenuNo_);
			break;
		 case MODE_MENU_ROMFILE:
            subMenu_ = new String[]{
            	  "SDファイル作成(+1ページ)" ,
            	  "SDファイル削除(-1ページ)" ,
             	  "ROM名称のエクスポート" ,
            	  "ROM名称のインポート" ,
            	  "SDカード空き容量の確認" ,
            };
			menu(gx, "ROMファイル設定 : 現在 "+sdPage_+"PAGE", subMenu_, selectSubMenuNo_);
			break;
		 case MODE_MENU_CONFIRM:
            // Each row shows one confirmation bit shifted down to 0 or 1 for ON_OFF_STR.
            subMenu_ = new String[]{
              "データロード時      : "+ON_OFF_STR[confirmMsg_ & 1],
              "データセーブ時      : "+ON_OFF_STR[(confirmMsg_ & 2) >> 1],
              "リセット時          : "+ON_OFF_STR[(confirmMsg_ & 4) >> 2],
              "終了時              : "+ON_OFF_STR[(confirmMsg_ & 8) >> 3],
              "チート読込時        : "+ON_OFF_STR[(confirmMsg_ & 16) >> 4],
              "チート保存時        : "+ON_OFF_STR[(confirmMsg_ & 32) >> 5],
              "上記すべて"
			};
			menu(gx, "確認メッセージ設定", subMenu_, selectSubMenuNo_);
			break;
        case MODE_MENU_AUDIO_SET:
            int[] sOn = new int[4];

            if(sCh1Off_)sOn[0] = 0; else sOn[0] = 1;
            if(sCh2Off_)sOn[1] = 0; else sOn[1] = 1;
            if(sCh3Off_)sOn[2] = 0; else sOn[2] = 1;
            if(sCh4Off_)sOn[3] = 0; else sOn[3] = 1;
			subMenu_ = new String[]{
			  "音色切替(要再読込)  : " + SOUND_STR[sound_],
			  "カスタム音色Ch1     : " + instNum_[0],
			  "カスタム音色Ch2     : " + instNum_[1],
			  "カスタム音色Ch3     : " + instNum_[2],
			  "カスタム音色Ch4     : " + instNum_[3],
			  "Ch1-矩形波出力      : " + ON_OFF_STR[sOn[0]],
			  "Ch2-矩形波出力      : " + ON_OFF_STR[sOn[1]],
			  "Ch3-三角波出力      : " + ON_OFF_STR[sOn[2]],
			  "Ch4-ノイズ出力      : " + ON_OFF_STR[sOn[3]],
			  "音量設定値          : " + volValue_+"%",
			  "初期値に戻す",
			};
			menu(gx, "オーディオ詳細設定", subMenu_, selectSubMenuNo_);
			break;
		 case MODE_MENU_DISKSIDE:
			subMenu_ = new String[]{
				"1st Disk Side-A",
				"1st Disk Side-B",
				"2nd Disk Side-A",
				"2nd Disk Side-B",
				"[ディスクデータの上書き]",
			};
			menu(gx, "ディスク交換", subMenu_, selectSubMenuNo_);
			break;
		 case MODE_MENU_TOOLS:
			subMenu_ = new String[]{"データGIF出力", "データGIF読込","画面保存"};
			menu(gx, "ツール", subMenu_, selectSubMenuNo_);
			break;
		}

		//--- メッセージ領域を消す ---
		gx.setColor(Graphics.getColorOfName(Graphics.BLACK));
		// Unlike paint, messageStr is not cleared here, so the same text is redrawn on every menu
		// repaint until it is reset.
		gx.fillRect(0, 224, 240, 16);
        //---最終メッセージ描画-----
        if(messageStr != null){
          	gx.setColor(Graphics.getColorOfName(Graphics.WHITE));
           	gx.drawString(messageStr, 4, 224 + BASE_LINE);
        }

		gx.unlock(true);
	}

	//-----ラインメニュー描画-----
	private void menu(Graphics gx, String title, String[] str, int pno) {

		// The title bar takes the first row, so list row i starts at HEIGHT_LINE*(i+1).
		final int MENU_TOP = HEIGHT_LINE;

		gx.setFont(DEFAULT_FONT);
		
		// Transparent menus first draw the title image (no ROM mapper yet) or the frozen game
		// frame, then cover it with a colour that has alpha 0xcf.
		if(alpha_){
			//画像描画 or NES画像
			if(core.mapper == null) gx.drawImage(img, 0,0);
			else gx.setPixels((getWidth() - 256) / 2, 0, 256, 224, fb, 0);


			//領域描画
			if(menuBGcolor_ == 0) gx.setColor(Graphics.getColorOfRGB(0x00,0x00,0x44,0xcf));
            else gx.setColor(Graphics.getColorOfRGB(0x22,0x22,0x22,0xcf));
		}else{
            //領域描画
            if(menuBGcolor_ == 0) gx.setColor(Graphics.getColorOfRGB(0x00,0x00,0x55));
            else gx.setColor(Graphics.getColorOfRGB(0x33,0x33,0x33));
		}
		// The body leaves the bottom 16 pixels for the message strip.
		gx.fillRect(0, MENU_TOP, getWidth(), getHeight() - MENU_TOP - 16);

		//タイトルバー
        if(menuBGcolor_ == 0) gx.setColor(Graphics.getColorOfRGB(0x55,0x55,0xaa));
        else gx.setColor(Graphics.getColorOfRGB(0x88,0x88,0x88));
		gx.fillRect(0, 0, getWidth(), MENU_TOP);

		//文字(タイトル)
		gx.setColor(Graphics.getColorOfName(Graphics.BLACK));
		// The title is drawn four times in black offset by one pixel around (3, baseline) and then
		// once in white there, giving an outline.
		gx.drawString(title, 2, MENU_TOP - HEIGHT_LINE + BASE_LINE);
		gx.drawString(title, 3, MENU_TOP - 1 + BASE_LINE - HEIGHT_LINE);
		gx.drawString(title, 4, MENU_TOP + BASE_LINE - HEIGHT_LINE);
		gx.drawString(title, 3, MENU_TOP + 1 + BASE_LINE - HEIGHT_LINE);
		gx.setColor(Graphics.getColorOfName(Graphics.WHITE));
		gx.drawString(title, 3, MENU_TOP + BASE_LINE - HEIGHT_LINE);

		//文字(行)
		for(int i = 0; i < str.length;i++){

			// The selected row gets a light bar and dark text; other rows are white.
			if(i==pno){
				//選択行反転表示
                if(menuBGcolor_ == 0) gx.setColor(Graphics.getColorOfRGB(0xDD,0xDD,0xFF));
                else gx.setColor(Graphics.getColorOfRGB(0xDD,0xDD,0xDD));
				gx.fillRect(0, MENU_TOP + HEIGHT_LINE*i, getWidth(),HEIGHT_LINE);
                if(menuBGcolor_ == 0) gx.setColor(Graphics.getColorOfRGB(0x00,0x00,0x88));
                else gx.setColor(Graphics.getColorOfRGB(0x00,0x00,0x00));
			}else {
				gx.setColor(Graphics.getColorOfName(Graphics.WHITE));
			}

			//行番号描画
			String no = "";

			// Labels follow the digit-key mapping: rows 0..8 show [1]..[9], row 9 shows [0] via
			// (i+1)%10, rows 10 and 11 show [*] and [#], and later rows [-].
			if(i<10){
				no = "[" +((i+1) % 10) + "] " ;
			}
			else if(i==10){
				no = "[*] ";
			}
			else if (i==11){
				no = "[#] ";
			}
			else {
				no = "[-] ";
			}

			//ROM選択時通し番号描画
			String svno = "";
			// The ROM list prefixes the 3-digit global file number, e.g. page 2 row 0 shows "013".
			if(mode_ == MODE_MENU_ROM){svno=formatNumber((page_-1)*NUM_SDROM + i + 1, 3) + " ";}

			//行描画
			gx.drawString(no + svno +  str[i], 4, MENU_TOP+ HEIGHT_LINE*i + BASE_LINE);
		}
	}

	//キーコンフィグウィンドウ描画
	private void keyConfigWindow(Graphics _g) {
		//背景描画
        if(menuBGcolor_ == 0) _g.setColor(Graphics.getColorOfRGB(0x00,0x00,0x55));
        else _g.setColor(Graphics.getColorOfRGB(0x33,0x33,0x33));
		// Covers the whole screen except the message strip and shows the current binding string of
		// the selected function.
		_g.fillRect(0, 0, getWidth(), getHeight() - 16);

		_g.setColor(Graphics.getColorOfName(Graphics.WHITE));
		_g.drawString(MENU_KEYCON[selectSubMenuNo_] + " に割り当てるキーを", 10,50);
		_g.drawString("押してください。",10,50+HEIGHT_LINE);
		_g.drawString("現在値:" + keyconStr_[selectSubMenuNo_],10,50 + HEIGHT_LINE * 2);
	}

   //マイクキーコンフィグウィンドウ描画
   private void micKeyConfigWindow(Graphics _g) {
		//背景描画
        if(menuBGcolor_ == 0) _g.setColor(Graphics.getColorOfRGB(0x00,0x00,0x55));
        else _g.setColor(Graphics.getColorOfRGB(0x33,0x33,0x33));
		_g.fillRect(0, 0, getWidth(), getHeight() - 16);

		_g.setColor(Graphics.getColorOfName(Graphics.WHITE));
		_g.drawString("マイク機能に割り当てるキーを", 10,50);
		_g.drawString("押してください。",10,50+HEIGHT_LINE);
		_g.drawString("現在値:" + mickey_,10,50 + HEIGHT_LINE * 2);
   }

	//###### メインメニュー ########
	private void selectMenuRoot() {
		boolean flag = true;
		// Root items are numbered 1..11 in MENU_ROOT order; each case prepares the cursor and soft
		// key label for the next mode.
		switch (selectMenuNo_+1) {
		 case 1:	//----ROM選択
			setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_ROM_STR);
			// The ROM list reopens on the page and row of the last loaded ROM, not the last page
			// browsed.
			page_ = (sdNo_ / NUM_SDROM) + 1;
			selectSubMenuNo_ = sdNo_ % NUM_SDROM;
			readSdromNameSP(page_);
			mode_ = MODE_MENU_ROM;
			break;
		 case 2:	//----データロード
			selectSubMenuNo_ = svSubMenuLoadNo;
			setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_ROM_STR);
			mode_ = MODE_MENU_LOAD;
			break;
		 case 3:	//----データセーブ
			selectSubMenuNo_ = svSubMenuSaveNo;
			setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_SAVE_STR);
			mode_ = MODE_MENU_SAVE;
			break;
		 case 4:	//----リセット
			if((confirmMsg_ & 4) !=0){
				flag = confirm("リセットしますか？");
			}
			if(flag){
				core.request(NESCore.REQUEST_RESET, 0);
				setRightSoftkeyLabel();
				mode_ = MODE_GAME;
			}
			break;
		 case 5:	//----全般設定
			selectSubMenuNo_ = svSubMenuSettingNo;
			// Entering settings restores frameSkip_ from the persisted value, dropping in-game
			// hotkey changes.
			frameSkip_ = svframeSkip_;
			setSoftLabel(Frame.SOFT_KEY_2, null);
			mode_ = MODE_MENU_SETTING;
			break;
		 case 6:	//----キー設定
			selectSubMenuNo_ = svSubMenuKeyConfNo;
			setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_KEYSET_STR);
			mode_ = MODE_MENU_KEYCON;
			break;
		 case 7:	//----パッド機能設定
			selectSubMenuNo_ = svSubMenuPadNo;
			setSoftLabel(Frame.SOFT_KEY_2, null);
			mode_ = MODE_MENU_BUTTON_SET;
			break;
		 case 8:	//----ディスク交換
			setSoftLabel(Frame.SOFT_KEY_2, null);
			// The cursor starts on the current disk side, using the same 1..4 to row mapping as
			// processEvent.
			byte dside = core.getDiskSide();
			selectSubMenuNo_=((dside>0)&&(dside<=4))?dside-1:0;
			mode_ = MODE_MENU_DISKSIDE;
			break;
		 case 9:	//----簡易チート
			selectSubMenuNo_ = svSubMenuCheatNo;
			setSoftLabel(Frame.SOFT_KEY_2, null);
			mode_ = MODE_MENU_CHEAT_SET;
			break;
		 case 10:	//----ツール
			selectSubMenuNo_ = svSubMenuToolNo;
			setSoftLabel(Frame.SOFT_KEY_2, null);
			mode_ = MODE_MENU_TOOLS;
			break;
		 case 11:	//----バージョン情報
			infomsg(VERSION_STR);
			break;
		 default:
			break;
		}
		repaint();
	}
	
	//###### 全般設定 ########
	private void selectMenuSetting() {
		// Each toggle here is persisted at once with writeSP; the sub-screen items only change
		// mode.
		switch (selectSubMenuNo_+1) {
		 case 1:	//----FPS情報表示
			fpsOff_ = !fpsOff_;
			writeSP();
			break;
		 case 2:	//----フレームスキップ+
			if(frameSkip_ < 30) frameSkip_++;
			else frameSkip_=1;
			svframeSkip_ = frameSkip_;
			writeSP();
			break;
		 case 3:	//----速度調整
			// Speed mode cycles OFF, LIMIT, AUTO and back to OFF.
			if(sleep_ < 2) sleep_++;
			else sleep_=0;
			writeSP();
			break;
		 case 4:	//----前回ロードトグル
			startAndLoad_ = (startAndLoad_+1) & 1;
			writeSP();
			break;
		 case 5: //---画面回転---
		   if(flipMode_ < 3) flipMode_++;
		   else flipMode_ = 0;
		   writeSP();
		   break;
		 case 6: //---サウンド出力---
		   sVol_ = (sVol_+1) & 1;
		   core.setSoundVolume(sVol_, volValue_);
		   writeSP();
		   break;
		 case 7: //---任意ソフトキー---
			// The soft-key list opens with the current function highlighted.
			selectSubMenuNo_ = rSoftkey_;
			mode_ = MODE_MENU_SOFTKEY;
			break;
		 case 8: //---マイクキー再割り当て---
			mode_ = MODE_MENU_MICKEY_SET;
			break;
		 case 9: //---トランスペアレント---
			alpha_ = !alpha_;
			writeSP();
			break;
		 case 10: //---オーディオ詳細設定---
			selectSubMenuNo_ = 0;
			mode_ = MODE_MENU_AUDIO_SET;
			break;
		 case 11: //---ROMファイル設定---
			selectSubMenuNo_ = 0;
			mode_ = MODE_MENU_ROMFILE;
			break;
         case 12: //---確認メッセージ設定---
			selectSubMenuNo_ = 0;
            mode_ = MODE_MENU_CONFIRM;
			break;
		 default:
			break;
		}
		repaint();
	}

	//-------ツールメニュー実行---------
	private void selectMenuTools(){
		switch (selectSubMenuNo_+1) {
		 case 1:	//データGIF出力
			svSubMenuToolNo=selectSubMenuNo_;
			selectSubMenuNo_ = svSubMenuExportNo;
	 		setSoftLabel(Frame.SOFT_KEY_2, null);
			mode_ = MODE_MENU_EXPORT;
			break;
		 case 2:	//データGIF読込
			svSubMenuToolNo=selectSubMenuNo_;
			selectSubMenuNo_ = svSubMenuImportNo;
	 		setSoftLabel(Frame.SOFT_KEY_2, null);
			mode_ = MODE_MENU_IMPORT;
			break;
		 case 3:	//画面保存
				svSubMenuToolNo=selectSubMenuNo_;
				// The message is set and a repaint requested before the screenshot is encoded,
				// then the text is cleared.
				messageStr = "画面保存中･･･";
				repaint();
				saveScreenShot();
				messageStr = "";
			break;
		}
		repaint();
	}
	
	//---右ソフトキー機能設定実行---
	private void selectMenuSoftkey(){
		// Picking function 4 keeps every key in the pad mask so soft key 2 can be bound as a pad
		// key; any other choice masks bit 22 out again.
		rSoftkey_ = selectSubMenuNo_;
		if(rSoftkey_==4){
		  skeyMask_ = -1;
		}
		else {
		  skeyMask_ = -0x400001;
		}
		writeSP();
		// Returns to row 6 of the settings list, the soft-key item.
		selectSubMenuNo_ = 6;
		mode_ = MODE_MENU_SETTING;
		repaint();
	}

	//---ROMファイル設定実行---
	private void selectMenuRomFile(){
		String str = "";
		switch (selectSubMenuNo_+1) {
		 case 1:	//---SDファイル作成---
			 // Adds one page of 12 dummy files up to MAX_SDROM_PAGE; DISKSYS.ROM is created only
			 // when the new page is page 1.
			 if(sdPage_<MAX_SDROM_PAGE){
					if(confirm("SDカードにファイルを作成しますか？")){
						sdPage_++;
						messageStr = "ダミーファイル(ページ"+sdPage_+")作成中･･･";
						repaint();
						createSdfiles(sdPage_);
						if(sdPage_ == 1) createDisksysfiles();
						writeSP();
						messageStr = "";
					}
			 }
			 else {
				 infomsg("最大ページ数に達しました。");
			 }
			 break;
		 case 2:	//---SDファイル削除---
			 // Deleting the last page removes its ROM files, their cheat files and their names; a
			 // saved sdNo_ on that page falls back to 0, e.g. 30 with 2 pages left (30 >= 24).
			 if(sdPage_ > 1){
					if(confirm("SDカードのファイルを削除しますか？\n※後ろから1ページ分12ファイル削除")){
						messageStr = "SDファイル(ページ"+sdPage_+")削除中･･･";
						repaint();
						deleteSdfiles(sdPage_);
						sdPage_--;
						if(sdNo_ >= sdPage_ * NUM_SDROM) sdNo_ = 0;
						writeSP();
						messageStr = "";
					}
			 }
			 else {
				 infomsg("最小ページ数に達しました。");
			 }
		 	 break;
		 case 3:	//---ROM名称のエクスポート---
			 messageStr = "ROM名称エクスポート中･･･";
			 repaint();
			 // Gathers every page's names, one per line, by reading each page into sdRomnm_, which
			 // therefore ends up holding the last page until the list is reread.
			 for(int i = 0; i < sdPage_; i++){
					readSdromNameSP(i + 1);
					for(int j = 0;j < NUM_SDROM; j++){
						str = str + sdRomnm_[j].trim() + "\n";
					}
			 }
			 imeOn(str, 0, 2);
			 messageStr = "";
		 	 break;
		 case 4:	//---ROM名称のインポート---
			 // Opens an empty editor; the text comes back to processIMEEvent under row 3.
			 if(confirm("ROM名称をインポートしますか？")){
			     imeOn("", 0, 2);
			 }
		 	 break;
		 case 5:	//---SDカード空き容量の確認---
		 	SDbinding file = new SDbinding();
		 	// Free size is shown in whole kilobytes, rounded down by integer division.
		 	long sz = file.sdGetFreeSize() / 1024;
		 	infomsg("SDカード空き容量：" + sz + "KB");
		 	break;
		}
		repaint();
	}

	//---その他確認メッセージ実行---
	private void selectMenuConfirm(){
		// Rows 1..6 XOR one confirmation bit each; row 7 sets all of them on or off.
		switch (selectSubMenuNo_+1) {
		 case 1:	//---データロードトグル
			confirmMsg_ = confirmMsg_ ^ 1;
			break;
		 case 2:	//---データセーブトグル
			confirmMsg_ = confirmMsg_ ^ 2;
			break;
		 case 3:	//---リセットトグル
			confirmMsg_ = confirmMsg_ ^ 4;
			break;
		 case 4:	//---終了時トグル
			confirmMsg_ = confirmMsg_ ^ 8;
			break;
		 case 5:	//---チート読込時トグル
		 	confirmMsg_ = confirmMsg_ ^ 16;
		 	break;
		 case 6:	//---チート保存時トグル
		 	confirmMsg_ = confirmMsg_ ^ 32;
		 	break;
		 default:
		 	// 192 means only the marker bits are set, i.e. all six confirmations off, so it
		 	// switches to 255 (all on); any other value becomes 192.
		 	if((confirmMsg_ & 0xff)==192) confirmMsg_ = 255;
		 	else confirmMsg_ = 192;
		 	break;
		}
		writeSP();
		repaint();
	}

	//---パッド機能設定実行---
	private void selectMenuButtonSetting() {
		// Pad options are not persisted, and loadRom resets them to 0 for every ROM.
		switch (selectSubMenuNo_+1) {
		 case 1:	//----Ａボタン連射
			aRen_ = (aRen_+1) & 1;
			break;
		 case 2:	//----Ａボタンホールド
			aHold_ = (aHold_+1) & 1;
			break;
		 case 3:	//----Ａボタン連射+ホールド
			if ((aHold_!=0)&&(aRen_!=0)){
				aRen_ = 0;
				aHold_ = 0;
			}else{
				aRen_ = 1;
				aHold_ = 1;
			}
			break;
		 case 4:	//----Ｂボタン連射
			bRen_ = (bRen_+1) & 1;
			break;
		 case 5:	//----Ｂボタンホールド
			bHold_ = (bHold_+1) & 1;
			break;
		 case 6:	//----Ｂボタン連射+ホールド
			if ((bHold_!=0)&&(bRen_!=0)){
				bRen_ = 0;
				bHold_ = 0;
			}else{
				bRen_ = 1;
				bHold_ = 1;
			}
			break;
		 case 7:
            con2p_++;
            if (con2p_>2) con2p_=0;
            break;
		}
		repaint();
	}

	
	//---ディスク交換実行---
	private void selectDiskSideSetting() { 
		// Rows 0..3 are sides 1..4 and row 4 is side 5, the overwrite entry.
		int side = selectSubMenuNo_+1;
		
		// A swap needs a side other than the current one and a bank count of at least side;
		// otherwise row 4 overwrites the disk image and any other row just resumes the game.
		if(core.getDiskSide() != side && core.num_DISK_banks >= side){
			if(confirm("ディスクを交換しますか？")) {
				messageStr = "ディスク交換中･･･";
				setMessage(messageStr);
				core.request(NESCore.REQUEST_CHDISK, side);
				setRightSoftkeyLabel();
				messageStr = "";
				mode_=MODE_GAME;
			}
		}else{
		//----ディスク上書き
			if(side == 5) overwritetDiskImage();
			else{
				core.request(NESCore.REQUEST_START, 0);
				setRightSoftkeyLabel();
				mode_=MODE_GAME;
			}
		}
	}
	
	//----ディスクデータ上書き----
	private void overwritetDiskImage(){
		// The disk image is written with sdNo_, the index of the ROM last loaded; either way the
		// game resumes.
		if(confirm("ディスクを上書きしますか？")){
			messageStr = "データセーブ中･･･";
			setMessage(messageStr);
			core.request(NESCore.REQUEST_WRDISK, sdNo_);
		}
		else {
			core.request(NESCore.REQUEST_START, 0);
		}
		setRightSoftkeyLabel();
		messageStr = "";
		mode_=MODE_GAME;
	}
	
	//---簡易チート設定実行---
	private void selectMenuCheatSetting() {
		boolean flag = true;
		// Odd rows flip a slot's switch only when it holds a valid code (count above 0); even rows
		// edit code text through the IME.
		switch (selectSubMenuNo_+1) {
		 case 1:	//---一時的に書換え
				imeOn(cheat_, 0, 0);
			break;
		 case 2:
			if(chtK_[0]>0){chtSwitch_[0] = !chtSwitch_[0];}
			break;
		 case 3:	//---チートコード#1
				imeOn(chtStr_[0], 0, 0);
			break;
		 case 4:
			if(chtK_[1]>0){chtSwitch_[1] = !chtSwitch_[1];}
			break;
		 case 5:	//---チートコード#2
			imeOn(chtStr_[1], 0, 0);
			break;
		 case 6:
			if(chtK_[2]>0){chtSwitch_[2] = !chtSwitch_[2];}
			break;
		 case 7:	//---チートコード#3
			imeOn(chtStr_[2], 0, 0);
			break;
		 case 8:
			if(chtK_[3]>0){chtSwitch_[3] = !chtSwitch_[3];}
			break;
		 case 9:	//---チートコード#4
			imeOn(chtStr_[3], 0, 0);
			break;
		 case 10: //---チートコードの読込
			 // Cheat files need a loaded ROM, because the file name comes from sdNo_.
			 if(core.mapper == null) break;
			 if((confirmMsg_ & 16) !=0){	
				flag = confirm("チートコードを読込みますか？");
			 }
			 if(flag){
				 messageStr = "チートコード読込中･･･";
				 setMessage(messageStr);
				 SDbinding file = null;
				 DataInputStream DISBuffer = null;
			 	try{
				 	file = new SDbinding();
		 	 	 	// File name is C plus the three-digit zero-based ROM index, e.g. sdNo_ 7 gives
		 	 	 	// "C007.CHT".
		 	 	 	DISBuffer = file.openDataInputStream("C"+formatNumber(sdNo_, 3) + ".CHT");
		 	 	 	if (DISBuffer == null){
		 	 	 		alert("チートコードが保存されていません。");
		 	 	 		break;
		 	 	 	}

					// Layout: int length plus bytes of the one-shot text, then per slot a boolean
					// switch, int length plus text, three ints for space, address and count, and
					// four data bytes.
					byte[] buf = readBlock(DISBuffer, DISBuffer.readInt());
					cheat_ = new String(buf);

				 	for(int i=0;i<NUM_CHEAT;i++){
				 		chtSwitch_[i] = DISBuffer.readBoolean();
						buf = readBlock(DISBuffer, DISBuffer.readInt());
						chtStr_[i] = new String(buf);
						chtS_[i] = DISBuffer.readInt();
						chtAdr_[i] = DISBuffer.readInt();
						chtK_[i] = DISBuffer.readInt();
						DISBuffer.read(chtDat_[i]);
						// Slots whose stored values fail the range check are switched off with
						// count 0, so startFrame never writes outside RAM or SRAM bounds.
						if(!isCheatInRange(i)){
							chtSwitch_[i] = false;
							chtK_[i] = 0;
						}
					}
			 	}catch(Exception e){
			 		alert("err CheatLoad: " + e);
			 	}finally{
					DISBuffer = null;
					file.close();
					file = null;
			 	}
			 	messageStr = "";
			 }
		 	 break;
		 case 11: //---チートコードの保存
			 if(core.mapper == null) break;
			 if((confirmMsg_ & 32) !=0){	
				flag = confirm("チートコードを保存しますか？");
			 }
			 if(flag){
				messageStr = "チートコード保存中･･･";
				setMessage(messageStr);
				SDbinding file = null;
				DataOutputStream DOSBuffer = null;
			 	try{
				 	file = new SDbinding();
		 	 	 	DOSBuffer = file.openDataOutputStream("C"+formatNumber(sdNo_, 3) + ".CHT");
		 	 	 	if (DOSBuffer == null){
		 	 	 		alert("チートコード保存に失敗しました。");
		 	 	 		break;
		 	 	 	}

					// The write order must mirror the read order in case 10 field for field.
					byte[] ctmp = cheat_.getBytes();
					DOSBuffer.writeInt(ctmp.length);
					DOSBuffer.write(ctmp);
	
				 	for(int i=0;i<NUM_CHEAT;i++){
				 		DOSBuffer.writeBoolean(chtSwitch_[i]);
						ctmp =  chtStr_[i].getBytes();
						DOSBuffer.writeInt(ctmp.length);
						DOSBuffer.write(ctmp);
						DOSBuffer.writeInt(chtS_[i]);
						DOSBuffer.writeInt(chtAdr_[i]);
						DOSBuffer.writeInt(chtK_[i]);
						DOSBuffer.write(chtDat_[i]);
				 	}
				 	DOSBuffer.flush();
			 	}catch(Exception e){
			 		alert("err CheatSave: " + e);
			 	}finally{
					DOSBuffer = null;
					file.close();
					file = null;
			 	}
			 	messageStr = "";
			 }
			 break;
		}
		repaint();
	}

	//---オーディオ詳細設定---
	private void selectAudioSetting() {
		// Rows 1..10 change values and row 11 restores defaults; none of these persist here,
		// because writeSP runs when soft key 1 leaves the audio list.
		switch (selectSubMenuNo_+1) {
		 case 1:
			if(sound_ < 3) sound_++;
			else sound_ = 0;
			break;
		 case 2:
			if(instNum_[0] < 128) instNum_[0]++;
			else instNum_[0] = 1;
			break;
		 case 3:
			if(instNum_[1] < 128) instNum_[1]++;
			else instNum_[1] = 1;
			break;
		 case 4:
			if(instNum_[2] < 128) instNum_[2]++;
			else instNum_[2] = 1;
			break;
		 case 5:
			if(instNum_[3] < 128) instNum_[3]++;
			else instNum_[3] = 1;
			break;
		 case 6:
		 	sCh1Off_ = !sCh1Off_;
			break;
		 case 7:
		 	sCh2Off_ = !sCh2Off_;
			break;
		 case 8:
		 	sCh3Off_ = !sCh3Off_;
			break;
		 case 9:
		 	sCh4Off_ = !sCh4Off_;
			break;
		 case 10:
		 	// Select caps volume at 100, whereas the right key wraps it to 10.
		 	volValue_+=10;
		 	if(volValue_>100) volValue_=100;
		 	break;
		 // Defaults match the values readSP substitutes for zero fields.
		 default:
			sound_ = 0;
			instNum_[0] = 24;
			instNum_[1] = 24;
			instNum_[2] = 24;
			instNum_[3] = 48;
			sCh1Off_ = false;
			sCh2Off_ = false;
			sCh3Off_ = false;
			sCh4Off_ = false;
			volValue_ = 100;
		}	
		repaint();
	}

	//---キーコンフィグ設定実行---
	private void keyConfigSet(int key) {
		//---戻る以外のキーなら未登録時に追加
		if(key != 0x15){
			// A key is added only if it is not already in the list, checking both the start and
			// ",key," so "13,20," does not hide key 3; 0x15 is never recorded because it cancels.
			if(!keyconStr_[selectSubMenuNo_].startsWith(key+",")
				&& keyconStr_[selectSubMenuNo_].indexOf("," + key + ",")<0){

				keyconStr_[selectSubMenuNo_] += key + ",";
				keyStr2Vector(selectSubMenuNo_);
				writeSPkeys();
			}
		}
		mode_ = MODE_MENU_KEYCON;
 		setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_KEYSET_STR);
		repaint();
	}

	//----右ソフトキーラベル設定-----
	private void setRightSoftkeyLabel(){
		// Function 4 has no label, since soft key 2 then acts as a pad key.
		switch(rSoftkey_){
		case 0:
			setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_PAD_STR);
			break;
		case 1:
			setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_CHEAT_STR);
			break;
		case 2:
			setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_RESET_STR);
			break;
		case 3:
			setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_SOUND_STR[sVol_]);
			break;
		case 5:
			setSoftLabel(Frame.SOFT_KEY_2, SOFTKEY_DISK_STR);
			break;
		default:
			setSoftLabel(Frame.SOFT_KEY_2, null);
			break;
		}
	}

	//---- SDROMファイル作成/削除 ----
	private void createSdfiles(int page){
		// Page p covers files (p-1)*12+1 to p*12, e.g. page 2 gives 013.NES to 024.NES.
		int a = (page - 1) * NUM_SDROM + 1;
		SDbinding file = new SDbinding();
		for(int i = a; i < a + NUM_SDROM; i++)file.createFile(formatNumber(i, 3) + ".NES");
	}
	private void createDisksysfiles(){
		SDbinding file = new SDbinding();
		file.createFile("DISKSYS.ROM");
	}
	private void deleteSdfiles(int page){
		int a = (page - 1) * NUM_SDROM + 1;
		SDbinding file = new SDbinding();
		for(int i = a; i < a + NUM_SDROM; i++){
			file.deleteFile(formatNumber(i, 3) + ".NES");
			// Cheat files use the zero-based index, so file i.NES pairs with C(i-1).CHT and name
			// entry i-1.
			file.deleteFile("C"+formatNumber(i-1, 3) + ".CHT");
			writeSdromNameSP(i-1,"");
		}
	}

	//-----チート書換え配列データ初期化-----
	private void cheatReset(){
		// Clears the one-shot text and all four slots, switches off and byte counts 0, so
		// startFrame writes nothing until a code is entered.
		int i,j;
		cheat_ = "";
		for(j=0;j<NUM_CHEAT;j++){
		    chtSwitch_[j]=false;
			chtStr_[j]="";
			chtS_[j]=0;
			chtAdr_[j]=0;
			chtK_[j]=0;
			for(i=0;i<NUM_CHEAT;i++){
				chtDat_[j][i]=0x00;
			}
		}
	}

	//------画面保存-----
	private void saveScreenShot(){
		// The first 224 rows of fb are copied into a 256x224 image for encoding.
		Image i = Image.createImage(256,224);
		i.getGraphics().setPixels(0, 0, 256, 224, fb, 0);
		try {
			ImageEncoder ie = ImageEncoder.getEncoder("JPEG");
			ie.setAttribute(0, 0);
			// Encodes the region from x 8 that is 240 wide, the same part of the frame the centred
			// game view shows.
			MediaImage image = ie.encode(i, 8, 0, 240, 224).getImage();
			image.use();
			ImageStore.addEntry(image);
			image.unuse();
			image.dispose();
		} catch (Exception e) {
			alert("err screenshot: " + e);
		}
	}

	//----- セーブ処理 -----
	private void save() {
		// The slot name is rewritten with the time and current ROM before the core gets
		// REQUEST_SAVE for the 1-based slot.
		boolean flag = true;
		if((confirmMsg_ & 2) !=0){	
			flag = confirm("No."+(selectSubMenuNo_+1)+
							"\n"+saveStr_[selectSubMenuNo_]+"\nにセーブしますか？");
		}
		if(flag){
		messageStr = "データセーブ中･･･";
		setMessage(messageStr);

		// Even if the core's save fails, the slot name has already been updated.
		writeSaveDate();
		
		core.request(NESCore.REQUEST_SAVE, selectSubMenuNo_ + 1);
		setRightSoftkeyLabel();

		   svSubMenuLoadNo=selectSubMenuNo_;
		   svSubMenuSaveNo=selectSubMenuNo_;

		   messageStr = "";
		   mode_=MODE_GAME;
		}
	}

	//----日付書き込み-----
	private void writeSaveDate() {
        // Name format is "MM/DD hh:mm " plus the ROM name, padded or cut to 34 bytes; Calendar
        // months start at 0, hence +1.
        Calendar cal = Calendar.getInstance();
        String str = formatNumber(cal.get(Calendar.MONTH)+1,2) +"/"
                        +formatNumber(cal.get(Calendar.DATE),2) +" "
                        +formatNumber(cal.get(Calendar.HOUR_OF_DAY),2) +":"
                        +formatNumber(cal.get(Calendar.MINUTE),2) +" "
                        +curRom_;
		saveStr_[selectSubMenuNo_] = formatSpace(str, SIZE_SAVE_NAME);
		writeSPsaves(selectSubMenuNo_);
	}


	//----- ROMロード処理 -----
	private void loadRom() {
		// Every load resets cheats, frame timing, frame skip and pad options and replaces the
		// core, so no state from the previous ROM carries over.
		setMessage("ROMファイル読み込み中･･･");
		
		SDbinding rom = null;
		try{
			
			cheatReset();	//初期化
			resetFrame();
			frameSkip_ = svframeSkip_;
			aRen_ = 0;
			aHold_ = 0;
			bRen_ = 0;
			bHold_ = 0;
			con2p_ = 0;
			// The old core is sent REQUEST_STOP and dropped. The fresh core gets the sound settings, and
			// the pad options reset for every ROM.
			core.request(NESCore.REQUEST_STOP, 0);
			core = new NESCore(this);
			core.init();
			core.setSoundVolume(sVol_, volValue_);
		    core.setChannelEnable(0, !sCh1Off_);
		    core.setChannelEnable(1, !sCh2Off_);
		    core.setChannelEnable(2, !sCh3Off_);
		    core.setChannelEnable(3, !sCh4Off_);
			// 1-based global file number from page and row, e.g. page 2 row 0 gives 13 and
			// "013.NES".
			int no = (page_ - 1) * NUM_SDROM + selectSubMenuNo_ + 1;
			String title = formatNumber(no, 3) +  ".NES";

			//-----GameFileファイルオープン-----
			int readData = 0;
			rom = new SDbinding();
			InputStream is=rom.openInputStream(title);
			if (is != null) {
				// 0 is success; -1 to -4 select the specific alerts below, and any other value
				// shows nothing.
				readData = core.loadROM(is);
				if(readData == 0){		//エラー無し
					sdNo_ = (page_ - 1) * NUM_SDROM + selectSubMenuNo_;
					curRom_ = sdRomnm_[selectSubMenuNo_];
					writeSP();
					System.gc();	//GC呼び出し
					messageStr = "";
					setRightSoftkeyLabel();
					mode_ = MODE_GAME;
					// sdNo_, curRom_ and game mode are set before reset, so they stay set even if
					// reset returns -1 and the core is not started.
					if(core.reset()==-1){
					  alert("DISKSYS.ROM がありません。");
					}
					else {
					  core.start();
					  core.request(NESCore.REQUEST_START, 0);
					}
				}
				else if(readData == -1){
					alert("NESファイルではありません。");
				}
				else if(readData == -2){
					alert("特殊なROMはサポートされていません。");
				}
				else if(readData == -3){
					alert("マッパー " + core.mapper_no + "はサポートされていません。");
				}
				else if(readData == -4){
					alert("DISKSYS.ROMファイルが読み込めません。");
				}
				is = null;
			}
			else {
				// A missing stream is taken as missing dummy files, and the user can recreate
				// every existing page.
				if(confirm("ROMファイルが読み込めません。\nダミーファイルを再作成しますか？\n("
								+ sdPage_ + "ページ分" + (sdPage_ * NUM_SDROM) + "ファイル)")){
					for(int i = 1;i <= sdPage_;i++){
						messageStr = "ダミーファイル(ページ"+i+")作成中･･･";
						repaint();
						createSdfiles(i);
						if(i==1)createDisksysfiles();
					}
				}
				messageStr = "";
				repaint();
			}

		}catch(Exception e){
			alert("err loadRom: " + e);
		}catch(Error e2){
			// An Error is reported and then rethrown; the finally block still closes the SD
			// handle.
			alert("err loadRomError: " + e2);throw e2;
		}finally{
			rom.close();
			rom = null;
		}
	}

	//----- GIFエクスポート処理 -----
	private void exportGIF(){

		byte[] EOF = {0,0x3b};

		SDbinding file = null;
		try{

			// The buffer is always 60000 bytes; a shorter save file leaves the rest zero, so the
			// export always carries the full size.
			byte[] b = new byte[SIZE_SAVE];
			file = new SDbinding();
			DataInputStream DISBuffer = file.openDataInputStream(getSaveFile(selectSubMenuNo_+1));
			if (DISBuffer == null){
	 	 	   alert("ファイル読込みに失敗しました。");
	 	 	   return;
			}
			// 一度に読めるとは限らないので、埋まるかファイル末尾まで読む
			byte[] d = readBlock(DISBuffer, b.length);
			System.arraycopy(d, 0, b, 0, d.length);
			
			//--- 255バイト毎にデータ分割 ---
			int divNum = b.length / EXPORT_BLOCK_SIZE;
			int surplus = b.length % EXPORT_BLOCK_SIZE;
			boolean mod = false;
			if(surplus != 0) mod = true;
			int meta = 0;
			if(mod) meta = 1;
			
			// Size is header, data, one length byte per block (235 + 1) and the two EOF bytes.
			byte[] exportImg = new byte[GIF_HEADER.length + b.length + divNum + meta + EOF.length];
			int i = 0;
			System.arraycopy(GIF_HEADER,0,exportImg,0,GIF_HEADER.length);
			i+= GIF_HEADER.length;
			int a = 0;
			//--- 255バイトのブロック ---
			for(int j = 0;j < divNum;j++){
				exportImg[i] = (byte)EXPORT_BLOCK_SIZE;
				i++;
				System.arraycopy(b, a, exportImg, i, EXPORT_BLOCK_SIZE);
				i += EXPORT_BLOCK_SIZE;
				a += EXPORT_BLOCK_SIZE;
			}
			//--- 端数のブロック ---
			if(mod){
				exportImg[i] = (byte)surplus;
				i++;
				System.arraycopy(b, a, exportImg, i, surplus);
				i += surplus;
				a += surplus;
			}
			//--- EOF ---
			System.arraycopy(EOF,0,exportImg,i,EOF.length);
			
			// The byte array is handed to the media layer as an image and added to the image
			// store.
			MediaImage image = MediaManager.getImage(exportImg);
			image.use();
			ImageStore.addEntry(image);
			image.unuse();
			image.dispose();
		} catch(Exception e){
			alert("err exportGIF: " + e);
		} finally{
			file.close();
			file=null;
		}
		messageStr = "";
		repaint();
	}

	//----- GIFインポート処理 -----
	private void importGIF(){

		// The user picks an image; its blocks are reassembled into a 60000-byte buffer that is
		// then written whole to the selected slot's file.
		byte[] b = new byte[SIZE_SAVE];
		int saveIndex = 0;
		InputStream is = null;
		try{
			ImageStore imgStore = ImageStore.selectEntry();
			if(imgStore== null) return;
			
			is = imgStore.getInputStream();
			byte[] header = new byte[6];
			// A single read of six bytes is compared with "GIF89a"; anything else is rejected.
			is.read(header);
			
			String head = new String(header);
			// After this check the remaining header bytes are skipped by GIF_HEADER.length minus
			// 6, so the reader is aligned with the first length byte that exportGIF wrote.
			if(!head.equals("GIF89a")){
				alert("not GIF");
				return;
			}
			// ヘッダー分スキップ
			is.skip(GIF_HEADER.length-6);
			// fileSize is used only in the overflow alert text.
			int fileSize = is.available();
			
			boolean finish = false;
			// Blocks are read while the length byte is 0xff; the first shorter block, such as the
			// 75-byte tail of an export, is read and ends the loop; -1 at end of stream makes
			// readBlock throw, which the catch reports.
			while(!finish){
				int byteSize = is.read();
				if(byteSize != 0xff) finish = true;
				byte[] img = readBlock(is, byteSize);
				if(saveIndex + byteSize > b.length){
					alert("length is over:"+fileSize);
					return;
				}
				System.arraycopy(img, 0, b, saveIndex, img.length);
				saveIndex += byteSize;
			}

		}catch(Exception e){
			alert("err importGIF: " + e);
			return;
		}finally{
			try { is.close(); is = null; } catch (Exception e1) { }
		}
		SDbinding file = null;
		try{
			file = new SDbinding();
			// The full 60000-byte buffer is written even when fewer bytes were imported, leaving
			// zeros after the data; the slot name is then rewritten with the current time and ROM.
			DataOutputStream DOSBuffer = file.openDataOutputStream(getSaveFile(selectSubMenuNo_+1));
			if(DOSBuffer == null){
				alert("ファイル書込みに失敗しました。");
				return;
			}
			DOSBuffer.write(b, 0, b.length);
			DOSBuffer.flush();
			
			writeSaveDate();

		} catch(Exception e){
			alert("err importGIF: " + e);
		} finally{
			file.close();
			file=null;
		}
		messageStr = "";
		repaint();
	}

	
	//===== コンストラクタ内読み込み#1 =====
	private void readSP() {

		// Field order must match writeSP exactly; zero-valued fields from a blank scratchpad are
		// replaced with defaults below.
		DataInputStream DISBuffer = null;
		DataOutputStream DOSBuffer = null;

		try{
			//----ファイルオープン----
			DISBuffer = Connector.openDataInputStream("scratchpad:///0;pos=0,length=" + SIZE_SP_OTHERS);

			//-----ファイルの読み込み-----

			//---バージョンチェック---
			int ver = DISBuffer.readInt();
			firstExec_ = DISBuffer.readBoolean();
			// On a fresh pad or a different layout version, zero the first 1000 bytes (settings,
			// keys, saves and reserve: 100+240+500+160 = SIZE_SP_SETTING), write the version, then
			// reread. ROM names from offset 1000 on are left untouched. Zero fields then receive the
			// defaults below.
			if(ver != VERSION){
				DISBuffer.close();
				DISBuffer=null;
				DOSBuffer = Connector.openDataOutputStream("scratchpad:///0;pos=0,length=" + SIZE_SP_SETTING);
				
				//---0クリア---
				byte[] zero = new byte[SIZE_SP_OTHERS+SIZE_SP_KEYS+SIZE_SP_SAVES+SIZE_SP_RESERVE];
				for(int i=0;i<zero.length;i++)zero[i]=0;
				DOSBuffer.write(zero);
				DOSBuffer.flush();
				DOSBuffer.close();
				DOSBuffer=null;

				//---バージョン情報書き込み---
				DOSBuffer = Connector.openDataOutputStream("scratchpad:///0;pos=0,length=5");
				DOSBuffer.writeInt(VERSION);
				DOSBuffer.writeBoolean(firstExec_);
				DOSBuffer.flush();
				DOSBuffer.close();
				DOSBuffer = null;
				

				DISBuffer = Connector.openDataInputStream("scratchpad:///0;pos=0,length=" + SIZE_SP_OTHERS);
				ver = DISBuffer.readInt();
				firstExec_ = DISBuffer.readBoolean();
			}
			// frameSkip_ read here is the persisted svframeSkip_ value.
			frameSkip_ = DISBuffer.readInt();
			fpsOff_ = DISBuffer.readBoolean();
			startAndLoad_ = DISBuffer.readInt();
			flipMode_ = DISBuffer.readInt();
			confirmMsg_ = DISBuffer.readInt();
			// 254 sets every confirmation except data load, plus the marker bits.
			if((confirmMsg_ & 192)==0) confirmMsg_ = 254;
			sdNo_ = DISBuffer.readInt();
			sdPage_ = DISBuffer.readInt();
			alpha_ = DISBuffer.readBoolean();
			mickey_ = DISBuffer.readInt();
			// The mic key is stored plus 1 so a stored 0 means unset: 0 gives key 11, e.g. a
			// stored 6 gives 5.
			if (mickey_==0) mickey_=11;else mickey_--;
			sleep_ = DISBuffer.readInt();
			rSoftkey_ = DISBuffer.readInt();
			if(rSoftkey_==4){
				skeyMask_ = -1;
			}
			else{
				skeyMask_ = -0x400001;
			}
			menuBGcolor_ = DISBuffer.readInt();
			sVol_ = DISBuffer.readInt();
			// Sound is forced to 0/1, volume below 10 becomes 100, and instrument 0 becomes the
			// default.
			if(sVol_ > 1) sVol_ = 1;
			sound_ = DISBuffer.readInt();
			volValue_ = DISBuffer.readInt();
			if (volValue_<10) volValue_ = 100;
			sCh1Off_ = DISBuffer.readBoolean();
			sCh2Off_ = DISBuffer.readBoolean();
			sCh3Off_ = DISBuffer.readBoolean();
			sCh4Off_ = DISBuffer.readBoolean();
			instNum_[0] = DISBuffer.readInt();
			if (instNum_[0]==0) instNum_[0]=24;
			instNum_[1] = DISBuffer.readInt();
			if (instNum_[1]==0) instNum_[1]=24;
			instNum_[2] = DISBuffer.readInt();
			if (instNum_[2]==0) instNum_[2]=24;
			instNum_[3] = DISBuffer.readInt();
			if (instNum_[3]==0) instNum_[3]=48;

			// A stored 0 becomes 5, keeping the frame-skip modulo in startFrame valid.
			if(frameSkip_ == 0)frameSkip_ = 5;
			svframeSkip_ = frameSkip_;
		
		}catch(Exception e){
			alert("err readSP: " + e);
		}finally{
			//----ファイルクローズ----
			try{
				DISBuffer.close(); DISBuffer = null; DOSBuffer.close(); DOSBuffer = null;
			}catch(Exception e1){DISBuffer = null;DOSBuffer=null;}
		}
	}

	/**
	 * Reads 12 binding strings of 20 bytes each (240 / 12); a first byte of 0 means unset.
	 */
	private void readSPkeys() {
		
		DataInputStream DISBuffer = null;
		try{
			//----ファイルオープン----
			DISBuffer = Connector.openDataInputStream("scratchpad:///0;pos=" + SIZE_SP_OTHERS + ",length=" + SIZE_SP_KEYS);
			
			//-----ファイルの読み込み-----
 			
			byte[] buf = new byte[(SIZE_SP_KEYS / keyconStr_.length)];
			// Each entry is trimmed of the space padding writeSPkeys adds and parsed into
			// keyConfig_.
			for(int i =0;i<keyconStr_.length;i++){
				DISBuffer.read(buf);
				if(buf[0]==0){
					keyconStr_[i] = "";
				}
				else {
					keyconStr_[i] = new String(buf);
					keyconStr_[i] = keyconStr_[i].trim();
				}
				keyStr2Vector(i);
			}
		 	//-----キー設定初期化-----
		 	if(keyconStr_[0].equals("")){
		 		// An empty A binding means no bindings were ever saved, so all twelve defaults are
		 		// installed, parsed and written back.
		 		keyconStr_ = new String[]{"3,20,","2,22,","5,","6,","17,","19,","16,","18,","0,","8,","1,","4,"};
				for(int i=0;i<keyConfig_.length;i++){
					keyStr2Vector(i);
				}
				DISBuffer.close(); DISBuffer = null;
				writeSPkeys();
		 	}
			
		}catch(Exception e){
			alert("err readSPkeys: " + e);
		}finally{
			//----ファイルクローズ----
			try{
				DISBuffer.close(); DISBuffer = null;
			}catch(Exception e1){DISBuffer = null;}
		}
	}

	/**
	 * Twelve 34-byte names from offset 340; a first byte of 0 means empty, and names keep their
	 * padding, which callers trim.
	 */
	private void readSPsaves() {
		
		DataInputStream DISBuffer = null;
		try{
			//----ファイルオープン----
			DISBuffer = Connector.openDataInputStream("scratchpad:///0;pos=" + (SIZE_SP_OTHERS + SIZE_SP_KEYS) + ",length=" + SIZE_SP_SAVES);
			
			//-----ファイルの読み込み-----
 			
			byte[] buf = new byte[SIZE_SAVE_NAME];
			// Reading with read(buf) assumes each call fills all 34 bytes.
			for(int i =0;i<NUM_SAVE;i++){
				DISBuffer.read(buf);
				if(buf[0]==0){
					saveStr_[i] = "";
				}
				else {
					saveStr_[i] = new String(buf);
				}
			}
			
		}catch(Exception e){
			alert("err readSPsaves: " + e);
		}finally{
			//----ファイルクローズ----
			try{
				DISBuffer.close(); DISBuffer = null;
			}catch(Exception e1){DISBuffer = null;}
		}
	}

	/**
	 * Page p starts at 1000 + 360*(p-1), since one page is 12 names of 30 bytes, e.g. page 3
	 * starts at 1720.
	 */
	private void readSdromNameSP(int page) {
		
		DataInputStream DISBuffer = null;
		try{
			//----ファイルオープン----
			DISBuffer = Connector.openDataInputStream("scratchpad:///0;pos=" + (SIZE_SP_OTHERS + SIZE_SP_KEYS + SIZE_SP_SAVES + SIZE_SP_RESERVE + 360 * (page-1)) + ",length=" + (SIZE_ROM_NAME * NUM_SDROM) );
			
			//-----ファイルの読み込み-----
 			
			byte[] buf = new byte[SIZE_ROM_NAME];
			// An entry whose first byte is 0 becomes an empty name; others keep their padding.
			for(int i =0;i<NUM_SDROM;i++){
				DISBuffer.read(buf);
				if(buf[0]==0){
					sdRomnm_[i] = "";
				}
				else {
					sdRomnm_[i] = new String(buf);
				}
			}
			
		}catch(Exception e){
			alert("err readSdromNameSP: " + e);
		}finally{
			//----ファイルクローズ----
			try{
				DISBuffer.close(); DISBuffer = null;
			}catch(Exception e1){DISBuffer = null;}
		}
	}

	//===== 設定書き込み =====
	private void writeSP() {
		// Writes the settings record at offset 0 in the same order readSP reads it.
		DataOutputStream DOSBuffer = null;
		try{
			//----ファイルオープン----
			DOSBuffer = Connector.openDataOutputStream("scratchpad:///0;pos=0,length=" + SIZE_SP_OTHERS);
			
			//-----ファイルへの書き込み-----

			//---バージョン書き込み---
			DOSBuffer.writeInt(VERSION);
			// firstExec_ is stored right after the version so readSP can keep it across a layout
			// reset.
			DOSBuffer.writeBoolean(firstExec_);
			
			//---フレームスキップ---
			DOSBuffer.writeInt(svframeSkip_);
			DOSBuffer.writeBoolean(fpsOff_);
			DOSBuffer.writeInt(startAndLoad_);
			DOSBuffer.writeInt(flipMode_);
			DOSBuffer.writeInt(confirmMsg_);
			DOSBuffer.writeInt(sdNo_);
			DOSBuffer.writeInt(sdPage_);
			DOSBuffer.writeBoolean(alpha_);
			// Stored plus 1 to match readSP's decoding, where 0 means unset.
			DOSBuffer.writeInt(mickey_+1);
			DOSBuffer.writeInt(sleep_);
			DOSBuffer.writeInt(rSoftkey_);
			DOSBuffer.writeInt(menuBGcolor_);
			DOSBuffer.writeInt(sVol_);
			DOSBuffer.writeInt(sound_);
			DOSBuffer.writeInt(volValue_);
			DOSBuffer.writeBoolean(sCh1Off_);
			DOSBuffer.writeBoolean(sCh2Off_);
			DOSBuffer.writeBoolean(sCh3Off_);
			DOSBuffer.writeBoolean(sCh4Off_);
			DOSBuffer.writeInt(instNum_[0]);
			DOSBuffer.writeInt(instNum_[1]);
			DOSBuffer.writeInt(instNum_[2]);
			DOSBuffer.writeInt(instNum_[3]);
			DOSBuffer.flush();

		}catch(Exception e){
			alert("err writeSP: " + e);
		}finally{
			//----ファイルクローズ----
			try{
				DOSBuffer.close(); DOSBuffer = null;
			}catch(Exception e1){DOSBuffer = null;}
		}
	}

	/**
	 * Writes all twelve bindings, each padded or cut to 20 bytes, so a list longer than 20 bytes
	 * loses its tail.
	 */
	private void writeSPkeys() {

		DataOutputStream DOSBuffer = null;
		try{
			//----ファイルオープン----
			DOSBuffer = Connector.openDataOutputStream("scratchpad:///0;pos=" + SIZE_SP_OTHERS + ",length=" + SIZE_SP_KEYS);
			
			//-----ファイルへの書き込み-----

			for(int i =0;i<keyconStr_.length;i++){
					// The entry size is derived from the region size, 240 / 12 = 20 bytes.
					DOSBuffer.write(formatSpace(keyconStr_[i], SIZE_SP_KEYS / keyconStr_.length).getBytes());
			}
			DOSBuffer.flush();

		}catch(Exception e){
			alert("err writeSPkeys: " + e);
		}finally{
			//----ファイルクローズ----
			try{
				DOSBuffer.close(); DOSBuffer = null;
			}catch(Exception e1){DOSBuffer = null;}
		}
	}

	/**
	 * Slot n sits at 340 + 34*n, e.g. slot 11 at 714, and only that slot is rewritten.
	 */
	private void writeSPsaves(int no) {
		DataOutputStream DOSBuffer = null;
		try{
			//----ファイルオープン----
			DOSBuffer = Connector.openDataOutputStream("scratchpad:///0;pos=" + (SIZE_SP_OTHERS + SIZE_SP_KEYS + SIZE_SAVE_NAME * no) + ",length=" + SIZE_SAVE_NAME );
			
			//-----ファイルへの書き込み-----

			DOSBuffer.write(formatSpace(saveStr_[no], SIZE_SAVE_NAME).getBytes());
			DOSBuffer.flush();

		}catch(Exception e){
			alert("err writeSPsaves: " + e);
		}finally{
			//----ファイルクローズ----
			try{
				DOSBuffer.close(); DOSBuffer = null;
			}catch(Exception e1){DOSBuffer = null;}
		}
	}

	/**
	 * Global index no sits at 1000 + 30*no, e.g. 15 at 1450, consistent with 360 bytes per page in
	 * readSdromNameSP.
	 */
	private void writeSdromNameSP(int no,String str) {
		DataOutputStream DOSBuffer = null;
		try{
			//----ファイルオープン----
			DOSBuffer = Connector.openDataOutputStream("scratchpad:///0;pos=" +
					 (SIZE_SP_OTHERS + SIZE_SP_KEYS + SIZE_SP_SAVES + SIZE_SP_RESERVE + SIZE_ROM_NAME * no )
					 			 + ",length=" + SIZE_ROM_NAME );

			//-----ファイルへの書き込み-----

			DOSBuffer.write(formatSpace(str, SIZE_ROM_NAME).getBytes());
			DOSBuffer.flush();

		}catch(Exception e){
			alert("err writeSdromNameSP: " + e);
		}finally{
			//----ファイルクローズ----
			try{
				DOSBuffer.close(); DOSBuffer = null;
			}catch(Exception e1){DOSBuffer = null;}
		}
	}

	//----- エラーメッセージ ------
	public void alert(String str) {
		// Waits until every key is up before showing the dialog, and clears messageStr afterwards
		// so the strip is empty on the next paint.
		while(this.getKeypadState() != 0){
			try{Thread.sleep(10);}catch(Exception e){}
		}
 		Dialog dialog = new Dialog(Dialog.DIALOG_ERROR, "エラー！");
 		dialog.setText(str);
 		dialog.show();
		messageStr = "";
	}

	//----- 情報メッセージ ------
	public void infomsg(String str) {
		while(this.getKeypadState() != 0){
			try{Thread.sleep(10);}catch(Exception e){}
		}
 		Dialog dialog = new Dialog(Dialog.DIALOG_INFO, "情報");
 		dialog.setText(str);
 		dialog.show();
	}

	//------確認ダイヤログ------
	private boolean confirm(String msg){
		// Same key wait as alert; returns true only when the Yes button closes the dialog.
		while(this.getKeypadState() != 0){
			try{Thread.sleep(10);}catch(Exception e){}
		}
		Dialog dialog = new Dialog(Dialog.DIALOG_YESNO, "確認");
		dialog.setText(msg);

		//----- Showing dialog -----
	    return dialog.show() == Dialog.BUTTON_YES;
	}
	 
	//======================================================================
	//  private ユーティリティ
	//======================================================================

	//-----指定バイト数を読み込む(ファイル終端まで)-----
	private byte[] readBlock(InputStream in, int len) throws IOException {
		// Reads up to len bytes in chunks of at most 256 and stops early at end of stream, so the
		// returned array can be shorter than len; a negative len throws.
		if (len < 0) throw new IOException("invalid length: " + len);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[256];
		while (len > 0) {
			int n = in.read(chunk, 0, Math.min(len, chunk.length));
			if (n < 0) break;
			out.write(chunk, 0, n);
			len -= n;
		}
		return out.toByteArray();
	}

	//-----チート書換え範囲の確認-----
	private boolean isCheatInRange(int i) {
		// Count 0 counts as valid (empty slot); otherwise the count must fit chtDat_ and the last
		// byte must stay within 0x7ff for RAM or 0x1fff for SRAM, e.g. RAM 0x7fe with 2 bytes
		// passes and with 3 bytes fails.
		int k = chtK_[i];
		if (k == 0) return true;
		if (k < 0 || k > chtDat_[i].length || chtAdr_[i] < 0) return false;
		int limit;
		if (chtS_[i] == 0) limit = 0x7ff;
		else if (chtS_[i] == 1) limit = 0x1fff;
		else return false;
		return chtAdr_[i] + k - 1 <= limit;
	}

	//-----リストを移動する-----
	private int incNo( int no, int add, int max) {
		// Wraps a cursor within 0..max-1, e.g. 0 with -1 and max 11 gives 10, and 10 with +1 gives
		// 0.
		no += add;
		if ( no < 0 ) no = max + no;
		no %= max;
		return no;
	}

	//------ 数値->文字列変換(0埋め) -------
	private String formatNumber(int no, int len) {
		// Left-pads with zeros to len characters; longer numbers are left as they are, e.g. (1234,
		// 3) gives "1234".
		String str = no + "";
		for(;str.length()<len;str = "0"+str);
		return str;
	}

	//------ 文字列をバイト長lenに調整 -------
	private String formatSpace(String str, int len) {

		//---バイト単位---
		byte[] b = str.getBytes();

		// Works on byte length in the default encoding: longer text is cut to its first len bytes,
		// then spaces are added until the byte length reaches len, e.g. ("ABC", 5) gives "ABC  ".
		if(b.length > len)
			str = new String(b, 0, len);
		
		//---バイト長がlenになるまで空白追加
		for(;str.getBytes().length < len;str += " ");
		return str;
	}


	//------ 区切り文字で文字列を分割(最大size個) -------
	private String[] split(String chkStr, char ch, int size) {
		// Inner empty pieces are kept, e.g. "a\n\nb" gives {"a","","b"}; pieces are collected in a
		// size-long buffer and copied into an array of the exact count.
		int last = 0;
		int i = 0;
		final String[] buf = new String[size];
		int lastCount;

		// Produces at most size pieces. The loop ends once the next piece would start past the end,
		// so a trailing delimiter adds no empty piece: "a\nb\n" gives {"a","b"} and "a" gives {"a"}.
		// An empty string gives an empty array.
		for(lastCount = 0; (last < chkStr.length()) && lastCount < size; lastCount++){
			i = chkStr.indexOf(ch, last);
			if (i == -1)i = chkStr.length();
			buf[lastCount] = chkStr.substring(last,i);
			last = i + 1;
		}

		// The result length equals the number of pieces found, never more than size.
		String[] split = new String[lastCount];
		for(int a = 0; a<split.length;a++)split[a] = buf[a];
		
		return split;
	}
	
	//------ キー設定文字列(カンマ区切り)->キーコード配列 -------
	private void keyStr2Vector(int index){
		// Parses the comma-terminated codes of one binding into keyConfig_[index], e.g. "3,20,"
		// gives {3,20}; text after the last comma is ignored and "" gives an empty array.
		int j,i =0;
		int count = 0;
		Vector v = new Vector();

		int maxKeyLength=5;
		// Stops after five codes, the most readJoyPadBit's five-slot array can hold; a non-numeric
		// piece makes Integer.valueOf throw NumberFormatException.
		while((j=keyconStr_[index].indexOf(",", i)) != -1){
			if(++count > maxKeyLength){
				break;
			}
			v.addElement(Integer.valueOf(keyconStr_[index].substring(i,j)));
			i=j+1;
		}
		keyConfig_[index]=new int[v.size()];
		for(int n=0;n<v.size();n++){
			keyConfig_[index][n]=((Integer)v.elementAt(n)).intValue();
		}
	}
};
