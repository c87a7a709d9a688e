// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 開いたファイルの実体。com.nttdocomo.fs.File.open(int) で得る。 */
public class FileEntity {
	private final java.io.File file;
	private final int mode;		// 0 読み出し / 1 書き込み
	private Closeable stream;
	private boolean closed;

	// ホスト側(File.open)だけが作る
	public FileEntity(java.io.File file, int mode) {
		this.file = file;
		this.mode = mode;
	}

	public synchronized InputStream openInputStream() throws IOException {
		check(0);
		InputStream is = new BufferedInputStream(new FileInputStream(file));
		stream = is;
		return is;
	}

	// 先頭から書く
	public synchronized OutputStream openOutputStream() throws IOException {
		check(1);
		OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
		stream = os;
		return os;
	}

	// 開いているストリームも閉じる
	public synchronized void close() throws IOException {
		if (closed) return;
		closed = true;
		if (stream != null) stream.close();
		stream = null;
	}

	private void check(int want) throws IOException {
		if (closed) throw new IOException("閉じている");
		if (mode != want) throw new IOException("モードが違う");
		if (stream != null) throw new IOException("既に開いている");
	}
}
