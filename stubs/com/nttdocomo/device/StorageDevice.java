// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.device;

import com.nttdocomo.fs.AccessToken;
import com.nttdocomo.fs.Folder;

import java.io.IOException;

/**
 * ストレージデバイス。"/ext0"(SDカード)だけがある。
 * SDカードはディスク上のフォルダ: システムプロパティ doja.sd(既定は作業フォルダの "sd")。
 */
public class StorageDevice {
	private static StorageDevice sd;

	private StorageDevice() {
	}

	public static synchronized StorageDevice getInstance(String deviceName) {
		if (deviceName == null) throw new NullPointerException();
		if (!deviceName.equals("/ext0")) throw new IllegalArgumentException(deviceName);
		if (sd == null) sd = new StorageDevice();
		return sd;
	}

	// アクセス権に対応するフォルダ。ここでは SDカードのフォルダそのもの(無ければ作る)
	public Folder getFolder(AccessToken accessToken) throws IOException {
		// Any token gives the same SD card folder in this stub, because the token's access and
		// share values are never looked at.
		if (accessToken == null) throw new NullPointerException();
		java.io.File dir = new java.io.File(System.getProperty("doja.sd", "sd"));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("SDカードのフォルダを作れない: " + dir);
		}
		return new Folder(dir);
	}
}
