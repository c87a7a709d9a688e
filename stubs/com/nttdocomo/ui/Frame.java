// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

/** 画面 (240x240) とソフトキーのラベル。 */
public abstract class Frame {
	public static final int SOFT_KEY_1 = 0;
	public static final int SOFT_KEY_2 = 1;

	final String[] labels = new String[2];
	int background = Graphics.getColorOfName(Graphics.WHITE);

	public int getWidth() {
		// Always 240 here, whereas DoJa gives the handset's own screen size.
		return 240;
	}

	public int getHeight() {
		return 240;
	}

	public void setSoftLabel(int key, String label) {
		labels[key] = label;
		Launcher.refresh();
	}

	public void setBackground(int color) {
		background = color;
	}
}
