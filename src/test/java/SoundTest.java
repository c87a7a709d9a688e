/*
 * Tests the path from APU register writes through NESAudio to MLD data given to the AudioPresenter
 * stubs, and also the sound settings. noisyRom keeps a square wave, the triangle and the noise
 * channel sounding. launchWithSound and reload start a core and wait for the first MLD handed to
 * any presenter created after that point. events checks the MLD chunk layout and splits the track
 * into 4-byte events, which the tests count or show with header. Settings are checked through
 * NESAudio's private flags and presenter attribute 4, the volume.
 */
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

// サウンド: APU 書き込み -> MLD -> オーディオプレゼンタ、音の設定
public class SoundTest extends AppTest {

	// 約 2 フレーム待ってから 矩形波1 440Hz、三角波 220Hz、ノイズ(周期 5)を鳴らし続ける
	static TestRom noisyRom() {
		TestRom rom = new TestRom(25, 2, 1);
		rom.code(0xE000, 0xA0, 0x30, 0xCA, 0xD0, 0xFD, 0x88, 0xD0, 0xFA,	// LDY #$30 / DEX / BNE / DEY / BNE
				0xA9, 0x0F, 0x8D, 0x15, 0x40,					// $4015 = $0F
				0xA9, 0xBF, 0x8D, 0x00, 0x40, 0xA9, 0xFD, 0x8D, 0x02, 0x40, 0xA9, 0x00, 0x8D, 0x03, 0x40,	// 矩形波1: 長さ停止、固定音量 15、周期 $0FD
				0xA9, 0xFF, 0x8D, 0x08, 0x40, 0xA9, 0xFD, 0x8D, 0x0A, 0x40, 0xA9, 0x00, 0x8D, 0x0B, 0x40,	// 三角波: 制御 ON、周期 $0FD
				0xA9, 0x3F, 0x8D, 0x0C, 0x40, 0xA9, 0x05, 0x8D, 0x0E, 0x40, 0xA9, 0x00, 0x8D, 0x0F, 0x40,	// ノイズ: 長さ停止、固定音量 15、周期 5
				0x4C, 0x3A, 0xE0).vectors(0xE03A, 0xE000, 0xE03A);
		return rom;
	}

	// 全般設定でサウンドを ON、速度を LIMIT(MLD は 0.25 秒ごと)にしてから ROM メニューの 1 行目を読み込み、最初の MLD を返す
	byte[] launchWithSound(TestRom rom) throws Exception {
		sd.mkdirs();
		rom.writeTo(new File(sd, "001.NES"));
		launch();
		tapAll(SOFT1, 5, 6, 3, SOFT1);
		return reload();
	}

	// ルートメニューから ROM を読み直し、新しいコアの最初の MLD を待つ
	byte[] reload() throws Exception {
		// The presenter list keeps growing across cores, so recording its size first lets mld
		// ignore presenters from earlier cores.
		int made = AudioPresenter.presenters().size();
		// A one-element array lets the lambda store what it finds.
		byte[][] first = new byte[1][];
		tapAll(1, SEL);
		waitFor("MLD", () -> (first[0] = mld(made)) != null);
		return first[0];
	}

	// from 番目以降に作られたプレゼンタへ渡された MLD
	static byte[] mld(int from) {
		List<AudioPresenter> ps = AudioPresenter.presenters();
		for (int i = from; i < ps.size(); i++) {
			// The first presenter after from that has a sound wins, even if a later one also has
			// data.
			if (ps.get(i).getSound() != null) return ps.get(i).getSound().getData();
		}
		return null;
	}

	NESAudio audio() {
		return (NESAudio) get(core(), "audio");
	}

	// 今のコアの 2 つのプレゼンタの音量
	static void assertVolume(int v) {
		List<AudioPresenter> ps = AudioPresenter.presenters();
		// The current core's two presenters are the last two in the list, and both must show the
		// same volume.
		assertEquals(v, ps.get(ps.size() - 2).getAttribute(4));
		assertEquals(v, ps.get(ps.size() - 1).getAttribute(4));
	}

	static int be(byte[] b, int p, int n) {
		int v = 0;
		// Reads n bytes as big-endian; for example 01 2C with n = 2 gives 300.
		for (int i = 0; i < n; i++) v = (v << 8) | (b[p + i] & 0xFF);
		return v;
	}

	/**
	 * MLD のファイルヘッダ、情報チャンク(note = 1: ノートは 4 バイト)、トラックの大きさを確かめ、
	 * トラックのイベント(どれも 4 バイト)を返す。最後は終了イベント。
	 */
	static List<int[]> events(byte[] m) {
		assertEquals("melo", new String(m, 0, 4));
		assertEquals(m.length - 8, be(m, 4, 4));
		// After "melo" and its 4-byte length, a 2-byte info length sits at offset 8, so the track
		// starts at t = 10 + that length. Each info chunk is a 4-byte tag, a 2-byte size and its
		// payload.
		int t = 10 + be(m, 8, 2), p = 13, note = -1;
		while (p < t) {
			if (new String(m, p, 4).equals("note")) note = be(m, p + 6, 2);
			p += 6 + be(m, p + 4, 2);
		}
		// The chunk walk must land exactly on t, or the sizes are inconsistent.
		assertEquals("情報チャンクの合計", t, p);
		assertEquals(1, note);
		assertEquals("trac", new String(m, t, 4));
		assertEquals(m.length - t - 8, be(m, t + 4, 4));
		assertEquals(0, (m.length - t - 8) % 4);
		List<int[]> ev = new ArrayList<int[]>();
		// Each event is 4 bytes: a delta, a byte with the channel or FF, and two data bytes.
		for (p = t + 8; p < m.length; p += 4) ev.add(new int[] {m[p] & 0xFF, m[p + 1] & 0xFF, m[p + 2] & 0xFF, m[p + 3] & 0xFF});
		assertArrayEquals(new int[] {0xFF, 0xDF}, Arrays.copyOfRange(ev.get(ev.size() - 1), 1, 3));
		return ev;
	}

	// トラックヘッダのイベント(最初のフレームの前、デルタ 0 のもの)を 16 進で
	static String header(List<int[]> ev) {
		StringBuilder b = new StringBuilder();
		for (int[] e : ev) {
			// Header events have delta 0, so the first non-zero delta ends the header.
			if (e[0] != 0) break;
			b.append(String.format("%02X%02X ", e[2], e[3]));
		}
		return b.toString().trim();
	}

	@Test
	public void apuWritesBecomeMldEveryFifteenFrames() throws Exception {
		List<int[]> ev = events(launchWithSound(noisyRom()));
		int frames = 0, rests = 0;
		List<String> notes = new ArrayList<String>();
		for (int[] e : ev) {
			// An event with delta 3 starts a new frame. Fifteen of them give one MLD, which is
			// 0.25 s at 60 frames per second.
			if (e[0] == 3) frames++;
			// Byte 1 = FF marks a non-note event, and FF DE is a rest. Rests come from the delay
			// before noisyRom starts its tones.
			if (e[1] == 0xFF) {
				if (e[2] == 0xDE) rests++;
				continue;
			}
			// The top two bits give the channel and the low six bits the note.
			String n = "ch" + (e[1] >> 6) + ":" + (e[1] & 0x3F);
			if (!notes.contains(n)) notes.add(n);
			assertEquals(0xFC, e[3]);	// ベロシティ 63、オクターブシフトなし
		}
		assertEquals(15, frames);
		assertTrue("休符 " + rests, rests >= 1 && rests < 15);
		// 440Hz = 24、220Hz = 12、ノイズ周期 5 = 24。矩形波2 は鳴らしていない
		assertEquals(Arrays.asList("ch0:24", "ch2:12", "ch3:24"), notes);
		// 次の 15 フレームはもう一方のプレゼンタへ
		List<AudioPresenter> ps = AudioPresenter.presenters();
		waitFor("2 つ目の MLD", () -> ps.get(ps.size() - 2).getSound() != null && ps.get(ps.size() - 1).getSound() != null);
	}

	@Test
	public void soundSettingsReachAudioWhenMenuIsLeft() throws Exception {
		launchRom(noisyRom());
		assertFalse((Boolean) get(audio(), "enableAudio"));	// 初回はサウンド OFF
		tapAll(SOFT1, 5, 6);	// 全般設定 > サウンド出力
		assertTrue((Boolean) get(audio(), "enableAudio"));
		tapAll(0, 7, 0, LEFT);	// オーディオ詳細設定: Ch2 OFF、音量 100 -> 90
		boolean[] ch = (boolean[]) get(audio(), "enableChannel");
		// Channel changes wait until the menu is closed, so Ch2 is still on while the menu is
		// open.
		assertTrue("メニューを出るまで届かない", ch[1]);
		Launcher.tap(SOFT1);
		assertArrayEquals(new boolean[] {true, false, true, true}, ch);
		assertVolume(90);
		// 右ソフトキーをサウンドにして、ゲーム中に押す
		tapAll(7, 4, SOFT1, SOFT1);
		assertEquals(" ♪○ ", Launcher.softLabel(1));
		Launcher.tap(SOFT2);
		assertEquals(" ♪× ", Launcher.softLabel(1));
		assertFalse((Boolean) get(audio(), "enableAudio"));
	}

	@Test
	public void statusReadsRunningLengthCounters() throws Exception {
		TestRom rom = new TestRom(25, 2, 1);
		// $4015 = $07(ノイズ無効)、矩形波1 は長さ停止、他は長さ 1。全部の長さを書いてから
		// $4015 を $0300 へ、その後は $0301 へ読み続ける
		rom.code(0xE000, 0xA9, 0x07, 0x8D, 0x15, 0x40, 0xA9, 0x30, 0x8D, 0x00, 0x40,
				0xA9, 0x18, 0x8D, 0x03, 0x40, 0x8D, 0x07, 0x40, 0x8D, 0x0B, 0x40, 0x8D, 0x0F, 0x40,
				0xAD, 0x15, 0x40, 0x8D, 0x00, 0x03,
				0xAD, 0x15, 0x40, 0x8D, 0x01, 0x03, 0x4C, 0x1E, 0xE0).vectors(0xE01E, 0xE000, 0xE01E);
		launchWithSound(rom);
		// Only the low nibble holds the four channel length bits.
		assertEquals(0x07, core().RAM[0x300] & 0x0F);
		waitFor("矩形波1 だけ", () -> (core().RAM[0x301] & 0x0F) == 0x01);
		// サウンド OFF では 0
		tapAll(SOFT1, 5, 6, SOFT1, SOFT1);
		// With sound off, $4015 reads zero even though square 1's length is halted.
		waitFor("0", () -> (core().RAM[0x301] & 0x0F) == 0);
	}

	@Test
	public void eachModeGivesItsHeaderAndDefaultsComeBack() throws Exception {
		String tempo = "C3E1";
		launchWithSound(noisyRom());
		assertEquals(tempo + " E001 E041 E083 E0C4", header(events(mld(0))));
		// N, P: ヘッダはテンポだけで、音色はフレームごとに(矩形波1 デューティ 2 -> 2)
		for (int mode = 1; mode <= 2; mode++) {
			// Each pass moves the sound mode one step, first to N and then to P, before the ROM is
			// reloaded.
			tapAll(SOFT1, 5, 0, 1, SOFT1, SOFT1);
			List<int[]> ev = events(reload());
			assertEquals(tempo, header(ev));
			int i = 1;
			while (ev.get(i)[0] == 0 || ev.get(i)[2] == 0xDE) i++;
			assertArrayEquals(new int[] {3, 0xFF, 0xE0, 0x02}, ev.get(i));
			assertArrayEquals(new int[] {0, 0xFF, 0xE0, 0xC4}, ev.get(i + 3));
		}
		// CUSTOM: Ch1 の音色を 25 にする。4 つの音色番号(1 少なく)がバンクと音色で付く
		tapAll(SOFT1, 5, 0, 1, 2, SOFT1, SOFT1);
		// Four E1/E0 pairs follow the tempo, one bank and voice pair for each channel.
		assertEquals(tempo + " E102 E018 E142 E057 E182 E097 E1C2 E0EF", header(events(reload())));
		// Ch1 OFF、音量 90 を送ってから、初期値に戻す: 24/24/24/48、全チャンネル ON、音量 100、PRESET
		tapAll(SOFT1, 5, 0, 6, 0, LEFT, SOFT1, 0, 10);
		assertVolume(90);
		assertArrayEquals(new int[] {24, 24, 24, 48}, canvas().instNum_);
		assertEquals(0, canvas().sound_);
		Launcher.tap(SOFT1);
		assertArrayEquals(new boolean[] {true, true, true, true}, (boolean[]) get(audio(), "enableChannel"));
		assertVolume(100);
	}
}
