/*
 * Abstract base class for mappers. The constructor turns NESCore's ROM sizes into counts of 8k
 * program banks and 1k pattern banks. A static factory picks the subclass for a mapper number.
 * Protected helpers pass CPU slot, PPU slot and mirroring changes straight on to NESCore. The
 * public hooks, which NESCore calls, do nothing by default, so a subclass overrides only the ones
 * it needs and must supply Reset.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * マッパーの基底クラス。バンク切替は NESCore へ渡す。
 * フックは既定で何もしない。
 */
public abstract class Mapper {

	protected final NESCore nes;
	/**
	 * Each 16k bank counts as two 8k banks, so 2 sixteen-k banks give 4 here.
	 */
	protected final int num_8k_ROM_banks;
	/**
	 * Each 8k VROM bank holds eight 1k pages, so 1 VROM bank gives 8.
	 */
	protected final int num_1k_VROM_banks;

	public Mapper(NESCore nes) {
		this.nes = nes;
		num_8k_ROM_banks = nes.num_16k_ROM_banks * 2;
		num_1k_VROM_banks = nes.num_8k_VROM_banks * 8;
	}

	// マッパー番号からクラスを生成(未対応は null)
	public static Mapper createMapper(int no, NESCore nes) {
		// Only these eight numbers build a mapper; any other number returns null.
		switch (no) {
		case 20: return new Mapper020(nes);
		case 25: return new Mapper025(nes);
		case 26: return new Mapper026(nes);
		case 33: return new Mapper033(nes);
		case 64: return new Mapper064(nes);
		case 65: return new Mapper065(nes);
		case 67: return new Mapper067(nes);
		case 68: return new Mapper068(nes);
		default: return null;
		}
	}

	//----- CPU バンク(8k 単位、スロット 4-7 = $8000-$FFFF) -----
	protected final void set_CPU_banks(int b4, int b5, int b6, int b7) {
		// Fills slots 4 to 7 in order, one NESCore call per slot. The bank numbers go through
		// unchanged.
		set_CPU_bank4(b4);
		set_CPU_bank5(b5);
		set_CPU_bank6(b6);
		set_CPU_bank7(b7);
	}
	protected final void set_CPU_bank4(int bank) { nes.cpu_set_bank(4, bank); }
	protected final void set_CPU_bank5(int bank) { nes.cpu_set_bank(5, bank); }
	protected final void set_CPU_bank6(int bank) { nes.cpu_set_bank(6, bank); }
	protected final void set_CPU_bank7(int bank) { nes.cpu_set_bank(7, bank); }

	//----- PPU バンク(1k 単位、スロット 0-7 = パターン、8-11 = ネームテーブル) -----
	protected final void set_PPU_banks(int b0, int b1, int b2, int b3, int b4, int b5, int b6, int b7) {
		set_PPU_bank(0, b0);
		set_PPU_bank(1, b1);
		set_PPU_bank(2, b2);
		set_PPU_bank(3, b3);
		set_PPU_bank(4, b4);
		set_PPU_bank(5, b5);
		set_PPU_bank(6, b6);
		set_PPU_bank(7, b7);
	}
	protected final void set_PPU_bank0(int page) { set_PPU_bank(0, page); }
	protected final void set_PPU_bank1(int page) { set_PPU_bank(1, page); }
	protected final void set_PPU_bank2(int page) { set_PPU_bank(2, page); }
	protected final void set_PPU_bank3(int page) { set_PPU_bank(3, page); }
	protected final void set_PPU_bank4(int page) { set_PPU_bank(4, page); }
	protected final void set_PPU_bank5(int page) { set_PPU_bank(5, page); }
	protected final void set_PPU_bank6(int page) { set_PPU_bank(6, page); }
	protected final void set_PPU_bank7(int page) { set_PPU_bank(7, page); }
	/**
	 * Every named PPU helper funnels through here. Slots 8-11 (nametables) can only be set by
	 * calling this method directly.
	 */
	protected final void set_PPU_bank(int slot, int page) { nes.ppu_set_bank(slot, page); }

	//----- ミラーリング -----
	protected final void set_mirroring(int type) { nes.ppu_set_mirroring(type); }
	/**
	 * Four-argument form sets each nametable quarter separately; the one-argument form passes a
	 * mirroring type.
	 */
	protected final void set_mirroring(int a, int b, int c, int d) { nes.ppu_set_mirroring(a, b, c, d); }

	//----- NESCore から呼ばれるフック -----
	public abstract void Reset();
	/**
	 * By default writes are dropped and low-area reads return 0, so a mapper that never overrides
	 * these hooks leaves those addresses inert.
	 */
	public void MemoryWrite(int addr, int data) {}
	public void MemoryWriteLow(int addr, int data) {}
	public int MemoryReadLow(int addr) { return 0; }
	public void MemoryWriteSaveRAM(int addr, int data) {}
	public void MemoryReadSaveRAM(int addr) {}
	public void HSync(int scanline) {}
	public void VSync() {}
	public void PPU_Latch_FDFE(int addr) {}
	/**
	 * Returns 0 unless a subclass supplies a latch value.
	 */
	public int PPU_Latch_RenderScreen(int mode, int addr) { return 0; }
	/**
	 * Default saves and loads nothing. A subclass that overrides one must read its fields in the
	 * same order the other writes them.
	 */
	public void StateSave(DataOutputStream out) throws IOException {}
	public void StateLoad(DataInputStream in) throws IOException {}
	public void SetDiskSide(byte side) {}
	/**
	 * Only disk mappers track a side; the default reports side 0.
	 */
	public byte GetDiskSide() { return 0; }
}
