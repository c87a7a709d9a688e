/*
 * Builds an iNES image in memory for tests. PRG-ROM is held as 8 KB banks and CHR-ROM as one
 * array. Helpers place hand-assembled 6502 bytes and vectors in the last PRG bank. toBytes then
 * writes the 16-byte header followed by PRG and CHR, and writeTo can put the result in a file.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * テスト用 iNES イメージを組み立てる(手でアセンブルした 6502 コードを置く)。
 */
final class TestRom {
	final byte[][] prg;	// 8k バンク
	final byte[] chr;	// CHR-ROM 全体
	final int mapper;
	int flags6;

	TestRom(int mapper, int prg16k, int chr8k) {
		this.mapper = mapper;
		// prg16k = 2 gives four 8 KB banks, and index 3 is the one code() writes to.
		prg = new byte[prg16k * 2][0x2000];
		chr = new byte[chr8k * 0x2000];
	}

	// 8k バンク bank の offset 番地からバイト列を置く
	TestRom put(int bank, int offset, int... bytes) {
		for (int i = 0; i < bytes.length; i++) prg[bank][offset + i] = (byte) bytes[i];
		return this;
	}

	// CPU 番地 $E000-$FFFF(最終バンク)へ置く
	TestRom code(int addr, int... bytes) {
		// addr 0xFFFA lands at offset 0x1FFA of the last bank. An address below $E000 gives a
		// negative offset and throws.
		return put(prg.length - 1, addr - 0xE000, bytes);
	}

	// NMI / RESET / IRQ ベクタ
	TestRom vectors(int nmi, int reset, int irq) {
		// Each vector is written low byte first, which fills $FFFA-$FFFF.
		return code(0xFFFA, nmi & 0xFF, nmi >> 8, reset & 0xFF, reset >> 8, irq & 0xFF, irq >> 8);
	}

	// 各 8k バンク先頭にバンク番号を書き込む(切替の確認用)
	TestRom markBanks() {
		for (int i = 0; i < prg.length; i++) prg[i][0] = (byte) i;
		for (int i = 0; i < chr.length / 0x400; i++) chr[i * 0x400] = (byte) i;
		return this;
	}

	byte[] toBytes() {
		byte[] b = new byte[16 + prg.length * 0x2000 + chr.length];
		b[0] = 'N'; b[1] = 'E'; b[2] = 'S'; b[3] = 0x1A;
		b[4] = (byte) (prg.length / 2);
		b[5] = (byte) (chr.length / 0x2000);
		// Mapper 25 (0x19) gives byte 6 = 0x90 | flags6 and byte 7 = 0x10.
		b[6] = (byte) (((mapper & 0x0F) << 4) | flags6);
		b[7] = (byte) (mapper & 0xF0);
		for (int i = 0; i < prg.length; i++) System.arraycopy(prg[i], 0, b, 16 + i * 0x2000, 0x2000);
		System.arraycopy(chr, 0, b, 16 + prg.length * 0x2000, chr.length);
		return b;
	}

	void writeTo(File f) throws IOException {
		FileOutputStream o = new FileOutputStream(f);
		try { o.write(toBytes()); } finally { o.close(); }
	}
}
