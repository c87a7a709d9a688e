// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

/** MLD データ。音源は再現しないのでバイト列を持つだけ。 */
public class MediaSound {
	private final byte[] data;

	MediaSound(byte[] data) {
		this.data = data;
	}

	public void use() {
	}

	public void unuse() {
	}

	public void dispose() {
	}

	// テスト用
	public byte[] getData() {
		return data;
	}
}
