// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

/** アプリケーションクラスの基底。ホスト(Launcher)が生成して start() を呼ぶ。 */
public abstract class IApplication {
	private static IApplication current;

	protected IApplication() {
		current = this;
	}

	public abstract void start();

	public static IApplication getCurrentApp() {
		return current;
	}

	// 終了: Launcher.main から起動したときはプロセス終了、テストでは印を付けるだけ
	public void terminate() {
		Launcher.terminateApp();
	}

	static void clear() {
		current = null;
	}
}
