/**
 * Emulates a cartridge whose registers are written through MemoryWrite and whose scanline IRQ is
 * stepped by HSync, with Reset choosing a counting variant by ROM checksum. A 0x8000 write loads
 * PRG slot 4 or slot 6 depending on bit 1 of regs[10], and regs[8]/regs[9] remember both values so
 * a mode flip can swap them. Each of the eight CHR bank numbers and the IRQ latch is assembled
 * from two 4-bit writes. Bit 1 of irq_enabled gates counting in HSync.
 */
public final class Mapper025 extends Mapper {

	private int patch;

	private int[] regs = new int[11];
	private int irq_enabled;
	private int irq_counter;
	private int irq_latch;

	public Mapper025(NESCore parent) {
		super(parent);
	}

	public final void Reset() {
		patch = 0;
		// Three checksums select patch 1, which makes HSync fire when the counter is 0 instead of
		// 0xFF.
		if (nes.crc == 0xea74c587 || nes.crc == 0x5f82cb7d || nes.crc == 0xa2e68da8) {
			patch = 1;
		}

		// PRG ROM bank select
		set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);

		// CHR ROM bank select
		if (num_1k_VROM_banks != 0) {
			set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
		}

		// Regs
		for (int i = 0; i < 8; i++) {
			regs[i] = 0;
		}

		regs[8] = 0;
		// Matches what Reset put in slot 6, so the first mode flip at 0x9001 moves the
		// second-to-last bank into slot 4.
		regs[9] = num_8k_ROM_banks - 2;
		regs[10] = 0;

		// IRQ
		irq_enabled = 0;
		irq_counter = 0;
		irq_latch = 0;

	}

	public final void MemoryWrite(int addr, int data) {

		switch(addr & 0xF000) {
		case 0x8000:
			// PRG ROM bank select
			if((regs[10] & 2) != 0) {
				regs[9] = data;
				set_CPU_bank6(data);
			} else {
				regs[8] = data;
				set_CPU_bank4(data);
			}
			break;
		case 0xA000:
			set_CPU_bank5(data);
			break;
		}

		switch(addr & 0xF00F) {
		case 0x9000:
			// Mirroring
			switch (data&3) {
			case 0:
				set_mirroring(NESCore.MIRROR_VERT);
				break;
			case 1:
				set_mirroring(NESCore.MIRROR_HORIZ);
				break;
			case 2:
				set_mirroring(0, 0, 0, 0);
				break;
			case 3:
				set_mirroring(1, 1, 1, 1);
				break;
			}
			break;
		case 0x9001:
		case 0x9004:
			// Flagbox swapper
			if((regs[10] & 2) != (data & 2)) {
				int temp = regs[8];
				regs[8] = regs[9];
				regs[9] = temp;
				set_CPU_bank4(regs[8]);
				set_CPU_bank6(regs[9]);
			}
			regs[10] = data;
			break;
		case 0xB000:
			// Swappers
			regs[0] = (regs[0] & 0xF0) | (data & 0xF);
			set_PPU_bank0(regs[0]);
			break;
		case 0xB002:
		case 0xB008:
			regs[0] = (regs[0] & 0x0F) | ((data & 0xF) << 4);
			set_PPU_bank0(regs[0]);
			break;
		case 0xB001:
		case 0xB004:
			regs[1] = (regs[1] & 0xF0) | (data & 0xF);
			set_PPU_bank1(regs[1]);
			break;
		case 0xB003:
		case 0xB00C:
			regs[1] = (regs[1] & 0x0F) | ((data & 0xF) << 4);
			set_PPU_bank1(regs[1]);
			break;
		case 0xC000:
			regs[2] = (regs[2] & 0xF0) | (data & 0xF);
			set_PPU_bank2(regs[2]);
			break;
		case 0xC002:
		case 0xC008:
			regs[2] = (regs[2] & 0x0F) | ((data & 0xF) << 4);
			set_PPU_bank2(regs[2]);
			break;
		case 0xC001:
		case 0xC004:
			regs[3] = (regs[3] & 0xF0) | (data & 0xF);
			set_PPU_bank3(regs[3]);
			break;
		case 0xC003:
		case 0xC00C:
			regs[3] = (regs[3] & 0x0F) | ((data & 0xF) << 4);
			set_PPU_bank3(regs[3]);
			break;
		case 0xD000:
			regs[4] = (regs[4] & 0xF0) | (data & 0xF);
			set_PPU_bank4(regs[4]);
			break;
		case 0xD002:
		case 0xD008:
			regs[4] = (regs[4] & 0x0F) | ((data & 0xF) << 4);
			set_PPU_bank4(regs[4]);
			break;
		case 0xD001:
		case 0xD004:
			regs[5] = (regs[5] & 0xF0) | (data & 0xF);
			set_PPU_bank5(regs[5]);
			break;
		case 0xD003:
		case 0xD00C:
			regs[5] = (regs[5] & 0x0F) | ((data & 0xF) << 4);
			set_PPU_bank5(regs[5]);
			break;
		case 0xE000:
			regs[6] = (regs[6] & 0xF0) | (data & 0xF);
			set_PPU_bank6(regs[6]);
			break;
		case 0xE002:
		case 0xE008:
			regs[6] = (regs[6] & 0x0F) | ((data & 0xF) << 4);
			set_PPU_bank6(regs[6]);
			break;
		case 0xE001:
		case 0xE004:
			regs[7] = (regs[7] & 0xF0) | (data & 0xF);
			set_PPU_bank7(regs[7]);
			break;
		case 0xE003:
		case 0xE00C:
			regs[7] = (regs[7] & 0x0F) | ((data & 0xF) << 4);
			set_PPU_bank7(regs[7]);
			break;
		case 0xF000:
			// IRQ
			irq_latch = (irq_latch & 0xF0) | (data & 0xF);
			break;
		case 0xF002:
		case 0xF008:
			irq_latch = (irq_latch & 0x0F) | ((data & 0xF) << 4);
			break;
		case 0xF001:
		case 0xF004:
			irq_enabled = data & 3;
			if((irq_enabled & 2) != 0) {
				irq_counter = irq_latch;
			}
			break;
		case 0xF003:
		case 0xF00C:
			// Copies bit 0 into bit 1 (1 becomes 3, 0 stays 0), restarting counting without
			// reloading the counter.
			irq_enabled = (irq_enabled & 1) * 3;
			break;
		}
	}

	public final void HSync(int scanline) {
		// IRQ Counter
		if((irq_enabled & 2) != 0) {
			// The counter counts up and wraps at 256; unpatched, latch 0xFC steps to FD, FE, FF
			// and the fourth HSync fires and reloads, while patched it needs one more line to wrap
			// to 0.
			if(patch == 0 && irq_counter == 0xFF) {
				irq_counter = irq_latch;
				nes.cpu_DoIRQ();
			} else if(patch != 0 && irq_counter == 0) {
				irq_counter = irq_latch;
				nes.cpu_DoIRQ();
			} else {
				irq_counter++;
				irq_counter &= 255;
			}
		}
	}
}
