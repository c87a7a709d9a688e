// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

/** 画面の上に出るダイアログ。show() は携帯のキーで答えるまで戻らない。 */
public class Dialog {
	public static final int DIALOG_INFO = 0;
	public static final int DIALOG_ERROR = 2;
	public static final int DIALOG_YESNO = 3;
	public static final int BUTTON_OK = 1;
	public static final int BUTTON_YES = 4;
	public static final int BUTTON_NO = 8;

	private final int type;
	private final String title;
	private String text = "";

	public Dialog(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	// 決定(20)=はい/OK、ソフトキー2(22)=いいえ。情報/エラーは 20-22 のどれでも閉じる
	public int show() {
		final boolean yesno = type == DIALOG_YESNO;
		Launcher.Modal m = new Launcher.Modal(title, text, yesno ? "決定:はい  ソフト2:いいえ" : "決定:OK") {
			public int key(int k) {
				if (yesno) return k == 20 ? BUTTON_YES : k == 22 ? BUTTON_NO : -1;
				return k >= 20 && k <= 22 ? BUTTON_OK : -1;
			}
		};
		int r = Launcher.runModal(m);
		if (r < 0) r = yesno ? BUTTON_NO : BUTTON_OK;	// reset で閉じられた
		return r;
	}
}
