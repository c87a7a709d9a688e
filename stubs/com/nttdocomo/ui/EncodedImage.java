// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

/** ImageEncoder.encode の結果。 */
public class EncodedImage {
	private final byte[] data;

	EncodedImage(byte[] data) {
		this.data = data;
	}

	public MediaImage getImage() {
		return new MediaImage(data);
	}
}
