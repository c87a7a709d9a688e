// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.fs;

import com.nttdocomo.io.FileEntity;

import java.io.IOException;

/** ファイル。Folder から得る。 */
public class File {
	public static final int MODE_READ_ONLY = 0;
	public static final int MODE_WRITE_ONLY = 1;

	private final java.io.File file;

	File(java.io.File file) {
		this.file = file;
	}

	public FileEntity open(int mode) throws IOException {
		if (!file.isFile()) {
			throw new FileNotAccessibleException(FileNotAccessibleException.NOT_FOUND, file.getName());
		}
		return new FileEntity(file, mode);
	}

	public void delete() throws IOException {
		if (!file.isFile()) {
			throw new FileNotAccessibleException(FileNotAccessibleException.NOT_FOUND, file.getName());
		}
		if (!file.delete()) throw new IOException("削除できない: " + file.getName());
	}
}
