// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.fs;

/** アクセス権を渡す。 */
public class DoJaStorageService {
	// 同じ i アプリの中でだけ共有
	public static final int SHARE_APPLICATION = 0x08;

	private DoJaStorageService() {
	}

	public static DoJaAccessToken getAccessToken(int access, int share) {
		return new DoJaAccessToken();
	}
}
