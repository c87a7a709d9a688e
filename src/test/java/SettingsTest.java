/*
 * Tests reset, the general settings, key configuration and pad functions, using key taps on
 * SaveStateTest's padRom. back climbs out of menus with soft key 1, f reads private canvas fields,
 * and restart relaunches the app but keeps the scratchpad, so tests can check which settings were
 * saved. red samples the screen for the band that padRom draws. resetSeen depends on a reset
 * clearing RAM: each test writes the marker 0x99 to $0301 first, then waits until $0301 reads zero
 * and the reset code has written $77 to $0200 again.
 */
import com.nttdocomo.ui.Launcher;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

// リセット、全般設定、キー設定、パッド機能
public class SettingsTest extends AppTest {

	void running() throws Exception {
		SaveStateTest.running(canvas());
	}

	void pause() throws Exception {
		SaveStateTest.pause(canvas());
	}

	// ソフトキー1 を n 回(メニューを戻る、ゲームへ戻る)
	static void back(int n) {
		// Each tap leaves one menu level, so a test inside a submenu passes its depth to get back
		// to the game.
		for (int i = 0; i < n; i++) Launcher.tap(SOFT1);
	}

	Object f(String name) {
		return get(canvas(), name);
	}

	// 電源を入れ直す: スクラッチパッドはそのまま
	void restart() throws Exception {
		// The core is stopped before the launcher is reset, and launch then reads the settings
		// back from the scratchpad.
		stopCore();
		Launcher.reset();
		launch();
	}

	// 赤い帯(色 $16)か
	static boolean red(BufferedImage s, int x, int y) {
		// Only the red channel is tested, so any pixel whose red value is above 0x80 counts as
		// part of the band.
		return (s.getRGB(x, y) >> 16 & 0xFF) > 0x80;
	}

	// $0301 を印にしてリセット(RAM が消え、初期化が $0200 を書く)を待つ
	void resetSeen() throws Exception {
		// Both checks are needed: zero at $0301 shows that RAM was cleared, and $77 at $0200 shows
		// the reset code has run since then.
		waitFor("reset", () -> core().RAM[0x301] == 0 && core().RAM[0x200] == 0x77);
	}

	@Test
	public void generalSettingsChangeAndSurviveRestart() throws Exception {
		launchRom(SaveStateTest.padRom());
		running();
		waitFor("band on top", () -> red(Launcher.screen(), 120, 5));
		// The band fills the top 8 lines, so y = 5 falls inside it and y = 200 falls outside.
		assertFalse(red(Launcher.screen(), 120, 200));
		pause();
		Launcher.tap(5);	// 全般設定
		Launcher.tap(1);	// FPS 表示 OFF
		Launcher.tap(2);	// フレームスキップ 5 → 6
		// RIGHT takes frame skip from 6 to 7 and LEFT takes it back to 6, which is the value
		// expected after the restart.
		Launcher.tap(RIGHT);
		assertEquals(7, f("frameSkip_"));
		Launcher.tap(LEFT);
		Launcher.tap(3);	// 速度調整 LIMIT
		Launcher.tap(4);	// 起動時前回ROM読込 ON
		// With the screen turned right 90°, the band moves from the top edge to the right side,
		// which is where the check after the restart looks for it.
		Launcher.tap(5);	// 右90°
		Launcher.tap(6);	// サウンド ○
		Launcher.tap(7);	// 右ソフトキーの機能: 一覧から選ぶ
		assertArrayEquals(canvas().SOFTKEY_STR, (String[]) f("subMenu_"));
		Launcher.tap(3);	// リセット
		assertEquals("右ソフトキーの機能  : リセット", ((String[]) f("subMenu_"))[6]);
		// The first tap of 9 is recorded as the mic key (mickey_ becomes 9). The second tap
		// selects menu row 9.
		Launcher.tap(8);	// マイクキー: 次に押したキー
		Launcher.tap(9);
		Launcher.tap(9);	// メニューの透明化 ON
		Launcher.tap(SOFT2);	// メニューの色
		Launcher.tap(11);	// 確認メッセージ設定
		Launcher.tap(1);	// ロード時 ON: すべて ON
		// 255 has every bit set, one per confirmation.
		assertEquals(255, f("confirmMsg_"));
		restart();
		assertEquals(1, f("mode_"));	// 前回 ROM ですぐゲーム
		assertEquals("RESET", Launcher.softLabel(1));
		assertEquals(true, f("fpsOff_"));
		assertEquals(6, f("frameSkip_"));
		assertEquals(1, f("sleep_"));
		assertEquals(1, f("flipMode_"));
		assertEquals(1, f("sVol_"));
		assertEquals(2, f("rSoftkey_"));
		assertEquals(9, f("mickey_"));
		assertEquals(true, f("alpha_"));
		assertEquals(1, f("menuBGcolor_"));
		assertEquals(255, f("confirmMsg_"));
		waitFor("band on the right", () -> red(Launcher.screen(), 200, 120));
		BufferedImage s = Launcher.screen();
		assertFalse(red(s, 120, 5) || red(s, 100, 120));
	}

	@Test
	public void resetFromMenuAndSoftKeyWithAndWithoutConfirmation() throws Exception {
		launchRom(SaveStateTest.padRom());
		running();
		core().RAM[0x301] = (byte) 0x99;
		pause();
		Launcher.tap(4);	// リセット
		assertEquals("リセットしますか？", Launcher.waitDialog(5000));
		Launcher.tap(SOFT2);	// いいえ
		// Answering no returns to the menu (mode 2) and leaves the marker in RAM.
		assertEquals(2, f("mode_"));
		assertEquals((byte) 0x99, core().RAM[0x301]);
		Launcher.tap(4);
		Launcher.tap(SEL);
		assertEquals(1, f("mode_"));
		resetSeen();

		pause();
		Launcher.tap(5);
		Launcher.tap(7);
		Launcher.tap(3);	// 右ソフトキー = リセット
		// Picking a soft-key function closes that list, so two taps lead back to the game. A
		// toggle leaves the confirmation list open, so three taps are used there.
		back(2);
		core().RAM[0x301] = (byte) 0x99;
		Launcher.tap(SOFT2);
		assertEquals("リセットしますか？", answer());
		resetSeen();

		pause();
		Launcher.tap(5);
		Launcher.tap(11);
		Launcher.tap(3);	// リセット時の確認 OFF
		back(3);
		core().RAM[0x301] = (byte) 0x99;
		Launcher.tap(SOFT2);
		assertNull(Launcher.waitDialog(0));
		resetSeen();
		core().RAM[0x301] = (byte) 0x99;
		pause();
		Launcher.tap(4);
		assertNull(Launcher.waitDialog(0));
		resetSeen();
	}

	@Test
	public void confirmationSettingsSwitchDialogsOnAndOff() throws Exception {
		launchRom(SaveStateTest.padRom());
		running();
		pause();
		Launcher.tap(5);
		Launcher.tap(11);
		Launcher.tap(7);	// すべて OFF
		// After "all OFF", no row may end in ON. Row 2 is then switched on alone, so only the save
		// gets a dialog.
		for (String r : (String[]) f("subMenu_")) assertFalse(r, r.endsWith("ON"));
		Launcher.tap(2);	// セーブ時だけ ON
		back(2);
		Launcher.tap(3);
		Launcher.tap(SEL);	// No.1 へセーブ
		assertEquals("No.1\n\nにセーブしますか？", answer());
		running();
		pause();
		Launcher.tap(2);
		Launcher.tap(SEL);	// ロード: 確認なし
		assertNull(Launcher.waitDialog(0));
		assertEquals(1, f("mode_"));
		pause();
		Launcher.tap(5);
		Launcher.tap(11);
		Launcher.tap(7);	// 一部 ON ならすべて OFF、
		Launcher.tap(7);	// すべて OFF ならすべて ON
		for (String r : (String[]) f("subMenu_")) assertFalse(r, r.endsWith("OFF"));
		back(2);
		Launcher.tap(2);
		Launcher.tap(SEL);
		assertTrue(Launcher.waitDialog(5000).endsWith("をロードしますか？"));
		Launcher.tap(SOFT2);
		back(2);
		// By default the right soft key opens pad settings (mode 12), and its " 戻る " key goes back
		// to the game in mode 1.
		Launcher.tap(SOFT2);	// 右ソフトキー(パッド設定)
		assertEquals(12, f("mode_"));	// MODE_MENU_BUTTON_SET
		assertEquals(" 戻る ", Launcher.softLabel(1));
		Launcher.tap(SOFT2);
		assertEquals(1, f("mode_"));
	}

	@Test
	public void keyConfigAddsOnceHotKeysAndClearGivesDefaults() throws Exception {
		launchRom(SaveStateTest.padRom());
		running();
		pause();
		Launcher.tap(6);	// キー設定
		Launcher.tap(1);	// A: 次に押したキーを加える
		Launcher.tap(7);
		Launcher.tap(1);
		Launcher.tap(7);	// 二度目は加えない
		Launcher.tap(1);
		Launcher.tap(2);	// "20," があっても 2 は別のキー
		// The row starts with the default "3,20,". Key 7 is added only once, and 2 is still added
		// even though "20," contains the digit 2.
		assertEquals("3,20,7,2,", ((String[]) f("keyconStr_"))[0]);
		back(2);
		Launcher.press(7);
		// $0400 holds the first $4016 read, the A bit, which padRom stores on every NMI.
		waitFor("A by 7", () -> core().RAM[0x400] == 1);
		Launcher.release(7);
		waitFor("A released", () -> core().RAM[0x400] == 0);
		Launcher.tap(1);	// フレームスキップ +1
		assertEquals(6, f("frameSkip_"));
		Launcher.tap(4);
		Launcher.tap(4);
		// During the game key 1 adds one to frame skip (5 → 6) and each tap of key 4 subtracts one
		// (6 → 4).
		assertEquals(4, f("frameSkip_"));
		pause();
		Launcher.tap(6);
		Launcher.tap(SOFT2);	// 設定クリア
		assertEquals("キー設定をクリアしますか？", answer());
		assertEquals(0, ((int[][]) f("keyConfig_"))[0].length);
		restart();
		// After the clear and a restart, each button has its default keys again; the list order
		// matches the rows in keyconStr_.
		assertArrayEquals(new String[]{"3,20,", "2,22,", "5,", "6,", "17,", "19,", "16,", "18,", "0,", "8,", "1,", "4,"},
				(String[]) f("keyconStr_"));
		assertArrayEquals(new int[]{3, 20}, ((int[][]) f("keyConfig_"))[0]);
	}

	@Test
	public void turboHoldMultiPadAndMic() throws Exception {
		launchRom(SaveStateTest.padRom());
		running();
		pause();
		Launcher.tap(7);	// パッド機能設定
		Launcher.tap(1);	// A 連射
		back(2);
		Launcher.press(3);
		byte[] ram = core().RAM;
		int c = ram[0x300] & 0xFF;
		// The frame counter in $0300 is one byte, so the difference is masked to handle the wrap
		// from 255 to 0.
		waitFor("frames", () -> ((ram[0x300] - c) & 0xFF) > 20);
		byte[] a = new byte[16];	// フレームごとの A
		// The first 4 frames after c are skipped so turbo has started. The index is masked because
		// the log at $0500 is 256 bytes long.
		for (int i = 0; i < 16; i++) a[i] = ram[0x500 + ((c + 4 + i) & 0xFF)];
		// a[i] != a[i + 2] requires a pattern such as 1,1,0,0: A changes every two frames. A
		// pattern like 1,0,1,0 would fail this check.
		for (int i = 0; i < 14; i++) assertTrue(Arrays.toString(a), a[i] != a[i + 2]);
		Launcher.release(3);
		waitFor("released", () -> ram[0x400] == 0);
		assertEquals(0, ram[0x410]);	// 1P: 2P 側は押されない

		pause();
		Launcher.tap(7);
		Launcher.tap(1);
		Launcher.tap(2);	// A ホールド: 押さなくても A
		back(2);
		waitFor("hold", () -> ram[0x400] == 1);
		Launcher.press(3);
		// With hold on, A reads as pressed with no key down, and pressing the A key releases it.
		waitFor("hold released by key", () -> ram[0x400] == 0);
		Launcher.release(3);

		pause();
		Launcher.tap(7);
		Launcher.tap(2);
		// Each tap of row 7 moves the mode along: first 1P/2P, then 2P.
		Launcher.tap(7);	// 1P/2P
		back(2);
		Launcher.press(3);
		waitFor("1P/2P", () -> ram[0x400] == 1 && ram[0x410] == 1);
		pause();
		Launcher.tap(7);
		Launcher.tap(7);	// 2P
		back(2);
		waitFor("2P only", () -> ram[0x400] == 0 && ram[0x410] == 1);
		Launcher.press(11);	// マイク(#)は $4016 のビット 2
		// The value 4 is bit 2 alone: the mic bit is set in the first two $4016 reads, and A is
		// missing from 1P because only 2P gets the pad.
		waitFor("mic", () -> ram[0x400] == 4 && ram[0x401] == 4);
		Launcher.release(11);
		Launcher.release(3);
	}
}
