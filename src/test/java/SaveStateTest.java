/*
 * Checks that saving and loading through the menus restores emulator state, and covers the slot
 * menu's hot keys, renaming, deleting and empty slots. padRom builds a ROM whose RAM byte,
 * registers and name table hold known values. running and pause use the canvas frame counter to
 * start and stop the game. requestDone waits for the core's request field to return to
 * REQUEST_START after a save or load. Slot names are checked both in the canvas's saveStr_ array
 * and in the scratchpad file.
 */
import com.nttdocomo.ui.Launcher;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

import static org.junit.Assert.*;

// セーブ/ロード
public class SaveStateTest extends AppTest {

	/**
	 * 上端 8 行に赤い帯を描き、$0200 = $77、A/X/Y = $5A/$A5/$3C で JMP * ($E04A)。
	 * NMI ごとにパッドを読む: $4016 → $0400-7、$4017 → $0410-7、
	 * A ボタンの値を $0500 + フレーム番号($0300)へ記録して $0300 を 1 増やす。
	 */
	static TestRom padRom() {
		// Sizes use the same units as MapperTest, where 4 and 4 give eight 8 KB PRG banks and
		// thirty-two 1 KB CHR pages, so this ROM has 32 KB of PRG and 8 KB of CHR.
		TestRom rom = new TestRom(25, 2, 1);
		rom.code(0xE000, 0xA9, 0x00, 0x8D, 0x00, 0x20,
				0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20,
				0xA9, 0x0F, 0x8D, 0x07, 0x20, 0xA9, 0x16, 0x8D, 0x07, 0x20,
				0xA9, 0x20, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20,
				0xA9, 0x01, 0xA2, 0x00, 0x8D, 0x07, 0x20, 0xE8, 0xD0, 0xFA,
				0xA9, 0x77, 0x8D, 0x00, 0x02,
				0xA9, 0x00, 0x8D, 0x05, 0x20, 0x8D, 0x05, 0x20,
				0xA9, 0x0A, 0x8D, 0x01, 0x20, 0xA9, 0x80, 0x8D, 0x00, 0x20,
				0xA9, 0x5A, 0xA2, 0xA5, 0xA0, 0x3C, 0x4C, 0x4A, 0xE0,
				// NMI $E04D
				0x48, 0x8A, 0x48, 0xA9, 0x01, 0x8D, 0x16, 0x40, 0xA9, 0x00, 0x8D, 0x16, 0x40,
				0xA2, 0x00, 0xAD, 0x16, 0x40, 0x9D, 0x00, 0x04, 0xAD, 0x17, 0x40, 0x9D, 0x10, 0x04,
				0xE8, 0xE0, 0x08, 0xD0, 0xEF,
				0xAE, 0x00, 0x03, 0xAD, 0x00, 0x04, 0x9D, 0x00, 0x05, 0xEE, 0x00, 0x03,
				0x68, 0xAA, 0x68, 0x40).vectors(0xE04D, 0xE000, 0xE04D);
		// Only the first bitplane of tile 1 is set, so every pixel of that tile uses colour 1.
		for (int i = 16; i < 24; i++) rom.chr[i] = (byte) 0xFF;	// タイル 1 = 色 1
		return rom;
	}

	static int frame(NESCanvas cv) {
		return (Integer) get(cv, "frame_count");
	}

	// ゲームが動くまで待つ
	static void running(NESCanvas cv) throws Exception {
		int f = frame(cv);
		// Taking the count first and requiring more than two new frames shows the core is really
		// advancing, not just finishing a frame it had already started.
		waitFor("game runs", () -> frame(cv) > f + 2);
	}

	// ソフトキー1 でメニューへ: コアがフレームの区切りで止まるまで待つ
	static void pause(NESCanvas cv) throws Exception {
		Launcher.tap(SOFT1);
		// The loop ends only when frame_count stays the same across a 40 ms sleep, which the test
		// takes as the core being stopped.
		int f;
		do {
			f = frame(cv);
			Thread.sleep(40);
		} while (f != frame(cv));
	}

	void requestDone() throws Exception {
		waitFor("request done", () -> (Integer) get(core(), "request") == NESCore.REQUEST_START);
	}

	String label(int slot) {
		return ((String[]) get(canvas(), "saveStr_"))[slot];
	}

	// スクラッチパッドのセーブ名(34 バイト)
	String spLabel(int slot) throws Exception {
		RandomAccessFile f = new RandomAccessFile(scratchpad, "r");
		try {
			byte[] b = new byte[34];
			// Names are 34-byte records starting at offset 340, so slot 0 is at 340 and slot 1 at
			// 374.
			f.seek(340 + 34 * slot);
			f.readFully(b);
			return new String(b);
		} finally {
			f.close();
		}
	}

	@Test
	public void saveThenLoadBringsBackRamCpuAndPpu() throws Exception {
		sd.mkdirs();
		padRom().writeTo(new File(sd, "001.NES"));
		launch();
		Launcher.tap(SOFT2);	// ROM 名称編集
		Launcher.ime("MyGame");
		Launcher.waitIdle();
		Launcher.tap(SEL);
		running(canvas());
		pause(canvas());
		Launcher.tap(3);	// データセーブ
		Launcher.tap(SEL);	// No.1
		assertEquals("No.1\n\nにセーブしますか？", answer());
		requestDone();
		assertTrue(new File(sd, "NO01.SAV").isFile());
		// The label is 12 characters of date and time, the 6-character name and 16 spaces, which
		// fills the 34-byte record exactly.
		assertTrue(label(0), label(0).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d MyGame {16}"));
		assertEquals(label(0), spLabel(0));

		running(canvas());
		pause(canvas());
		NESCore c = core();
		// Every value cleared here is checked again after the load, so each one must come from the
		// save file.
		c.RAM[0x200] = 0;
		set(c, "A", 0);
		set(c, "X", 0);
		set(c, "Y", 0);
		set(c, "PPU_R1", 0);
		byte[] nt = ((byte[][]) get(c, "ppu_map"))[8];	// 名前テーブル 0
		nt[0] = 0;
		Launcher.tap(2);	// データロード
		Launcher.tap(SEL);	// No.1(ロードの確認は初期値で OFF)
		assertNull(Launcher.waitDialog(0));
		requestDone();
		running(canvas());
		pause(canvas());
		assertEquals(0x77, c.RAM[0x200]);
		assertEquals(0x5A, get(c, "A"));
		assertEquals(0xA5, get(c, "X"));
		assertEquals(0x3C, get(c, "Y"));
		assertEquals(0xE04A, get(c, "PC"));
		assertEquals(0x0A, get(c, "PPU_R1"));
		assertEquals(1, nt[0]);
	}

	@Test
	public void renameDeleteEmptySlotAndHotKeys() throws Exception {
		launchRom(padRom());
		running(canvas());
		Launcher.tap(8);	// セーブのホットキー
		assertEquals(3, get(canvas(), "mode_"));	// MODE_MENU_SAVE
		assertEquals("ﾃﾞｰﾀ削除", Launcher.softLabel(1));
		Launcher.tap(2);	// No.2: セーブの確認に「はい」
		Launcher.tap(SEL);
		requestDone();
		running(canvas());
		Launcher.tap(0);	// ロードのホットキー
		assertEquals(4, get(canvas(), "mode_"));	// MODE_MENU_LOAD
		assertEquals("名称編集", Launcher.softLabel(1));
		Launcher.tap(SOFT2);	// カーソルはセーブした No.2: 名称編集
		assertEquals(label(1).trim(), Launcher.pendingIme());
		Launcher.ime("Boss");
		Launcher.waitIdle();
		// After a rename the record holds the new name padded with spaces to 34 characters, with
		// no date in front.
		assertEquals(String.format("%-34s", "Boss"), spLabel(1));
		assertEquals(spLabel(1), label(1));

		Launcher.tap(SOFT1);
		Launcher.tap(3);	// データセーブ(カーソルは No.2)
		Launcher.tap(SOFT2);	// データ削除
		assertEquals("No.2\n" + label(1) + "\nを削除しますか？", answer());
		assertFalse(new File(sd, "NO02.SAV").exists());
		assertEquals("", label(1).trim());
		assertEquals("", spLabel(1).trim());

		Launcher.tap(SOFT1);
		Launcher.tap(2);	// データロード
		Launcher.tap(SEL);	// 空の No.2
		assertEquals("有効なデータではありません。", answer());
		assertEquals(4, get(canvas(), "mode_"));
	}
}
