// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.fs;

/** i アプリのアクセス権。DoJaStorageService.getAccessToken で得る。 */
public class DoJaAccessToken implements AccessToken {
	// 同じ機種でのみアクセス可
	public static final int ACCESS_PLATFORM = 0x02;

	DoJaAccessToken() {
	}
}
