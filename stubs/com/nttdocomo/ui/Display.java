// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

/** 表示中のフレームを持つ。 */
public class Display {
	private static volatile Frame current;

	public static void setCurrent(Frame f) {
		current = f;
		if (f instanceof Canvas) ((Canvas) f).repaint();
		Launcher.refresh();
	}

	public static Frame getCurrent() {
		return current;
	}

	static void clear() {
		current = null;
		Launcher.refresh();
	}
}
