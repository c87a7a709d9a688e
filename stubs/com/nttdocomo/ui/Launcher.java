// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * 携帯の役: アプリケーションクラスを生成して start() を呼び、キーを送り、画面を見せる。
 * キーイベントは専用のイベントスレッド(キューで1本)から processEvent に届く。
 * java.awt.headless ではウィンドウを作らない。下半分はテスト用の操作口。
 */
public final class Launcher {
	private static final Object LOCK = new Object();
	private static final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private static Thread events;
	private static boolean busy, terminated, exitOnTerminate;
	private static long queued, started;
	private static volatile int keys;
	private static Modal modal;
	private static Thread modalThread;
	private static String pendingIme;
	private static Canvas imeCanvas;
	private static volatile JFrame window;
	private static volatile JComponent panel;

	private Launcher() {
	}

	/** 画面の上に出てキーを受け取るもの(ダイアログ、画像の選択)。 */
	public static abstract class Modal {
		final String title, text, hint;
		/** 選択行(一覧のとき)、-1 なら折り返す文章 */
		protected int sel = -1;
		private int result;

		protected Modal(String title, String text, String hint) {
			this.title = title;
			this.text = text;
			this.hint = hint;
		}

		/** キーが押された: -1 なら開いたまま、他の値で閉じてその値を返す */
		public abstract int key(int code);
	}

	public static void main(String[] args) throws Exception {
		exitOnTerminate = true;
		final String name = args.length > 0 ? args[0] : "NESApp";
		if (!GraphicsEnvironment.isHeadless()) SwingUtilities.invokeAndWait(() -> openWindow(name));
		launch(name);
	}

	// ---------------- ホスト内部 ----------------

	static int keys() {
		return keys;
	}

	static void refresh() {
		JComponent p = panel;
		if (p != null) p.repaint();
	}

	// 閉じるまで呼んだスレッドを止める。reset で閉じられたら -2
	public static int runModal(Modal m) {
		synchronized (LOCK) {
			while (modal != null) waitLock(0);
			modal = m;
			modalThread = Thread.currentThread();
			LOCK.notifyAll();
		}
		refresh();
		synchronized (LOCK) {
			while (modal == m) waitLock(0);
		}
		refresh();
		return m.result;
	}

	static void imeOn(Canvas c, final String text) {
		synchronized (LOCK) {
			pendingIme = text;
			imeCanvas = c;
		}
		if (window == null) return;
		SwingUtilities.invokeLater(() -> {
			JTextArea ta = new JTextArea(text, 6, 24);
			int r = JOptionPane.showConfirmDialog(window, new JScrollPane(ta), "入力",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (r == JOptionPane.OK_OPTION) ime(ta.getText());
			else synchronized (LOCK) { pendingIme = null; }
		});
	}

	static void terminateApp() {
		if (exitOnTerminate) System.exit(0);
		synchronized (LOCK) {
			terminated = true;
			stopEvents();
		}
	}

	private static void waitLock(long ms) {
		try {
			LOCK.wait(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	// cond が真になるまで待つ(LOCK の中で評価)。時間切れなら false
	private static boolean await(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		synchronized (LOCK) {
			while (!cond.getAsBoolean()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) return false;
				waitLock(left);
			}
			return true;
		}
	}

	private static long post(Runnable r) {
		if (events == null) return 0;
		queue.add(r);
		LOCK.notifyAll();
		return ++queued;
	}

	private static void stopEvents() {
		events = null;
		queue.clear();
		busy = false;
		LOCK.notifyAll();
	}

	private static void loop() {
		Thread self = Thread.currentThread();
		while (true) {
			Runnable r;
			synchronized (LOCK) {
				while (events == self && queue.isEmpty()) {
					try {
						LOCK.wait();
					} catch (InterruptedException e) {
					}
				}
				if (events != self) return;
				r = queue.removeFirst();
				busy = true;
				started++;
				LOCK.notifyAll();
			}
			try {
				r.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			synchronized (LOCK) {
				if (events == self) busy = false;
				LOCK.notifyAll();
			}
		}
	}

	private static void toCanvas(int type, int key) {
		Frame f = Display.getCurrent();
		if (f instanceof Canvas) ((Canvas) f).processEvent(type, key);
	}

	private static long pressSeq(final int key) {
		synchronized (LOCK) {
			keys |= 1 << key;
			Modal m = modal;
			if (m != null) {
				int r = m.key(key);
				if (r != -1) {
					m.result = r;
					modal = null;
					LOCK.notifyAll();
				}
				refresh();
				return 0;
			}
			return post(() -> toCanvas(0, key));
		}
	}

	// ダイアログ等で止まっている間はキューに残ったイベント(離しなど)が進まないので見ない
	private static boolean idle() {
		return events == null || modal != null && modalThread == events || queue.isEmpty() && !busy;
	}

	// ---------------- 画面 ----------------

	private static void drawModal(BufferedImage out, Modal m) {
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(Font.getDefaultFont().awt);
		FontMetrics fm = g.getFontMetrics();
		List<String> ls = new ArrayList<String>();
		for (String s : String.valueOf(m.text).split("\n", -1)) {
			if (m.sel >= 0) {
				ls.add(s);
				continue;
			}
			// 幅 208 で折り返す
			int b = 0;
			for (int i = 1; i <= s.length(); i++) {
				if (i - b > 1 && fm.stringWidth(s.substring(b, i)) > 208) {
					ls.add(s.substring(b, i - 1));
					b = i - 1;
				}
			}
			ls.add(s.substring(b));
		}
		final int lh = 15, max = 11;
		int first = 0;
		if (m.sel >= 0 && ls.size() > max) first = Math.max(0, Math.min(m.sel - max / 2, ls.size() - max));
		int n = Math.min(ls.size() - first, max);
		int h = 18 + 4 + n * lh + 18, y = (240 - h) / 2;
		g.setColor(new Color(0x202030));
		g.fillRect(10, y, 220, h);
		g.setColor(new Color(0x3050a0));
		g.fillRect(10, y, 220, 18);
		g.setColor(Color.WHITE);
		g.drawRect(10, y, 219, h - 1);
		g.drawString(String.valueOf(m.title), 14, y + 14);
		for (int i = 0; i < n; i++) {
			int ty = y + 22 + i * lh;
			if (first + i == m.sel) {
				g.setColor(new Color(0xDDDDFF));
				g.fillRect(12, ty, 216, lh);
				g.setColor(new Color(0x000088));
			} else g.setColor(Color.WHITE);
			g.drawString(ls.get(first + i), 16, ty + 11);
		}
		g.setColor(new Color(0xAAAAAA));
		g.drawString(m.hint, 16, y + h - 5);
		g.dispose();
	}

	private static void openWindow(String name) {
		final Map<Integer, Integer> down = new HashMap<Integer, Integer>();	// AWT キー → 携帯キー
		final Map<Integer, Timer> ups = new HashMap<Integer, Timer>();	// 自動リピートの離し/押しを吸収
		JComponent p = new JComponent() {
			protected void paintComponent(java.awt.Graphics g0) {
				Graphics2D g = (Graphics2D) g0;
				g.drawImage(screen(), 0, 0, null);
				g.setColor(new Color(0x303030));
				g.fillRect(0, 240, 240, 20);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(Font.getDefaultFont().awt);
				g.setColor(Color.WHITE);
				String a = softLabel(0), b = softLabel(1);
				if (a != null) g.drawString(a, 4, 255);
				if (b != null) g.drawString(b, 236 - g.getFontMetrics().stringWidth(b), 255);
			}
		};
		p.setPreferredSize(new java.awt.Dimension(240, 260));
		p.setFocusable(true);
		p.setFocusTraversalKeysEnabled(false);
		p.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				Timer t = ups.remove(e.getKeyCode());
				if (t != null) t.stop();
				if (down.containsKey(e.getKeyCode())) return;
				int k = phoneKey(e);
				if (k < 0) return;
				down.put(e.getKeyCode(), k);
				press(k);
			}

			public void keyReleased(KeyEvent e) {
				final int code = e.getKeyCode();
				if (!down.containsKey(code) || ups.containsKey(code)) return;
				Timer t = new Timer(30, ev -> {
					ups.remove(code);
					Integer k = down.remove(code);
					if (k != null) release(k);
				});
				t.setRepeats(false);
				ups.put(code, t);
				t.start();
			}
		});
		p.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				for (Timer t : ups.values()) t.stop();
				ups.clear();
				for (int k : down.values()) release(k);
				down.clear();
			}
		});
		JFrame w = new JFrame(name);
		w.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		w.add(p);
		w.setResizable(false);
		w.pack();
		w.setVisible(true);
		p.requestFocusInWindow();
		window = w;
		panel = p;
	}

	// 数字 0-9, * 10, # 11, ←16 ↑17 →18 ↓19, Enter 20(決定), F1 21, F2 22
	private static int phoneKey(KeyEvent e) {
		char c = e.getKeyChar();
		if (c == '*') return 10;
		if (c == '#') return 11;
		int k = e.getKeyCode();
		if (k >= KeyEvent.VK_0 && k <= KeyEvent.VK_9) return k - KeyEvent.VK_0;
		if (k >= KeyEvent.VK_NUMPAD0 && k <= KeyEvent.VK_NUMPAD9) return k - KeyEvent.VK_NUMPAD0;
		switch (k) {
		case KeyEvent.VK_MULTIPLY: case KeyEvent.VK_ASTERISK: return 10;
		case KeyEvent.VK_NUMBER_SIGN: return 11;
		case KeyEvent.VK_LEFT: return 16;
		case KeyEvent.VK_UP: return 17;
		case KeyEvent.VK_RIGHT: return 18;
		case KeyEvent.VK_DOWN: return 19;
		case KeyEvent.VK_ENTER: return 20;
		case KeyEvent.VK_F1: return 21;
		case KeyEvent.VK_F2: return 22;
		default: return -1;
		}
	}

	// ---------------- テスト用の操作口 ----------------

	/** アプリを生成し、イベントスレッドで start() を呼ぶ。終わる(または待ちに入る)まで戻らない */
	public static void launch(final String className) {
		final Throwable[] err = new Throwable[1];
		synchronized (LOCK) {
			if (events == null) {
				events = new Thread(Launcher::loop, "doja-events");
				events.setDaemon(!exitOnTerminate);
				events.start();
			}
			post(() -> {
				try {
					((IApplication) Class.forName(className).getDeclaredConstructor().newInstance()).start();
				} catch (Throwable e) {
					err[0] = e;
				}
			});
		}
		waitIdle();
		if (err[0] != null) throw new RuntimeException("start failed: " + className, err[0]);
	}

	public static void press(int key) {
		pressSeq(key);
	}

	public static void release(final int key) {
		synchronized (LOCK) {
			keys &= ~(1 << key);
			if (modal == null) post(() -> toCanvas(1, key));
		}
	}

	/** 押して、処理が始まり約 50ms たったら離し、待ちに入るまで待つ */
	public static void tap(int key) {
		final long s = pressSeq(key);
		if (!await(() -> started >= s || events == null, 60000)) throw new IllegalStateException("key not taken");
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		release(key);
		waitIdle();
	}

	/** キューが空でイベントスレッドが待ちになるか、イベントスレッドがダイアログ等でキー待ちになるまで待つ */
	public static void waitIdle() {
		if (!await(Launcher::idle, 60000)) throw new IllegalStateException("event thread still busy");
	}

	/** 表示中のダイアログ(または一覧)の文章。ms 待っても出なければ null */
	public static String waitDialog(long ms) {
		await(() -> modal != null, ms);
		synchronized (LOCK) {
			return modal == null ? null : modal.text;
		}
	}

	/** imeOn に答える: processIMEEvent(0, text) をイベントスレッドへ */
	public static void ime(final String text) {
		synchronized (LOCK) {
			final Canvas c = imeCanvas;
			pendingIme = null;
			if (c != null) post(() -> c.processIMEEvent(0, text));
		}
	}

	/** imeOn に渡された文字列(答え待ちがなければ null) */
	public static String pendingIme() {
		synchronized (LOCK) {
			return pendingIme;
		}
	}

	public static String softLabel(int key) {
		Frame f = Display.getCurrent();
		return f == null ? null : f.labels[key];
	}

	/** 表示中の画面 240x240 の写し(ダイアログ込み) */
	public static BufferedImage screen() {
		BufferedImage out = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		Frame f = Display.getCurrent();
		if (f instanceof Canvas) ((Canvas) f).copyFront(out);
		Modal m;
		synchronized (LOCK) {
			m = modal;
		}
		if (m != null) drawModal(out, m);
		return out;
	}

	public static boolean terminated() {
		synchronized (LOCK) {
			return terminated;
		}
	}

	/** テストの後始末: イベントスレッドを止め、状態と現在のアプリを消す */
	public static void reset() {
		Thread t;
		synchronized (LOCK) {
			t = events;
			stopEvents();
			keys = 0;
			if (modal != null) modal.result = -2;
			modal = null;
			modalThread = null;
			pendingIme = null;
			imeCanvas = null;
			terminated = false;
			queued = started = 0;
			LOCK.notifyAll();
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		Display.clear();
		IApplication.clear();
		AudioPresenter.clear();
	}
}
