import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * マッパー 25, 26, 33, 64, 65, 67, 68: ROM のコードがレジスタを書き、
 * $8000/$A000/$C000 と PPU の読みを $0300 から RAM へ置く。IRQ ハンドラは背景(25 では描画全部)を消して
 * $F0 を数えるので、IRQ が出たラインの次から画面が背景色になる。
 */
public class MapperTest extends AppTest {

	// PRG 8k バンク 8 個(先頭にバンク番号)、CHR 1k ページ 32 個(タイル 0 は色 1 で塗り、$10 にページ番号)
	private TestRom rom;

	private CpuPpuTest.Code reset(int mapper) {
		rom = new TestRom(mapper, 4, 4).markBanks();
		for (int p = 0; p < 32; p++) {
			Arrays.fill(rom.chr, p * 0x400, p * 0x400 + 8, (byte) 0xFF);
			rom.chr[p * 0x400 + 16] = (byte) p;
		}
		return new CpuPpuTest.Code(0xE000);
	}

	// 名前テーブル $2000 に m を書き、$2400, $2800, $2C00 を読む
	private static CpuPpuTest.Code nt(CpuPpuTest.Code c, int m) {
		return c.vram(0x2000).st(0x2007, m).ppu(0x2400).ppu(0x2800).ppu(0x2C00);
	}

	/**
	 * リセットのコード c の後に、パレット($3F00=$0F, $3F01=$16)と背景を出して待つ。
	 * NMI は arm で IRQ を仕掛けて背景を出し直し、$F1 を数える。IRQ は ack の後 $2001=$10 で背景を消し
	 * (マッパー 25 は $2001=0 で描画を全部止め)、$F0 を数える。
	 * 結果の RAM を返す。
	 */
	private int[] run(CpuPpuTest.Code c, CpuPpuTest.Code arm, CpuPpuTest.Code ack, int count) throws Exception {
		int n = c.out - 0x300;
		c.vram(0x3F00).st(0x2007, 0x0F).st(0x2007, 0x16).st(0x2000, 0x80).st(0x2005, 0).st(0x2005, 0)
				.st(0x2001, 0x08).op(0x58).idle();
		arm.st(0x2001, 0x08).st(0x2000, 0x80).st(0x2005, 0).st(0x2005, 0).op(0xE6, 0xF1, 0x40);
		ack.st(0x2001, rom.mapper == 25 ? 0 : 0x10).op(0xE6, 0xF0, 0x40);
		rom.code(0xE000, c.bytes()).code(0xF000, arm.bytes()).code(0xF400, ack.bytes()).vectors(0xF000, 0xE000, 0xF400);
		launchRom(rom);
		waitFor("frames", () -> (core().RAM[0xF1] & 0xFF) > 12 && core().RAM[0xF0] >= count);
		int[] r = new int[n];
		for (int i = 0; i < n; i++) r[i] = core().RAM[0x300 + i] & 0xFF;
		return r;
	}

	// 背景色になる最初のライン(画面に出るのはライン 8..231)
	private int split() {
		int[] fb = (int[]) get(canvas(), "fb");
		int y = 8;
		while (y < 232 && fb[(y - 8) * 256 + 100] != 0xFF000000) y++;
		return y;
	}

	private static CpuPpuTest.Code arm() {
		return new CpuPpuTest.Code(0xF000);
	}

	private static CpuPpuTest.Code ack() {
		return new CpuPpuTest.Code(0xF400);
	}

	private static CpuPpuTest.Code prg(CpuPpuTest.Code c) {
		return c.rd(0x8000).rd(0xA000).rd(0xC000);
	}

	@Test
	public void mapper25() throws Exception {
		CpuPpuTest.Code c = reset(25);
		prg(c.st(0x8000, 3).st(0xA000, 4));
		prg(c.st(0x9004, 2));			// $8000 と $C000 を入れ替え
		prg(c.st(0x8000, 5));			// 入れ替え中は $C000 を切り替える
		c.st(0xB000, 2).st(0xB002, 1).st(0xE004, 7).ppu(0x0010).ppu(0x1C10);
		for (int m = 0; m < 4; m++) nt(c.st(0x9000, m), m + 1);
		// IRQ: ラッチ $86 から毎ライン +1、$FF の次で発火。NMI のライン 241 から 122 本目 = ライン 100
		int[] r = run(c, arm().st(0xF000, 6).st(0xF002, 8).st(0xF001, 2), ack().st(0xF003, 0), 1);
		assertArrayEquals(new int[] {3, 4, 6, 6, 4, 3, 6, 4, 5, 18, 7,
				0, 1, 0, 2, 0, 0, 3, 3, 3, 4, 4, 4}, r);
		assertEquals(101, split());
	}

	@Test
	public void mapper26() throws Exception {
		CpuPpuTest.Code c = reset(26);
		prg(c.st(0x8000, 1).st(0xC000, 5));	// 16k 単位と 8k 単位
		// $D001 はスロット 2、$D002 はスロット 1
		c.st(0xD000, 9).st(0xD001, 10).st(0xD002, 11).st(0xE003, 12).ppu(0x0010).ppu(0x0410).ppu(0x0810).ppu(0x1C10);
		for (int m = 0; m < 4; m++) nt(c.st(0xB003, 0x20 + m * 4), m + 1);
		// IRQ: ラッチ $85 から +1、$FE で発火 = ライン 241 から 122 本目
		int[] r = run(c, arm().st(0xF000, 0x85).st(0xF002, 2), ack(), 1);
		assertArrayEquals(new int[] {2, 3, 5, 9, 11, 10, 12, 0, 1, 0, 2, 0, 0, 3, 3, 3, 4, 4, 4}, r);
		assertEquals(101, split());
	}

	@Test
	public void mapper33() throws Exception {
		CpuPpuTest.Code c = reset(33);
		prg(c.st(0x8000, 3).st(0x8001, 4));
		c.st(0x8002, 5).st(0x8003, 6).st(0xA003, 20).ppu(0x0010).ppu(0x0410).ppu(0x0C10).ppu(0x1C10);
		nt(c.st(0xE000, 0), 1);
		nt(c.st(0xE000, 0x40), 2);
		// IRQ: 描画中のライン 0 から $9C, $9D .. と数え、0 になったライン 100 で発火
		int[] r = run(c, arm().st(0xC000, 0x9C).st(0xC001, 1), ack(), 1);
		assertArrayEquals(new int[] {3, 4, 6, 10, 11, 13, 20, 0, 1, 0, 2, 0, 0}, r);
		assertEquals(101, split());
	}

	@Test
	public void mapper64() throws Exception {
		CpuPpuTest.Code c = reset(64);
		prg(c.st(0x8000, 6).st(0x8001, 3).st(0x8000, 7).st(0x8001, 4).st(0x8000, 15).st(0x8001, 5));
		prg(c.st(0x8000, 0x46).st(0x8001, 1));	// ビット 6: R6 は $A000
		// R0 = 2k、R2 = 1k($1000)、ビット 7 で R2 は $0000
		c.st(0x8000, 0).st(0x8001, 8).st(0x8000, 2).st(0x8001, 20).st(0x8000, 0x82).st(0x8001, 21);
		c.ppu(0x0010).ppu(0x0410).ppu(0x1010);
		nt(c.st(0xA000, 0), 1);
		nt(c.st(0xA000, 1), 2);
		// IRQ: ラッチ 101、描画中のラインごとに -1、0 でライン 100
		int[] r = run(c, arm().st(0xC000, 101).st(0xE001, 0), ack().st(0xE000, 0), 1);
		assertArrayEquals(new int[] {3, 4, 5, 3, 1, 5, 21, 9, 20, 0, 1, 0, 2, 0, 0}, r);
		assertEquals(101, split());
	}

	@Test
	public void mapper65() throws Exception {
		CpuPpuTest.Code c = reset(65);
		prg(c.st(0x8000, 3).st(0xA000, 4).st(0xC000, 5));
		c.st(0xB000, 17).st(0xB007, 18).ppu(0x0010).ppu(0x1C10);
		nt(c.st(0x9000, 0x40), 1);
		nt(c.st(0x9000, 0), 2);
		// IRQ: カウンタ $35DA(13786)から毎ライン 113 引き、113 以下で発火 = ライン 241 から 122 本目
		int[] r = run(c, arm().st(0x9005, 0x35).st(0x9006, 0xDA).st(0x9004, 0).st(0x9003, 0x80), ack(), 1);
		assertArrayEquals(new int[] {3, 4, 5, 17, 18, 0, 1, 0, 2, 0, 0}, r);
		assertEquals(101, split());
	}

	@Test
	public void mapper67() throws Exception {
		CpuPpuTest.Code c = reset(67);
		c.ppu(0x1010);	// リセット後の $1000 は最後の 4 ページの先頭
		prg(c.st(0xF800, 1));
		c.st(0x8800, 5).st(0xB800, 7).ppu(0x0010).ppu(0x0410).ppu(0x1810).ppu(0x1C10);
		for (int m = 0; m < 4; m++) nt(c.st(0xE800, m), m + 1);
		// IRQ: $C800 を 2 回書いてカウンタ $FF、描画中のラインごとに -1、$F6 で発火 = 9 本目のライン 8
		int[] r = run(c, arm().st(0xC800, 0xFF).st(0xC800, 0).st(0xD800, 0x10), ack().st(0xD800, 0), 1);
		assertArrayEquals(new int[] {28, 2, 3, 6, 10, 11, 14, 15, 0, 1, 0, 2, 0, 0, 3, 3, 3, 4, 4, 4}, r);
		assertEquals(9, split());
	}

	@Test
	public void mapper68() throws Exception {
		CpuPpuTest.Code c = reset(68);
		prg(c.st(0xF000, 1));
		c.st(0x8000, 3).st(0xB000, 4).ppu(0x0010).ppu(0x0410).ppu(0x1810).ppu(0x1C10);
		for (int m = 0; m < 4; m++) nt(c.st(0xE000, m), m + 1);
		// ビット 4: 名前テーブルを CHR ROM のページ($C000 と $D000、+128)から
		c.st(0xC000, 5).st(0xD000, 6).st(0xE000, 0x10).ppu(0x2010).ppu(0x2410).ppu(0x2810).ppu(0x2C10);
		int[] r = run(c, arm(), ack(), 0);
		assertArrayEquals(new int[] {2, 3, 6, 6, 7, 8, 9, 0, 1, 0, 2, 0, 0, 3, 3, 3, 4, 4, 4, 5, 6, 5, 6}, r);
	}
}
