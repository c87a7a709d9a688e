// Mapper #33
public final class Mapper033 extends Mapper {

	private int patch;
	private int irq_enabled;
	private int irq_counter;
	
	public Mapper033(NESCore parent) {
		super(parent);
	}

	public final void Reset() {
		// Seven checksums select patch 1, where a 0x8000 write also sets mirroring from bit 6 and
		// both PRG writes keep only their low five bits.
		patch = 0;
		if (nes.crc == 0x5e9bc161 || nes.crc == 0xecdbafa4 || nes.crc == 0x59cd0c31 ||
				nes.crc == 0x837c1342 || nes.crc == 0x42d893e4 || nes.crc == 0x07ee6d8f ||
				nes.crc == 0x5193fb54) {
			patch = 1;
		}
		
		// PRG ROM bank select
		set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
		
		// CHR ROM bank select
		if (num_1k_VROM_banks != 0) {
			set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
		}
		
		irq_enabled = 0;
		irq_counter = 0;
	}

	public final void MemoryWrite(int addr, int data) {
		switch(addr) {
		case 0x8000:
			// Mirroring
			if(patch != 0) {
				if((data & 0x40) != 0) {
					set_mirroring(NESCore.MIRROR_HORIZ);
				} else {
					set_mirroring(NESCore.MIRROR_VERT);
				}
				set_CPU_bank4(data & 0x1F);
			} else {
				set_CPU_bank4(data);
			}
			break;
		case 0x8001:
			if(patch != 0) {
				set_CPU_bank5(data & 0x1f);
			} else {
				set_CPU_bank5(data);
			}
			break;
		case 0x8002:
			// A 2K CHR bank is loaded as two consecutive 1K banks, e.g. data 3 maps banks 6 and 7.
			set_PPU_bank0(data * 2 + 0);
			set_PPU_bank1(data * 2 + 1);
			break;
		case 0x8003:
			set_PPU_bank2(data * 2 + 0);
			set_PPU_bank3(data * 2 + 1);
			break;
		case 0xA000:
			// CHR ROM bank select
			set_PPU_bank4(data);
			break;
		case 0xA001:
			set_PPU_bank5(data);
			break;
		case 0xA002:
			set_PPU_bank6(data);
			break;
		case 0xA003:
			set_PPU_bank7(data);
			break;
		case 0xC000:
			// IRQ Counter
			irq_counter = data;
			break;
		case 0xC001:
			irq_enabled = data;
			break;
		case 0xC002:
			irq_enabled = data;
			break;
		case 0xE000:
			// Mirroring
			if((data & 0x40) != 0) {
			set_mirroring(NESCore.MIRROR_HORIZ);
			} else {
				set_mirroring(NESCore.MIRROR_VERT);
			}
			break;
		case 0xE001:
		case 0xE002:
			// IRQ control
			irq_enabled = data;
			break;
		}
	
	}

	public final void HSync(int scanline) {
			// IRQ Counter
			if(irq_enabled != 0) {
			if((nes.PPU_R1 & 0x18) != 0 && (scanline >= 0 && scanline <= 239)) {
			// The counter counts up and wraps, firing once it is 0 on entry; e.g. 0xFE steps to
			// FF, then 0, and fires on the third counted line, after which enabling is cleared.
			if(irq_counter == 0) {
			nes.cpu_DoIRQ();
			irq_counter = 0;
			irq_enabled = 0;
			} else {
			irq_counter++;
			irq_counter &= 0xFF;
			}
			}
			}
	}
}
