// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.fs;

import java.io.IOException;

/** フォルダ。ファイルはディスク上の実ファイル。 */
public class Folder {
	private final java.io.File dir;

	// ホスト側(StorageDevice)だけが作る
	public Folder(java.io.File dir) {
		this.dir = dir;
	}

	// 空ファイルを作る。既にあれば例外
	public File createFile(String fileName) throws IOException {
		java.io.File f = new java.io.File(dir, checkName(fileName));
		if (!f.createNewFile()) {
			throw new FileNotAccessibleException(FileNotAccessibleException.ALREADY_EXISTS, fileName);
		}
		return new File(f);
	}

	// 既存のファイル。無ければ例外
	public File getFile(String fileName) throws IOException {
		java.io.File f = new java.io.File(dir, checkName(fileName));
		if (!f.isFile()) {
			throw new FileNotAccessibleException(FileNotAccessibleException.NOT_FOUND, fileName);
		}
		return new File(f);
	}

	// 空き容量(バイト)
	public long getFreeSize() throws IOException {
		return dir.getUsableSpace();
	}

	private static String checkName(String name) throws IOException {
		if (name == null) throw new NullPointerException();
		if (name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
			throw new FileNotAccessibleException(FileNotAccessibleException.ILLEGAL_NAME, name);
		}
		return name;
	}
}
