/*
 * Runs small iNES ROMs assembled by hand with Code and checks the results through RAM and the
 * 240x240 screen. The tests cover display with frame skip, menu pause, joypad reads, four-screen
 * nametables, NMI and frame IRQ order, and CPU cycles per frame.
 */
import com.nttdocomo.ui.Launcher;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

// iNES のプレイ: CPU, PPU, 画面, パッド, NMI とフレーム IRQ
public class CpuPpuTest extends AppTest {

	// 手でアセンブルした 6502 を並べる。rd/ppu は読んだ値を $0300 から順に RAM へ置く
	static final class Code {
		/**
		 * A 2k code buffer; n is the next write index, and out is the next RAM address for a
		 * result.
		 */
		final int[] b = new int[0x800];
		final int org;
		int n, out = 0x300;
		Code(int org) { this.org = org; }
		Code op(int... x) { for (int v : x) b[n++] = v & 0xFF; return this; }
		/**
		 * The address goes in as two bytes, low then high; op keeps only the low 8 bits of each.
		 */
		Code st(int a, int v) { return op(0xA9, v, 0x8D, a, a >> 8); }		// LDA #v / STA a
		/**
		 * Each call stores at out and then advances it, so the first read lands at $0300 and the
		 * second at $0301.
		 */
		Code rd(int a) { op(0xAD, a, a >> 8, 0x8D, out, out >> 8); out++; return this; }	// LDA a / STA out
		Code vram(int a) { return st(0x2006, a >> 8).st(0x2006, a); }		// PPU 番地
		Code ppu(int a) { return vram(a).op(0xAD, 7, 0x20).rd(0x2007); }	// 1 回読み捨てて読む
		/**
		 * Computed before appending, so org + n is the address of this JMP itself.
		 */
		Code idle() { return op(0x4C, org + n, org + n >> 8); }			// JMP *
		int[] bytes() { return Arrays.copyOf(b, n); }
	}

	// 画面(240x240)の色
	static int rgb(int x, int y) {
		// The mask drops the alpha byte.
		return Launcher.screen().getRGB(x, y) & 0xFFFFFF;
	}

	int[] ram(int from, int n) {
		int[] r = new int[n];
		for (int i = 0; i < n; i++) r[i] = core().RAM[from + i] & 0xFF;
		return r;
	}

	@Test
	public void frameReachesScreenWithFrameSkip() throws Exception {
		TestRom rom = new TestRom(25, 2, 1);
		// Tile 1 uses CHR bytes 16-31. Filling the first plane (16-23) makes every pixel use color
		// index 1.
		Arrays.fill(rom.chr, 16, 24, (byte) 0xFF);	// タイル 1 = 色 1
		// $2000 を書く前のパレット書き込み(+1 ずつ進む)、2 行 3 列にタイル 1、背景を出す
		Code c = new Code(0xE000).vram(0x3F00).st(0x2007, 0x0F).st(0x2007, 0x16)
				.vram(0x2043).st(0x2007, 1)
				.st(0x2000, 0x80).st(0x2005, 0).st(0x2005, 0).st(0x2001, 0x08).idle();
		// NMI: 背景色 = $21 + (回数 & 7)
		Code nmi = new Code(0xF000).op(0xE6, 0x10, 0xA5, 0x10, 0x29, 7, 0x18, 0x69, 0x21, 0x48)
				.vram(0x3F00).op(0x68, 0x8D, 7, 0x20)
				.st(0x2000, 0x80).st(0x2005, 0).st(0x2005, 0).op(0x40);
		rom.code(0xE000, c.bytes()).code(0xF000, nmi.bytes()).vectors(0xF000, 0xE000, 0xE000);
		launchRom(rom);
		// タイルは $16、隣は背景色(画面は 8 ドット左へずれ、上 8 ライン切り捨て)
		waitFor("tile on screen", () -> rgb(24 - 8, 16 - 8) == 0xE05000 && rgb(31 - 8, 23 - 8) == 0xE05000);
		// The pixel just right of the tile shows the background color instead.
		assertNotEquals(0xE05000, rgb(32 - 8, 16 - 8));
		// フレームスキップ 5 -> 8(ホットキー 1)。描くのは 8 フレームに 1 回: NMI 7, 15, 23.. の後だけ = 色 $28
		for (int i = 0; i < 3; i++) Launcher.tap(1);
		Thread.sleep(200);
		// $21 + (count & 7) is $28 only when count & 7 == 7, so every sample over 200 ms shows
		// that one color.
		for (int i = 0; i < 20; i++, Thread.sleep(10)) assertEquals(0xE8D020, rgb(100, 100));
	}

	@Test
	public void menuPausesAndResumesGame() throws Exception {
		TestRom rom = new TestRom(25, 2, 1);
		Code nmi = new Code(0xF000).op(0xE6, 0x10, 0x40);	// INC $10 / RTI
		rom.code(0xE000, new Code(0xE000).st(0x2000, 0x80).idle().bytes()).code(0xF000, nmi.bytes())
				.vectors(0xF000, 0xE000, 0xE000);
		launchRom(rom);
		waitFor("NMI", () -> core().RAM[0x10] != 0);
		Launcher.tap(SOFT1);
		Thread.sleep(500);
		int f = core().RAM[0x10];
		Thread.sleep(100);
		// The NMI counter does not change over 100 ms while the menu is open.
		assertEquals("paused", f, core().RAM[0x10]);
		Launcher.tap(SOFT1);
		waitFor("resumed", () -> core().RAM[0x10] != f);
	}

	@Test
	public void joypadReadsConfiguredKeys() throws Exception {
		// ストローブ後 $4016 と $4017 を 8 回ずつ読み、$0300 / $0301 へ(A がビット 7 .. 右がビット 0)
		Code c = new Code(0xE000).st(0x4016, 1).st(0x4016, 0)
				.op(0xA2, 8, 0xAD, 0x16, 0x40, 0x4A, 0x26, 0x00, 0xCA, 0xD0, 0xF7)
				.op(0xA2, 8, 0xAD, 0x17, 0x40, 0x4A, 0x26, 0x01, 0xCA, 0xD0, 0xF7)
				.rd(0x0000).rd(0x0001).op(0x4C, 0x00, 0xE0);
		TestRom rom = new TestRom(25, 2, 1);
		rom.code(0xE000, c.bytes()).vectors(0xE000, 0xE000, 0xE000);
		launchRom(rom);
		Launcher.press(3);	// A の既定キー
		Launcher.press(RIGHT);
		// 0x81 is A (bit 7) plus right (bit 0); pad 2 still reads 0.
		waitFor("1P: A + right", () -> Arrays.equals(new int[] {0x81, 0}, ram(0x300, 2)));
		Launcher.release(3);
		Launcher.release(RIGHT);
		waitFor("released", () -> ram(0x300, 1)[0] == 0);
		// パッド機能設定(右ソフトキー)の 7 行目: マルチパッド 1P -> 1P/2P
		Launcher.tap(SOFT2);
		Launcher.tap(7);
		Launcher.tap(SOFT2);
		Launcher.press(2);	// B
		Launcher.press(UP);
		// 0x48 is bit 6 (B) plus bit 3 (up), copied to both pads.
		waitFor("1P/2P: B + up on both", () -> Arrays.equals(new int[] {0x48, 0x48}, ram(0x300, 2)));
	}

	@Test
	public void fourScreenBitWinsOverVerticalBit() throws Exception {
		// ヘッダのビット 3(4 画面)とビット 0(垂直)の両方: $2000/$2400/$2800/$2C00 は別々の 4 枚
		Code c = new Code(0xE000);
		// Writes 1 to 4 into the first byte of each nametable; the reads below go to $0300-$0303.
		for (int m = 0; m < 4; m++) c.vram(0x2000 + m * 0x400).st(0x2007, m + 1);
		for (int m = 0; m < 4; m++) c.ppu(0x2000 + m * 0x400);
		TestRom rom = new TestRom(25, 2, 1);
		// Sets header bits 3 and 0 together.
		rom.flags6 = 0x09;
		// $10 = 1 signals that all four reads have finished.
		rom.code(0xE000, c.st(0x10, 1).idle().bytes()).vectors(0xE000, 0xE000, 0xE000);
		launchRom(rom);
		waitFor("reads", () -> core().RAM[0x10] == 1);
		assertArrayEquals(new int[] {1, 2, 3, 4}, ram(0x300, 4));
	}

	@Test
	public void nmiAtVBlankAndFrameIrq() throws Exception {
		// NMI: $2002 を $0302 へ、$10 を数える。IRQ: $11 を数え、5 回目で NMI 回数を $0303 へ、$4017=$40(止める)
		Code c = new Code(0xE000).st(0x2000, 0x80).st(0x4017, 0).op(0x58).idle();
		Code nmi = new Code(0xF000).op(0xAD, 0x02, 0x20, 0x8D, 0x02, 0x03, 0xE6, 0x10, 0x40);
		Code irq = new Code(0xF100).op(0xE6, 0x11, 0xA5, 0x11, 0xC9, 5, 0xD0, 10, 0xA5, 0x10, 0x8D, 0x03, 0x03)
				.st(0x4017, 0x40).op(0x40);
		TestRom rom = new TestRom(25, 2, 1);
		rom.code(0xE000, c.bytes()).code(0xF000, nmi.bytes()).code(0xF100, irq.bytes()).vectors(0xF000, 0xE000, 0xF100);
		launchRom(rom);
		waitFor("NMIs", () -> (core().RAM[0x10] & 0xFF) > 40);
		// Bit 7 of $2002, read inside the NMI, shows the vblank flag.
		assertEquals(0x80, core().RAM[0x302] & 0x80);
		// IRQ はライン 239 の後、NMI(241)より前に毎フレーム 1 回: 5 回目は NMI 4 回の後。$40 で止まる
		assertArrayEquals(new int[] {4, 5}, new int[] {core().RAM[0x303], core().RAM[0x11]});
	}

	@Test
	public void frameHas262LinesOfCpuCycles() throws Exception {
		// 13 サイクルのループ(STA $0400,X / INC $20 / BNE)を Y=$FF で回し、NMI ごとに回数を $0300 へ
		Code c = new Code(0xE000).st(0x2000, 0x80).op(0xA2, 0, 0xA0, 0xFF,
				0x9D, 0x00, 0x04, 0xE6, 0x20, 0xD0, 0xF9, 0xE6, 0x21, 0x4C, 0x09, 0xE0);
		Code nmi = new Code(0xF000).op(0xE6, 0x10, 0xA5, 0x20, 0x8D, 0x00, 0x03, 0xA5, 0x21, 0x8D, 0x01, 0x03,
				0xA9, 0, 0x85, 0x20, 0x85, 0x21, 0x40);
		TestRom rom = new TestRom(25, 2, 1);
		rom.code(0xE000, c.bytes()).code(0xF000, nmi.bytes()).vectors(0xF000, 0xE000, 0xE000);
		launchRom(rom);
		waitFor("3 NMIs", () -> core().RAM[0x10] > 2);
		// 1 フレーム 262 ライン x 114 = 29868 サイクル: NMI 処理とループ外を引いて 13 で割ると 2290
		int[] n = ram(0x300, 2);
		// Combines low and high bytes; 2290 is accepted with a tolerance of 1.
		assertEquals(2290, n[0] | n[1] << 8, 1);
	}
}
