// 携帯(DoJa 実行環境=ホスト)の代用品。本物の API ではない。
package com.nttdocomo.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 音の再生口。携帯の音源チップは再現しないので何も鳴らさず、
 * 最後にセットされた音・属性・再生中かどうかを覚えておく(テストが読む)。
 */
public class AudioPresenter {
	private static final List<AudioPresenter> made = new ArrayList<AudioPresenter>();
	private final Map<Integer, Integer> attrs = new HashMap<Integer, Integer>();
	private MediaSound sound;
	private boolean playing;

	private AudioPresenter() {
	}

	/**
	 * The port number is ignored in this stub, and each call makes and records a new presenter.
	 */
	public static AudioPresenter getAudioPresenter(int port) {
		AudioPresenter p = new AudioPresenter();
		synchronized (made) {
			made.add(p);
		}
		return p;
	}

	public synchronized void setSound(MediaSound s) {
		sound = s;
	}

	public synchronized void play() {
		playing = true;
	}

	public synchronized void stop() {
		playing = false;
	}

	public synchronized void setAttribute(int attr, int value) {
		attrs.put(attr, value);
	}

	// ---- テスト用 ----
	public synchronized MediaSound getSound() {
		return sound;
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	// 未設定なら -1
	public synchronized int getAttribute(int attr) {
		Integer v = attrs.get(attr);
		return v == null ? -1 : v;
	}

	// 作られた順の全プレゼンタ
	public static List<AudioPresenter> presenters() {
		synchronized (made) {
			return new ArrayList<AudioPresenter>(made);
		}
	}

	static void clear() {
		synchronized (made) {
			made.clear();
		}
	}
}
