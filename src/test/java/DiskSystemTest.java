import com.nttdocomo.ui.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

// ディスクシステム: テストが組んだ小さな BIOS とディスクイメージで動かす
public class DiskSystemTest extends AppTest {

	// BIOS の共通ルーチン($F000-)
	// START: モーター停止+転送リセット、モーター始動、準備完了を待つ
	// READBLK($F012): bit6 を落として立て直し(次のブロックを探す)、Y バイトを $0300,X へ
	// READMORE($F01C): 同じブロックの続きを Y バイト、WAIT($F02A): バイト転送フラグを待つ
	private static final int[] SUBS = {
		0xA9, 0x2E, 0x8D, 0x25, 0x40, 0xA9, 0x2D, 0x8D, 0x25, 0x40,
		0xAD, 0x32, 0x40, 0x29, 0x02, 0xD0, 0xF9, 0x60,
		0xA9, 0x2D, 0x8D, 0x25, 0x40, 0xA9, 0x6D, 0x8D, 0x25, 0x40,
		0x20, 0x2A, 0xF0, 0xAD, 0x31, 0x40, 0x9D, 0x00, 0x03, 0xE8, 0x88, 0xD0, 0xF3, 0x60,
		0xAD, 0x30, 0x40, 0x29, 0x02, 0xF0, 0xF9, 0x60,
	};

	// $E000 に main、$E080 に IRQ を置いた BIOS(32k PRG の iNES の最終バンク)
	static TestRom bios(int[] main, int... irq) {
		TestRom r = new TestRom(0, 2, 0);
		r.code(0xE000, main).code(0xE080, irq).code(0xF000, SUBS);
		return r.vectors(0xE080, 0xE000, 0xE080);
	}

	// 1 面: ブロック 1(56)、2(ファイル数 1)、3(16)、4(1 + size、中身 fill か 11 22 33 ..)
	static byte[] side(int tag, int size, int fill) {
		byte[] d = new byte[65500];
		d[0] = 1;
		System.arraycopy("*NINTENDO-HVC*".getBytes(), 0, d, 1, 14);
		for (int i = 15; i < 56; i++) d[i] = (byte) (i * 7 + tag);
		d[56] = 2;
		d[57] = 1;
		d[58] = 3;
		d[61] = 'F';
		d[70] = 0x60;		// 読み込み先 $6000
		d[71] = (byte) size;
		d[72] = (byte) (size >> 8);
		d[74] = 4;
		for (int i = 0; i < size; i++) d[75 + i] = (byte) (fill != 0 ? fill : 0x11 * (i + 1));
		return d;
	}

	static byte[] fds(byte[]... sides) {
		byte[] b = new byte[16 + sides.length * 65500];
		b[0] = 'F'; b[1] = 'D'; b[2] = 'S'; b[3] = 0x1A;
		b[4] = (byte) sides.length;
		for (int i = 0; i < sides.length; i++) System.arraycopy(sides[i], 0, b, 16 + i * 65500, 65500);
		return b;
	}

	// ディスク上のブロックの後ろの CRC: 多項式 $8408(右シフト)、マーク $80 から
	static int crc(byte[] d, int off, int n) {
		int c = 0;
		for (int i = -1; i < n; i++) {
			c ^= i < 0 ? 0x80 : d[off + i] & 0xFF;
			for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0x8408 : c >>> 1;
		}
		return c;
	}

	static void write(File f, byte[] b) throws Exception {
		FileOutputStream o = new FileOutputStream(f);
		try { o.write(b); } finally { o.close(); }
	}

	// BIOS と 001.NES を置いて起動し、ROM メニューの 1 行目を選ぶ
	void launchDisk(byte[] image, byte[] biosFile) throws Exception {
		sd.mkdirs();
		write(new File(sd, "DISKSYS.ROM"), biosFile);
		write(new File(sd, "001.NES"), image);
		launch();
		Launcher.tap(SEL);
	}

	int ram(int addr) {
		return core().RAM[addr] & 0xFF;
	}

	// キーを順に押し、確認に「はい」
	void yes(int... keys) {
		tapAll(keys);
		assertNotNull(answer());
	}

	@Test
	public void biosReadsBlocksWithGapsAndCrcFromTheDisk() throws Exception {
		int[] main = {
			0x78,					// SEI
			0xA2, 0x05,				// LDX #5: $7FFF-$8004 へ LDA #$5A / STA $03F0 / RTS を写して呼ぶ
			0xBD, 0x40, 0xE0, 0x9D, 0xFF, 0x7F, 0xCA, 0x10, 0xF7,
			0x20, 0xFF, 0x7F,		// JSR $7FFF
			0x20, 0x00, 0xF0,		// JSR START
			0xA2, 0x00,				// LDX #0
			0xA0, 58, 0x20, 0x12, 0xF0,	// ブロック 1 + CRC
			0xA0, 4, 0x20, 0x12, 0xF0,		// ブロック 2 + CRC
			0xA0, 18, 0x20, 0x12, 0xF0,	// ブロック 3 + CRC
			0xA0, 7, 0x20, 0x12, 0xF0,		// ブロック 4 + CRC
			0xA9, 0xE8, 0x8D, 0x20, 0x40, 0xA9, 0x03, 0x8D, 0x21, 0x40,	// タイマー 1000 サイクル
			0xA9, 0x02, 0x8D, 0x22, 0x40,	// 有効、繰り返し無し
			0x58, 0x4C, 0x38, 0xE0,	// CLI / JMP *
			0, 0, 0, 0, 0,
			0xA9, 0x5A, 0x8D, 0xF0, 0x03, 0x60,	// $E040: 写すコード
		};
		// IRQ: INC $03F1 / LDA $4030 / STA $03F2 / RTI
		TestRom b = bios(main, 0xEE, 0xF1, 0x03, 0xAD, 0x30, 0x40, 0x8D, 0xF2, 0x03, 0x40);
		byte[] d = side(0, 4, 0);
		launchDisk(fds(d), b.prg[3]);
		assertTrue(core().mapper instanceof Mapper020);
		waitFor("IRQ", () -> ram(0x3F1) > 0);

		// 読んだバイト列 = 各ブロックと、その後ろの CRC(下位から)
		byte[] want = new byte[87];
		int[][] blocks = {{0, 56}, {56, 2}, {58, 16}, {74, 5}};
		int p = 0;
		for (int[] bl : blocks) {
			System.arraycopy(d, bl[0], want, p, bl[1]);
			p += bl[1];
			int c = crc(d, bl[0], bl[1]);
			want[p++] = (byte) c;
			want[p++] = (byte) (c >> 8);
		}
		assertArrayEquals(want, Arrays.copyOfRange(core().RAM, 0x300, 0x357));
		// $7FFF の命令の後ろ半分は $8000(RAM)から
		assertEquals(0x5A, ram(0x3F0));
		// タイマー IRQ は $4030 bit0 に出て、繰り返し無しなら 1 回だけ
		assertEquals(1, ram(0x3F2) & 1);
		Thread.sleep(300);
		assertEquals(1, ram(0x3F1));
	}

	@Test
	public void sideChangeFromTheMenuIsSeenByTheBios() throws Exception {
		int[] main = {
			0xAD, 0x32, 0x40, 0x8D, 0xF0, 0x03,	// リセット時の $4032
			0xAD, 0x32, 0x40, 0x8D, 0xF1, 0x03, 0x29, 0x01, 0xF0, 0xF6,	// 抜かれるまで
			0xAD, 0x32, 0x40, 0x29, 0x01, 0xD0, 0xF9,	// 入るまで
			0x20, 0x00, 0xF0,		// JSR START
			0xA2, 0x00, 0xA9, 0xED, 0x8D, 0x25, 0x40,	// バイト転送 IRQ でブロック 1 を読む
			0x58, 0xE0, 58, 0x90, 0xFC,	// CLI / CRC まで X < 58 の間待つ
			0xA9, 0xAD, 0x8D, 0x25, 0x40, 0x4C, 0x2B, 0xE0,	// bit6 を落とす(IRQ は有効のまま)
		};
		// IRQ: LDA $4031 / STA $0300,X / INX / RTI
		TestRom b = bios(main, 0xAD, 0x31, 0x40, 0x9D, 0x00, 0x03, 0xE8, 0x40);
		byte[] sideB = side(1, 4, 0);
		launchDisk(fds(side(0, 4, 0), sideB), b.prg[3]);
		waitFor("side A in", () -> ram(0x3F1) == 2);
		assertEquals(2, ram(0x3F0));	// 入っている、モーター停止で準備はまだ

		yes(SOFT1, 8, 2);			// メニュー / ディスク交換 / 1st Disk Side-B
		waitFor("side B read", () -> ram(0x337) == (sideB[55] & 0xFF));
		assertArrayEquals(Arrays.copyOf(sideB, 56), Arrays.copyOfRange(core().RAM, 0x300, 0x338));
		assertEquals(7, ram(0x3F1));	// 抜けている間: 無し、準備無し、書き込み不可
		// $4031 を読めば IRQ は止み、ブロックの後ろには何も来ない
		Thread.sleep(200);
		assertEquals(0, ram(0x33A));
		assertEquals(2, core().getDiskSide());
	}

	@Test
	public void writtenBlockIsSavedByOverwriteAndLoadsBack() throws Exception {
		int[] main = {
			0x20, 0x00, 0xF0, 0xA2, 0x00,
			0xA0, 58, 0x20, 0x12, 0xF0,	// ブロック 1
			0xA0, 4, 0x20, 0x12, 0xF0,		// ブロック 2: ファイル数は $033B
			0x20, 0x00, 0xF0,		// 先頭からもう一度
			0xA0, 58, 0x20, 0x12, 0xF0,	// ブロック 1
			0xA9, 0x00, 0x8D, 0x24, 0x40,	// 書き込みモード、bit6 を立ててマーク $80
			0xA9, 0x29, 0x8D, 0x25, 0x40, 0xA9, 0x69, 0x8D, 0x25, 0x40,
			0xA9, 0x80, 0x8D, 0x24, 0x40, 0x20, 0x2A, 0xF0,
			0xA9, 0x02, 0x8D, 0x24, 0x40, 0x20, 0x2A, 0xF0,	// ブロック 2 = 02, ファイル数 + 1
			0xAE, 0x3B, 0x03, 0xE8, 0x8E, 0x24, 0x40, 0x20, 0x2A, 0xF0,
			0xA9, 0x79, 0x8D, 0x25, 0x40, 0x20, 0x2A, 0xF0, 0x20, 0x2A, 0xF0,	// CRC
			0xA9, 0x2D, 0x8D, 0x25, 0x40,	// 読み込みモードに戻してブロックを閉じる
			0xEE, 0xF0, 0x03, 0x4C, 0x53, 0xE0,
		};
		byte[] d = side(0, 4, 0);
		byte[] image = fds(d, side(1, 4, 0));
		launchDisk(image, bios(main, 0x40).prg[3]);
		waitFor("written", () -> ram(0x3F0) == 1);
		assertEquals(1, ram(0x33B));

		yes(SOFT1, 8, 5);			// メニュー / ディスク交換 / [ディスクデータの上書き]
		File f = new File(sd, "001.NES");
		image[16 + 57] = 2;
		waitFor("saved", () -> {
			try {
				return Arrays.equals(image, Files.readAllBytes(f.toPath()));
			} catch (Exception e) {
				return false;
			}
		});

		// 保存したイメージをもう一度選ぶと、書いたファイル数が読める
		Launcher.tap(SOFT1);
		Launcher.tap(1);			// ROM選択
		Launcher.tap(SEL);
		waitFor("reloaded", () -> ram(0x3F0) == 1);
		assertEquals(2, ram(0x33B));
	}

	@Test
	public void stateSaveKeepsDrivePositionAndSide() throws Exception {
		int[] main = {
			0x20, 0x00, 0xF0, 0xA2, 0x00,
			0xA0, 58, 0x20, 0x12, 0xF0, 0xA0, 4, 0x20, 0x12, 0xF0,
			0xA0, 18, 0x20, 0x12, 0xF0, 0xA0, 1, 0x20, 0x12, 0xF0,	// ブロック 1-3、4 の先頭
			0xA0, 0x80, 0xA2, 0x00,	// 32768 バイトが全部 $A5 か見る
			0x20, 0x2A, 0xF0, 0xAD, 0x31, 0x40, 0xC9, 0xA5, 0xF0, 0x03,
			0x8C, 0xF2, 0x03,		// 違えば STY $03F2
			0xE8, 0xD0, 0xF0, 0x88, 0xD0, 0xED,
			0xEE, 0xF0, 0x03, 0x4C, 0x00, 0xE0,	// 1 周ごとに INC $03F0
		};
		launchDisk(fds(side(0, 0x8000, 0xA5), side(1, 0x8000, 0x5A)), bios(main, 0x40).prg[3]);
		waitFor("block 4", () -> ram(0x350) == 4);	// ブロック 4 を読んでいる途中でセーブ
		yes(8, SEL);				// セーブメニュー / No.1
		int saved = ram(0x3F0);
		waitFor("saved", () -> ram(0x3F0) > saved);

		yes(SOFT1, 8, 2);			// B 面に替えると読むデータが違う
		waitFor("side B seen", () -> ram(0x3F2) != 0);
		core().RAM[0x7FF] = 1;		// リセットは RAM を消すが、入っている B 面はそのまま
		yes(SOFT1, 4);
		waitFor("side B after reset", () -> ram(0x7FF) == 0 && ram(0x3F2) != 0);
		assertEquals(2, core().getDiskSide());
		Launcher.tap(0);			// ロードメニュー
		Launcher.tap(SEL);
		waitFor("loaded", () -> ram(0x3F2) == 0);
		int passes = ram(0x3F0);
		waitFor("two more passes", () -> ram(0x3F0) >= passes + 2);
		assertEquals(0, ram(0x3F2));
		assertEquals(1, core().getDiskSide());
	}

	@Test
	public void biosFileMissingGivesItsMessageAndWrappedBiosRuns() throws Exception {
		int[] main = {
			0xA9, 0x25, 0x8D, 0x25, 0x40,	// $4025 bit3 = 0: 垂直ミラー
			0xA9, 0x24, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20,	// $2400 に $77
			0xA9, 0x77, 0x8D, 0x07, 0x20,
			0xA9, 0x2C, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20,	// $2C00 を読む
			0xAD, 0x07, 0x20, 0xAD, 0x07, 0x20, 0x8D, 0xF1, 0x03,
			0xA9, 0x5A, 0x8D, 0xF0, 0x03, 0x4C, 0x2C, 0xE0,
		};
		TestRom b = bios(main, 0x40);
		sd.mkdirs();
		write(new File(sd, "001.NES"), fds(side(0, 4, 0)));
		launch();
		new File(sd, "DISKSYS.ROM").delete();
		Launcher.tap(SEL);
		assertEquals("DISKSYS.ROMファイルが読み込めません。", answer());

		// iNES に包んだ BIOS(PRG の最後の 8k)
		write(new File(sd, "DISKSYS.ROM"), b.toBytes());
		Launcher.tap(SEL);
		waitFor("wrapped BIOS", () -> ram(0x3F0) == 0x5A);
		assertEquals(0x77, ram(0x3F1));
	}
}
