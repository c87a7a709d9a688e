// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

/** 画像。中身は BufferedImage。 */
public class Image {
	final BufferedImage bi;

	Image(BufferedImage bi) {
		this.bi = bi;
	}

	// 新しい画像(黒で初期化)
	public static Image createImage(int w, int h) {
		return new Image(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
	}

	public Graphics getGraphics() {
		return new Graphics(bi, null);
	}
}
