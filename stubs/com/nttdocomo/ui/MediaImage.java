// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

/** GIF/JPEG のデータ。元のバイト列を持ち、getImage() で ImageIO により復号する。 */
public class MediaImage {
	private final byte[] data;
	private Image image;

	MediaImage(byte[] data) {
		this.data = data;
	}

	/**
	 * Empty here, unlike DoJa, where getImage() throws UIException unless use() was called first.
	 */
	public void use() {
	}

	public void unuse() {
	}

	public void dispose() {
		image = null;
	}

	// 復号できなければ null(バイト列は残る)
	public Image getImage() {
		if (image == null) {
			try {
				BufferedImage b = ImageIO.read(new ByteArrayInputStream(data));
				if (b == null) return null;
				BufferedImage a = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB);
				a.createGraphics().drawImage(b, 0, 0, null);
				image = new Image(a);
			} catch (IOException | RuntimeException e) {
				return null;
			}
		}
		return image;
	}

	// 元のバイト列(画像フォルダ・テスト用)
	public byte[] getData() {
		return data;
	}
}
