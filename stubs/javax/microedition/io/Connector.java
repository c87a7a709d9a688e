// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package javax.microedition.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * "scratchpad:///0;pos=P,length=L" はスクラッチパッドのファイル(システムプロパティ
 * doja.scratchpad、既定 scratchpad.bin)のその範囲、"resource:///名前" はクラスパスの資源。
 */
public class Connector {
	/**
	 * Fixed size here; on DoJa the scratchpad size comes from the SPsize entry of the application
	 * descriptor.
	 */
	static final int SP_SIZE = 1000 + 360 * 20;

	public static InputStream openInputStream(String url) throws IOException {
		if (url.startsWith("resource:///")) {
			InputStream in = Connector.class.getClassLoader().getResourceAsStream(url.substring(12));
			if (in == null) throw new IOException("no resource: " + url);
			return new ByteArrayInputStream(readAll(in));
		}
		long[] w = window(url);
		byte[] b = new byte[(int) w[1]];
		synchronized (Connector.class) {
			try (RandomAccessFile f = pad()) {
				f.seek(w[0]);
				f.readFully(b);
			}
		}
		return new ByteArrayInputStream(b);
	}

	public static DataInputStream openDataInputStream(String url) throws IOException {
		return new DataInputStream(openInputStream(url));
	}

	// 書いた分を flush/close でファイルへ戻す。長さを越えて書くと IOException
	public static DataOutputStream openDataOutputStream(String url) throws IOException {
		final long[] w = window(url);
		return new DataOutputStream(new OutputStream() {
			final byte[] buf = new byte[(int) w[1]];
			int n;

			public void write(int b) throws IOException {
				if (n >= buf.length) throw new IOException("scratchpad window full");
				buf[n++] = (byte) b;
			}

			public void write(byte[] b, int off, int len) throws IOException {
				if (len > buf.length - n) throw new IOException("scratchpad window full");
				System.arraycopy(b, off, buf, n, len);
				n += len;
			}

			public void flush() throws IOException {
				synchronized (Connector.class) {
					try (RandomAccessFile f = pad()) {
						f.seek(w[0]);
						f.write(buf, 0, n);
					}
				}
			}

			public void close() throws IOException {
				flush();
			}
		});
	}

	// {pos, length}。範囲がファイルを越えれば IOException
	private static long[] window(String url) throws IOException {
		// Plain IOException here, whereas the CLDC Connector throws ConnectionNotFoundException,
		// an IOException subclass, for an unsupported protocol.
		if (!url.startsWith("scratchpad:///0")) throw new IOException("unsupported: " + url);
		long pos = 0, len = -1;
		int semi = url.indexOf(';');
		if (semi >= 0) {
			for (String kv : url.substring(semi + 1).split(",")) {
				String[] p = kv.trim().split("=");
				if (p[0].equals("pos")) pos = Long.parseLong(p[1]);
				else if (p[0].equals("length")) len = Long.parseLong(p[1]);
			}
		}
		long size;
		synchronized (Connector.class) {
			try (RandomAccessFile f = pad()) {
				size = f.length();
			}
		}
		if (len < 0) len = size - pos;
		if (pos < 0 || len < 0 || pos + len > size) throw new IOException("outside scratchpad: " + url);
		return new long[] {pos, len};
	}

	// 無ければ 0 で埋めて作る
	private static RandomAccessFile pad() throws IOException {
		File file = new File(System.getProperty("doja.scratchpad", "scratchpad.bin"));
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) dir.mkdirs();
		RandomAccessFile f = new RandomAccessFile(file, "rw");
		if (f.length() < SP_SIZE) f.setLength(SP_SIZE);
		return f;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
