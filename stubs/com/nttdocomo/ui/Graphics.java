// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * 画像(画面)への描画。描画は対象画像ごとのロック(画像オブジェクト)の中で行う。
 * 画面の Graphics は lock() 中でなければ描くたびに表示を更新する。
 */
public class Graphics {
	public static final int BLACK = 0;
	public static final int WHITE = 7;

	private final BufferedImage bi;
	private final Canvas owner;	// 画面なら描いた後に表示する
	private int color = 0xFF000000;
	private Font font = Font.getDefaultFont();
	private int flip;
	private volatile int locks;

	Graphics(BufferedImage bi, Canvas owner) {
		this.bi = bi;
		this.owner = owner;
	}

	public static int getColorOfName(int name) {
		// Only BLACK and WHITE are accepted here and any other name throws, whereas DoJa defines
		// further colour names such as red and blue.
		switch (name) {
		case BLACK: return 0xFF000000;
		case WHITE: return 0xFFFFFFFF;
		default: throw new IllegalArgumentException("color " + name);
		}
	}

	public static int getColorOfRGB(int r, int g, int b) {
		return getColorOfRGB(r, g, b, 255);
	}

	public static int getColorOfRGB(int r, int g, int b, int a) {
		return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
	}

	public void setColor(int c) {
		color = c;
	}

	public void setFont(Font f) {
		font = f;
	}

	// 以後の drawImage に効く(戻すまで続く): 0=なし, 3=180°, 4=左90°, 5=右90°
	public void setFlipMode(int mode) {
		flip = mode;
	}

	// ダブルバッファ: lock 中は表示しない
	public synchronized void lock() {
		locks++;
	}

	public void unlock(boolean force) {
		synchronized (this) {
			if (locks > 0) locks--;
			if (force) locks = 0;
		}
		done();
	}

	public void fillRect(int x, int y, int w, int h) {
		synchronized (bi) {
			Graphics2D g2 = bi.createGraphics();
			g2.setColor(new Color(color, true));
			g2.fillRect(x, y, w, h);
			g2.dispose();
		}
		done();
	}

	// y はベースライン
	public void drawString(String s, int x, int y) {
		synchronized (bi) {
			Graphics2D g2 = bi.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(new Color(color, true));
			g2.setFont(font.awt);
			g2.drawString(s, x, y);
			g2.dispose();
		}
		done();
	}

	// 色の配列をそのまま置く(行の幅 = w)。はみ出しは切り捨て
	public void setPixels(int x, int y, int w, int h, int[] pix, int off) {
		synchronized (bi) {
			int[] d = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
			int bw = bi.getWidth(), bh = bi.getHeight();
			int x0 = Math.max(x, 0), x1 = Math.min(x + w, bw);
			for (int j = Math.max(y, 0); j < Math.min(y + h, bh); j++) {
				int s = off + (j - y) * w - x, t = j * bw;
				for (int i = x0; i < x1; i++) d[t + i] = pix[s + i] | 0xFF000000;
			}
		}
		done();
	}

	public void drawImage(Image img, int x, int y) {
		int w = img.bi.getWidth(), h = img.bi.getHeight();
		AffineTransform t = new AffineTransform();
		switch (flip) {
		case 3: t.translate(x + w, y + h); t.rotate(Math.PI); break;
		case 4: t.translate(x, y + w); t.rotate(-Math.PI / 2); break;
		case 5: t.translate(x + h, y); t.rotate(Math.PI / 2); break;
		default: t.translate(x, y);
		}
		synchronized (bi) {
			Graphics2D g2 = bi.createGraphics();
			g2.drawImage(img.bi, t, null);
			g2.dispose();
		}
		done();
	}

	private void done() {
		if (owner != null && locks == 0) owner.show();
	}
}
