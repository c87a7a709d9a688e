// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.fs;

import java.io.IOException;

/** ファイルにアクセスできない。 */
public class FileNotAccessibleException extends IOException {
	public static final int NOT_FOUND = 1;
	public static final int ALREADY_EXISTS = 2;
	public static final int ILLEGAL_NAME = 4;

	private final int status;

	public FileNotAccessibleException(int status, String msg) {
		super(msg);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
