/**
 * Emulates a cartridge whose MemoryWrite decodes exact addresses into 16K PRG, 1K CHR and
 * mirroring changes, and whose scanline IRQ, enabled by 0xf001 or 0xf002 writes, counts up in
 * HSync and fires once.
 */
public final class Mapper026 extends Mapper {

	private int irq_latch;
	private int irq_counter;
	private int irq_enabled;

	public Mapper026(NESCore parent) {
		super(parent);
	}

	public final void Reset() {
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
		// Exact match: any other address, including nearby mirrors, is ignored.
		switch(addr) {
		case 0x8000:
			// PRG ROM bank select
			set_CPU_bank4(data * 2 + 0);
			set_CPU_bank5(data * 2 + 1);
			break;
		case 0xb003:
			// Mirroring
			switch (data & 0x7f) {
			case 0x08:
			case 0x2c:
				set_mirroring(1, 1, 1, 1);
				break;
			case 0x20:
				set_mirroring(NESCore.MIRROR_VERT);
				break;
			case 0x24:
				set_mirroring(NESCore.MIRROR_HORIZ);
				break;
			case 0x28:
				set_mirroring(0, 0, 0, 0);
				break;
			}
			break;
		case 0xc000:
			// PRG ROM bank select
			set_CPU_bank6(data);
			break;
		case 0xd000:
			// CHR ROM bank select
			set_PPU_bank0(data);
			break;
		// The low two address bits map 0, 1, 2, 3 to CHR banks 0, 2, 1, 3.
		case 0xd001:
			set_PPU_bank2(data);
			break;
		case 0xd002:
			set_PPU_bank1(data);
			break;
		case 0xd003:
			set_PPU_bank3(data);
			break;
		case 0xe000:
			// CHR ROM bank select
			set_PPU_bank4(data);
			break;
		case 0xe001:
			set_PPU_bank6(data);
			break;
		case 0xe002:
			set_PPU_bank5(data);
			break;
		case 0xe003:
			set_PPU_bank7(data);
			break;
		case 0xf000:
			// IRQ
			irq_latch = data;
			break;
		case 0xf001:
			irq_enabled = data & 0x01;
			break;
		case 0xf002:
			irq_enabled = data & 3;
			if((irq_enabled & 2) != 0) {
				irq_counter = irq_latch;
			}
			break;
		}

	}

	public final void HSync(int scanline) {
		// IRQ Counter
		if((irq_enabled & 3) != 0) {
			// One-shot: after firing, counting stops until rewritten. Example: latch 0xFB steps to
			// FC, FD, FE and fires on the fourth HSync.
			if (irq_counter >= 0xfe) {
				nes.cpu_DoIRQ();
				irq_counter = irq_latch;
				irq_enabled = 0;
			} else {
				irq_counter++;
			}
		}
	}
}
