/*
 * Tests the simple cheat menu against a ROM that counts how often $0300 is rewritten. Codes are
 * typed through the IME stub. Their effects are checked in core RAM and SRAM and in the canvas
 * rows held in subMenu_. The tests cover one-time versus persistent codes, error reporting and
 * marking, and saving and loading the cheat file.
 */
import com.nttdocomo.ui.Launcher;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;

// 簡易チート
public class CheatTest extends AppTest {

	// $0300 が 0 でなければ $0302 を 1 増やして $0300 を消す: 常に書換えの回数を数える
	private void launchCounter() throws Exception {
		TestRom rom = new TestRom(25, 2, 1);
		rom.code(0xE000, 0xAD, 0x00, 0x03, 0xF0, 0x08, 0xEE, 0x02, 0x03, 0xA9, 0x00, 0x8D, 0x00, 0x03,
				0x4C, 0x00, 0xE0, 0x40).vectors(0xE010, 0xE000, 0xE010);
		launchRom(rom);
		// More than two frames shows the game loop is running before the menu is opened.
		waitFor("game runs", () -> (Integer) get(canvas(), "frame_count") > 2);
	}

	// ゲーム中からメインメニューの簡易チートを開く
	private void cheatMenu() {
		Launcher.tap(SOFT1);
		Launcher.tap(9);
	}

	// 簡易チートからゲームへ戻る
	private void backToGame() {
		Launcher.tap(SOFT1);
		Launcher.tap(SOFT1);
	}

	private String row(int i) {
		return ((String[]) get(canvas(), "subMenu_"))[i];
	}

	@Test
	public void oneTimeWritesAtOncePersistentEveryFrameUntilOff() throws Exception {
		launchCounter();
		cheatMenu();
		Launcher.tap(1);	// 一時的に書換え: RAM $0400(1 バイトだけの 10 文字も通る)
		Launcher.ime("00400x1x5A");
		Launcher.waitIdle();
		assertEquals(0x5A, core().RAM[0x400]);
		Launcher.tap(1);	// SRAM $6000-$6001(SRAM 内の位置 0000、下位バイトが先)
		// The trailing '0zz' line after the newline raises no error dialog, as the null check
		// below confirms.
		Launcher.ime("10000x2xBEEF\n0zz");
		Launcher.waitIdle();
		// The two-byte value BEEF is stored low byte first: SRAM[0] = 0xEF, SRAM[1] = 0xBE.
		assertEquals((byte) 0xEF, core().SRAM[0]);
		assertEquals((byte) 0xBE, core().SRAM[1]);
		assertNull(Launcher.waitDialog(0));
		Launcher.tap(3);	// 常に書換え#1
		Launcher.ime("00300x1x01");
		Launcher.waitIdle();
		assertTrue(row(1), row(1).endsWith("ON"));
		backToGame();
		// The ROM clears $0300 on each pass, so a count above 1 means the code was written again
		// on a later frame.
		waitFor("rewritten every frame", () -> (core().RAM[0x302] & 0xFF) > 1);
		cheatMenu();
		Launcher.tap(2);	// #1 を OFF
		assertTrue(row(1), row(1).endsWith("OFF"));
		backToGame();
		int n = core().RAM[0x302], f = (Integer) get(canvas(), "frame_count");
		waitFor("frames", () -> (Integer) get(canvas(), "frame_count") > f + 10);
		// With the code OFF, the counter stays fixed over ten more frames.
		assertEquals(n, core().RAM[0x302]);
	}

	@Test
	public void badCodesAreReportedAndMarked() throws Exception {
		launchCounter();
		cheatMenu();
		Launcher.tap(3);	// RAM の範囲外
		// Two bytes from $07FF run past the RAM range, so the code is rejected.
		Launcher.ime("007FFx2x1234");
		assertEquals("チートコードエラー\n007FFx2x1234", answer());
		assertTrue(row(2), row(2).startsWith(" → (ｴﾗｰ)007FF"));
		Launcher.tap(2);	// エラーの枠は ON にならない
		assertTrue(row(1), row(1).endsWith("OFF"));
		Launcher.tap(5);	// 形式が違う
		Launcher.ime("0zz00x1x01");
		assertEquals("チートコードエラー\n0zz00x1x01", answer());
		assertTrue(row(4), row(4).contains("(ｴﾗｰ)"));
		Launcher.tap(7);	// SRAM の範囲内は通る
		// $1FFF with a one-byte value stays inside SRAM, so the code is accepted and switched ON.
		Launcher.ime("11FFFx1x77");
		Launcher.waitIdle();
		assertNull(Launcher.waitDialog(0));
		assertTrue(row(5), row(5).endsWith("ON"));
		Launcher.tap(1);	// 一時的書換えも範囲外は報告
		Launcher.ime("007FFx2x1234");
		assertEquals("チートコードエラー\n007FFx2x1234", answer());
	}

	@Test
	public void cheatFileSavedAndLoaded() throws Exception {
		launchCounter();
		cheatMenu();
		Launcher.tap(0);	// 読込: まだファイルが無い
		// The first answer confirms the load; the second reports that no file exists.
		answer();
		assertEquals("チートコードが保存されていません。", answer());
		Launcher.tap(1);
		Launcher.ime("00400x1x5A");
		Launcher.waitIdle();
		Launcher.tap(9);	// #4
		Launcher.ime("00300x1x01");
		Launcher.waitIdle();
		Launcher.tap(10);	// 保存
		assertEquals("チートコードを保存しますか？", answer());
		assertTrue(new File(sd, "C000.CHT").isFile());
		Launcher.tap(9);
		// Empty input clears slot #4, leaving only the arrow in its row.
		Launcher.ime("");	// #4 を消す
		Launcher.waitIdle();
		assertEquals("→", row(8).trim());
		Launcher.tap(0);
		assertEquals("チートコードを読込みますか？", answer());
		assertTrue(row(7), row(7).endsWith("ON"));
		assertTrue(row(8), row(8).startsWith(" → 00300x1x01"));
		// The one-time code text is restored from the file along with the slots.
		assertEquals("00400x1x5A", get(canvas(), "cheat_"));
		backToGame();
		waitFor("loaded code rewritten", () -> (core().RAM[0x302] & 0xFF) > 1);
	}
}
