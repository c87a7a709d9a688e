// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/** 画像の一部を JPEG にする(javax.imageio)。 */
public class ImageEncoder {
	private ImageEncoder() {
	}

	public static ImageEncoder getEncoder(String format) {
		if (!"JPEG".equalsIgnoreCase(format)) throw new IllegalArgumentException(format);
		return new ImageEncoder();
	}

	// 属性(画質など)は受け付けるだけ
	public void setAttribute(int attr, int value) {
	}

	public EncodedImage encode(Image img, int x, int y, int w, int h) throws IOException {
		BufferedImage part = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		synchronized (img.bi) {
			part.createGraphics().drawImage(img.bi, -x, -y, null);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(part, "jpeg", out)) throw new IOException("no JPEG writer");
		return new EncodedImage(out.toByteArray());
	}
}
