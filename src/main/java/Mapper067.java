// Mapper #67
public final class Mapper067 extends Mapper
{

	private int irq_enabled;
	private int irq_counter;
	private int irq_latch;
	
	public Mapper067(NESCore parent) {
		super(parent);
	}

	public final void Reset() {
		// PRG ROM bank select
		set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
		
		// CHR ROM bank select
		set_PPU_banks(0, 1, 2, 3, num_1k_VROM_banks - 4, num_1k_VROM_banks - 3, num_1k_VROM_banks - 2, num_1k_VROM_banks - 1);
		
		irq_enabled = 0;
		irq_counter = 0;
		irq_latch = 0;
		
	}

	public final void MemoryWrite(int addr, int data) {
		// Only addresses with bit 11 set match a case, so writes to 0x8000-0x87FF and similar
		// ranges do nothing.
		switch(addr & 0xF800) {
		case 0x8800:
			set_PPU_bank0(data * 2 + 0);
			set_PPU_bank1(data * 2 + 1);
			break;
		case 0x9800:
			set_PPU_bank2(data * 2 + 0);
			set_PPU_bank3(data * 2 + 1);
			break;
		case 0xA800:
			set_PPU_bank4(data * 2 + 0);
			set_PPU_bank5(data * 2 + 1);
			break;
		case 0xB800:
			set_PPU_bank6(data * 2 + 0);
			set_PPU_bank7(data * 2 + 1);
			break;
		case 0xC800:
			// IRQ Control
			irq_counter = irq_latch;
			irq_latch = data;
			break;
		case 0xD800:
			// Only bit 4 enables.
			irq_enabled = data & 0x10;
			break;
		case 0xE800:
			switch (data & 3) {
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
		case 0xF800:
			set_CPU_bank4(data * 2 + 0);
			set_CPU_bank5(data * 2 + 1);
			break;
		}

	}

	public final void HSync(int scanline) {
		// IRQ Control
		if(irq_enabled != 0 && (scanline >=0 && scanline <= 239  && (nes.PPU_R1 & 0x18) != 0)) {
			// The pre-decremented counter is compared with 0xF6, then masked; e.g. 0xF9 steps to
			// F8, F7, F6 and fires on the third counted line, reloading from the latch.
			if ( --irq_counter == 0xF6 ) {
				irq_counter = irq_latch;
				nes.cpu_DoIRQ();
			}
			irq_counter &= 0xFF;
		}
	}

}
