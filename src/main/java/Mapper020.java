/*
 * Emulates the disk system. CPU slots map to SRAM, three RAM banks and the BIOS, and the registers
 * at $4020-$4033 go through the low-area hooks. On each scanline, HSync runs the timer IRQ and
 * moves the drive by at most one byte. The drive is a state machine over the raw side image (gap,
 * data, CRC, tail, end) that adds gaps and computes each block's CRC as it goes. Reads publish
 * bytes to $4031 only while synced, and writes copy $4024 into the image. Side changes eject the
 * disk for a set number of lines, and StateSave/StateLoad use one shared field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Mapper #20: ディスクシステム(RAM アダプタとディスクドライブ)。
 * $6000-$DFFF は 32k の RAM、$E000-$FFFF は BIOS。
 * ドライブは 1 ラインに 1 バイト進み、イメージに無いギャップと CRC を補って流す。
 */
public final class Mapper020 extends Mapper {

	// ディスク上の並び(バイト数): 先頭ギャップ 28300 ビット、ブロック間ギャップ 976 ビット
	private static final int LEAD_IN = 28300 / 8;
	/**
	 * 976/8 gives 122 bytes between blocks; LEAD_IN is 28300/8, which truncates to 3537.
	 */
	private static final int GAP = 976 / 8;
	/**
	 * 0xFFDC is 65500 bytes, the size of one side.
	 */
	private static final int SIDE_SIZE = 0xFFDC;
	// 1 ラインの CPU サイクル(loadROM がディスクで設定する CYCLE_PER_LINE)
	private static final int LINE_CYCLES = 113;
	// ディスク交換で抜いておくライン数(約 0.5 秒)
	private static final int EJECT_LINES = 262 * 30;

	// ヘッドの位置: ギャップ中、ブロック、CRC、最後のブロックの後、終端
	private static final int PH_GAP = 0, PH_DATA = 1, PH_CRC = 2, PH_TAIL = 3, PH_END = 4;

	/**
	 * Indexes the image as DISK[disk_side - 1].
	 */
	private int disk_side;		// 1 から(NESCanvas の行と同じ)
	private boolean inserted;
	/**
	 * EJECT_LINES is 262*30 = 7860 lines. HSync re-inserts and rewinds the disk when this reaches
	 * 0.
	 */
	private int eject;			// 抜いている残りライン

	// タイマー IRQ ($4020-$4022)
	private int irq_reload, irq_counter, irq_ctrl;
	private boolean timer_irq;
	private int io_enable;		// $4023

	private int ctrl;			// $4025
	private int write_reg;		// $4024
	private int data_reg;		// $4031
	private boolean transfer;	// $4030 bit1 (バイト転送)

	/**
	 * In PH_GAP, count is the gap bytes left; in PH_TAIL, it is the bytes left to the end of the
	 * side.
	 */
	private int phase, count;	// ヘッドの位置と、ギャップの残りバイト
	private int img_pos;		// 今のブロックのイメージ上の位置
	/**
	 * In PH_CRC, idx instead counts the two CRC bytes, 0 and 1.
	 */
	private int idx, len, crc;	// ブロック(書き込み中も)のバイト位置、長さ、CRC
	private boolean synced;		// マークを見つけて転送中

	/**
	 * Backs CPU slots 4-6. Index 0x2000-0x2001 of each array is a spare copy of the next slot's
	 * first two bytes.
	 */
	private final byte[][] ram = new byte[3][0x2002];	// $8000-$DFFF

	public Mapper020(NESCore parent) {
		super(parent);
		// $6000-$7FFF は SRAM。どの RAM スロットも後ろに予備 2 バイトを持つ
		nes.SRAM = new byte[0x2002];
		// 読み込んだときは最初の面を入れておく
		disk_side = 1;
		inserted = true;
	}

	public final void Reset() {
		// Slot 3 ($6000) is SRAM, slots 4-6 are RAM and slot 7 ($E000) is the BIOS.
		nes.cpu_map[3] = nes.SRAM;
		nes.cpu_map[4] = ram[0];
		nes.cpu_map[5] = ram[1];
		nes.cpu_map[6] = ram[2];
		nes.cpu_map[7] = nes.BIOS;
		// Sets the spare bytes of slots 3-6 to equal the first two bytes of the following slot.
		// For example, SRAM[0x2000] = ram[0][0].
		for (int i = 3; i < 7; i++) {
			nes.cpu_map[i][0x2000] = nes.cpu_map[i + 1][0];
			nes.cpu_map[i][0x2001] = nes.cpu_map[i + 1][1];
		}

		irq_reload = 0;
		irq_counter = 0;
		irq_ctrl = 0;
		timer_irq = false;
		// I/O starts enabled, so $4022 writes take effect without first writing $4023.
		io_enable = 1;
		ctrl = 0;
		write_reg = 0;
		data_reg = 0;
		transfer = false;

		// リセットは入っている面をそのままにする
		rewind();
	}

	public final void MemoryWrite(int addr, int data) {
		// BIOS writes are dropped. For example, $8001 goes to slot 4, offset 1.
		if (addr >= 0xE000) return;
		byte[] m = nes.cpu_map[addr >> 13];
		m[addr & 0x1FFF] = (byte)data;
		// 先頭 2 バイトは前のスロットの予備バイトにも写す
		if ((addr & 0x1FFF) < 2) nes.cpu_map[(addr >> 13) - 1][0x2000 + (addr & 1)] = (byte)data;
	}

	public final void MemoryWriteLow(int addr, int data) {
		switch (addr) {
		case 0x4020:
			// Each write replaces one byte. $E8 to $4020 followed by $03 to $4021 gives 0x03E8 =
			// 1000.
			irq_reload = (irq_reload & 0xFF00) | data;
			break;
		case 0x4021:
			irq_reload = (irq_reload & 0xFF) | (data << 8);
			break;
		case 0x4022:
			// bit1 = 有効(カウンタに再設定値を入れる)、bit0 = 繰り返し
			if ((io_enable & 1) == 0) break;
			irq_ctrl = data & 3;
			// Enabling loads the counter from the reload value; disabling only drops a pending
			// timer flag.
			if ((data & 2) != 0) {
				irq_counter = irq_reload;
			} else {
				timer_irq = false;
			}
			break;
		case 0x4023:
			// bit0 = ディスク I/O 有効。落とすとタイマーも止まる
			io_enable = data;
			if ((data & 1) == 0) {
				irq_ctrl = 0;
				timer_irq = false;
			}
			break;
		case 0x4024:
			write_reg = data;
			transfer = false;
			break;
		case 0x4025:
			// 書き込みモードで読み込みに戻るか bit6 を落とすと、書いたブロックが終わる
			if ((ctrl & 4) == 0 && synced && ((data & 4) != 0 || (data & 0x40) == 0)) {
				img_pos += idx;
				phase = PH_GAP;
				count = GAP;
			}
			// Clearing bit 6 or changing direction drops sync, so the drive looks for the next
			// mark.
			if ((data & 0x40) == 0 || (data & 4) != (ctrl & 4)) synced = false;
			ctrl = data;
			// モーター停止(bit0 = 0)か転送リセット(bit1)でヘッドは先頭に戻る
			if ((data & 1) == 0 || (data & 2) != 0) rewind();
			// bit3: 0 = 垂直、1 = 水平
			set_mirroring((data & 8) != 0 ? NESCore.MIRROR_HORIZ : NESCore.MIRROR_VERT);
			break;
		}
	}

	public final int MemoryReadLow(int addr) {
		switch (addr) {
		case 0x4030: {
			// bit0 = タイマー IRQ、bit1 = バイト転送、bit6 = ヘッドが終端。読むと 0, 1 は落ちる
			int r = (timer_irq ? 1 : 0) | (transfer ? 2 : 0) | (phase == PH_END ? 0x40 : 0);
			timer_irq = false;
			transfer = false;
			return r;
		}
		case 0x4031:
			// Reading the data clears transfer, which stops the byte IRQ in HSync.
			transfer = false;
			return data_reg;
		case 0x4032:
			// bit0 = ディスク無し、bit1 = 準備できていない、bit2 = 書き込み不可
			return (inserted ? 0 : 5) | (ready() ? 0 : 2);
		case 0x4033:
			// bit7 = バッテリー正常
			return 0x80;
		}
		return 0;
	}

	public final void HSync(int scanline) {
		// The counter drops by 113 per line, and the overshoot carries into the reload. With
		// reload 1000, the 9th line leaves -17, raises the flag and gives 983. If bit 0 is clear,
		// the timer then switches off.
		if ((irq_ctrl & 2) != 0) {
			irq_counter -= LINE_CYCLES;
			if (irq_counter <= 0) {
				timer_irq = true;
				irq_counter += irq_reload;
				if ((irq_ctrl & 1) == 0) irq_ctrl = 0;
			}
		}
		// 交換中の面はしばらく抜いておく
		if (eject > 0 && --eject == 0) {
			inserted = true;
			rewind();
		}
		// The drive advances only when ready, so it moves at most one byte per scanline.
		if (ready()) step();
		// IRQ は受け付けられる(読んで落とす)まで出し続ける
		if (timer_irq || transfer && (ctrl & 0x80) != 0) nes.cpu_DoIRQ();
	}

	public final void SetDiskSide(byte side) {
		// The same side is ignored. Otherwise the new side is reported at once, but it reads as
		// absent until the eject countdown ends.
		if (side == disk_side) return;
		disk_side = side;
		inserted = false;
		eject = EJECT_LINES;
	}

	public final byte GetDiskSide() {
		return (byte)disk_side;
	}

	public final void StateSave(DataOutputStream out) throws IOException {
		// 19 ints, in the order StateLoad reads them. The RAM banks are not part of this state.
		int[] v = {disk_side, inserted ? 1 : 0, eject, irq_reload, irq_counter, irq_ctrl,
				timer_irq ? 1 : 0, io_enable, ctrl, write_reg, data_reg, transfer ? 1 : 0,
				phase, count, img_pos, idx, len, crc, synced ? 1 : 0};
		for (int i = 0; i < v.length; i++) out.writeInt(v[i]);
	}

	public final void StateLoad(DataInputStream in) throws IOException {
		disk_side = in.readInt();
		inserted = in.readInt() != 0;
		eject = in.readInt();
		irq_reload = in.readInt();
		irq_counter = in.readInt();
		irq_ctrl = in.readInt();
		timer_irq = in.readInt() != 0;
		io_enable = in.readInt();
		ctrl = in.readInt();
		write_reg = in.readInt();
		data_reg = in.readInt();
		transfer = in.readInt() != 0;
		phase = in.readInt();
		count = in.readInt();
		img_pos = in.readInt();
		idx = in.readInt();
		len = in.readInt();
		crc = in.readInt();
		synced = in.readInt() != 0;
	}

	// ヘッドを先頭のギャップへ戻す
	private void rewind() {
		// The drive passes LEAD_IN bytes (3537) before it reaches the first block's mark.
		phase = PH_GAP;
		count = LEAD_IN;
		img_pos = 0;
		synced = false;
	}

	// ディスクが入り、モーターが回り、リセットが解けていて、終端でない
	private boolean ready() {
		// (ctrl & 3) == 1 means bit 0 (motor) is set and bit 1 (transfer reset) is clear.
		return inserted && (ctrl & 3) == 1 && phase != PH_END;
	}

	// 1 バイト分ディスクを進める
	private void step() {
		byte[] d = nes.DISK[disk_side - 1];
		if ((ctrl & 4) == 0) {
			// 書き込み: $4024 を 1 バイト書き、次を求める。bit6 が無ければギャップ(0)
			transfer = true;
			// Under mask 0x50, data is stored only when bit 6 is set and bit 4 is clear.
			if ((ctrl & 0x50) != 0x40) return;	// ギャップか CRC(イメージには残さない)
			if (!synced) {
				// 最初の 0 でないバイトがギャップの終わりのマーク
				synced = write_reg != 0;
				idx = 0;
			} else if (img_pos + idx < SIDE_SIZE) {
				d[img_pos + idx++] = (byte)write_reg;
			}
			return;
		}
		switch (phase) {
		case PH_GAP:
			if (--count > 0) break;
			// マーク($80)の通過: bit6 が立っていればブロックを受け取る
			synced = (ctrl & 0x40) != 0;
			len = blockLength(d, img_pos);
			// Code 0 (or a block that would overrun) ends the data. The tail then runs to the end
			// of the side, and PH_END sets $4030 bit 6 and makes ready() false.
			if (len == 0) {
				phase = PH_TAIL;
				count = SIDE_SIZE - img_pos;
			} else {
				phase = PH_DATA;
				idx = 0;
			}
			break;
		case PH_DATA:
			deliver(d[img_pos + idx++] & 0xFF);
			if (idx == len) {
				phase = PH_CRC;
				idx = 0;
				// The CRC is computed once, after the last data byte has been delivered.
				crc = calcCRC(d, img_pos, len);
			}
			break;
		case PH_CRC:
			// CRC は下位バイトから
			deliver(idx == 0 ? crc & 0xFF : crc >> 8);
			if (++idx == 2) {
				// Moves on to the next block; that block's sync is decided again at its own mark.
				img_pos += len;
				phase = PH_GAP;
				count = GAP;
				synced = false;
			}
			break;
		case PH_TAIL:
			if (--count <= 0) phase = PH_END;
			break;
		}
	}

	private void deliver(int v) {
		if (!synced) return;
		data_reg = v;
		transfer = true;
	}

	// ブロックコード 1-4 の長さ(4 は直前のブロック 3 のファイルサイズ + 1)。他は 0 = データの終わり
	private static int blockLength(byte[] d, int pos) {
		int n = 0;
		// Positions at or past SIDE_SIZE read as code 0.
		switch (pos < SIDE_SIZE ? d[pos] : 0) {
		case 1: n = 56; break;
		case 2: n = 2; break;
		case 3: n = 16; break;
		case 4:
			// The size is the little-endian pair 3 and 2 bytes back (inside block 3), plus 1 for
			// the code byte. A code at 74 with size 4 at 71-72 gives 5.
			if (pos >= 16) n = 1 + ((d[pos - 3] & 0xFF) | (d[pos - 2] & 0xFF) << 8);
			break;
		}
		// A block that would run past the side gives 0, which ends the data.
		return pos + n <= SIDE_SIZE ? n : 0;
	}

	// CRC-16(多項式 $8408、右シフト)。マーク $80 の 1 ビットを初期値 $8000 として含み、後ろに 16 ビットの 0 を通す
	private static int calcCRC(byte[] d, int pos, int n) {
		// 0x8000 stands for the mark bit already shifted in. The n + 2 loop feeds 16 zero bits, so
		// the result is the two bytes to send after the data.
		int sum = 0x8000;
		for (int i = 0; i < n + 2; i++) {
			// Bits go in from the least significant end.
			int b = i < n ? d[pos + i] & 0xFF : 0;
			for (int j = 0; j < 8; j++) {
				int carry = sum & 1;
				sum = (sum >> 1) | ((b >> j & 1) << 15);
				if (carry != 0) sum ^= 0x8408;
			}
		}
		return sum;
	}
}
