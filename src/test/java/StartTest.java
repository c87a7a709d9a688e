/*
 * Tests the first launch, running a ROM from the menu, and each ROM load error. The first launch
 * must create twelve empty numbered .NES files and DISKSYS.ROM, and write a scratchpad that starts
 * with version 300, the first-run flag and frame skip 5. loadError writes a ROM as 001.NES,
 * selects it, and returns the error dialog text.
 */
import com.nttdocomo.ui.Launcher;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

// 起動、ROM 読み込み、読み込みエラー
public class StartTest extends AppTest {

	@Test
	public void firstStartWritesSettingsAndDummyFiles() throws Exception {
		launch();
		for (int i = 1; i <= 12; i++) {
			File f = new File(sd, String.format("%03d.NES", i));
			assertTrue(f.getName(), f.isFile());
			assertEquals(0, f.length());
		}
		assertTrue(new File(sd, "DISKSYS.ROM").isFile());
		DataInputStream in = new DataInputStream(new FileInputStream(scratchpad));
		try {
			assertEquals(300, in.readInt());	// VERSION
			assertTrue(in.readBoolean());		// firstExec_
			assertEquals(5, in.readInt());		// frame skip
		} finally {
			in.close();
		}
		assertEquals("名称編集", Launcher.softLabel(1));
	}

	@Test
	public void romFromMenuRunsItsCode() throws Exception {
		// LDA #$5A / STA $0300 / JMP *
		TestRom rom = new TestRom(25, 2, 1);
		rom.code(0xE000, 0xA9, 0x5A, 0x8D, 0x00, 0x03, 0x4C, 0x05, 0xE0).vectors(0xE005, 0xE000, 0xE005);
		launchRom(rom);
		waitFor("RAM[$300] = $5A", () -> core().RAM[0x300] == 0x5A);
		assertTrue(core().mapper instanceof Mapper025);
	}

	@Test
	public void loadErrorsEachGiveTheirMessage() throws Exception {
		launch();
		assertEquals("NESファイルではありません。", loadError(null));
		TestRom trainer = new TestRom(25, 1, 0);
		// Bit 2 of iNES flags 6 marks a trainer, which is reported as an unsupported special ROM.
		trainer.flags6 = 4;
		assertEquals("特殊なROMはサポートされていません。", loadError(trainer));
		assertEquals("マッパー 1はサポートされていません。", loadError(new TestRom(1, 1, 0)));
		new File(sd, "001.NES").delete();
		Launcher.tap(SEL);
		String offer = Launcher.waitDialog(5000);
		assertTrue(offer, offer.startsWith("ROMファイルが読み込めません。"));
		// Saying yes to the offer puts the deleted 001.NES back as a placeholder.
		Launcher.tap(SEL);	// はい: ダミーファイルを作り直す
		assertTrue(new File(sd, "001.NES").isFile());
	}

	// 001.NES を選んで出たエラーダイアログの文章(null なら空のダミーのまま)
	private String loadError(TestRom rom) throws Exception {
		if (rom != null) rom.writeTo(new File(sd, "001.NES"));
		Launcher.tap(SEL);
		return answer();
	}
}
