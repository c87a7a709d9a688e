// Mapper #68
public final class Mapper068 extends Mapper {

	private int[] regs = new int[4];

	public Mapper068(NESCore parent) {
		super(parent);
	}

	public final void Reset() {
		// PRG ROM bank select
		set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);

		regs[0] = 0;
		regs[1] = 0;
		regs[2] = 0;
		regs[3] = 0;

	}

	public final void MemoryWrite(int addr, int data) {
		switch (addr & 0xF000) {
			case 0x8000:
				set_PPU_bank0(data * 2 + 0);
				set_PPU_bank1(data * 2 + 1);
				break;
			case 0x9000:
				set_PPU_bank2(data * 2 + 0);
				set_PPU_bank3(data * 2 + 1);
				break;
			case 0xA000:
				set_PPU_bank4(data * 2 + 0);
				set_PPU_bank5(data * 2 + 1);
				break;
			case 0xB000:
				set_PPU_bank6(data * 2 + 0);
				set_PPU_bank7(data * 2 + 1);
				break;
			case 0xC000:
				// Each of the three mirroring writes calls SyncMirror, so they can arrive in any
				// order and the latest values apply.
				regs[2] = data;
				SyncMirror();
				break;
			case 0xD000:
				regs[3] = data;
				SyncMirror();
				break;
			case 0xE000:
				// Bit 4 chooses the nametable source and the low two bits a layout 0-3, so every
				// branch of SyncMirror is reachable.
				regs[0] = (data & 0x10) >> 4;
				regs[1] = data & 3;
				SyncMirror();
				break;
			case 0xF000:
				// 16K PRG as two consecutive 8K banks, e.g. data 2 maps banks 4 and 5.
				set_CPU_bank4(data * 2 + 0);
				set_CPU_bank5(data * 2 + 1);
				break;
		}
	}

	public final void SyncMirror() {
		// Nametable slots 8-11 get CHR banks regs[2]/regs[3] offset by 128: layout 0 alternates
		// 2,3,2,3, layout 1 gives 2,2,3,3, and layouts 2 and 3 fill all four slots with one
		// register.
		if (regs[0] != 0) { // ROM controlled mirroring
			if (regs[1] == 0) {
				set_PPU_bank(8, regs[2] + 128);
				set_PPU_bank(9, regs[3] + 128);
				set_PPU_bank(10, regs[2] + 128);
				set_PPU_bank(11, regs[3] + 128);
			} else if (regs[1] == 1) {
				set_PPU_bank(8, regs[2] + 128);
				set_PPU_bank(9, regs[2] + 128);
				set_PPU_bank(10, regs[3] + 128);
				set_PPU_bank(11, regs[3] + 128);
			} else if (regs[1] == 2) {
				set_PPU_bank(8, regs[2] + 128);
				set_PPU_bank(9, regs[2] + 128);
				set_PPU_bank(10, regs[2] + 128);
				set_PPU_bank(11, regs[2] + 128);
			} else if (regs[1] == 3) {
				set_PPU_bank(8, regs[3] + 128);
				set_PPU_bank(9, regs[3] + 128);
				set_PPU_bank(10, regs[3] + 128);
				set_PPU_bank(11, regs[3] + 128);
			}
		} else {
			// Without bit 4, the same layout numbers choose vertical, horizontal, or all four
			// nametables on page 0 or page 1.
			if (regs[1] == 0) {
				set_mirroring(NESCore.MIRROR_VERT);
			} else if (regs[1] == 1) {
				set_mirroring(NESCore.MIRROR_HORIZ);
			} else if (regs[1] == 2) {
				set_mirroring(0, 0, 0, 0);
			} else if (regs[1] == 3) {
				set_mirroring(1, 1, 1, 1);
			}

		}
	}
}
