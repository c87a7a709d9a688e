// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

/** 12 ドットの既定フォント。日本語フォントがあればそれで描く。 */
public class Font {
	private static Font def;
	final java.awt.Font awt;

	private Font(java.awt.Font awt) {
		this.awt = awt;
	}

	public static synchronized Font getDefaultFont() {
		if (def == null) {
			// 携帯と同じ等幅(半角 6 / 全角 12 ドット)を優先、無ければ論理フォント Dialog
			String name = "Dialog";
			List<String> fams = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
			for (String n : new String[] {"Noto Sans CJK JP", "Noto Sans Mono CJK JP"}) if (fams.contains(n)) name = n;
			def = new Font(new java.awt.Font(name, java.awt.Font.PLAIN, 12));
		}
		return def;
	}

	// 行の高さ(メニューは 13 行 x (高さ+5) が 224 に収まる前提)
	public int getHeight() {
		// Fixed at 12 whatever AWT font was picked, whereas DoJa reports the height of the font
		// itself.
		return 12;
	}

	public int getAscent() {
		return 10;
	}
}
