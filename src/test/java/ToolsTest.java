/*
 * Drives the app through Launcher taps to check its tool menus. It exports a save slot as a GIF
 * and imports it into a second slot, saves a screenshot as JPEG, and adds and removes ROM-file
 * pages with name export and import through the scratchpad. It also checks the free-space message,
 * version info and the exit confirmation. Each tap returns only after the event thread goes idle,
 * so the asserts read settled state.
 */
import com.nttdocomo.ui.Launcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

import static org.junit.Assert.*;

// ツール、ROM ファイル設定、Ver.情報と終了
public class ToolsTest extends AppTest {

	private void waitRequest() throws InterruptedException {
		// Used after a save or load tap, so that the file or RAM is checked only once the core's
		// request field is back at REQUEST_START.
		waitFor("request done", () -> (Integer) get(core(), "request") == NESCore.REQUEST_START);
	}

	private byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	// 1 番のセーブを GIF(コメントブロックに 60000 バイト)で書き出し、2 番へ読み込んでロードする
	@Test
	public void gifExportImportAndScreenshot() throws Exception {
		// Mapper 25 with 32 KB PRG and 8 KB CHR. The only code is JMP $E000 at $E000, an endless
		// loop that all three vectors enter.
		TestRom rom = new TestRom(25, 2, 1);
		rom.code(0xE000, 0x4C, 0x00, 0xE0).vectors(0xE000, 0xE000, 0xE000);	// JMP *
		launchRom(rom);
		waitFor("game runs", () -> (Integer) get(canvas(), "frame_count") > 2);
		Launcher.tap(SOFT1);
		// Marker byte set before saving slot 1. The last step clears it and expects loading slot 2
		// to bring 0x77 back.
		core().RAM[0x400] = 0x77;
		Launcher.tap(3);	// データセーブ
		Launcher.tap(1);
		answer();
		waitRequest();
		byte[] state = read(new File(sd, "NO01.SAV"));
		Launcher.tap(SOFT1);
		Launcher.tap(0);	// ツール
		Launcher.tap(1);	// データGIF出力
		Launcher.tap(1);
		File gif = new File(images, "0001.gif");
		byte[] g = read(gif);
		BufferedImage bi = ImageIO.read(gif);
		assertEquals(1, bi.getWidth());
		assertEquals("GIF89a", new String(g, 0, 6, "ISO-8859-1"));
		// The GIF comment extension (0x21 introducer, 0xFE label) is expected at offset 34.
		assertEquals(0x21, g[34]);
		assertEquals(0xFE, g[35] & 0xFF);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int p = 36;
		// Each sub-block is a length byte plus that many data bytes, and a zero length ends the
		// list. The loop stops with p on that zero, so the trailer 0x3B must be at p + 1 and must
		// be the last byte of the file.
		for (int n; (n = g[p] & 0xFF) != 0; p += n + 1) data.write(g, p + 1, n);
		assertEquals(0x3B, g[p + 1]);
		assertEquals(g.length, p + 2);
		byte[] d = data.toByteArray();
		// The payload is 60000 bytes in all and must begin with the exact bytes of NO01.SAV.
		assertEquals(60000, d.length);
		assertArrayEquals(state, Arrays.copyOf(d, state.length));

		Launcher.tap(SOFT1);
		Launcher.tap(2);	// データGIF読込
		Launcher.tap(2);	// 2 番へ
		assertTrue(Launcher.waitDialog(5000).startsWith("0001.gif"));
		Launcher.tap(SEL);
		// Slot 2's file must equal the whole 60000-byte payload, not just the part that came from
		// the save.
		assertArrayEquals(d, read(new File(sd, "NO02.SAV")));
		assertTrue(((String[]) get(canvas(), "saveStr_"))[1].matches("\\d\\d/\\d\\d \\d\\d:\\d\\d +"));

		Launcher.tap(SOFT1);
		int[] fb = (int[]) get(canvas(), "fb");
		// Columns 0-7 of each 256-wide row are red and the rest are blue. The shot starts at
		// column 8, so its top-left pixel must come out blue, and the check allows for JPEG loss
		// by needing only a blue channel above 0xC0.
		for (int i = 0; i < 256 * 224; i++) fb[i] = (i & 255) < 8 ? 0xFF0000 : 0x0000FF;
		Launcher.tap(3);	// 画面保存: 8 列目から 240x224
		BufferedImage jpg = ImageIO.read(new File(images, "0002.jpg"));
		assertEquals(240, jpg.getWidth());
		assertEquals(224, jpg.getHeight());
		assertTrue(Integer.toHexString(jpg.getRGB(0, 0)), (jpg.getRGB(0, 0) & 0xFF) > 0xC0);

		Launcher.tap(SOFT1);
		Launcher.tap(2);	// データロード 2 番
		core().RAM[0x400] = 0;
		Launcher.tap(2);
		waitRequest();
		assertEquals(0x77, core().RAM[0x400]);
	}

	// スクラッチパッドの ROM 名称(通し番号 no、0 から)
	private String spName(int no) throws Exception {
		// Name records are 30 bytes each, starting at offset 1000, so no = 12 reads bytes
		// 1360-1389.
		byte[] b = new byte[30];
		RandomAccessFile f = new RandomAccessFile(scratchpad, "r");
		try {
			f.seek(1000 + 30 * no);
			f.readFully(b);
		} finally {
			f.close();
		}
		// Decodes with the default charset; trim drops padding spaces and NULs.
		return new String(b).trim();
	}

	@Test
	public void romFilesPagesNamesAndFreeSpace() throws Exception {
		launch();
		Launcher.tap(SOFT2);	// 名称編集
		Launcher.ime("ゲームA");
		Launcher.waitIdle();
		assertEquals("ゲームA", spName(0));
		Launcher.tap(SOFT1);
		Launcher.tap(5);	// 全般設定
		Launcher.tap(10);	// ROMファイル設定
		Launcher.tap(1);	// +1 ページ
		answer();
		// Adding a page creates the twelve files 013.NES to 024.NES and nothing beyond them.
		for (int i = 13; i <= 24; i++) assertTrue(new File(sd, String.format("%03d.NES", i)).isFile());
		assertFalse(new File(sd, "025.NES").exists());
		assertEquals(2, get(canvas(), "sdPage_"));
		Launcher.tap(3);	// 名称のエクスポート
		StringBuilder names = new StringBuilder("ゲームA\n");
		// The export gives one line per entry: the first name and then 23 empty lines, 24 in all.
		for (int i = 1; i < 24; i++) names.append('\n');
		assertEquals(names.toString(), Launcher.pendingIme());
		Launcher.tap(4);	// 名称のインポート
		answer();
		assertEquals("", Launcher.pendingIme());
		// Thirteen lines: A, B, ten blanks, then M, which goes to record 12.
		Launcher.ime("A\nB\n\n\n\n\n\n\n\n\n\n\nM\n");
		Launcher.waitIdle();
		assertEquals("A", spName(0));
		assertEquals("B", spName(1));
		assertEquals("", spName(2));
		assertEquals("M", spName(12));
		// The file C012.CHT is made so the test can see page removal delete it.
		new File(sd, "C012.CHT").createNewFile();
		Launcher.tap(2);	// -1 ページ
		answer();
		// Removing page 2 deletes its twelve ROM files, C012.CHT and name record 12, but keeps
		// 012.NES.
		for (int i = 13; i <= 24; i++) assertFalse(new File(sd, String.format("%03d.NES", i)).exists());
		assertTrue(new File(sd, "012.NES").isFile());
		assertFalse(new File(sd, "C012.CHT").exists());
		assertEquals("", spName(12));
		assertEquals(1, get(canvas(), "sdPage_"));
		Launcher.tap(5);	// 空き容量
		String free = answer();
		assertTrue(free, free.matches("SDカード空き容量：\\d+KB"));
		Launcher.tap(SOFT1);
		Launcher.tap(SOFT1);
		Launcher.tap(1);	// ROM選択
		assertEquals("A", ((String[]) get(canvas(), "sdRomnm_"))[0].trim());
	}

	@Test
	public void versionAndExitWithConfirmation() throws Exception {
		launch();
		Launcher.tap(SOFT1);
		Launcher.tap(10);	// Ver.情報
		assertEquals(get(canvas(), "VERSION_STR"), answer());
		Launcher.tap(SOFT2);	// 終了
		assertEquals("終了しますか？", Launcher.waitDialog(5000));
		// SOFT2 answers no, so the app keeps running. The second SOFT2 asks again, and answer()
		// confirms the exit.
		Launcher.tap(SOFT2);	// いいえ
		assertFalse(Launcher.terminated());
		Launcher.tap(SOFT2);
		answer();
		assertTrue(Launcher.terminated());
	}
}
