// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

/**
 * 描画とキー入力を受けるフレーム。back に描き、表示するときに front へ写す。
 * イベントはホストのイベントスレッドから processEvent に届く。
 */
public abstract class Canvas extends Frame {
	/**
	 * The drawing surface is fixed at 240 by 240 in this stub, whatever the screen size of a real
	 * handset.
	 */
	final BufferedImage back = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
	private final BufferedImage front = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);

	public Canvas() {
		fill(background);
	}

	public Graphics getGraphics() {
		return new Graphics(back, this);
	}

	public void setBackground(int color) {
		super.setBackground(color);
		fill(color);
	}

	// 押されているキーのビット (1 << キーコード)
	public int getKeypadState() {
		return Launcher.keys();
	}

	// 同期して paint を呼び、描き終えた絵を表示する
	public void repaint() {
		synchronized (back) {
			Graphics g = getGraphics();
			g.lock();
			try {
				paint(g);
			} finally {
				g.unlock(true);
			}
		}
	}

	public abstract void paint(Graphics g);

	public void processEvent(int type, int param) {
	}

	public void processIMEEvent(int type, String text) {
	}

	// 文字入力: すぐ戻り、入力後に processIMEEvent(0, 文字列) が届く
	public void imeOn(String text, int displayMode, int inputMode) {
		Launcher.imeOn(this, text);
	}

	private void fill(int c) {
		Graphics g = getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 240, 240);
	}

	void show() {
		synchronized (back) {
			front.setData(back.getRaster());
		}
		Launcher.refresh();
	}

	void copyFront(BufferedImage to) {
		synchronized (back) {
			to.setData(front.getRaster());
		}
	}
}
