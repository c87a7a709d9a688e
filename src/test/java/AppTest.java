/*
 * Base for UI tests. Before each test, the Launcher stub is reset and the SD card, scratchpad and
 * image store system properties are pointed into a JUnit temporary folder. Tests then launch
 * NESApp and drive it with key taps, reading private fields of the canvas and core by reflection.
 * After each test, the emulation thread is stopped before the stub is reset.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Launcher;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

/**
 * 携帯の代用品(Launcher)で NESApp を起動してキーで操作するテストの土台。
 * SDカード、スクラッチパッド、画像フォルダは一時フォルダに置く。
 */
abstract class AppTest {
	/**
	 * Key codes passed to the Launcher; digit keys are tapped as their plain numbers.
	 */
	static final int SEL = 20, SOFT1 = 21, SOFT2 = 22, LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File sd, scratchpad, images;

	@Before
	public void setUpHost() throws Exception {
		Launcher.reset();
		sd = new File(tmp.getRoot(), "sd");
		scratchpad = new File(tmp.getRoot(), "scratchpad.bin");
		images = new File(tmp.getRoot(), "images");
		// Set before launch so the app reads the temporary paths.
		System.setProperty("doja.sd", sd.getPath());
		System.setProperty("doja.scratchpad", scratchpad.getPath());
		System.setProperty("doja.imagestore", images.getPath());
	}

	@After
	public void tearDownHost() throws Exception {
		// The thread is stopped first, so it is not running when the stub is reset.
		stopCore();
		Launcher.reset();
	}

	void launch() {
		Launcher.launch("NESApp");
	}

	NESCanvas canvas() {
		return (NESCanvas) Display.getCurrent();
	}

	NESCore core() {
		return (NESCore) get(canvas(), "core");
	}

	// 起動中のエミュレーションスレッドを止める
	void stopCore() {
		// If no NESCanvas is showing, there is no core to stop.
		if (!(Display.getCurrent() instanceof NESCanvas)) return;
		NESCore c = core();
		if (c.isAlive()) {
			c.request(NESCore.REQUEST_STOP, 0);
			try {
				// Waits at most 5 seconds; a thread still alive after that is left running.
				c.join(5000);
			} catch (InterruptedException e) {
			}
		}
	}

	// ROM を 001.NES に置いて起動し、ROM メニューの 1 行目を選ぶ
	void launchRom(TestRom rom) throws Exception {
		// The temporary root does not contain the sd folder until this creates it.
		sd.mkdirs();
		rom.writeTo(new File(sd, "001.NES"));
		launch();
		Launcher.tap(SEL);
	}

	// キーを順に押して離す
	static void tapAll(int... keys) {
		for (int k : keys) Launcher.tap(k);
	}

	// 決定で答えるダイアログの文章
	static String answer() {
		// Waits up to 5000 ms for dialog text, then confirms the dialog with SEL.
		String s = Launcher.waitDialog(5000);
		Launcher.tap(SEL);
		return s;
	}

	static Object get(Object o, String name) {
		try {
			// Looks only at fields declared on the object's own class; an inherited or misspelled
			// field ends as a RuntimeException.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		// Polls every 5 ms and fails with the label after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
