/*
 * At start, shows a new NESCanvas as the current display.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

// 携帯が起動するアプリケーションクラス
public final class NESApp extends IApplication {
	public void start() {
		Display.setCurrent(new NESCanvas());
	}
}
