// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.system;

import com.nttdocomo.ui.Launcher;
import com.nttdocomo.ui.MediaImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * 携帯の画像フォルダ。フォルダ(システムプロパティ doja.imagestore、既定 imagestore)の
 * 番号付きファイル(0001.gif など)が1件ずつのエントリ。
 */
public class ImageStore {
	private final int id;
	private final File file;

	private ImageStore(int id, File file) {
		this.id = id;
		this.file = file;
	}

	private static File dir() {
		File d = new File(System.getProperty("doja.imagestore", "imagestore"));
		d.mkdirs();
		return d;
	}

	// 番号順のファイル一覧
	private static File[] entries() {
		File[] fs = dir().listFiles((d, n) -> n.matches("\\d{4}\\.\\w+"));
		if (fs == null) fs = new File[0];
		Arrays.sort(fs);
		return fs;
	}

	private static int idOf(File f) {
		return Integer.parseInt(f.getName().substring(0, 4));
	}

	// 元のバイト列(GIF/JPEG)を新しい番号で保存し、その番号を返す
	public static synchronized int addEntry(MediaImage image) throws IOException {
		byte[] b = image.getData();
		File[] fs = entries();
		int id = fs.length == 0 ? 1 : idOf(fs[fs.length - 1]) + 1;
		String ext = b.length > 2 && b[0] == 'G' && b[1] == 'I' ? "gif" : (b.length > 1 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8 ? "jpg" : "bin");
		Files.write(new File(dir(), String.format("%04d.%s", id, ext)).toPath(), b);
		return id;
	}

	public static ImageStore getEntry(int id) throws IOException {
		for (File f : entries()) if (idOf(f) == id) return new ImageStore(id, f);
		throw new IOException("no image entry " + id);
	}

	// 一覧から選ばせる(↑↓、決定で選択、ソフトキー2で取消 → null)。選ぶまで戻らない
	public static ImageStore selectEntry() throws IOException {
		final File[] fs = entries();
		StringBuilder sb = new StringBuilder();
		for (File f : fs) sb.append(sb.length() > 0 ? "\n" : "").append(f.getName()).append(" (").append(f.length()).append("B)");
		if (fs.length == 0) sb.append("(画像なし)");
		int r = Launcher.runModal(new Launcher.Modal("画像を選択", sb.toString(), "決定:選択  ソフト2:取消") {
			{
				sel = 0;
			}

			public int key(int k) {
				if (k == 17 && sel > 0) sel--;
				else if (k == 19 && sel < fs.length - 1) sel++;
				else if (k == 20 && fs.length > 0) return sel;
				else if (k == 22) return -2;
				return -1;
			}
		});
		return r < 0 ? null : new ImageStore(idOf(fs[r]), fs[r]);
	}

	public int getId() {
		return id;
	}

	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
	}
}
