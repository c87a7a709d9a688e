// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.fs;

/** ストレージへのアクセス権。 */
public interface AccessToken {
}
