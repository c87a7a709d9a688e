/*
 * Turns register writes for the four tone channels of an emulated sound unit into short MLD data
 * and plays it through AudioPresenter. The emulator calls apuHandler for each register write,
 * which only decodes bit fields into per-channel fields. It calls audioBufferHandler once per
 * frame, which runs operateApu to advance the sweep, envelope, length and linear counters,
 * converts the resulting volumes and pitches into one small event sequence, and appends that to a
 * track buffer. After fifteen frames the buffer is wrapped in the MLD header, a mode-specific
 * track header and a footer, and handed to playMld. getApuStatus reports which length counters are
 * still running.
 */
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * ファミコンAudio処理
 */
public class NESAudio
{
	//オーディオのモード
	static final int MODE_PRESET = 0;
	static final int MODE_YAMAHA = 1;
	static final int MODE_ROHM = 2;
	static final int MODE_CUSTOM = 3;

	//チャンネルの定義
	static final int CH_PWG1 = 0;
	static final int CH_PWG2 = 1;
	static final int CH_TWG = 2;
	static final int CH_NWG = 3;

	//トラックバッファサイズ
	private final int TRACKBUFFER_SIZE = 1024;
	//再生までに溜めるフレーム数
	private final int TRACKBUFFER_MAXFRAMECOUNT = 15;

	//MLD生成関連
	private final int[] MLD_PWG_PROGRAMNUM = {0, 1, 2, 1}; //デューティ比ごとのPWGプログラム番号
	private final int MLD_TWG_PROGRAMNUM = 3; //TWGプログラムの番号
	private final int[] MLD_NWG_PROGRAMNUM = {4, 4}; //ノイズの生成モードごとのプログラム番号
	/**
	 * Each table is indexed by a channel's dacOutput: 0-15 for the pulse and noise channels, 0 or
	 * 1 for the triangle. The chosen entry fills the low six bits of a volume event, so every
	 * entry must stay below 64.
	 */
	private final int[] MLD_PWG_VOL = {0, 7, 10, 14, 19, 22, 25, 28, 32, 34, 36, 38, 40, 42, 44, 46}; //ファミコンの音量(0~15)とPWGの音量(0~63)の対応
	private final int[] MLD_TWG_VOL = {0, 40}; //同上 TWGは0か1
	private final int[] MLD_NWG_VOL = {0, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 33}; //同上 ノイズ用
	/**
	 * Indexed by the noise period index from the low four bits of 0x400E, which
	 * generateMldSequence passes through unchanged. The entry becomes the note number of the noise
	 * key-on event.
	 */
	private final int[] MLD_NWG_NOTENUM = {3, 8, 12, 17, 20, 24, 29, 34, 34, 34, 34, 34, 34, 34, 34, 34}; //ノイズの周波数(0~15)とノート番号の対応
	private final int MLD_NOTEVELOCITY_VAL = 252; //MLDのノートベロシティの値(0~255)
	private final int MLD_NOTE_DURATION = 3; //MLDのデュレーション(3~255)

	/*
	 * ファミコン周波数テーブル
	 */
	//PWGベース周波数(=CPUクロック) 1789772.5[Hz] /2/8
	private final int PWG_BASEFREQ = 111875;
	//TWGベース周波数(=CPUクロック) 1789772.5[Hz] /2/16
	private final int TWG_BASEFREQ = 55938;

	//ピッチとノートナンバーの対応テーブル
	private final int[] PITCH_LIST = {3620,3840,4070,4310,4567,4838,5126,5431,5754,6094,6458,6842};
	/**
	 * Folded frequencies from 3420 up to 3619 also land in the first semitone bin, because
	 * freqToNotenum only looks for the first PITCH_LIST entry above the value.
	 */
	private final int PITCHRANGE_LOWER = 3420; //pitch listの下限
	private final int PITCHRANGE_HIGHER = 6842; //pitch listの上限

	//MLDノートオクターブシフト用
	private final byte MLD_OCTSHIFT_NONE = 0; //オクターブシフト無し
	private final byte MLD_OCTSHIFT_UP = 1; //オクターブシフト+1
	private final byte MLD_OCTSHIFT_DOWN2 = 2; //オクターブシフト-2
	private final byte MLD_OCTSHIFT_DOWN = 3; //オクターブシフト-1
	/**
	 * generateMldSequence moves any note above 62 down twelve and marks it with MLD_OCTSHIFT_UP.
	 * Since freqToNotenum never returns more than 75, the shifted value is at most 63 and fits the
	 * six-bit note field.
	 */
	private final int MLD_NOTERANGE_MAX = 62;
	private final int MLD_NOTERANGE_MIN = 0;

	//------------------------------------------------------------
	//エミュレーション
	//------------------------------------------------------------
	//length counter用データテーブル
	private final int[] lengthCounterValueTable = {
		0x05,0x7F,
		0x0A,0x01,
		0x14,0x02,
		0x28,0x03,
		0x50,0x04,
		0x1E,0x05,
		0x07,0x06,
		0x0E,0x07,
		0x06,0x08,
		0x0C,0x09,
		0x18,0x0A,
		0x30,0x0B,
		0x60,0x0C,
		0x24,0x0D,
		0x08,0x0E,
		0x10,0x0F
	};
	/**
	 * Decoded register bits are kept as int fields holding 0 or 1 and are compared against these
	 * two values.
	 */
	private final int BITFLAG_SET = 1;
	private final int BITFLAG_CLEAR = 0;
	//------------------------------------------------------------

	//オーディオプレゼンタ
	private final AudioPresenter presenter0;
	/**
	 * Two presenters are kept so playMld can load each new batch into the one not loaded last
	 * time; in MODE_ROHM only currentPresenter is reused.
	 */
	private final AudioPresenter presenter1;
	private AudioPresenter currentPresenter;

	//バッファのデータサイズ
	private int tracksize;
	//バッファのイベント個数
	private int trackframecount;
	//トラックバッファ
	private byte[] trackbuffer;
	//MLDヘッダ
	private byte[] mldheader;
	//トラックヘッダ
	private byte[] trackheader;
	//オーディオモード
	private int audioMode;
	//サウンドON/OFFフラグ
	private boolean enableAudio;
	//チャンネル有効/無効フラグ
	private boolean[] enableChannel = new boolean[4];

	//プリセット音色の番号(4つ)
	private int[] presetInstNum = new int[4];

	//***************************************
	//ファミコンの各種レジスタ
	//***************************************
	//パルス波1
	private int pwg1_dutyCycle;
	private int pwg1_disableLengthCounter;
	private int pwg1_disableEnvelope;
	private int pwg1_envelopeCycle;
	private int pwg1_enableSweep;
	private int pwg1_sweepCycle;
	private int pwg1_sweepModeNegative;
	private int pwg1_sweepShiftval;
	/**
	 * Eleven-bit timer period: the low eight bits come from 0x4002 and the high three from 0x4003.
	 * The sweep in operateApu may rewrite it, clamping it to 8..2047. A larger value means a lower
	 * pitch, because operateApu divides PWG_BASEFREQ by it plus one.
	 */
	private int pwg1_deviderClock;
	/**
	 * Five-bit index (bits 3-7 of 0x4003) into lengthCounterValueTable, which has exactly 32
	 * entries, so every index is in range.
	 */
	private int pwg1_lengthCounterIndex;
	//パルス波2
	private int pwg2_dutyCycle;
	private int pwg2_disableLengthCounter;
	private int pwg2_disableEnvelope;
	private int pwg2_envelopeCycle;
	private int pwg2_enableSweep;
	private int pwg2_sweepCycle;
	private int pwg2_sweepModeNegative;
	private int pwg2_sweepShiftval;
	private int pwg2_deviderClock;
	private int pwg2_lengthCounterIndex;
	//三角波
	private int twg_disableLengthCounter;
	/**
	 * Seven-bit linear counter reload value from 0x4008; operateApu loads a quarter of it, rounded
	 * up, into twg_linearCounter.
	 */
	private int twg_valueOfLinearCounter;
	private int twg_deviderClock;
	private int twg_lengthCounterIndex;
	//ノイズ波
	private int nwg_disableLengthCounter;
	private int nwg_disableEnvelope;
	private int nwg_envelopeCycle;
	private int nwg_generationMode;
	/**
	 * Low four bits of 0x400E, used unchanged as the noise channel's frequency and later as an
	 * index into MLD_NWG_NOTENUM.
	 */
	private int nwg_deviderClockIndex;
	private int nwg_lengthCounterIndex;
	//各種ステータスレジスタ
	private int pwg1_enable;
	private int pwg2_enable;
	private int twg_enable;
	private int nwg_enable;
	/**
	 * Frames left before the channel falls silent. The counter is loaded from
	 * lengthCounterValueTable when the channel's fourth register is written while its enable bit
	 * is set, and operateApu counts it down. Clearing the enable bit in 0x4015, or the sweep
	 * reaching a limit, forces it to 0. getApuStatus reports whether each counter is non-zero.
	 */
	private int pwg1_lengthCounter;
	private int pwg1_envelopeTimer;
	private int pwg1_envelopeCounter;
	private int pwg1_sweepTimer;
	private int pwg2_lengthCounter;
	private int pwg2_envelopeTimer;
	private int pwg2_envelopeCounter;
	private int pwg2_sweepTimer;
	private int twg_lengthCounter;
	private int twg_linearCounter;
	/**
	 * Acts as the linear counter reload flag. A write to 0x400B sets it, and operateApu then
	 * reloads twg_linearCounter every frame until a frame runs with the length counter halt bit
	 * clear.
	 */
	private int twg_disableLinearCounter;
	private int nwg_lengthCounter;
	private int nwg_envelopeTimer;
	private int nwg_envelopeCounter;

	//ファミコン実処理データ
	private int pwg1_dacOutput;
	/**
	 * The seqMode fields copy the duty cycle or noise mode each frame and select the MLD program
	 * in the header events. The dacOutput fields hold the frame's volume, 0-15, or 0-1 for the
	 * triangle.
	 */
	private int pwg1_seqMode;
	private int pwg1_freq;
	private int pwg2_dacOutput;
	private int pwg2_seqMode;
	private int pwg2_freq;
	private int twg_dacOutput;
	private int twg_freq;
	private int nwg_dacOutput;
	private int nwg_seqMode;
	private int nwg_freq;


	/**
	 * オーディオを初期化する
	 * @param mode オーディオのモード
	 * @param presetInsts プリセット音色の番号(4つ)
	 */
	NESAudio(int mode, int[] presetInsts) {
		//Audioプレゼンタのインスタンス生成
		presenter0 = AudioPresenter.getAudioPresenter(0);
		// Construction order matters. The preset numbers are copied before setMode because
		// MODE_CUSTOM builds its header from them. Audio is switched on before initRegisters
		// because apuHandler ignores every write while audio is off.
		presenter1 = AudioPresenter.getAudioPresenter(1);

		//デフォルトのプレゼンタを選択
		currentPresenter = presenter0;

		//MLDヘッダをロード
		this.mldheader = loadLocalResouce("resource:///mldheader.mld");

		//プリセット音色の番号をコピー
		for (int i = 0; i < presetInsts.length && i < this.presetInstNum.length; i++) {
			// Each number is stored one lower than given, so a preset of 1 becomes 0. If fewer
			// than four numbers are passed, the remaining slots keep 0; extra numbers are ignored.
			this.presetInstNum[i] = presetInsts[i] - 1;
		}
		//モードを設定
		setMode(mode);
		//サウンドをONにする(デフォルト)
		setAudioEnable(true);
		//各種レジスタの状態をリセット
		initRegisters();
		//各ch有効化
		setChannelEnable(CH_PWG1, true);
		setChannelEnable(CH_PWG2, true);
		setChannelEnable(CH_TWG, true);
		setChannelEnable(CH_NWG, true);
	}


	/**
	 * オーディオのON/OFF
	 * @param enable trueでON、falseでOFF
	 */
	public void setAudioEnable(boolean enable) {
		// While false, apuHandler and audioBufferHandler return at once and getApuStatus reports
		// 0. Register state and any partly filled track buffer are left as they were, so
		// re-enabling resumes from them.
		this.enableAudio = enable;
	}


	/**
	 * マスターボリュームを設定する
	 * @param volume マスターボリューム
	 */
	public void setMasterVolume(int volume) {
		// Both presenters get the same value because playMld may switch between them on every
		// batch.
		this.presenter0.setAttribute(4, volume); //マスターボリューム
		this.presenter1.setAttribute(4, volume); //マスターボリューム
	}


	/**
	 * オーディオモードを設定する
	 * @param mode モード
	 */
	private void setMode(int mode) {
		// Any value other than the three named modes falls to the default branch and uses the
		// preset header. The loaded trackheader is then reused unchanged by every MLD that
		// generateMldFromBuffer builds.
		switch (mode) {
		case MODE_YAMAHA:
			//ヤマハ音源風
			this.trackheader = loadLocalResouce("resource:///trackheader_n.mld");
			this.audioMode = MODE_YAMAHA;
			break;

		case MODE_ROHM:
			//ROHM音源風
			this.trackheader = loadLocalResouce("resource:///trackheader_p.mld");
			this.audioMode = MODE_ROHM;
			break;

		// The custom header is assembled from presetInstNum, which the constructor fills before it
		// calls setMode.
		case MODE_CUSTOM:
			//自作音色
			this.trackheader = loadCustomHeaderBytes();
			this.audioMode = MODE_CUSTOM;
			break;

		default:
			//プリセット音色
			this.trackheader = loadLocalResouce("resource:///trackheader_preset.mld");
			this.audioMode = MODE_PRESET;
		}
	}


	/**
	 * APU各チャンネルの有効・無効を設定する(APUはそのまま動く)
	 * @param ch チャンネル、CH_と符合している数字を指定する
	 * @param enable ONにするか
	 */
	public void setChannelEnable(int ch, boolean enable) {
		// ch must be 0-3 (a CH_ constant); any other value throws ArrayIndexOutOfBoundsException.
		// Only the MLD output is muted: operateApu keeps advancing the channel's counters, and
		// getApuStatus still reports the channel.
		this.enableChannel[ch] = enable;
	}


	/**
	 * オーディオバッファを更新、何フレームか分のデータが揃ったら再生
	 */
	public void audioBufferHandler() {
		// Meant to be called once per emulated frame. Each call advances the channel state by one
		// frame through generateMldSequence and adds one event sequence to the buffer.
		if (!this.enableAudio) {
			return;
		}

		//バッファがnullなら作成
		if (this.trackbuffer == null) {
			// 1024 bytes holds a full batch. One frame adds at most 16 header bytes plus 4 × 8
			// channel bytes, which is 48, and 15 frames × 48 = 720.
			this.trackbuffer = new byte[TRACKBUFFER_SIZE];
			this.tracksize = 0;
			this.trackframecount = 0;
		}

		//MLDシーケンスをバッファにコピー
		byte[] sequence = this.generateMldSequence();
		System.arraycopy(sequence, 0, this.trackbuffer, this.tracksize, sequence.length);
		this.tracksize += sequence.length;
		// trackframecount counts calls, not bytes. A silent frame still adds the 4-byte rest,
		// whose leading duration byte is 3 like every other frame's first event, so each frame
		// takes the same share of the batch.
		this.trackframecount++;

		//一定回数分のイベントが揃ったら再生
		if (this.trackframecount >= TRACKBUFFER_MAXFRAMECOUNT) {
			// The buffer is dropped after playing, so the next call allocates a new one and resets
			// tracksize and trackframecount to start the next batch of 15 frames.
			this.playMld(this.generateMldFromBuffer());
			this.trackbuffer = null;
		}
	}


	/**
	 * Presenterにデータをセットして再生
	 * ※同時に旧データを止める
	 * @param data MLDデータ
	 */
	private void playMld(byte[] data) {
		//ROHM音以外は再生ごとにAudioPresenterを切り替える
		if (this.audioMode != MODE_ROHM) {
			//ほかのAudioPresenterを選択
			if (this.currentPresenter == this.presenter1) {
				this.currentPresenter = this.presenter0;
			} else {
				this.currentPresenter = this.presenter1;
			}
		}

		//Presenterにセット、再生
		MediaSound mediasound = MediaManager.getSound(data);
		// use() and stop() share one try, so if use() fails, the stop is skipped too. With
		// alternation, the presenter stopped here is the one loaded two batches ago; in MODE_ROHM
		// it is the one loaded by the previous call.
		try {mediasound.use();currentPresenter.stop();} catch (Exception e) {}
		currentPresenter.setSound(mediasound);
		currentPresenter.play();
	}


	/****************************************************************************
	 * ↓以下、APU処理と、APUデータからMLDを生成する処理
	 ****************************************************************************/
	/**
	 * APUデータをレジスタに格納
	 * @param addr レジスタアドレス
	 * @param value データ
	 * PWG1<4000,4001,4002,4003>, PWG2<4004,4005,4006,4007>,
	 * TWG<4008,4009,400A,400B>,NWG<400C,400D,400E,400F>
	 */
	public void apuHandler(int addr, int value) {
		// Only the fields of the addressed register change here; counter work happens later in
		// operateApu. Addresses that match no case, such as 0x4014, fall through the switch and
		// are ignored.
		if (!this.enableAudio) {
			return;
		}

		switch (addr) {
		case 0x4000: //パルス波1 デューティ、エンベロープ設定
			// Bits 7-6 give the duty (0-3) and bit 5 the length counter halt. When bit 4 is set,
			// envelopeCycle is used as a fixed volume; bits 3-0 are the envelope period or that
			// fixed volume. 0x4004 uses the same layout, and 0x400C uses it without the duty.
			this.pwg1_dutyCycle = (value >> 6) & 0x03;
			this.pwg1_disableLengthCounter = (value >> 5) & 0x01;
			this.pwg1_disableEnvelope = (value >> 4) & 0x01;
			this.pwg1_envelopeCycle = (value & 0x0F);
			break;

		case 0x4001: //パルス波1 スイープ設定
			// Bit 7 enables the sweep, bits 6-4 set its period, bit 3 chooses subtraction and bits
			// 2-0 give the shift. operateApu only sweeps when the shift is non-zero.
			this.pwg1_enableSweep = (value >> 7) & 0x01;
			this.pwg1_sweepCycle = (value >> 4) & 0x07;
			this.pwg1_sweepModeNegative = (value >> 3) & 0x01;
			this.pwg1_sweepShiftval = (value & 0x07);
			break;

		case 0x4002: //パルス波1 周波数設定1
			//下位8bitをセットする
			this.pwg1_deviderClock = (this.pwg1_deviderClock & 0xFFFFFF00) | (value & 0x000000FF);
			break;

		case 0x4003: //パルス波1 周波数設定2
			//上位3bitを周波数に追加し、同時にスイープタイマと各種カウンタをリセット
			this.pwg1_lengthCounterIndex = (value >> 3) & 0x1F;
			// Example: writing 0xFD to 0x4002 and then 0x08 here gives index 1, whose table value
			// 0x7F is 127 frames. The period becomes 0x0FD = 253, which operateApu turns into
			// 111875 / 254 = 440.
			this.pwg1_deviderClock = ((value & 0x07) << 8) | (this.pwg1_deviderClock & 0xFF);
			this.pwg1_sweepTimer = 0;
			this.pwg1_envelopeTimer = 0;
			// Restarting the envelope at 15 makes a new note begin at full volume and decay from
			// there.
			this.pwg1_envelopeCounter = 15;
			//length counter更新
			if (this.pwg1_enable == BITFLAG_SET) {
				// The length counter is loaded only while the channel's enable bit from 0x4015 is
				// set. The channel must therefore be enabled before this register is written, or
				// the note stays silent.
				this.pwg1_lengthCounter = this.lengthCounterValueTable[this.pwg1_lengthCounterIndex];
			}
			break;

		case 0x4004: //パルス波2 デューティ、エンベロープ設定
			this.pwg2_dutyCycle = (value >> 6) & 0x03;
			this.pwg2_disableLengthCounter = (value >> 5) & 0x01;
			this.pwg2_disableEnvelope = (value >> 4) & 0x01;
			this.pwg2_envelopeCycle = (value & 0x0F);
			break;

		case 0x4005: //パルス波2 スイープ設定
			this.pwg2_enableSweep = (value >> 7) & 0x01;
			this.pwg2_sweepCycle = (value >> 4) & 0x07;
			this.pwg2_sweepModeNegative = (value >> 3) & 0x01;
			this.pwg2_sweepShiftval = (value & 0x07);
			break;

		case 0x4006: //パルス波2 周波数設定1
			//下位8bitをセットする
			this.pwg2_deviderClock = (this.pwg2_deviderClock & 0xFFFFFF00) | (value & 0x000000FF);
			break;

		case 0x4007: //パルス波2 周波数設定2
			//上位3bitを周波数に追加し、同時にスイープタイマと各種カウンタをリセット
			this.pwg2_lengthCounterIndex = (value >> 3) & 0x1F;
			this.pwg2_deviderClock = ((value & 0x07) << 8) | (this.pwg2_deviderClock & 0xFF);
			this.pwg2_sweepTimer = 0;
			this.pwg2_envelopeTimer = 0;
			this.pwg2_envelopeCounter = 15;
			//length counter更新
			if (this.pwg2_enable == BITFLAG_SET) {
				this.pwg2_lengthCounter = this.lengthCounterValueTable[this.pwg2_lengthCounterIndex];
			}
			break;

		case 0x4008: //三角波 リニアカウンタ設定
			this.twg_disableLengthCounter = (value >> 7) & 0x01;
			// Bit 7 is both the length counter halt and the condition that keeps the linear
			// counter reload flag set in operateApu. Bits 6-0 are the reload value.
			this.twg_valueOfLinearCounter = (value & 0x7F);
			break;

		case 0x4009: //三角波 未使用
			break;

		case 0x400A: //三角波 周波数設定1
			//下位8bitをセットする
			this.twg_deviderClock = (this.twg_deviderClock & 0xFFFFFF00) | (value & 0x000000FF);
			break;

		case 0x400B: //三角波 周波数設定2
			//上位3bitを周波数に追加
			//同時にリニアカウンタと各種カウンタをリセット
			this.twg_lengthCounterIndex = (value >> 3) & 0x1F;
			this.twg_deviderClock = ((value & 0x07) << 8) | (this.twg_deviderClock & 0xFF);
			// Setting the reload flag makes the next operateApu call refill the linear counter
			// from twg_valueOfLinearCounter.
			this.twg_disableLinearCounter = BITFLAG_SET;
			//length counter更新
			if (this.twg_enable == BITFLAG_SET) {
				this.twg_lengthCounter = this.lengthCounterValueTable[this.twg_lengthCounterIndex];
			}
			break;

		case 0x400C: //ノイズ波 エンベロープ設定
			this.nwg_disableLengthCounter = (value >> 5) & 0x01;
			this.nwg_disableEnvelope = (value >> 4) & 0x01;
			this.nwg_envelopeCycle = (value & 0x0F);
			break;

		case 0x400D: //ノイズ波 未使用
			break;

		case 0x400E: //ノイズ波 周波数設定、モード設定
			this.nwg_generationMode = (value >> 7) & 0x01;
			// Bit 7 picks the noise mode, which indexes MLD_NWG_PROGRAMNUM. The low four bits pick
			// the period and, later, the noise note.
			this.nwg_deviderClockIndex = value & 0x0F;
			break;

		case 0x400F: //ノイズ波 各種カウンタのリセット
			this.nwg_lengthCounterIndex = (value >> 3) & 0x1F;
			this.nwg_envelopeTimer = 0;
			this.nwg_envelopeCounter = 15;
			//length counter更新
			if (this.nwg_enable == BITFLAG_SET) {
				this.nwg_lengthCounter = this.lengthCounterValueTable[this.nwg_lengthCounterIndex];
			}
			break;

		case 0x4010:
		case 0x4011:
		case 0x4012:
		case 0x4013:
			break; //DMCは未対応

		case 0x4015: //各チャンネルのON/OFF
			// Bits 0-3 enable pulse 1, pulse 2, triangle and noise. A cleared bit zeroes that
			// channel's length counter at once, which silences it on the next frame.
			this.pwg1_enable = value & 0x01;
			this.pwg2_enable = (value >> 1) & 0x01;
			this.twg_enable = (value >> 2) & 0x01;
			this.nwg_enable = (value >> 3) & 0x01;
			//連動してLengthCounterをリセット
			if (this.pwg1_enable == BITFLAG_CLEAR) {
				this.pwg1_lengthCounter = 0;
			}
			if (this.pwg2_enable == BITFLAG_CLEAR) {
				this.pwg2_lengthCounter = 0;
			}
			if (this.twg_enable == BITFLAG_CLEAR) {
				this.twg_lengthCounter = 0;
			}
			if (this.nwg_enable == BITFLAG_CLEAR) {
				this.nwg_lengthCounter = 0;
			}
			break;

		case 0x4017:
		case 0x4018:
		case 0x4019: //未対応
			break;
		}
	}


	/**
	 * APUレジスタの値を読み取る(0x4015のみ)
	 * @return read data
	 */
	public int getApuStatus() {
		if (!this.enableAudio) {
			return 0; //audioが無効な場合はすべて0を返す
		}
		int ret = 0;
		// Bit 3 is noise, bit 2 triangle, bit 1 pulse 2 and bit 0 pulse 1, each set while its
		// length counter is non-zero. For example, with pulse 1 and noise running the result is
		// 0x09.
		if (this.nwg_lengthCounter != 0) ret += 0x01 << 3;
		if (this.twg_lengthCounter != 0) ret += 0x01 << 2;
		if (this.pwg2_lengthCounter != 0) ret += 0x01 << 1;
		if (this.pwg1_lengthCounter != 0) ret += 0x01 << 0;
		return ret;
	}


	/**
	 * APUレジスタをすべて初期化
	 */
	public void initRegisters() {
		// Writes 0 to every address from 0x4000 through 0x4015; 0x4014 matches no case and is
		// skipped. The final 0x4015 write clears all enable bits and length counters, so every
		// channel ends silent whatever the earlier writes loaded.
		int address = 0x4000;
		while (address <= 0x4015) {
			this.apuHandler(address, 0x00);
			address++;
		}
	}


	/**
	 * バッファに溜めたシーケンスからMLDデータを生成
	 * @return MLDデータ
	 */
	private byte[] generateMldFromBuffer() {
		//バッファのサイズに合わせてMLD配列生成
		byte[] mld = new byte[this.mldheader.length + this.trackheader.length + this.tracksize + 4];

		//ヘッダコピー
		System.arraycopy(this.mldheader, 0, mld, 0, this.mldheader.length);

		//トラックヘッダコピー
		System.arraycopy(this.trackheader, 0, mld, this.mldheader.length, this.trackheader.length);

		//トラックバッファコピー
		System.arraycopy(this.trackbuffer, 0, mld, this.mldheader.length + this.trackheader.length , this.tracksize);

		//フッタ(04 FF DF 00)挿入
		mld[mld.length - 4] = 0x04;
		mld[mld.length - 3] = (byte)0xFF;
		mld[mld.length - 2] = (byte)0xDF;
		mld[mld.length - 1] = 0x00;

		//トラックデータサイズ更新
		int mldcdatasize = this.trackheader.length + this.tracksize - 4;
		// Track chunk size, big-endian: the track header bytes after its first eight, plus the
		// event bytes, plus the 4-byte footer, which sums to trackheader.length + tracksize - 4.
		// The field sits at bytes 4-7 of the track header.
		mld[this.mldheader.length + 4] = (byte)(mldcdatasize >> 24);
		mld[this.mldheader.length + 5] = (byte)(mldcdatasize >> 16);
		mld[this.mldheader.length + 6] = (byte)(mldcdatasize >> 8);
		mld[this.mldheader.length + 7] = (byte)(mldcdatasize >> 0);

		//MLDファイルデータサイズ更新
		mld[4] = (byte)((mld.length - 8) >> 24);
		// The file size field at bytes 4-7 counts everything after the first eight bytes, also
		// big-endian. For example, a 300-byte result stores 292 (0x00000124).
		mld[4 + 1] = (byte)((mld.length - 8) >> 16);
		mld[4 + 2] = (byte)((mld.length - 8) >> 8);
		mld[4 + 3] = (byte)((mld.length - 8) >> 0);

		return mld;
	}


	/**
	 * 現在のAPUの状態からMLDシーケンスを生成
	 * @return MLDシーケンス
	 */
	private byte[] generateMldSequence() {
		// Runs one frame of operateApu. If nothing is audible it returns a 4-byte rest. Otherwise
		// it builds an optional 16-byte program header followed by an 8-byte volume-and-note block
		// for each audible, enabled channel, in the order pulse 1, pulse 2, triangle, noise.
		byte[] mldsequence;

		//ファミコンの規定値をMLDの規定値に格納
		int[] mldprog = new int[4]; //音色
		int[] mldnotenum = new int[4]; //音程 ※正規の音程からオクターブシフトしてmldnotenumに保存
		int[] mldoctshift = new int[4]; //オクターブシフト ※0:なし 1:オクターブ+1 2:オクターブ-2 3:オクターブ-1
		// The rest's first byte, 3, is the same one-frame duration that the audible path writes
		// into byte 0.
		byte[] nosound = {3, (byte)255, (byte)222, 0}; //休符
		int siz = 0; //MLDサイズ 休符とキーオンで大きさ変わるので
		int mldhead = 0; //音色指定ヘッダのサイズ
		int mldpos; //MLD書き込み位置

		//オーディオモードからMLDヘッダの書き込み有無を判断
		//ヤマハ音モード、ロム音モードの場合は4chすべてにヘッダが付くようにする
		if (this.audioMode == MODE_YAMAHA || this.audioMode == MODE_ROHM) {
			// Four 4-byte program events, one per channel, written in MODE_YAMAHA and MODE_ROHM
			// even for channels that are silent this frame.
			mldhead = 16; //ヘッダは4ch分
		} else {
			mldhead = 0; //ヘッダ無し
		}

		//APUの状態で音を消す設定であれば即返す
		this.operateApu();
		// operateApu must run before this test because it refreshes the dacOutput and freq fields
		// read below. A muted channel counts as silent here whatever its output.
		if (	((!this.enableChannel[CH_PWG1] ) ||
				(this.pwg1_dacOutput <= 0 ) ) &&
				((!this.enableChannel[CH_PWG2]) ||
				(this.pwg2_dacOutput <= 0) ) &&
				((!this.enableChannel[CH_TWG ]) ||
				(this.twg_dacOutput <= 0) ) &&
				((!this.enableChannel[CH_NWG ]) ||
				(this.nwg_dacOutput <= 0) ) ) {
			return nosound; //すべて音を消す設定なら休符を返す
		}

		//MLDファイルバッファの大きさを決める
		if (this.enableChannel[CH_PWG1] && this.pwg1_dacOutput != 0) {
			// Size example: in MODE_YAMAHA with pulse 1 and triangle audible, the size is 8 + 8 +
			// 16 = 32 bytes, with the channel blocks at offsets 16 and 24.
			siz += 8;
		}
		if (this.enableChannel[CH_PWG2] && this.pwg2_dacOutput != 0) {
			siz += 8;
		}
		if (this.enableChannel[CH_TWG] && this.twg_dacOutput != 0) {
			siz += 8;
		}
		if (this.enableChannel[CH_NWG] && this.nwg_dacOutput != 0) {
			siz += 8;
		}
		siz += mldhead;
		mldsequence = new byte[siz];

		//基本パラメータをセット
		mldprog[CH_PWG1] = this.pwg1_seqMode;
		mldprog[CH_PWG2] = this.pwg2_seqMode;
		mldprog[CH_NWG] = this.nwg_seqMode;
		// Continuing the 0x4002/0x4003 example, a frequency of 440 becomes note 24 with no octave
		// shift.
		mldnotenum[CH_PWG1] = this.freqToNotenum(this.pwg1_freq);
		mldnotenum[CH_PWG2] = this.freqToNotenum(this.pwg2_freq);
		mldnotenum[CH_TWG] = this.freqToNotenum(this.twg_freq);
		// The noise channel gets no pitch conversion. Its period index is 0-15, so the loop below
		// never shifts it.
		mldnotenum[CH_NWG] = this.nwg_freq;

		//ノートナンバーが0未満またはMLD_NOTERANGE_MAXより大きくなった場合はオクターブを補正する
		for (int ch = 0; ch < 4; ch++) {
			// freqToNotenum returns -12..74 or 75, so one twelve-step correction always lands in
			// 0..63, which the & 0x3F masks below keep intact. Example: a triangle period of 1000
			// gives 55938 / 1001 = 55 and note -12, stored as 0 with MLD_OCTSHIFT_DOWN.
			if (mldnotenum[ch] < 0) {
				mldnotenum[ch] = mldnotenum[ch] + 12;
				mldoctshift[ch] = MLD_OCTSHIFT_DOWN;
			} else if (mldnotenum[ch] > MLD_NOTERANGE_MAX) {
				mldnotenum[ch] = mldnotenum[ch] - 12;
				mldoctshift[ch] = MLD_OCTSHIFT_UP;
			} else {
				mldoctshift[ch] = MLD_OCTSHIFT_NONE;
			}
		}

		// mldpos counts only channel blocks; mldhead is added to every index so the blocks follow
		// the optional header.
		mldpos = 0;

		//ヤマハ音orロム音の場合はヘッダを付ける
		if (this.audioMode == MODE_YAMAHA || this.audioMode == MODE_ROHM) {
			//ヘッダ:PWG1
			mldsequence[mldpos + 0] = 0x00; //デュレーション 0
			mldsequence[mldpos + 1] = (byte)0xFF; //コントロールチェンジ
			mldsequence[mldpos + 2] = (byte)0xE0; //CCナンバー
			// The top two bits of each header's last byte select the channel (0x00, 0x40, 0x80,
			// 0xC0 for pulse 1, pulse 2, triangle, noise) and the low six bits hold the program.
			// The channel blocks below use the same prefix. Duty values 1 and 3 share program 1.
			mldsequence[mldpos + 3] = (byte)(MLD_PWG_PROGRAMNUM[mldprog[CH_PWG1]] & 0x3F); //CCプログラムナンバー
			//ヘッダ:PWG2
			mldsequence[mldpos + 4] = 0x00; //デュレーション 0
			mldsequence[mldpos + 5] = (byte)0xFF; //コントロールチェンジ
			mldsequence[mldpos + 6] = (byte)0xE0; //CCナンバー
			mldsequence[mldpos + 7] = (byte)(0x40 | (MLD_PWG_PROGRAMNUM[mldprog[CH_PWG2]] & 0x3F)); //CCプログラムナンバー
			//ヘッダ:TWG
			mldsequence[mldpos + 8] = 0x00; //デュレーション 0
			mldsequence[mldpos + 9] = (byte)0xFF; //コントロールチェンジ
			mldsequence[mldpos + 10] = (byte)0xE0; //CCナンバー
			mldsequence[mldpos + 11] = (byte)(0x80 | MLD_TWG_PROGRAMNUM); //CCプログラムナンバー
			//ヘッダ:NWG
			mldsequence[mldpos + 12] = 0x00; //デュレーション 0
			mldsequence[mldpos + 13] = (byte)0xFF; //コントロールチェンジ
			mldsequence[mldpos + 14] = (byte)0xE0; //CCナンバー
			mldsequence[mldpos + 15] = (byte)(0xC0 | (MLD_NWG_PROGRAMNUM[mldprog[CH_NWG]] & 0x3F)); //CCプログラムナンバー
		}

		//PWG1
		if (this.enableChannel[CH_PWG1] && this.pwg1_dacOutput != 0) {
			// Each block is a zero-duration volume event followed by a key-on whose note byte
			// carries the channel bits and the note, then a duration of 4 and the velocity byte.
			mldsequence[mldpos + 0 + mldhead] = 0x00; //デュレーション 0
			mldsequence[mldpos + 1 + mldhead] = (byte)0xFF; //コントロールチェンジ
			mldsequence[mldpos + 2 + mldhead] = (byte)0xE2; //CCナンバー
			// dacOutput is 1-15 here because the block is skipped when it is 0. For example,
			// volume 8 becomes 32.
			mldsequence[mldpos + 3 + mldhead] = (byte)(MLD_PWG_VOL[this.pwg1_dacOutput] & 0x3F); //CCボリューム
			mldsequence[mldpos + 4 + mldhead] = 0x00; //デュレーション 0
			mldsequence[mldpos + 5 + mldhead] = (byte)(mldnotenum[0] & 0x3F); //キーONおよびノートナンバーセット
			mldsequence[mldpos + 6 + mldhead] = 4; //デュレーション
			// The velocity fills the upper six bits; the low two bits carry the octave shift code.
			mldsequence[mldpos + 7 + mldhead] = (byte)(MLD_NOTEVELOCITY_VAL | (mldoctshift[0] & 0x03)); //ノートべロシティとオクターブシフト
			mldpos += 8; //位置更新
		}

		//PWG2
		if (this.enableChannel[CH_PWG2] && this.pwg2_dacOutput != 0) {
			mldsequence[mldpos + 0 + mldhead] = 0x00; //デュレーション 0
			mldsequence[mldpos + 1 + mldhead] = (byte)0xFF; //コントロールチェンジ
			mldsequence[mldpos + 2 + mldhead] = (byte)0xE2; //CCナンバー
			mldsequence[mldpos + 3 + mldhead] = (byte)(0x40 | (MLD_PWG_VOL[this.pwg2_dacOutput] & 0x3F)); //CCボリューム
			mldsequence[mldpos + 4 + mldhead] = 0x00; //デュレーション 0
			mldsequence[mldpos + 5 + mldhead] = (byte)(0x40 | (mldnotenum[1] & 0x3F)); //キーONおよびノートナンバーセット
			mldsequence[mldpos + 6 + mldhead] = 4; //デュレーション
			mldsequence[mldpos + 7 + mldhead] = (byte)(MLD_NOTEVELOCITY_VAL | (mldoctshift[1] & 0x03)); //ノートべロシティとオクターブシフト
			mldpos += 8; //位置更新
		}

		//TWG
		if (this.enableChannel[CH_TWG] && this.twg_dacOutput != 0) {
			mldsequence[mldpos + 0 + mldhead] = 0x00; //デュレーション 0
			mldsequence[mldpos + 1 + mldhead] = (byte)0xFF; //コントロールチェンジ
			mldsequence[mldpos + 2 + mldhead] = (byte)0xE2; //CCナンバー
			mldsequence[mldpos + 3 + mldhead] = (byte)(0x80 | (MLD_TWG_VOL[this.twg_dacOutput] & 0x3F)); //CCボリューム
			mldsequence[mldpos + 4 + mldhead] = 0x00; //デュレーション 0
			mldsequence[mldpos + 5 + mldhead] = (byte)(0x80 | (mldnotenum[2] & 0x3F)); //キーONおよびノートナンバーセット
			mldsequence[mldpos + 6 + mldhead] = 4; //デュレーション
			mldsequence[mldpos + 7 + mldhead] = (byte)(MLD_NOTEVELOCITY_VAL | (mldoctshift[2] & 0x03)); //ノートべロシティとオクターブシフト
			mldpos += 8; //位置更新
		}

		//NWG
		if (this.enableChannel[CH_NWG] && this.nwg_dacOutput != 0) {
			mldsequence[mldpos + 0 + mldhead] = 0x00; //デュレーション 0
			mldsequence[mldpos + 1 + mldhead] = (byte)0xFF; //コントロールチェンジ
			mldsequence[mldpos + 2 + mldhead] = (byte)0xE2; //CCナンバー
			mldsequence[mldpos + 3 + mldhead] = (byte)(0xC0 | (MLD_NWG_VOL[this.nwg_dacOutput] & 0x3F)); //CCボリューム
			mldsequence[mldpos + 4 + mldhead] = 0x00; //デュレーション 0
			// The noise note comes from MLD_NWG_NOTENUM; for example, period index 4 gives note
			// 20. mldnotenum[3] holds the raw index, not a converted pitch.
			mldsequence[mldpos + 5 + mldhead] = (byte)(0xC0 | (MLD_NWG_NOTENUM[mldnotenum[3]] & 0x3F)); //キーONおよびノートナンバーセット
			mldsequence[mldpos + 6 + mldhead] = 4; //デュレーション
			mldsequence[mldpos + 7 + mldhead] = (byte)(MLD_NOTEVELOCITY_VAL | (mldoctshift[3] & 0x03)); //ノートべロシティとオクターブシフト
			mldpos += 8; //位置更新
		}

		//先頭イベントのデュレーションを1フレーム分にする
		mldsequence[0] = 0x03;

		// Byte 0 set just above is the duration of whichever event comes first, either the pulse 1
		// program event or the first channel block. The audible path always writes at least 8
		// bytes, so that byte exists.
		return mldsequence;
	}


	/*
	 * 1フレーム分APUの各カウンタを進め、出力状態を更新する
	 */
	private void operateApu() {
		//スイープ(PWG 1,2) ※ただしこの項目はMLDに非対応なので、周波数に転写して処理
		if (this.pwg1_enableSweep == BITFLAG_SET) {
			// The sweep is applied by rewriting the period directly. The timer gains 2 per frame,
			// and each full sweep period (sweepCycle + 1) applies one step, so a period of 0 gives
			// two steps per frame. Example: period 400, shift 2, cycle 1, increasing gives one
			// step per frame, 400 + 100 = 500.
			if (this.pwg1_sweepShiftval > 0 && this.pwg1_lengthCounter > 0) {
				this.pwg1_sweepTimer += 2;
				//1サイクル経過したら周波数を上下する
				while (this.pwg1_sweepTimer / (this.pwg1_sweepCycle + 1) > 0) {
					if (this.pwg1_sweepModeNegative == BITFLAG_SET) {
						this.pwg1_deviderClock = this.pwg1_deviderClock - (this.pwg1_deviderClock >> this.pwg1_sweepShiftval);
					} else {
						this.pwg1_deviderClock = this.pwg1_deviderClock + (this.pwg1_deviderClock >> this.pwg1_sweepShiftval);
					}
					this.pwg1_sweepTimer = this.pwg1_sweepTimer - (this.pwg1_sweepCycle + 1);
					//最低/最高周波数を超えたら無音
					if (this.pwg1_deviderClock <= 8) {
						this.pwg1_deviderClock = 8;
						this.pwg1_lengthCounter = 0;
					}
					if (this.pwg1_deviderClock >= 2047) {
						this.pwg1_deviderClock = 2047;
						this.pwg1_lengthCounter = 0;
					}
				}
			}
		}
		// Pulse 2 uses the same timer, loop and limits as pulse 1, on its own fields.
		if (this.pwg2_enableSweep == BITFLAG_SET) {
			if (this.pwg2_sweepShiftval > 0 && this.pwg2_lengthCounter > 0) {
				this.pwg2_sweepTimer += 2;
				//1サイクル経過したら周波数を上下する
				while (this.pwg2_sweepTimer / (this.pwg2_sweepCycle + 1) > 0) {
					if (this.pwg2_sweepModeNegative == BITFLAG_SET) {
						this.pwg2_deviderClock = this.pwg2_deviderClock - ((this.pwg2_deviderClock >> this.pwg2_sweepShiftval) - 1);
					} else {
						this.pwg2_deviderClock = this.pwg2_deviderClock + (this.pwg2_deviderClock >> this.pwg2_sweepShiftval);
					}
					this.pwg2_sweepTimer = this.pwg2_sweepTimer - (this.pwg2_sweepCycle + 1);
					//最低/最高周波数を超えたら無音
					if (this.pwg2_deviderClock <= 8) {
						this.pwg2_deviderClock = 8;
						this.pwg2_lengthCounter = 0;
					}
					if (this.pwg2_deviderClock >= 2047) {
						this.pwg2_deviderClock = 2047;
						this.pwg2_lengthCounter = 0;
					}
				}
			}
		}

		//周波数セット
		this.pwg1_freq = PWG_BASEFREQ / (pwg1_deviderClock + 1);
		// Integer division by period + 1: period 253 gives 111875 / 254 = 440 for a pulse. The
		// largest period, 2047, gives 54 for a pulse and 27 for the triangle, so the result is
		// never 0 and freqToNotenum's doubling loop always ends.
		this.pwg2_freq = PWG_BASEFREQ / (pwg2_deviderClock + 1);
		this.twg_freq = TWG_BASEFREQ / (twg_deviderClock + 1);
		this.nwg_freq = nwg_deviderClockIndex; //ノイズは周波数インデックスをそのまま使う
		//音色セット
		this.pwg1_seqMode = this.pwg1_dutyCycle;
		// These only record the current duty and noise mode; the triangle has no program choice.
		this.pwg2_seqMode = this.pwg2_dutyCycle;
		this.nwg_seqMode = this.nwg_generationMode;

		//length counter(PWG 1)
		if (this.pwg1_disableLengthCounter == BITFLAG_CLEAR && this.pwg1_lengthCounter > 0) {
			// With the halt bit clear the counter loses one per frame. With it set the counter
			// holds, so the channel sounds until 0x4015 or a new note write changes the counter.
			this.pwg1_lengthCounter--;
		}
		if (this.pwg1_lengthCounter == 0) {
			//Lengthcounterが無音を指示するので、出力も無音
			this.pwg1_dacOutput = 0;
		} else {
			if (this.pwg1_disableEnvelope == BITFLAG_SET) {
				//Envelopeカウンタを無視して固定値を返す
				this.pwg1_dacOutput = this.pwg1_envelopeCycle;
			} else {
				// Envelope time gains 4 per frame, and each (envelopeCycle + 1) of it lowers the
				// counter by one. A period of 3 fades one step per frame, 0 fades four steps, and
				// 15 fades one step every four frames.
				this.pwg1_envelopeTimer += 4;
				//経過時間に応じてEnvelope counterを減らす
				while (this.pwg1_envelopeTimer / (this.pwg1_envelopeCycle + 1) > 0) {
					this.pwg1_envelopeCounter--;
					if (this.pwg1_envelopeCounter < 0) {
						// With the halt bit set the envelope wraps from 0 back to 15 and repeats.
						// Otherwise it stays at 0, which leaves the channel silent even though its
						// length counter may still be running.
						if (this.pwg1_disableLengthCounter == BITFLAG_SET) {
							this.pwg1_envelopeCounter = 15;
						} else {
							this.pwg1_envelopeCounter = 0;
						}
					}
					this.pwg1_envelopeTimer -= (this.pwg1_envelopeCycle + 1);
				}
				// The 0-15 envelope value becomes the channel volume, which generateMldSequence
				// later maps through MLD_PWG_VOL.
				this.pwg1_dacOutput = this.pwg1_envelopeCounter;
			}
		}

		//length counter(PWG 2)
		if (this.pwg2_disableLengthCounter == BITFLAG_CLEAR && this.pwg2_lengthCounter > 0) {
			this.pwg2_lengthCounter--;
		}
		if (this.pwg2_lengthCounter == 0) {
			//Lengthcounterが無音を指示するので、出力も無音
			this.pwg2_dacOutput = 0;
		} else {
			if (this.pwg2_disableEnvelope == BITFLAG_SET) {
				//Envelopeカウンタを無視して固定値を返す
				this.pwg2_dacOutput = this.pwg2_envelopeCycle;
			} else {
				this.pwg2_envelopeTimer += 4;
				//経過時間に応じてEnvelope counterを減らす
				while (this.pwg2_envelopeTimer / (this.pwg2_envelopeCycle + 1) > 0) {
					this.pwg2_envelopeCounter--;
					if (this.pwg2_envelopeCounter < 0) {
						if (this.pwg2_disableLengthCounter == BITFLAG_SET) {
							this.pwg2_envelopeCounter = 15;
						} else {
							this.pwg2_envelopeCounter = 0;
						}
					}
					this.pwg2_envelopeTimer -= (this.pwg2_envelopeCycle + 1);
				}
				this.pwg2_dacOutput = this.pwg2_envelopeCounter;
			}
		}

		//linear counter(TWG)
		if (this.twg_disableLinearCounter == BITFLAG_SET) {
			//制御レジスタ値の1/4の値をLinear Counterに設定する
			this.twg_linearCounter = (this.twg_valueOfLinearCounter + 3) / 4;
		} else {
			// Without the reload flag, the linear counter counts down one per frame to 0. A reload
			// sets it to a quarter of the register value rounded up, so 127 gives 32 frames and 1
			// gives 1.
			if (this.twg_linearCounter > 0) {
				this.twg_linearCounter--;
			}
		}
		if (this.twg_disableLengthCounter == BITFLAG_CLEAR) {
			if (this.twg_lengthCounter > 0) {
				this.twg_lengthCounter--;
			}
			// The reload flag clears only on a frame with the halt bit clear. With the halt bit
			// set, both counters hold and the triangle keeps sounding.
			this.twg_disableLinearCounter = BITFLAG_CLEAR;
		}
		//振幅指示
		if (this.twg_lengthCounter > 0 && this.twg_linearCounter > 0) {
			// Both counters must be non-zero. The 0/1 result indexes MLD_TWG_VOL.
			this.twg_dacOutput = 1; //TWGは鳴るか鳴らないかの2値
		} else {
			this.twg_dacOutput = 0;
		}

		//length counter(NWG)
		if (this.nwg_disableLengthCounter == BITFLAG_CLEAR && this.nwg_lengthCounter > 0) {
			// Noise uses the same length counter and envelope rules as the pulse channels.
			this.nwg_lengthCounter--;
		}
		if (this.nwg_lengthCounter == 0) {
			//Lengthcounterが無音を指示するので、出力も無音
			this.nwg_dacOutput = 0;
		} else {
			if (this.nwg_disableEnvelope == BITFLAG_SET) {
				//Envelopeカウンタを無視して固定値を返す
				this.nwg_dacOutput = this.nwg_envelopeCycle;
			} else {
				this.nwg_envelopeTimer += 4;
				//経過時間に応じてEnvelope counterを減らす
				while (this.nwg_envelopeTimer / (this.nwg_envelopeCycle + 1) > 0) {
					this.nwg_envelopeCounter--;
					if (this.nwg_envelopeCounter < 0) {
						if (this.nwg_disableLengthCounter == BITFLAG_SET) {
							this.nwg_envelopeCounter = 15;
						} else {
							this.nwg_envelopeCounter = 0;
						}
					}
					this.nwg_envelopeTimer -= (this.nwg_envelopeCycle + 1);
				}
				this.nwg_dacOutput = this.nwg_envelopeCounter;
			}
		}
	}


	/**
	 * ファミコンの周波数からMIDIノートナンバーに相当するデータに変換
	 * @param frequency 周波数
	 * @return ノートナンバー相当のデータ ※範囲外は75
	 */
	private int freqToNotenum(int frequency) {
		// Folds the frequency into 3420-6842 by doubling or halving it and counting the octaves
		// moved, then takes the first PITCH_LIST bin above it. The note is bin + (5 - shifts) ×
		// 12. Example: 440 doubles three times to 3520, which is bin 0, so the note is 0 + 2 × 12
		// = 24.
		int notevalue = 0;
		int octShiftCount = 0; //オクターブシフト用

		//PITCHRANGE_LOWER/HIGHER(3420/6842)の範囲外の場合にまずオクターブシフト
		if (frequency < PITCHRANGE_LOWER) { //低い場合は高くする
			// Needs frequency > 0; operateApu only produces values of at least 27.
			while (frequency < PITCHRANGE_LOWER) {
				frequency = frequency * 2;
				octShiftCount++;
			}
		} else if (frequency > PITCHRANGE_HIGHER){ //高い場合は低くする
			while (frequency > PITCHRANGE_HIGHER){
				frequency = frequency / 2;
				octShiftCount--;
			}
		}
		//オクターブシフト済みの周波数に対応するノート番号を算出
		for (int i = 0; i < 12; i++) {
			// High-pitch example: period 8 gives 12430, halved once to 6215, which falls in bin 10
			// (below 6458). The note is 10 + 6 × 12 = 82, which the next check turns into 75.
			if (frequency < PITCH_LIST[i]) {
				notevalue = i + ((5 - octShiftCount) * 12);
				break;
			}
		}

		//範囲外の場合は空白
		if (notevalue < -12 || notevalue > 74) {
			// 75 marks out-of-range pitches, and generateMldSequence shifts it to 63 with
			// MLD_OCTSHIFT_UP. Very low pitches end up here too: 27 doubles seven times and gives
			// note -24.
			notevalue = 75;
		}

		return notevalue;
	}


	/**
	 * リソースから各種ヘッダを読み込んだデータを返す
	 * @param path リソースへのパス
	 * @return 読み込んだデータ
	 */
	private byte[] loadLocalResouce(String path) {
		InputStream is;
		// Resources are read into a fixed 1200-byte buffer with a single read call.
		byte[] buf = new byte[1200]; //1200バイトまで読み込む
		int fsiz = 0;

		try {
			is = Connector.openDataInputStream(path);
			// If opening or reading throws IOException, fsiz stays 0 and the method returns an
			// empty array.
			fsiz = is.read(buf);
			is.close();
		} catch (IOException e) {}

		//読み込めた分だけ取り出す
		byte[] ret = new byte[fsiz];
		// The result is trimmed to the count that read reported.
		System.arraycopy(buf, 0, ret, 0, ret.length);

		return ret;
	}


	/**
	 * カスタム用トラックヘッダに各chの音色指定を付加して返す
	 * @return ヘッダデータ
	 */
	private byte[] loadCustomHeaderBytes() {
		// Appends four 8-byte program events, one per channel, to the custom track header
		// resource, so the result is 32 bytes longer than the resource.
		byte[] ret;

		//音色指定イベント
		byte[] originalHeader = {
			0x00, (byte)0xFF, (byte)0xE1, 0x00, 0x00, (byte)0xFF, (byte)0xE0, 0x00
		};

		//その後に結合するトラックヘッダデータを読み込む
		byte[] midiheader = this.loadLocalResouce("resource:///trackheader_custom.mld");
		ret = new byte[midiheader.length + originalHeader.length * 4];
		System.arraycopy(midiheader, 0, ret, 0, midiheader.length);
		int pos = midiheader.length;

		//replace programnumber and concat.
		originalHeader[3] = (byte)(2 | ((this.presetInstNum[0] >> 6) & 1)); //channel
		// The zero-based preset number is split: bit 6 goes into the low bit of byte 3 next to the
		// fixed 2, and bits 0-5 go into byte 7. Example: a preset given as 71 is stored as 70,
		// which gives 0x03 and 0x06 here, or 0x43 and 0x46 for the second channel.
		originalHeader[7] = (byte)(0 | (this.presetInstNum[0] & 63)); //programnumber
		System.arraycopy(originalHeader, 0, ret, pos, originalHeader.length);
		pos += originalHeader.length;

		// The same event array is reused; for each channel, bytes 3 and 7 are overwritten with
		// that channel's prefix before the copy.
		originalHeader[3] = (byte)(0x40 | 2 | ((this.presetInstNum[1] >> 6) & 1)); //channel
		originalHeader[7] = (byte)(0x40 | (this.presetInstNum[1] & 63)); //programnumber
		System.arraycopy(originalHeader, 0, ret, pos, originalHeader.length);
		pos += originalHeader.length;

		originalHeader[3] = (byte)(0x80 | 2 | ((this.presetInstNum[2] >> 6) & 1)); //channel
		originalHeader[7] = (byte)(0x80 | (this.presetInstNum[2] & 63)); //programnumber
		System.arraycopy(originalHeader, 0, ret, pos, originalHeader.length);
		pos += originalHeader.length;

		originalHeader[3] = (byte)(0xC0 | 2 | ((this.presetInstNum[3] >> 6) & 1)); //channel
		originalHeader[7] = (byte)(0xC0 | (this.presetInstNum[3] & 63)); //programnumber
		System.arraycopy(originalHeader, 0, ret, pos, originalHeader.length);

		return ret;
	}
}
