// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;

/** メディアデータの生成。 */
public class MediaManager {
	// "resource:///名前" などから読む(Connector は全体を読み込んだ流れを返す)
	public static MediaImage getImage(String url) throws IOException {
		try (InputStream in = Connector.openInputStream(url)) {
			byte[] b = new byte[in.available()];
			in.read(b);
			return new MediaImage(b);
		}
	}

	public static MediaImage getImage(byte[] data) {
		return new MediaImage(data.clone());
	}

	public static MediaSound getSound(byte[] data) {
		return new MediaSound(data.clone());
	}
}
