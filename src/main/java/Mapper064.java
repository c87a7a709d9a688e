// Mapper #64
public final class Mapper064 extends Mapper {

	private int[] regs = new int[3];
	private int irq_latch;
	private int irq_counter;
	private int irq_enabled;
	
	public Mapper064(NESCore parent) {
		super(parent);
	}

	public final void Reset() {
		// PRG ROM bank select
		set_CPU_bank4(num_8k_ROM_banks - 1);
		set_CPU_bank5(num_8k_ROM_banks - 1);
		set_CPU_bank6(num_8k_ROM_banks - 1);
		set_CPU_bank7(num_8k_ROM_banks - 1);
		
		// CHR ROM bank select
		if (num_1k_VROM_banks != 0) {
			set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
		}
		
		irq_latch = 0;
		irq_counter = 0;
		irq_enabled = 0;
		regs[0] = 0;
		regs[1] = 0;
		regs[2] = 0;
		
	}

	public final void MemoryWrite(int addr, int data) {
		// Masking with 0xF003 keeps the top nibble and the low two bits, so each register repeats
		// across its range.
		switch(addr & 0xF003) {
		case 0x8000:
			// Command index in regs[0]; regs[1] (bit 6) and regs[2] (bit 7) keep the raw bit
			// values and are only tested for nonzero.
			regs[0] = data & 0xF;
			regs[1] = data & 0x40;
			regs[2] = data & 0x80;
			break;
		case 0x8001:
			switch (regs[0]) {
			case 0x00:
				// Bit 7 swaps the two CHR halves, so this 2K pair goes to banks 4/5 instead of
				// 0/1; the pair is data and data+1, not data*2.
				if(regs[2] != 0) {
					set_PPU_bank4(data + 0);
					set_PPU_bank5(data + 1);
				} else {
					set_PPU_bank0(data + 0);
					set_PPU_bank1(data + 1);
				}
				break;
			case 0x01:
				if(regs[2] != 0) {
					set_PPU_bank6(data + 0);
					set_PPU_bank7(data + 1);
				} else {
					set_PPU_bank2(data + 0);
					set_PPU_bank3(data + 1);
				}
				break;
			case 0x02:
				if ( regs[2] != 0) {
					set_PPU_bank0(data);
				} else {
					set_PPU_bank4(data);
				}
				break;
			case 0x03:
				if(regs[2] != 0) {
					set_PPU_bank1(data);
				} else {
					set_PPU_bank5(data);
				}
				break;
			case 0x04:
				if(regs[2] != 0) {
					set_PPU_bank2(data);
				} else {
					set_PPU_bank6(data);
				}
				break;
			case 0x05:
				if(regs[2] != 0) {
					set_PPU_bank3(data);
				} else {
					set_PPU_bank7(data);
				}
				break;
			case 0x06:
				// Bit 6 chooses which PRG slot each of commands 6, 7 and 15 loads.
				if(regs[1] != 0) {
					set_CPU_bank5(data);
				} else {
					set_CPU_bank4(data);
				}
				break;
			case 0x07:
				if(regs[1] != 0) {
					set_CPU_bank6(data);
				} else {
					set_CPU_bank5(data);
				}
				break;
			case 0x08:
				set_PPU_bank1(data);
				break;
			case 0x09:
				set_PPU_bank3(data);
				break;
			// Index values 0x0A to 0x0E match no case and are ignored.
			case 0x0F:
				if(regs[1] != 0) {
					set_CPU_bank4(data);
				} else {
					set_CPU_bank6(data);
				}
			}
			break;
		case 0xA000:
			// Mirroring
			if ((data & 1) == 0) {
				set_mirroring(NESCore.MIRROR_VERT);
			} else {
				set_mirroring(NESCore.MIRROR_HORIZ);
			}
			break;
		case 0xC000:
			// IRQ Counter
			irq_latch = data;
			irq_counter = irq_latch;
			break;
		case 0xC001:
			irq_counter = irq_latch;
			break;
		case 0xE000:
			irq_enabled = 0;
			irq_counter = irq_latch;
			break;
		case 0xE001:
			irq_enabled = 1;
			irq_counter = irq_latch;
			break;
		}

	}

	public final void HSync(int scanline) {
		if(irq_enabled != 0 && (scanline >= 0 && scanline <= 239) && ((nes.PPU_R1 & 0x18) != 0)) {
			// Pre-decrement fires on reaching 0: latch 3 counts 2, 1, 0 and fires on the third
			// counted line. A latch of 0 goes to -1, is masked to 255 and fires 256 lines later.
			if ( --irq_counter == 0 ) {
				irq_counter = irq_latch;
				nes.cpu_DoIRQ();
			}
			irq_counter &= 0xFF;
	}
}
}
