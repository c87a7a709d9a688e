/*
 * Emulates the console in one thread. loadROM reads a cartridge image, or a disk image plus a BIOS
 * file, and builds two page tables: the CPU's 8KB table (cpu_map) and the PPU's twelve-slot 1KB
 * table (ppu_map). It then creates a Mapper, which rebinds those pages through cpu_set_bank and
 * the ppu_set_* methods. run() loops forever: it first serves any request posted by request(),
 * then emulates a frame of 240 visible lines, each running a slice of the 6502 interpreter,
 * calling mapper.HSync and rendering background and sprites into line_buf for the NESCanvas, then
 * 22 vertical-blank lines with VSync, NMI and the frame IRQ. The interpreter reaches PPU
 * registers, APU, joypads and mapper only through mem_read and mem_write, which share scroll
 * registers and a lazily decoded tile cache with the renderer. Callers must run init(), then
 * loadROM(), then a reset, because reset reads the reset vector from pages the mapper has just
 * mapped.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extends Thread only for run(); the other public methods are plain calls, and the CPU register
 * fields hold live values only between calls of cpu_emulate_CPU_cycles, which works on local
 * copies and writes them back when its cycle budget runs out.
 */
public final class NESCore extends Thread
{

    // Request const
    public static final int REQUEST_START = 0;
    /**
     * run() reads the request field at the top of each loop: REQUEST_START (0) means nothing is
     * pending and is stored back after every served request; REQUEST_SLEEP is not cleared by run
     * itself, so the thread spins without emulating until another request arrives; REQUEST_STOP
     * ends run().
     */
    public static final int REQUEST_RESET = 1;
    public static final int REQUEST_STOP  = 2;
    public static final int REQUEST_LOAD  = 3;
    public static final int REQUEST_SAVE  = 4;
    public static final int REQUEST_CHDISK = 5;
    public static final int REQUEST_WRDISK = 6;
    public static final int REQUEST_SLEEP  = 7;

    // Mapper used by this game
    public  Mapper mapper;
    /**
     * Built by loadROM from the high nibble of header byte 6 and the high nibble of header byte 7,
     * or set to 20 for disk images; Mapper.createMapper picks the mapper from it.
     */
    public  int mapper_no;
    /**
     * When true, the renderer passes every background pattern address, and every sprite tile
     * number times 16, that falls in tiles $FD or $FE of either pattern table to
     * mapper.PPU_Latch_FDFE.
     */
    public  boolean latch_mapper;
    /**
     * When true, the renderer calls mapper.PPU_Latch_RenderScreen(1, nametable offset) before each
     * background tile and uses any nonzero return as that tile's attribute bits, and calls it with
     * (0,0) once before the sprites of a line.
     */
    public  boolean exgfx_mapper;
    /**
     * CRC-32 of the program ROM, computed in loadROM and compared there against fixed checksums to
     * switch on per-tile bank switching, other line timing, a larger SRAM, or writable character
     * ROM.
     */
    public  int crc;
    /**
     * 256-entry lookup table for the reflected CRC-32 polynomial 0xEDB88320, filled once in the
     * constructor and used one byte at a time in loadROM.
     */
    private final int[] crc_table;

    // CPU cycles per scanline
    private int CYCLE_PER_LINE  = 114;
    /**
     * CYCLE_PER_LINE is the CPU budget of each scanline in run(); CYCLES_BEFORE_NMI is the part of
     * scanline 241 run after VBLANK is raised and before the NMI is taken, the rest of that line's
     * budget running afterwards. loadROM reassigns both for disk images and two program checksums.
     */
    private int CYCLES_BEFORE_NMI = 1;

    // Special flag for games that switch banks per tile
    private boolean BANKSWITCH_PER_TILE;
    /**
     * Last value written to $4017 by mem_write; the frame IRQ after the visible lines fires only
     * while bits 7 and 6 are both clear, and $4015 reads report bit 6 under the same test. reset
     * stores 0xFF, which keeps it off.
     */
    private int frame_irq_enabled;
    private int int_pending;

    // Storage for ROM, SRAM, VRAM, BIOS
    public  byte[] SRAM;
    /**
     * Size of the SRAM array: 0x2000 by default, 0x10000 for mapper 5 and 0x4000 for one program
     * checksum; loadROM fills exactly this many bytes with 0xFF, while mem_write stores through
     * address&0x1FFF, so CPU writes reach only the first 0x2000 bytes.
     */
    public  int    SRAM_SIZE;
    /**
     * Program ROM as 8KB pages, each allocated with two spare bytes at 0x2000 and 0x2001 that
     * cpu_set_bank fills with the first two bytes of the page in the next slot, so an instruction
     * whose operands run past the end of a page still reads the right bytes.
     */
    private byte[][] ROM;
    /**
     * Disk sides, each exactly 0xFFDC bytes, read by load_disk_blocks and written back in the same
     * layout by save_disk_image.
     */
    public  byte[][] DISK;
    /**
     * Character ROM split into 1KB pages, eight per 8KB header bank, each with the same two spare
     * bytes as ROM.
     */
    private byte[][] VROM;
    /**
     * Pre-decoded copy of every VROM page: 64 tiles of 8 rows, one int per row, built once in
     * loadROM because ROM pages are not written.
     */
    private int[][] VROM_CACHE;
    /**
     * Decoded rows for the eight 1KB pattern pages of VRAM, filled lazily by the renderer whenever
     * the matching CACHE_HIT entry is 0.
     */
    private int[][] VRAM_CACHE;
    /**
     * Rows 0-7 belong to VRAM pages 0-7: entries 0-63 are 1 once that tile is decoded and 0 after
     * a $2007 write to it, and entry 64 must be 0 for $2007 to write the page at all. Row 8 is set
     * to all ones by reset and shared by every ROM page, so ROM tiles are neither re-decoded nor
     * written.
     */
    private byte[][] CACHE_HIT;
    /**
     * Page of 0xFF bytes used only through ppu_set_dummy_bank; loadROM allocates it for mapper 185
     * alone.
     */
    private byte[] DUMMY_VROM;
    /**
     * Decoded form of the dummy page: every 4-bit field is 0xF, so each pixel comes out opaque
     * with colour 3.
     */
    private int[] DUMMY_VROM_CACHE;
    /**
     * 8KB disk BIOS read by load_bios for disk images; null for cartridges.
     */
    public  byte[] BIOS;

    // NES ROM header information
    public  int num_16k_ROM_banks;
    /**
     * Count of 8KB character ROM banks from header byte 5; 0 means pattern pages live in VRAM,
     * which also changes how ppu_set_bank reads its page argument.
     */
    public  int num_8k_VROM_banks;
    /**
     * Number of disk sides, from byte 4 of a disk image header; 0 for cartridges.
     */
    public  int num_DISK_banks;
    /**
     * One of the MIRROR_* values; reset applies it to nametable slots 8-11 through
     * ppu_set_mirroring.
     */
    public  int mirroring;

    // ACTION REQUEST & PARAM
    private volatile int request;
    private int param;

    // true if disk system is active
    private boolean disk_system;

    // Emulated memory -- accessed by mapper functions.
    public  byte[] RAM;
    /**
     * Eight 8KB CPU pages indexed by address>>13: slot 0 is RAM, slot 3 SRAM, slots 4-7 program
     * pages chosen by the mapper. mem_read and mem_write treat $2000-$5FFF as I/O, while the
     * interpreter fetches opcodes straight from these arrays and $4014 sprite DMA copies from
     * them.
     */
    public  byte[][] cpu_map;

    // CPU registers and flags
    private int cycles_pending;
    /**
     * Cycle balance carried between calls of cpu_emulate_CPU_cycles, normally zero or negative:
     * interrupts subtract 7, sprite DMA 514 and reset starts it at -6; the next call adds it to
     * its budget, so the debt is paid by running fewer instructions.
     */
    private int A;                      // Accumulator
    private int X;                      // X register
    private int Y;                      // Y register
    private int S;                      // Stack pointer is in page 1 -- $01xx
    private int PC;                     // Program counter
    /**
     * Packed status byte, current only between interpreter calls; inside cpu_emulate_CPU_cycles
     * carry, overflow and N/Z live unpacked in locals and are packed back on exit.
     */
    private int P;                      // Processor status register

    // Mirroring types
    public final static int MIRROR_HORIZ = 0;
    public final static int MIRROR_VERT = 1;
    /**
     * Four-screen gives slots 8-11 their own VRAM pages 8-11; the other two types make pairs of
     * slots share a page.
     */
    public final static int MIRROR_FOUR_SCREEN = 2;

    // PPU VRAM pages
    public  byte[][] VRAM;

    // PPU memory map -- which page from VRAM to lookup.
    private byte[][] ppu_map;

    // 256-byte area of sprite RAM
    private int[] spr_ram;
    /**
     * 32 palette entries, stored masked to 6 bits by $2007 writes and also pushed to the canvas
     * through setPalette, which is why state_load replays every entry to the canvas.
     */
    private int[] pal_ram;

    // PPU registers and flags

    // $2000 -- (PPU's main control register)
    private int PPU_R0;

    // $2001 -- (Sets PPU's color and rendering modes)
    public int PPU_R1;

    // $2002 -- (PPU's device status register)
    private int PPU_R2;

    // Hi and lo address select for BG and sprite pattern tables
    private int bg_pattern_table_addr;
    /**
     * Both bases are 0x0000 or 0x1000, from $2000 bits 4 and 3; the renderer adds the background
     * base to tile*16, and for 8x8 sprites adds spr_pattern_table_addr>>4 (0 or 256) to the tile
     * number.
     */
    private int spr_pattern_table_addr;

    // PPU address incement (amount to inc after a read/write)
    private int ppu_addr_inc;

    // HV reg toggle (shared by $2005/$2006 latch)
    private boolean toggle_2005_2006;

    // Scroll / Addr register (yyy NN YYYYY XXXXX)
    //   yyy = fine y scroll
    //    NN = name table to select
    // YYYYY = coarse y scroll
    // XXXXX = coarse x scroll
    private int loopy_t;
    /**
     * loopy_v is the live VRAM address used by $2007 and by rendering; loopy_t is the latch
     * written by $2000, $2005 and $2006 and copied into loopy_v at frame start, on the second
     * $2006 write, and (horizontal bits only) on each rendered line.
     */
    private int loopy_v;

    // Temporary variable containing 3-bit fine x scroll
    private int loopy_x;

    // Sprite RAM pointer and buffered $2007 read value
    private int spr_ram_rw_ptr, read_2007_buffer;

    // Blocks pattern table writes through $2007
    private boolean vram_write_protect;

    // line buffer & patpix buffer for rendering screen
    private byte[] line_buf, zero_array;
    /**
     * For each of the eight pattern slots, the decoded row array of the page ppu_map holds there;
     * it must be rebound together with ppu_map[0..7] and patdirty, as ppu_set_bank and state_load
     * do.
     */
    private int[][] patpix;
    /**
     * Per-slot tile flag row (see CACHE_HIT): the renderer decodes a tile when its entry is 0, and
     * $2007 writes clear the entry of the tile they change.
     */
    private byte[][] patdirty;
    /**
     * One byte per row (0-15) of sprite 0, set to 1 on drawn frames when that row produced a
     * sprite-0 hit; on frames that are not drawn the status flag is taken from this table instead.
     */
    private byte[] sprite_hit;

    private final NESCanvas gui;
    /**
     * Built in the constructor from the canvas's sound settings; it receives APU register writes,
     * one buffer call per frame and a register reset from reset().
     */
    private final NESAudio audio;

    // NESCore 初期化コンストラクタ
    public NESCore(NESCanvas gui) {
        this.gui = gui;
        crc_table = new int[256];
        // Each index is shifted right eight times, XORing the polynomial whenever the bit shifted
        // out is 1; index 0 stays 0 and index 1 gives 0x77073096.
        for( int i=0; i<256; i++ ) {
            int crc=i;
            for(int j=8;--j>=0;) {
                if((crc&1)!=0){
                    crc=(crc>>>1)^0xEDB88320;
                } else {
                    crc >>>= 1;
                }
            }
            crc_table[i] = crc;
        }
        // The canvas must already hold its sound settings, because the audio object is built from
        // them here.
        audio = new NESAudio(this.gui.sound_, this.gui.instNum_);
    }

    /**
     * Allocates fresh memory and buffers and drops any loaded ROM, disk and BIOS; it must run
     * before loadROM, which fills ROM, VROM and SRAM, and before reset, which indexes all of these
     * arrays.
     */
    public final void init() {
        RAM    = new byte[0x800];               // 2k NES RAM
        SRAM   = new byte[0x2000];              // 8k (usually battery-backed) SRAM
        ROM    = null;                          // program ROM
        DISK   = null;
        BIOS   = null;

        cpu_map = new byte[8][];

        // Twelve 1KB pages: 0-7 act as pattern RAM when there is no character ROM, and 8-11 are
        // the four nametables that ppu_set_mirroring spreads over ppu_map[8..11].
        VRAM       = new byte[12][0x400];       // video display RAM
        VRAM_CACHE = new int[8][512];
        // Nine rows of 65 flags: rows 0-7 pair with the VRAM_CACHE pages, row 8 is the shared
        // all-ones row for ROM pages, and entry 64 of a row is the write-enable test used by
        // $2007.
        CACHE_HIT  = new byte[9][65];
        DUMMY_VROM = null;
        DUMMY_VROM_CACHE = null;

        // Slots 0-7 cover pattern space $0000-$1FFF and slots 8-11 the nametables $2000-$2FFF, 1KB
        // each, so a PPU address selects slot address>>10.
        ppu_map = new byte[12][];
        {
            spr_ram = new int[256];
            pal_ram = new int[32];
            // 272 bytes: 33 background tiles fill 264, and a sprite at x=255 drawn with loopy_x=7
            // writes up to index 255+7+7 = 269; gui.setPixels is given loopy_x along with the
            // buffer.
            line_buf = new byte[256+16];
            patpix = new int[8][];
            patdirty = new byte[8][];
            sprite_hit = new byte[16];

            // Shared zero source for System.arraycopy: it clears line_buf (272 bytes), sprite_hit
            // (16) and the first 64 entries of CACHE_HIT rows, so it must stay at least 272 long.
            zero_array = new byte[512];
            for( int i=0; i<512; i++ ) zero_array[i] = 0;
        }
        // init restores the default SRAM size; loadROM may enlarge SRAM afterwards.
        SRAM_SIZE = 0x2000;
        disk_system = false;

    }

    // ROMデータの読み込み
    public final int loadROM( InputStream fin ) throws java.io.IOException {

        // Reads the header, then program ROM, then character ROM from the same stream in file
        // order. Returns 0 on success, -1 for an unknown signature, -2 when the trainer bit is
        // set, -3 for mapper 20 in a cartridge image or when createMapper gives null, and -4 when
        // a disk image has no BIOS; stream errors surface as IOException.
        int i,j;
        int[] header = new int[16];

        // (1) header[]を読み込む
        header[0] = fin.read();
        header[1] = fin.read();
        header[2] = fin.read();
        header[3] = fin.read();
        // A cartridge starts with 'N','E','S',0x1A; a disk image uses 'F','D','S',0x1A instead.
        if( header[0] == 'N' &&
            header[1] == 'E' &&
            header[2] == 'S' &&
            header[3] == 0x1A ){

            header[4] = fin.read();
            num_16k_ROM_banks = header[4];
            header[5] = fin.read();
            num_8k_VROM_banks = header[5];
            num_DISK_banks = 0;
            header[6] = fin.read();
            // Bit 3 (four-screen) takes precedence over bit 0 (vertical).
            mirroring = (header[6] & 0x08) != 0 ? MIRROR_FOUR_SCREEN :
                ((header[6] & 0x01) != 0 ? MIRROR_VERT :
                 MIRROR_HORIZ);
            // The low nibble of the mapper number is the high nibble of header byte 6.
            mapper_no = (header[6] >> 4) & 0x0F;
            header[7] = fin.read();
            // With byte 6 = 0x41 and byte 7 = 0x40 the mapper is 0x44 = 68 with vertical
            // mirroring; if any of header bytes 8-15 in the loop below is nonzero, the byte-7
            // nibble is dropped and the mapper becomes 4.
            mapper_no |= header[7] & 0xF0;

            /* Read the unused header bytes */
            for(i=8; i<16; i++)
                if(fin.read()!=0) mapper_no &= 0x0F;

            // Returning here leaves the stream just after the 16-byte header with no ROM loaded.
            if ((header[6] & 0x04) != 0)
            {
                return -2; //This ROM uses trainer, NOT supported now
            }

            // (2) ROM本体を読み込む
            ROM  = load_blocks(fin,num_16k_ROM_banks*2,0x2000);	//8k*2*n

            //特殊PROM判定
            int crc_tmp = ~crc;
            // Header byte 4 counts 16KB units, loaded as twice as many 8KB pages. The loop is the
            // usual table-driven CRC-32, started from ~crc (all ones while crc is still 0); sign
            // extension of a negative byte only touches bits that &0xff discards.
            for(i=0; i<num_16k_ROM_banks*2; i++){
                for(j=0; j<0x2000; j++){
                    crc_tmp = crc_table[(crc_tmp ^ ROM[i][j]) & 0xff] ^ (crc_tmp >>> 8);
                }
            }
            crc = ~crc_tmp;
            // Per-tile bank switching is on only for this one checksum; it moves part of each
            // line's CPU time into the background tile loop in run().
            BANKSWITCH_PER_TILE = (crc == 1550875332);
            // Two checksums get different line budgets; every other cartridge keeps the current
            // values.
            if ( crc == 1981599669 ){
                CYCLE_PER_LINE = 119;
                CYCLES_BEFORE_NMI = 1;
            } else if(crc == -1341473252){
                CYCLE_PER_LINE = 113;
                CYCLES_BEFORE_NMI = 1;
            }
            DISK  = null;
            BIOS = null;
            // SRAM is reallocated only for mapper 5 or the listed checksum; otherwise the array
            // from init is reused.
            if( mapper_no==5 ){		//MMC5
                SRAM = new byte[0x10000];
                SRAM_SIZE = 0x10000;
            } else if (crc == -1200325953) {
                SRAM = new byte[0x4000];
                SRAM_SIZE = 0x4000;
            }
            disk_system = false;
            // Mapper 20 is reserved for the disk path; a cartridge image claiming it is rejected
            // after its program ROM has been read.
            if(mapper_no==20){
                return -3;
            }
        } else if (header[0] == 'F'&& header[1] == 'D'&& header[2] == 'S'&& header[3] == 0x1A){
            num_16k_ROM_banks = 0;
            num_8k_VROM_banks = 0;
            // Disk header byte 4 is the number of sides; bytes 5-15 are skipped by the loop below
            // so the sides start at offset 16.
            num_DISK_banks = fin.read();
            mirroring = MIRROR_HORIZ;
            mapper_no = 20;
            // Disk images use a fixed 113-cycle line and have neither program nor character ROM
            // pages.
            CYCLE_PER_LINE = 113;
            CYCLES_BEFORE_NMI = 1;
            for( i=5; i<16; i++ ){
                fin.read();
            }
            ROM  = null;
            DISK = load_disk_blocks(fin,num_DISK_banks);
            // The BIOS is read from a separate file after the sides, and a missing or short BIOS
            // ends the load with -4 before any mapper is created.
            BIOS = load_bios();
            if(BIOS==null) return -4;
            disk_system = true;
        } else {
            return -1;	//Header read error
        }

        // ゲームに応じたMapperの初期化
        if((mapper = Mapper.createMapper(mapper_no, this))==null) return -3;

        // VROM(CHR-ROM)およびRAMを読み込む
        if( num_8k_VROM_banks>0 ){			// VROM

            // Character ROM comes after program ROM in the file and is read only after the mapper
            // was created; each 8KB bank becomes eight 1KB pages.
            VROM = load_blocks(fin,num_8k_VROM_banks*8,1024); // 1kb
            // $2007 writes to pattern space are refused with character ROM except for this one
            // checksum; without character ROM the flag keeps its previous value, false on a fresh
            // instance.
            vram_write_protect = crc!=-1380683130;
            VROM_CACHE = new int[num_8k_VROM_banks*8][512];
            for(i=0; i<num_8k_VROM_banks*8; i++){
                for(int tile=0; tile < 64; tile++){
                    for(j=0; j<8; j++){
                        int p0 = VROM[i][(tile<<4)+j ]&0xff;
                        int p1 = VROM[i][(tile<<4)+j+8 ]&0xff;
                        // Interleaves the two bit planes of one tile row into eight 4-bit fields:
                        // the leftmost pixel (bit 7 of each plane) goes to bits 0-1, the rightmost
                        // (bit 0) to bits 28-29, with the first plane as the low bit of each 2-bit
                        // colour.
                        p0 = (p0&0x01)<<28| (p1&0x01)<<29|
                        (p0&0x02)<<23| (p1&0x02)<<24|
                        (p0&0x04)<<18| (p1&0x04)<<19|
                        (p0&0x08)<<13| (p1&0x08)<<14|
                        (p0&0x10)<<8 | (p1&0x10)<<9 |
                        (p0&0x20)<<3 | (p1&0x20)<<4 |
                        (p0&0x40)>>2 | (p1&0x40)>>1 |
                        (p0&0x80)>>7 | (p1&0x80)>>6 ;
                        // Adding 7 to each field, XORing 4 and masking 0xC sets bits 2-3 of a
                        // field exactly when its colour is nonzero: 0 gives 7, then 0x3, then 0;
                        // 1..3 give 8..0xA, then 0xC..0xE, then 0xC. Colour 2 ends as 0xE, so a
                        // later AND with (attribute<<2|3) keeps the palette bits for opaque pixels
                        // and yields 0 for transparent ones. No carry crosses fields because a
                        // field never exceeds 10.
                        VROM_CACHE[i][(tile<<3)+j] = p0| ((p0+0x77777777 )^0x44444444)&(0xcccccccc);
                    }
                }
            }
        }

        // SRAM starts as all 0xFF, including the larger arrays chosen above.
        for(i=0; i<SRAM_SIZE; i++) SRAM[i] = (byte)0xFF;
        // For mapper 185, a page of 0xFF bytes and its decoded form are prepared for
        // ppu_set_dummy_bank.
        if( mapper_no==185 ){ //CNROM Dummy
            DUMMY_VROM = new byte[1024];
            DUMMY_VROM_CACHE = new int [512];
            for(i=0; i<1024; i++ ) DUMMY_VROM[i] = (byte)0xFF;
            for(i=0; i<512; i++ ) DUMMY_VROM_CACHE[i] = 0xFFFFFFFF;
        }
        // 成功を返す
        return 0;
    }

    /**
     * Reads n blocks of exactly size bytes, repeating read() because one call may deliver fewer; a
     * result of 0 or less throws IOException. Each block gets two spare trailing bytes for the
     * lookahead kept by cpu_set_bank, and the canvas is shown the running byte total.
     */
    private final byte[][] load_blocks( InputStream fin, int n, int size ) throws java.io.IOException {
        byte[][] b = new byte[n][size+2];
        for(int i=0; i<n; i++ ) {
            int j=0;
            while( j<size ){
                int read_size = fin.read( b[i], j, size-j );
                if (read_size<=0) {
                    throw new java.io.IOException();
                } else {
                    j+=read_size;
                }
            }
            gui.setMessage((i+1)*size+"バイト読み込みました。");
        }
        return b;
    }

    /**
     * Same loop as load_blocks but with fixed 0xFFDC-byte disk sides and no spare bytes.
     */
    private final byte[][] load_disk_blocks( InputStream fin, int n ) throws java.io.IOException {
        byte[][] b = new byte[n][0xFFDC];
        for( int i=0; i<n; i++ ) {
            int j=0;
            while( j<0xFFDC ){
                int read_size = fin.read( b[i], j, 0xFFDC-j );
                if( read_size<=0 ) {
                    throw new java.io.IOException();
                } else {
                    j+=read_size;
                }
            }
            gui.setMessage((i+1)*0xFFDC+"バイト読み込みました。");
        }
        return b;
    }

    /**
     * Writes a 16-byte header that loadROM accepts (signature, side count, eleven zero bytes)
     * followed by every side, so the written file reloads as the same disk.
     */
    private final void save_disk_image( OutputStream fos ) throws java.io.IOException {
        fos.write('F');
        fos.write('D');
        fos.write('S');
        fos.write(0x1A);
        fos.write(num_DISK_banks);
        for( int i=5; i<16; i++ ) {
            fos.write(0);
        }
        if (num_DISK_banks>0) {
            for(int i=0; i<num_DISK_banks; i++) {
                fos.write(DISK[i],0,0xFFDC);
            }
        }
    }

    /**
     * Reads 8KB from DISKSYS.ROM through SDbinding. A file starting with 'N','E','S' is treated as
     * wrapped: after the first 0x2000 bytes it skips 0x4010 more, so the next 8KB starts at file
     * offset 0x6010, that is 16 header bytes plus 0x6000. Any exception, an Error such as running
     * out of memory, or a short file makes it return null.
     */
    private final byte[] load_bios() {
        InputStream fin;
        byte[] bios = new byte[0x2000];
        SDbinding file = null;
        try{
            file = new SDbinding();
            fin = file.openInputStream("DISKSYS.ROM");
            for(;;){
                for( int i=0; i<0x2000; ){
                    int read_size = fin.read( bios, i, 0x2000-i );
                    if (read_size<=0) {
                        bios = null;
                        break;
                    }
                    gui.setMessage("LOAD DISYSYS.ROM");
                    i+=read_size;
                }
                // An iNES wrapped image: skip ahead and read the BIOS block again
                if(bios[0]=='N'&&bios[1]=='E'&&bios[2]=='S'){
                    for(int i=0x2000; i<0x6010; i++) fin.read();
                } else {
                    break;
                }
            }
        } catch(Exception e) {
            // エラーがあった場合 nullを返す
            bios = null;
        } catch(Error err) {
            // メモリ不足の場合もnullを返す
            bios = null;
        } finally {
            // file.close in finally also runs on the error paths.
            file.close();
        }
        return( bios );
    }

    // リセット
    public final int reset() {

        // Brings the machine to its power-on state in a set order: pages and PPU state are rebuilt
        // first, then mapper.Reset maps its banks, and only then is the reset vector read. Returns
        // -1 without touching the CPU registers if mapper.Reset throws.
        for (int i = 0; i < 8; i++) cpu_map[i] = null;

        // RAM cleanup
        for( int i = 0; i < 0x800; ++i) RAM[i] = 0;
        // Only RAM and SRAM are mapped here; slots 4-7 stay null until something calls
        // cpu_set_bank.
        cpu_map[0] = RAM;
        cpu_map[3] = SRAM;

        //cleanup VRAM pages
        {
            for(int i = 0; i < 12; i++)
                for(int j = 0; j < 0x400; j++)
                    VRAM[i][j] = 0;
        }

        // Rows 0-7 become 0, so every VRAM tile is decoded on first use and entry 64 allows $2007
        // pattern writes; row 8 becomes all ones for ROM pages.
        for( int i = 0; i < 65; i++){
            for (int j = 0; j < 8; j++) {
                CACHE_HIT[j][i] = 0;
            }
            CACHE_HIT[8][i] = 1;
        }

        // Pattern slots start on VRAM pages 0-7 with their own caches; with character ROM,
        // ppu_set_bank later rebinds them to VROM pages.
        for( int i = 0; i < 8; i++) {
            ppu_map[i] = VRAM[i];
            patpix[i]  = VRAM_CACHE[i];
            patdirty[i]= CACHE_HIT[i];
        }
        // Nametable slots 8-11 are filled from the header mirroring before mapper.Reset runs.
        ppu_set_mirroring(mirroring);

        PPU_R0    = 0x00;
        PPU_R1    = 0x00;
        PPU_R2    = 0x00;

        bg_pattern_table_addr    = 0x0000;
        spr_pattern_table_addr   = 0x0000;
        ppu_addr_inc             = 1;	// $2000=0: +1
        // screen scrolling related..
        toggle_2005_2006 = false; // 0 -> 1 -> 0 ...
        // Clearing the toggle makes the next $2005 or $2006 write the first of a pair.
        loopy_v = loopy_t = loopy_x = 0;

        // sprite variables..
        spr_ram_rw_ptr  = 0x00;
        read_2007_buffer = 0;

        // 0xFF keeps $4017 bits 6-7 set, so no frame IRQ fires until the program writes $4017 with
        // both clear.
        frame_irq_enabled = 0xFF;

        {
            for( int i=0; i < 256; ++i )
                spr_ram[i] = 0;
            for( int i=0; i < 32; ++i )
                pal_ram[i] = 0;
        }
        System.arraycopy(zero_array, 0, sprite_hit, 0, 16);

        try{
            mapper.Reset();
        } catch (Exception e) {
            return -1;
        }

        // CPU reset should be performed after the mapper is reset!!
        Y = 0;
        X = 0;
        A = 0;
        // S=255 puts the stack top at $01FF; P=0x26 sets the unused bit, interrupt disable and
        // zero.
        S = 255;
        P = 0x26;
        // The vector is read through mem_read, so it comes from whichever page the mapper placed
        // in slot 7.
        PC = mem_read( 0xFFFC ) | (mem_read( 0xFFFD ) << 8);
        int_pending = 0;
        // Starting 6 cycles in debt makes the first CPU slice run six cycles short.
        cycles_pending = -6;
        audio.initRegisters();
        return 0;
    }



    // スレッド実行
    public final void run() {
        // Apart from REQUEST_SLEEP, each pass serves at most one request and then emulates exactly
        // one frame, so requests take effect at frame boundaries; one posted during a frame waits
        // for the next pass.
        for(;;){
            switch( request ){
            case REQUEST_SLEEP:
                continue;
            // The result of reset() is ignored here; the frame runs even if the mapper reset
            // failed.
            case REQUEST_RESET:
                reset();
                break;

            // The field is set back to REQUEST_START before returning, so it no longer reads STOP
            // once the thread has ended.
            case REQUEST_STOP:
                request = REQUEST_START;
                return;

            // Loads state slot param from the file named by gui.getSaveFile; a null stream skips
            // loading. Any exception, including a truncated file, shows an alert and resets,
            // because state_load may have replaced only part of the machine.
            case REQUEST_LOAD: {
                SDbinding file = null;
                try {
                    file = new SDbinding();
                    DataInputStream fin = file.openDataInputStream( gui.getSaveFile(param) );
                    if( fin!=null ){
                        state_load(fin);
                    }
                } catch( Exception e ) {
                    // 途中で止まったステートでは続けない
                    gui.alert("ファイル読込みに失敗しました。");
                    reset();
                } finally {
                    file.close();
                }
                break;
            }

            // Writes state slot param; IOException is swallowed, so a failed save shows no
            // message.
            case REQUEST_SAVE: {
                SDbinding file = null;
                try{
                    file = new SDbinding();
                    DataOutputStream fos = file.openDataOutputStream( gui.getSaveFile(param) );
                    if( fos!=null ){
                        state_save(fos);
                        fos.flush();
                    }
                } catch( IOException e ) {
                } finally {
                    file.close();
                }
                break;
            }

            // Disk side changes go to the mapper and are ignored for cartridges.
            case REQUEST_CHDISK:
                if(disk_system){
                    mapper.SetDiskSide((byte)param);
                }
                break;

            case REQUEST_WRDISK:
                if(disk_system){
                    SDbinding file = null;
                    try {
                        // The file name is param+1 left-padded with zeros to seven characters:
                        // param 0 gives 001.NES and param 11 gives 012.NES.
                        String s = (param+1)+".NES";
                        while(s.length()<7) s = "0"+s;
                        file = new SDbinding();
                        DataOutputStream fos = file.openDataOutputStream(s);
                        if(fos!=null){
                            save_disk_image(fos);
                            fos.flush();
                        }
                    } catch( IOException e ){
                    } finally {
                        file.close();
                    }
                }
                break;

            default:
            }

            // Cleared after serving so the request is not repeated; the frame below then runs for
            // every request except STOP and SLEEP.
            request = REQUEST_START;

            // Any Throwable inside the frame, including errors from the mapper or canvas, is
            // caught and dropped, abandoning the rest of that frame; the next pass starts a new
            // frame from the current state.
            try {

                // y tracks scanline_num and is what sprite Y coordinates are compared against.
                int y = 0;
                boolean scanline_in_range;
                // With background or sprites on, the whole latch is copied to loopy_v at frame
                // start, so scroll writes made during vertical blank take effect here.
                if ((PPU_R1 & 0x18)!=0) loopy_v = loopy_t;
                // startFrame decides whether this frame is drawn; when it is false, drawing into
                // line_buf is skipped but CPU time, mapper calls and scroll updates still run for
                // every line.
                scanline_in_range = gui.startFrame();	//描画範囲判定
                // ライン毎にレンダリング
                for (int scanline_num=0; scanline_num < 240; scanline_num++) {
                    // Normal timing runs a whole line of CPU cycles and the mapper's HSync before
                    // the line is drawn. Per-tile mode instead spends 2 cycles before each of 32
                    // tiles, then 36, HSync and 14 after the line: 64+36+14 = 114 when the
                    // background is drawn, 100+14 = 114 on frames not drawn, and 36+14 on drawn
                    // lines without background.
                    if (BANKSWITCH_PER_TILE == false) {
                        cpu_emulate_CPU_cycles(CYCLE_PER_LINE);
                        mapper.HSync(scanline_num);
                    }

                    // If either the background or sprites are display this scanline...
                    if ((PPU_R1 & 0x18)!=0) {

                        //Update loopy_v
                        loopy_v = (loopy_v&0xFBE0)|(loopy_t&0x041F);//nametable0反映

                        // The line just above copies coarse X and the horizontal nametable bit
                        // (mask 0x041F) from loopy_t into loopy_v while keeping the vertical bits.
                        // From here on only drawing depends on scanline_in_range; the scroll
                        // advance at the end of the line runs either way.
                        if( scanline_in_range ){
                            //バックグランドの描画
                            if( (PPU_R1&0x08)==0 ) {
                                // Background off: the line starts as all colour 0, so sprites are
                                // drawn over an empty line.
                                System.arraycopy(zero_array,0,line_buf,0,256+16);
                            } else {
                                int bg_pattern_addr = bg_pattern_table_addr;
                                int pp = loopy_v;
                                byte[][] bg_patdirty = patdirty;
                                int[][] bg_patpix = patpix;
                                boolean latch = latch_mapper;
                                boolean exgfx = exgfx_mapper;
                                byte[] lbuf = line_buf;
                                // 名前テーブルの選択
                                int tx = pp & 0x1f;
                                int ty = (pp & 0x3e0) >> 5;
                                int ntn = ((pp & 0xC00) >> 10);

                                byte[] nt = ppu_map[8+ntn];

                                int offsetNt = pp & 0x3ff;
                                // Attribute byte of the 4x4-tile block is 0x3C0 + (ty/4)*8 + tx/4,
                                // e.g. ty=13 and tx=22 give 0x3C0+24+5 = 0x3DD. st0|st1 picks the
                                // 2-bit quadrant: bit 1 of ty adds shift 4 and bit 1 of tx adds
                                // shift 2.
                                int offsetAt = 0x3c0+((ty&0x1c)<<1)+(tx>>2);
                                int st0 = (ty&2)<<1;
                                int st1 = (tx&2);
                                // Moves the chosen quadrant to bits 2-3: attribute 0xB4 with shift
                                // 4 gives (0x2D0>>4)&0xC = 0xC, palette 3.
                                int lastp = ((nt[offsetAt]&0xff)<<2)>>(st0|st1)&0xC;
                                int count = 0;
                                // Fine Y (bits 12-14) picks the row within each tile.
                                int y_fine = (pp & 0x7000) >> 12;

                                // 33 tiles (264 pixels) cover the 256 visible pixels at any fine X
                                // offset from 0 to 7.
                                for (int x = 0; x < 33; x++) {	//タイルの描画(1行分)

                                    // Per-tile mode gives the CPU 2 cycles before each of the
                                    // first 32 tiles, so CPU writes made between tiles take effect
                                    // from the next tile.
                                    if (BANKSWITCH_PER_TILE) {
                                        if(x!=32)cpu_emulate_CPU_cycles(2);
                                    }
                                    if( exgfx ){
                                        int tmp = mapper.PPU_Latch_RenderScreen(1,offsetNt&0x3ff);
                                        if( tmp != 0 ) lastp = tmp;
                                    }

                                    // Pattern address is table base + tile*16 + fine Y; base
                                    // 0x1000, tile 0x41 and fine Y 3 give 0x1413.
                                    int pix = bg_pattern_addr + ((nt[offsetNt]&0xff)<<4)+y_fine;

                                    // From 0x1413: ptidx = 0x141 (tile 321 of 512), pt = 5 (1KB
                                    // slot) and idx = (321&63)*8 = 8, so the row read is
                                    // patpix[5][8+3].
                                    int ptidx = (pix >> 4) & 0x1ff;
                                    int pt = ptidx >> 6;
                                    int idx = (ptidx & 63) <<3;
                                    int p0, p1, j;

                                    // Get the 8 pixels for this vertical line
                                    // of the pattern.
                                    if(bg_patdirty[pt][ptidx&63] == 0){
                                        // A tile flagged 0 has all eight rows decoded here, with
                                        // the same packing as loadROM; ROM slots point at the
                                        // all-ones row and are skipped.
                                        int base = idx<<1;
                                        for (j = 0; j < 8; ++j) {
                                            p0 = ppu_map[pt][base+j] & 0xFF; //下位ビット
                                            p1 = ppu_map[pt][base+j+8]& 0xFF;//上位ビット
                                            p0 = (p0&0x01)<<28| (p1&0x01)<<29|
                                            (p0&0x02)<<23| (p1&0x02)<<24|
                                            (p0&0x04)<<18| (p1&0x04)<<19|
                                            (p0&0x08)<<13| (p1&0x08)<<14|
                                            (p0&0x10)<<8 | (p1&0x10)<<9 |
                                            (p0&0x20)<<3 | (p1&0x20)<<4 |
                                            (p0&0x40)>>2 | (p1&0x40)>>1 |
                                            (p0&0x80)>>7 | (p1&0x80)>>6 ;
                                            bg_patpix[pt][idx+j] = p0|((p0+0x77777777 )^0x44444444)&(0xcccccccc);
                                        }
                                        // Marks the tile decoded until a $2007 write clears it
                                        // again.
                                        bg_patdirty[pt][ptidx&63] = 1;
                                    }
                                    //行の描画
                                    int data = bg_patpix[pt][idx+y_fine];

                                    // Any address in tiles $FD or $FE of either table
                                    // (0x0FD0-0x0FEF or 0x1FD0-0x1FEF) is reported after this tile
                                    // was fetched, so a switch by the mapper affects later tiles.
                                    if( latch ){
                                        if((pix&0xfc0)==0xfc0 && ((pix&0xff0)==0xfd0||(pix&0xff0)==0xfe0))
                                            mapper.PPU_Latch_FDFE(pix);
                                    }

                                    // Setting the low two bits lets the AND keep each pixel's
                                    // colour; each step writes one pixel and shifts the next 4-bit
                                    // field down, left to right.
                                    lastp |= 0x03;
                                    lbuf[count++] = (byte)(lastp & data);
                                    data = data>>>4;
                                    lbuf[count++] = (byte)(lastp & data);
                                    data = data>>>4;
                                    lbuf[count++] = (byte)(lastp & data);
                                    data = data>>>4;
                                    lbuf[count++] = (byte)(lastp & data);
                                    data = data>>>4;
                                    lbuf[count++] = (byte)(lastp & data);
                                    data = data>>>4;
                                    lbuf[count++] = (byte)(lastp & data);
                                    data = data>>>4;
                                    lbuf[count++] = (byte)(lastp & data);
                                    data = data>>>4;
                                    lbuf[count++] = (byte)(lastp & data);

                                    // tx advances through the 32-tile row and offsetNt follows it
                                    // in the nametable.
                                    tx++;
                                    offsetNt++;
                                    //属性テーブル(2タイルに1回)
                                    if( (tx & 1) == 0){
                                        if( (tx & 0x03) == 0){
                                            //ビット1,0:左上,ビット3,2:右上,ビット5,4:左下,ビット7,6:右下
                                            if( (tx & 0x1f) == 0){	//次のnameTableへ
                                                tx = tx - 32;
                                                offsetAt -= 8;
                                                offsetNt -= 32;
                                                nt = ppu_map[8+(ntn^1)];
                                            }
                                            offsetAt++;	//次の属性へ
                                        }
                                        // Same quadrant extraction as before the loop, using bit 1
                                        // of the new tx.
                                        lastp = ((nt[offsetAt]&0xff)<<2)>>(st0|tx&2)&0xC;
                                    }
                                }
                                // タイルの描画終わり
                            }
                            // バックグランドの描画終わり
                        }

                        if( (PPU_R1&0x10)!=0 ) {

                            // coloff starts from the current status, so a sprite-0 hit only adds
                            // bit 6; nothing here clears it, the last vertical-blank line does.
                            if( scanline_in_range ){
                                // Draw the sprites on this scanline...
                                int coloff = PPU_R2;
                                byte[] lbuf = line_buf;
                                int[] sram = spr_ram;
                                int lx = loopy_x;
                                boolean latch = latch_mapper;
                                byte[][] spr_patdirty = patdirty;
                                int[][] spr_patpix = patpix;
                                int sprite_limit = 0;	  //スプライト個数制限
                                // $2000 bit 5 selects 8x16 sprites.
                                final int sprite_height = (PPU_R0 & 0x20) != 0 ? 16 : 8;

                                // The mapper is told once per line that sprite fetching starts.
                                if (exgfx_mapper) mapper.PPU_Latch_RenderScreen(0,0);

                                // Walking from sprite 63 down to 0 lets lower-numbered sprites
                                // overwrite higher ones, so sprite 0 ends on top.
                                for (int n = 63; n >= 0; --n) {
                                    // Is this sprite on this scanline?
                                    int m = n << 2;
                                    int k = y - (sram[m]+1);
                                    if( k<0 || k>=sprite_height) continue;
                                    // Every sprite on the line is drawn; the count only feeds the
                                    // overflow flag.
                                    sprite_limit++;

                                    int sfTileIndex = sram[m+1];
                                    int sfAtr = sram[m+2];
                                    int row = k;
                                    // line_buf is offset by the fine X scroll, so sprite x
                                    // positions add loopy_x to stay aligned with the background.
                                    int xpos = sram[m + 3] + lx;
                                    // Vertical flip mirrors the row over the full sprite height,
                                    // so 8x16 sprites flip across both tiles.
                                    if ((sfAtr&0x80) != 0) row = sprite_height - 1 - row;

                                    if ( latch) {
                                        int active = sfTileIndex<<4;
                                        if( (active&0xfc0)==0xfc0 && ((active&0xff0)==0xfd0||(active&0xff0)==0xfe0))
                                            mapper.PPU_Latch_FDFE(active);
                                    }

                                    // Odd tile 0x41 in 8x16 mode uses tile 0x140 for rows 0-7 and
                                    // 0x141 for rows 8-15 of the second table; even 0x40 uses 0x40
                                    // and 0x41 of the first.
                                    if (sprite_height == 16) {
                                        // 8x16 Sprite Handling.
                                        // The bottom bit of the tile number selects the pattern table,
                                        // the lower half uses the next tile.
                                        if ((sfTileIndex & 1)!=0) {
                                            sfTileIndex += 256;
                                            if( row<8 ){
                                                sfTileIndex--;
                                            }
                                        } else if (row>=8) {
                                            sfTileIndex++;
                                        }
                                    } else {
                                        // 8x8 sprites, so the sprite pattern table addr selects the page.
                                        sfTileIndex += spr_pattern_table_addr>>4;
                                    }

                                    // Same split as the background: 1KB slot and first row of the
                                    // tile in that slot's cache; row&7 below then picks the row
                                    // within the chosen 8x8 tile.
                                    int pt = sfTileIndex >> 6;
                                    int idx = (sfTileIndex & 63) <<3;		//*8

                                    // Get the 8 pixels for this vertical line
                                    // of the pattern.
                                    if( spr_patdirty[pt][sfTileIndex&63] == 0){
                                        // Lazy decode identical to the background path, sharing
                                        // the same cache and flags.
                                        int base = idx<<1;
                                        for (int j = 0; j < 8; ++j) {
                                            int p0 = ppu_map[pt][base+j] & 0xFF; //下位ビット
                                            int p1 = ppu_map[pt][base+j+8]& 0xFF;//上位ビット
                                            p0 = (p0&0x01)<<28| (p1&0x01)<<29|
                                            (p0&0x02)<<23| (p1&0x02)<<24|
                                            (p0&0x04)<<18| (p1&0x04)<<19|
                                            (p0&0x08)<<13| (p1&0x08)<<14|
                                            (p0&0x10)<<8 | (p1&0x10)<<9 |
                                            (p0&0x20)<<3 | (p1&0x20)<<4 |
                                            (p0&0x40)>>2 | (p1&0x40)>>1 |
                                            (p0&0x80)>>7 | (p1&0x80)>>6 ;
                                            spr_patpix[pt][idx+j] = p0|((p0+0x77777777 )^0x44444444)&(0xcccccccc);
                                        }
                                        spr_patdirty[pt][sfTileIndex&63] = 1;
                                    }
                                    //行の データ取得
                                    int data = spr_patpix[pt][idx+(row&7)];

                                    // Sprite colours use palette entries 0x10-0x1F: attribute bits
                                    // 0-1 choose the group of four and the pixel's 2-bit colour is
                                    // ORed in.
                                    int color = ((sfAtr&3)<<2)|0x10;		//属性セット0-3bit

                                    // Check to see if this is a sprite-0 hit.
                                    if (n == 0)
                                    {
                                        // For sprite 0 a hit is recorded when its row has any
                                        // opaque pixel and any of the eight line_buf bytes under
                                        // it is nonzero, from background or from sprites drawn
                                        // before it; the per-row result is kept for frames that
                                        // are not drawn.
                                        sprite_hit[k] = 0;
                                        if(data!=0){
                                            for (int xx = 0; xx < 8; xx++) {
                                                if (lbuf[xpos+xx] != 0) {
                                                    coloff |= 0x40;
                                                    sprite_hit[k] = 1;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Draw the sprite to the line buffer.
                                    int pix;
                                    // Attribute bit 5 puts the sprite behind the background: a
                                    // pixel is written only where line_buf is still 0. Bit 6 flips
                                    // horizontally by taking fields from the top nibble first.
                                    if ((sfAtr&0x20) != 0) {
                                        // behind the background
                                        if ((sfAtr&0x40) != 0) {
                                            // flip horizontal
                                            if( (pix = data>>28&3) != 0 && lbuf[xpos]==0 ) lbuf[xpos]=(byte)(color|pix);
                                            if( (pix = data>>24&3) != 0 && lbuf[xpos+1]==0 ) lbuf[xpos+1]=(byte)(color|pix);
                                            if( (pix = data>>20&3) != 0 && lbuf[xpos+2]==0 ) lbuf[xpos+2]=(byte)(color|pix);
                                            if( (pix = data>>16&3) != 0 && lbuf[xpos+3]==0 ) lbuf[xpos+3]=(byte)(color|pix);
                                            if( (pix = data>>12&3) != 0 && lbuf[xpos+4]==0 ) lbuf[xpos+4]=(byte)(color|pix);
                                            if( (pix = data>> 8&3) != 0 && lbuf[xpos+5]==0 ) lbuf[xpos+5]=(byte)(color|pix);
                                            if( (pix = data>> 4&3) != 0 && lbuf[xpos+6]==0 ) lbuf[xpos+6]=(byte)(color|pix);
                                            if( (pix = data&3) != 0 && lbuf[xpos+7]==0 ) lbuf[xpos+7]=(byte)(color|pix);
                                        } else {
                                            if( (pix = data&3) != 0 && lbuf[xpos]==0 ) lbuf[xpos]=(byte)(color|pix);
                                            if( (pix = data>> 4&3) != 0 && lbuf[xpos+1]==0 ) lbuf[xpos+1]=(byte)(color|pix);
                                            if( (pix = data>> 8&3) != 0 && lbuf[xpos+2]==0 ) lbuf[xpos+2]=(byte)(color|pix);
                                            if( (pix = data>>12&3) != 0 && lbuf[xpos+3]==0 ) lbuf[xpos+3]=(byte)(color|pix);
                                            if( (pix = data>>16&3) != 0 && lbuf[xpos+4]==0 ) lbuf[xpos+4]=(byte)(color|pix);
                                            if( (pix = data>>20&3) != 0 && lbuf[xpos+5]==0 ) lbuf[xpos+5]=(byte)(color|pix);
                                            if( (pix = data>>24&3) != 0 && lbuf[xpos+6]==0 ) lbuf[xpos+6]=(byte)(color|pix);
                                            if( (pix = data>>28&3) != 0 && lbuf[xpos+7]==0 ) lbuf[xpos+7]=(byte)(color|pix);
                                        }
                                    } else if ((sfAtr&0x40) != 0) {
                                        // flip horizontal
                                        if( (pix = data>>28&3) != 0 ) lbuf[xpos]=(byte)(color|pix);
                                        // In front of the background, here and in the unflipped
                                        // block below, every opaque pixel overwrites what is
                                        // already there.
                                        if( (pix = data>>24&3) != 0 ) lbuf[xpos+1]=(byte)(color|pix);
                                        if( (pix = data>>20&3) != 0 ) lbuf[xpos+2]=(byte)(color|pix);
                                        if( (pix = data>>16&3) != 0 ) lbuf[xpos+3]=(byte)(color|pix);
                                        if( (pix = data>>12&3) != 0 ) lbuf[xpos+4]=(byte)(color|pix);
                                        if( (pix = data>> 8&3) != 0 ) lbuf[xpos+5]=(byte)(color|pix);
                                        if( (pix = data>> 4&3) != 0 ) lbuf[xpos+6]=(byte)(color|pix);
                                        if( (pix = data&3) != 0 ) lbuf[xpos+7]=(byte)(color|pix);
                                    } else {
                                        if( (pix = data&3) != 0 ) lbuf[xpos]=(byte)(color|pix);
                                        if( (pix = data>> 4&3) != 0 ) lbuf[xpos+1]=(byte)(color|pix);
                                        if( (pix = data>> 8&3) != 0 ) lbuf[xpos+2]=(byte)(color|pix);
                                        if( (pix = data>>12&3) != 0 ) lbuf[xpos+3]=(byte)(color|pix);
                                        if( (pix = data>>16&3) != 0 ) lbuf[xpos+4]=(byte)(color|pix);
                                        if( (pix = data>>20&3) != 0 ) lbuf[xpos+5]=(byte)(color|pix);
                                        if( (pix = data>>24&3) != 0 ) lbuf[xpos+6]=(byte)(color|pix);
                                        if( (pix = data>>28&3) != 0 ) lbuf[xpos+7]=(byte)(color|pix);
                                    }
                                }

                                // Stores the status with any sprite-0 hit; the next statement sets
                                // bit 5 for eight or more sprites on this line and clears it
                                // otherwise.
                                PPU_R2 = coloff;

                                // Set the number-of-sprites-on-one-scanline flag..
                                if (sprite_limit >= 8) PPU_R2 |= 0x20;  else PPU_R2 &= 0xdf;
                            } else {
                                // <Sprite-0 quickcheck>
                                final int sprite_height = (PPU_R0 & 0x20) != 0 ? 16:8;
                                // On frames that are not drawn, the hit flag comes from the
                                // sprite_hit row recorded on the last drawn frame, so code waiting
                                // for the flag still sees it.
                                int k = y - (spr_ram[0]+1);
                                if(k>=0 && k<sprite_height && (sprite_hit[k]!=0)){
                                    PPU_R2 |= 0x40;
                                }
                            }
                        }

                        // Advance the fine/coarse Y scroll in loopy_v
                        if ((loopy_v & 0x7000) == 0x7000) {
                            // Fine Y was 7: it wraps to 0 and coarse Y advances, where row 29
                            // wraps to 0 and flips the vertical nametable bit 0x800, and row 31
                            // wraps to 0 without flipping; e.g. 0x73A0 becomes 0x0800. Below fine
                            // 7, fine Y just grows by one.
                            loopy_v &= 0x8FFF;
                            if ((loopy_v & 0x3e0) == 0x3a0 ) {
                                loopy_v = (loopy_v ^ 0x800) & 0xFC1F;
                            } else if ((loopy_v & 0x3e0) == 0x3e0) {
                                loopy_v &= 0xFC1F;
                            }else{
                                loopy_v += 0x20;
                            }
                        } else {
                            loopy_v += 0x1000;
                        }
                    } else if (scanline_in_range) {
                        // 背景もスプライトも OFF のラインは背景色
                        System.arraycopy(zero_array,0,line_buf,0,256+16);
                    }
                    if (scanline_in_range && y >= 8 && y < 232) {
                        gui.setPixels(y,line_buf,loopy_x);
                    }
                    y++;
                    // In per-tile mode the line's remaining cycles and HSync come after drawing,
                    // split around HSync.
                    if (BANKSWITCH_PER_TILE) {
                        if (scanline_in_range ) {
                            cpu_emulate_CPU_cycles(36);
                        } else {
                            cpu_emulate_CPU_cycles(100);
                        }
                        mapper.HSync(scanline_num);
                        cpu_emulate_CPU_cycles(14);
                        // Scanline 0 additionally gets 100+14 cycles and a second HSync in
                        // per-tile mode.
                        if (scanline_num == 0) {
                            cpu_emulate_CPU_cycles(100);
                            mapper.HSync(scanline_num);
                            cpu_emulate_CPU_cycles(14);
                        }
                    }
                }


                // Frame IRQ
                if( (frame_irq_enabled & 0xC0) ==0){
                    if( (P&0x04)==0){
                        P &= ~0x10;
                        RAM[S+0x100] = (byte)(PC >> 8);
                        S = (S-1) & 0xFF;
                        RAM[S+0x100] = (byte)(PC);
                        S = (S-1) & 0xFF;
                        RAM[S+0x100] = (byte)P;
                        S = (S-1) & 0xFF;
                        PC = mem_read(0xFFFE) | (mem_read(0xFFFF) << 8);
                        P |= 0x04;
                        // The seven interrupt cycles are charged to the next interpreter call
                        // through cycles_pending.
                        cycles_pending-=7;
                    } else {
                        int_pending = 1;
                    }
                }
                for (int scanline_num = 240; scanline_num <= 261 ; ++scanline_num) {
                    // Mask 0x3F clears both VBLANK (bit 7) and sprite-0 hit (bit 6) before the
                    // next frame.
                    if (scanline_num == 261) PPU_R2 &=0x3F;
                    // On scanline 241 VBLANK is set and VSync called first, then CYCLES_BEFORE_NMI
                    // cycles run, so code running in that short slice sees the flag before the
                    // NMI.
                    if (scanline_num == 241) {
                        PPU_R2 |= 0x80;
                        /* Here's our VSYNC */
                        mapper.VSync();
                        cpu_emulate_CPU_cycles(CYCLES_BEFORE_NMI);

                        // Time for an NMI?
                        if (( PPU_R0&0x80)!=0) {
                            P &= ~0x10;
                            RAM[S+0x100] = (byte)(PC >> 8);
                            S = (S-1) & 0xFF;
                            RAM[S+0x100] = (byte)(PC);
                            S = (S-1) & 0xFF;
                            RAM[S+0x100] = (byte)P;
                            S = (S-1) & 0xFF;
                            PC = mem_read(0xFFFA) | (mem_read(0xFFFB) << 8);
                            P |= 0x04;
                            cycles_pending-=7;
                        }
                        // The line's remaining cycles run after the NMI, keeping the total at
                        // CYCLE_PER_LINE.
                        cpu_emulate_CPU_cycles(CYCLE_PER_LINE - CYCLES_BEFORE_NMI);
                        mapper.HSync(scanline_num);
                    } else {
                        cpu_emulate_CPU_cycles(CYCLE_PER_LINE);
                        mapper.HSync(scanline_num);
                    }
                }
                // Audio is serviced once per emulated frame.
                audio.audioBufferHandler();

                if( scanline_in_range ) gui.endFrame();
            } catch(Throwable e){}
        }
    }



    // ステートのロード、セーブ

    private final void state_save(DataOutputStream fos) throws java.io.IOException {
        // Writes a fixed-order binary layout that state_load reads back field for field, so any
        // change here needs the same change there. Program slots 4-7 are stored as ROM page
        // indexes; disk images store the disk side followed by three -1 placeholders instead.
        fos.write(RAM);
        if( !disk_system ){
            for(int i=4; i<8; i++ ){
                // get_index compares array identity, so a slot yields an index only when it points
                // at one of the ROM pages, and -1 otherwise.
                fos.writeInt(get_index( cpu_map[i], ROM ));
            }
        } else {
            fos.writeInt(mapper.GetDiskSide()&0xFF);
            for(int i=5; i<8; i++){
                fos.writeInt( -1);
            }
        }

        // Save CPU state
        {
            fos.writeInt(cycles_pending);
            fos.writeInt(A);
            fos.writeInt(X);
            fos.writeInt(Y);
            fos.writeInt(S);
            fos.writeInt(PC);
            fos.writeInt(P);
        }

        // VRAM contents and the PPU bank mapping
        for(int i=0; i<12; i++) fos.write(VRAM[i]);

        // Each PPU slot is saved as (true, VROM page) or (false, VRAM page), found by identity; a
        // slot on the dummy page is saved as (false, -1).
        for(int i=0, j; i<12; i++ ){
            if( (j = get_index(ppu_map[i], VROM)) != -1 ){
                fos.writeBoolean(true);
                fos.writeInt(j);
            } else {
                fos.writeBoolean(false);
                fos.writeInt(get_index(ppu_map[i], VRAM));
            }
        }

        // PPU
        {
            // spr_ram and pal_ram entries are written as ints, four bytes each.
            for( int i=0; i<spr_ram.length; i++ ) fos.writeInt(spr_ram[i]);
            for( int i=0; i<pal_ram.length; i++ ) fos.writeInt(pal_ram[i]);

            fos.writeInt(PPU_R0);
            fos.writeInt(PPU_R1);
            fos.writeInt(PPU_R2);
            fos.writeInt(bg_pattern_table_addr);
            fos.writeInt(spr_pattern_table_addr);
            fos.writeInt(ppu_addr_inc);
            fos.writeBoolean(toggle_2005_2006);
            fos.writeInt(loopy_t);
            fos.writeInt(loopy_v);
            fos.writeInt(loopy_x);
            fos.writeInt(spr_ram_rw_ptr);
            fos.writeInt(read_2007_buffer);
            fos.writeInt(frame_irq_enabled);
        }

        // SRAM is written at its full SRAM_SIZE, so a state only loads into a machine whose SRAM
        // has the same size.
        fos.write(SRAM);
        // For disk images the first 0x2000 bytes of CPU slots 3-6 are also saved.
        if( disk_system ){
            for(int i=3; i<=6; i++ ){
                fos.write(cpu_map[i],0,0x2000);
            }
        }

        // Mapper state comes last, after all core state.
        mapper.StateSave(fos);
    }

    /**
     * Reads the layout written by state_save in the same order; stored page indexes are used
     * directly, so the state must come from the same loaded image.
     */
    private final void state_load(DataInputStream fis) throws java.io.IOException {
        int i,j;
        fis.readFully(RAM);
        if( !disk_system ){

            for(i=4; i<8; i++ ){
                cpu_map[i] = ROM[fis.readInt()];
            }
        } else {
            // Disk states carry the side in the first int; the three placeholders are read and
            // dropped.
            mapper.SetDiskSide((byte)fis.readInt());
            for(i=5; i<8; i++) fis.readInt();
        }

        // Load CPU state
        {
            cycles_pending = fis.readInt();
            A = fis.readInt();
            X = fis.readInt();
            Y = fis.readInt();
            S = fis.readInt();
            PC = fis.readInt();
            P = fis.readInt();
        }
        boolean isVrom;
        // All twelve VRAM pages are restored before the slot table, so the rebinding below points
        // at restored contents.
        for(i=0; i<12; i++) fis.readFully(VRAM[i]);
        for( i=0; i<12; i++ ){
            isVrom = fis.readBoolean();
            j = fis.readInt();

            // ROM pages bring their pre-decoded cache and the all-ones flag row, VRAM pages their
            // own cache and flag row, keeping ppu_map, patpix and patdirty consistent.
            if( isVrom ){
                ppu_map[i] = VROM[j];
                if( i<8 ){
                    patpix[i] = VROM_CACHE[j];
                    patdirty[i] = CACHE_HIT[8];
                }
            } else {
                ppu_map[i] = VRAM[j];
                if( i<8 ){
                    patpix[i] = VRAM_CACHE[j];
                    patdirty[i] = CACHE_HIT[j];
                }
            }
        }

        // Load PPU State
        {
            int c;
            for( i=0; i<spr_ram.length; i++) spr_ram[i] = fis.readInt();
            // Each palette entry is also pushed to the canvas so its colours match the restored
            // palette.
            for( i=0; i<pal_ram.length; i++ ){
                c = fis.readInt();
                pal_ram[i] = c;
                gui.setPalette( i, c );
            }
            PPU_R0 = fis.readInt();
            PPU_R1 = fis.readInt();
            PPU_R2 = fis.readInt();
            bg_pattern_table_addr = fis.readInt();
            spr_pattern_table_addr = fis.readInt();
            ppu_addr_inc = fis.readInt();
            toggle_2005_2006 = fis.readBoolean();
            loopy_t = fis.readInt();
            loopy_v = fis.readInt();
            loopy_x = fis.readInt();
            spr_ram_rw_ptr = fis.readInt();
            read_2007_buffer = fis.readInt();
            // Marks every VRAM tile for re-decoding because the VRAM contents were replaced; entry
            // 64, the write-enable flag, keeps its value.
            for(i=0; i<8; i++){
                System.arraycopy(zero_array, 0, CACHE_HIT[i], 0, 64);
            }
            frame_irq_enabled = fis.readInt();
        }

        fis.readFully(SRAM);
        if( disk_system ){
            // Restores disk RAM slots 3-6, then refreshes each slot's two lookahead bytes from the
            // next slot, as cpu_set_bank does.
            for(i=3; i<=6; i++ ) fis.readFully(cpu_map[i],0,0x2000);
            for(i=3; i<6; i++ ){
                cpu_map[i][8192] = cpu_map[i+1][0];
                cpu_map[i][8193] = cpu_map[i+1][1];
            }
        }
        // Mapper state is read last, matching the save order.
        mapper.StateLoad(fis);
    }

    /**
     * Posts a request for the run() thread; a second call before run() reads the field replaces
     * the first.
     */
    public final void request( int r, int p ){
        param = p;
        request = r;
    }
    /**
     * Returns the index of the array in b2d that is the same object as b, or -1 when none matches
     * or b2d is null; contents are not compared.
     */
    private final int get_index(byte[] b, byte[][] b2d){
        if( b2d==null ) return -1;
        for(int i=0; i<b2d.length; i++ ) if( b==b2d[i] ) return i;
        return -1;
    }

    // CPUからのメモリ読み込み
    private final int mem_read(final int address){

        // Dispatches on the 8KB region: 0 RAM, 1 PPU registers, 2 APU, joypads and the low mapper
        // range, 3 SRAM after notifying the mapper, 4-7 the mapped program pages.
        switch (address>>13) {
        case 0:
            // Only 2KB of RAM exist, so $0800-$1FFF mirror it: $1A05 reads RAM[0x205].
            return RAM[address&0x7FF]&0xFF;
        case 1:
            // PPU registers repeat every 8 bytes across $2000-$3FFF.
            switch (address & 0x7) {

                // Returns the last value written to $2001.
                case 1:
                    // PPU
                    return PPU_R1;

                // Returns the old status, then clears VBLANK and resets the $2005/$2006 write
                // toggle.
                case 2: {
                    toggle_2005_2006 = false;
                    int old = PPU_R2;
                    PPU_R2 &= 0x7F;	// Clear VBLANK flag on read
                    return old;
                }

                case 3:
                    // SPR-RAM Read Address
                    return spr_ram_rw_ptr;

                // Reads one sprite byte and advances the pointer, wrapping after 255.
                case 4: {
                    int old = spr_ram[spr_ram_rw_ptr];
                    spr_ram_rw_ptr = (spr_ram_rw_ptr+1)&0xff;
                    return old;
                }

                case 7: {
                    // VRAM R/W Data
                    // In general (except PALRAM case), cached result from the last read is
                    // returned.
                    int vaddr = loopy_v & 0x3FFF;
                    // The address is captured before loopy_v moves by 1 or 32; reads at $3000 and
                    // above return palette data at once, others return the buffered byte and
                    // refill the buffer, so reading $2400 returns the previous read's byte and
                    // buffers ppu_map[9][0].
                    loopy_v += ppu_addr_inc;
                    loopy_v &= 0xffff;
                    if (vaddr >= 0x3000 ) return pal_ram[vaddr&0x1F];
                    int old = read_2007_buffer;
                    read_2007_buffer = ppu_map[vaddr>>10][vaddr&0x3FF]&0xFF;
                    return old;
                }
                default:
                    return 0;
            }

        case 2:
            // $4018-$5FFF belongs to the mapper; below that the low five bits select the register.
            if (address >= 0x4018) {
                return mapper.MemoryReadLow(address);
            }
            // APU
            switch (address&0x1f) {
                // Bit 6 is added to the APU status while the frame IRQ is enabled by $4017.
                case 0x15:
                    if( (frame_irq_enabled & 0xC0) == 0x00 )
                        return 0x40 | audio.getApuStatus();
                    else return audio.getApuStatus();
                case 0x16: // Controller 1
                    return gui.readJoyPadBit();
                case 0x17: // Controller 2
                    return gui.readJoyPadBit2();
                default:
                    return 0;
            }
        // The mapper is notified, and the read then falls through to slot 3's array.
        case 3:
            // Battery Backed RAM Read
            mapper.MemoryReadSaveRAM(address);
        }
        // Slots 4-7, and slot 3 through the fall-through, read directly from the mapped page.
        return cpu_map[address>>13][address&0x1FFF]&0xFF;
    }
    /**
     * Write counterpart of mem_read with the same region split; writes to $8000-$FFFF go only to
     * mapper.MemoryWrite and do not touch the ROM arrays.
     */
    private final void mem_write(int address, int data){

        switch (address>>13) {
        case 0:
            // Same 2KB mirroring as reads.
            RAM[address&0x7FF] = (byte)data;
            return;

        case 1:
            switch (address & 0x7) {
                case 0: // $2000 -- basic PPU control
                    // $2000 = 0x94 gives background table 0x1000, sprite table 0, increment 32 and
                    // nametable 0; bit 7, the NMI enable, is read from PPU_R0 in run().
                    PPU_R0 = data;

                    // Compute bg/spr pattern table addresses
                    bg_pattern_table_addr = (data & 0x10)<<8;
                    spr_pattern_table_addr = (data & 8)<<9;

                    // Amount to increment VRAM_ADDR0 after access
                    ppu_addr_inc = (data & (1 << 2)) != 0 ? 32 : 1;

                    // Name table select in loopy_t
                    loopy_t = (loopy_t & 0xF3FF) | ((data & 3) << 10);

                    return;

                case 1:
                    // $2001
                    PPU_R1 = data;

                    return;

                // Register 2 is read only
                case 3:
                    // spriteRam addr
                    spr_ram_rw_ptr = data;
                    return;

                case 4: {
                    // $2004
                    spr_ram[spr_ram_rw_ptr] = data;
                    spr_ram_rw_ptr = (spr_ram_rw_ptr+1)&0xff;
                    return;
                }

                case 5:
                    // $2005 - scroll
                    if( (toggle_2005_2006 = !toggle_2005_2006) ){
                        // First write of the pair: bits 3-7 become coarse X in loopy_t bits 0-4
                        // and bits 0-2 become fine X in loopy_x.
                        loopy_t = (loopy_t &0xFFE0)|((data &0xF8)>>3);
                        loopy_x=data&0x7;
                    } else {
                        // Second write: $5D puts coarse Y 11 into bits 5-9 and fine Y 5 into bits
                        // 12-14; mask 0x8C1F keeps coarse X and the nametable bits.
                        loopy_t = (loopy_t &0x8C1F)|((data &0xF8)<<2)|((data &0x07)<<12);
                    }

                    return;

                case 6: {
                    // $2006 - VRAM address latch
                    if((toggle_2005_2006 = !toggle_2005_2006)) {
                        // First $2006 write: the low six data bits become address bits 8-13, and
                        // bit 14 is cleared.
                        loopy_t =  (loopy_t &0xff)  | ((data &0x3F) <<8) ;

                    } else {
                        // Second write: the low byte completes loopy_t, which is copied to loopy_v
                        // at once.
                        loopy_t = (loopy_t &0xFF00) | data;
                        loopy_v = loopy_t;
                    }

                    return;
                }

                case 7: {
                    // $2007 - VRAM data write
                    int ea = loopy_v & 0x3fff;

                    // The target address is taken before loopy_v advances by 1 or 32, as with
                    // reads.
                    loopy_v = (loopy_v+ppu_addr_inc) & 0xffff;
                    // Palette writes are masked to 6 bits; an address whose low nibble is 0
                    // ($3F00, $3F10, $3F20...) writes both entry 0 and 0x10, any other goes to
                    // entry ea&0x1F, e.g. $3F04 to entry 4.
                    if( ea >= 0x3F00 ){
                        data = data&0x3F;
                        if( (ea & 0xf) == 0 ){
                            pal_ram[0] = data;
                            gui.setPalette( 0, data );
                            pal_ram[0x10] = data;
                            gui.setPalette( 0x10, data );
                        } else {
                            int ea_tmp = ea&0x1f;
                            pal_ram[ea_tmp] = data;
                            gui.setPalette( ea_tmp, data );
                        }
                        return;
                    } else {
                        // Nametable writes: ea&0x2FFF folds $3000-$3EFF onto $2000-$2EFF, and >>10
                        // selects slot 8-11.
                        if( ea >= 0x2000 ){
                            // Name tables (mirrored down to $2000-$2FFF)
                            int mapping_tmp = ea & 0x2FFF;
                            ppu_map[mapping_tmp>>10][mapping_tmp&0x3FF] = (byte)data;
                        }
                        else if(!vram_write_protect && patdirty[ea>>10][64] == 0){
                            // Pattern writes happen only when no character ROM protection applies
                            // and the page's entry 64 is 0; they then mark the tile for
                            // re-decoding, e.g. ea=0x0A37 is slot 2, tile 0xA3&63 = 35.
                            ppu_map[ea>>10][ea&0x3FF] = (byte)data;
                            patdirty[ea>>10][(ea>>4)&63] = 0;
                        }
                        return;
                    }
                }

                default:
                    return;
            }

        case 2:

            if (address >= 0x4018){
                mapper.MemoryWriteLow(address, data);
                return;
            }
            // APU
            switch (address&0x1f) {
                // $4014 sprite DMA: page number data selects CPU slot data>>5 and offset
                // (data&0x1F)<<8, so $4014=0x02 copies RAM $0200-$02FF into spr_ram.
                case 0x14:
                    {
                    byte[] tmpram=cpu_map[data>>5];
                    int tmpad = (data&0x1f)<<8;
                    for(int p=0; p<256; p++ ) spr_ram[p] = tmpram[tmpad+p]&0xFF;
                    cycles_pending -= 514; //DMAで512+2CPU cycles消費する
                    }
                    return;

                // A write with bit 0 clear resets the joypad read sequence.
                case 0x16:
                    // Strobe controllers
                    if( (data & 1)==0 ) {
                        gui.resetJoyPad();
                    }
                    return;

                /* Sound registers */
                case 0x00: case 0x01: case 0x02: case 0x03:         // sq1
                // Sound and status registers $4000-$4013 and $4015 go to the audio object with the
                // full address.
                case 0x04: case 0x05: case 0x06: case 0x07:         // sq2
                case 0x08: case 0x09: case 0x0a: case 0x0b:         // tri
                case 0x0c: case 0x0d: case 0x0e: case 0x0f:         // noise
                case 0x10: case 0x11: case 0x12: case 0x13:         // dpcm
                case 0x15:                                          // status
                    audio.apuHandler(address,data);
                    return;

                // $4017 doubles as joypad 2 strobe and frame IRQ control; the whole byte is kept
                // for the tests in run() and in $4015 reads.
                case 0x17:
                    if( (data & 1) == 0 ) {
                        gui.resetJoyPad2();
                    }
                    frame_irq_enabled = data;
                    return;

                default:
                    return;
            }

        // SRAM writes go to the SRAM array itself rather than to whatever cpu_map slot 3 holds,
        // and then to the mapper.
        case 3:
            // Battery Backed RAM Write
            SRAM[address&0x1FFF] = (byte)data;
            mapper.MemoryWriteSaveRAM(address, data);
            return;
        default:
            // All writes to $8000-$FFFF go to the mapper; the ROM arrays are not written.
            mapper.MemoryWrite(address, data);
            return;
        }
    }

    // CPU
    public final void cpu_set_bank(int nSlot, int nBank)
    {
        // Only switch if there is a bank to switch to!
        if( num_16k_ROM_banks==0 ) return;
        // nBank wraps modulo the 8KB page count: with four 16KB banks (8 pages), nBank 10 maps
        // page 2. Nothing happens without program ROM, as with disk images.
        cpu_map[nSlot] = ROM[nBank % (num_16k_ROM_banks<<1)];
        // Copy the first two bytes of the following bank behind each bank
        if (nSlot > 4){
            // Refreshes the two spare bytes at 0x2000-0x2001 of the previous slot and of this slot
            // with the first two bytes of the following slot, so operand fetches running past a
            // page end read the next page; exceptions such as a neighbour slot still being null
            // are ignored.
            try{
                cpu_map[nSlot-1][8192] = cpu_map[nSlot][0];
                cpu_map[nSlot-1][8193] = cpu_map[nSlot][1];
            } catch ( Exception e ){}
        }
        if (nSlot < 7){
            try{
                cpu_map[nSlot][8192] = cpu_map[nSlot+1][0];
                cpu_map[nSlot][8193] = cpu_map[nSlot+1][1];
            } catch ( Exception e ){}
        }
    }

    public final void cpu_DoIRQ() {
        if( (P&0x04)==0){
            P &= ~0x10;
            RAM[S+0x100] = (byte)(PC >> 8);
            S = (S-1) & 0xFF;
            RAM[S+0x100] = (byte)(PC);
            S = (S-1) & 0xFF;
            RAM[S+0x100] = (byte)P;
            S = (S-1) & 0xFF;
            PC = mem_read(0xFFFE) | (mem_read(0xFFFF) << 8);
            P |= 0x04;
            cycles_pending -= 7;
        }
    }

    //
    // 6502 Emulation Core!
    //
    // Flags are kept unpacked: c = carry, v = overflow (bit 7),
    // nz = last result (bit 7 = negative, <= 0 means zero).
    private final void cpu_emulate_CPU_cycles( int total_cycle_count )
    {
        // Runs instructions until the budget is spent, working on local copies of the registers
        // and writing them back on exit.
        int a = A;
        int x = X;
        int y = Y;
        int s = S;
        int p = P;
        byte[] ram = RAM;
        byte[][] cpu_page = cpu_map;
        // Budget is the requested cycles plus the carried balance: after a $4014 DMA the balance
        // is -514, so a 114-cycle call starts at -400, runs no instruction and carries -400 into
        // the next call.
        int cycle_count = total_cycle_count + cycles_pending;
        cycles_pending = 0;
        int ea, b, tmp;

        if ( int_pending==1 && cycle_count >0 && (p&0x04)==0){
            // Do the IRQ here.
            p &= ~0x10;
            ram[s+0x100]= (byte)(PC >> 8);
            s = (s-1) & 0xFF;
            ram[s+0x100]= (byte)PC;
            s = (s-1) & 0xFF;
            ram[s+0x100]= (byte)p;
            s = (s-1) & 0xFF;
            PC = mem_read(0xFFFE) | (mem_read(0xFFFF) << 8);
            p |= 0x04;
            cycle_count-=7;
            int_pending = 0;
        }

        // Unpacks P: c is the carry bit, v keeps overflow in bit 7 (P bit 6 shifted left), and nz
        // keeps N in bit 7 and Z as nz<=0. P=0x02 gives nz=0x80000000 (zero); P=0x80 gives 0x82
        // (negative, not zero).
        int c = p&1;
        int v = p<<1;
        int nz = ((p&0x82)^2)|((p&2)<<30);

        // The outer loop repeats only after an ArrayIndexOutOfBoundsException: the handler sets PC
        // back to savepc, the start of the failing instruction, and page and pc are recomputed
        // from it.
        for(;;) {
            int page = PC >> 13;
            int pc = PC & 0x1FFF;
            int savepc = 0;
            try {
                while( cycle_count>0 ){
                    // fetch opcode & parameter from pc
                    savepc = pc;
                    byte[] cpu_page_tmp = cpu_page[page];
                    switch (cpu_page_tmp[pc++]&0xFF) {
                    case 0x00: // BRK
                        tmp = (page<<13) + pc + 1;
                        ram[s+0x100] = (byte)(tmp >> 8);
                        s = (s-1) & 0xFF;
                        ram[s+0x100] = (byte)tmp;
                        s = (s-1) & 0xFF;
                        // Packs flags: keeps bits 2-5 of p (I, D, B, unused), adds carry, overflow
                        // from v bit 7, N from nz bit 7 and Z when nz<=0.
                        p = p&0x3c | c | v>>1&0x40 | nz&0x80;
                        if (nz <= 0) p |= 2;
                        p |= 0x10;
                        ram[s+0x100] = (byte)p;
                        s = (s-1) & 0xFF;
                        ea = mem_read(0xFFFE) | (mem_read(0xFFFF) << 8);
                        cpu_page_tmp = cpu_page[page = ea>>13];
                        pc = ea & 0x1FFF;
                        p |= 4;
                        cycle_count -= 7;
                        break;
                    case 0x01: // ORA (zp,X)
                        // (zp,X): the pointer lives in zero page and is read straight from ram,
                        // with the index wrapping within 0-255.
                        tmp = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        a = nz = a | mem_read(ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8);
                        cycle_count -= 6;
                        break;
                    case 0x05: // ORA zp
                        // Zero-page operands bypass mem_read and access ram directly.
                        a = nz = a | ram[cpu_page_tmp[pc++]&0xFF]&0xFF;
                        cycle_count -= 3;
                        break;
                    case 0x06: // ASL zp
                        ea = cpu_page_tmp[pc++]&0xFF;
                        b = ram[ea]&0xFF;
                        // Shift results are masked to 8 bits into nz; carry takes the bit shifted
                        // out.
                        nz = b<<1&0xFF;
                        c = b>>7&1;
                        ram[ea] = (byte)nz;
                        cycle_count -= 5;
                        break;
                    case 0x08: // PHP
                        p = p&0x3c | c | v>>1&0x40 | nz&0x80;
                        if (nz <= 0) p |= 2;
                        // The pushed copy has B set, while p itself keeps B unchanged.
                        ram[s+0x100] = (byte)(p | 0x10);
                        s = (s-1) & 0xFF;
                        cycle_count -= 3;
                        break;
                    case 0x09: // ORA #
                        a = nz = a | cpu_page_tmp[pc++]&0xFF;
                        cycle_count -= 2;
                        break;
                    case 0x0A: // ASL A
                        nz = a<<1&0xFF;
                        c = a>>7&1;
                        a = nz;
                        cycle_count -= 2;
                        break;
                    case 0x0D: // ORA abs
                        // Absolute operands are little-endian: Java evaluates the left pc++ first,
                        // so it reads the low byte.
                        a = nz = a | mem_read(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8);
                        cycle_count -= 4;
                        break;
                    case 0x0E: // ASL abs
                        ea = cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8;
                        b = mem_read(ea);
                        nz = b<<1&0xFF;
                        c = b>>7&1;
                        mem_write(ea, nz);
                        cycle_count -= 6;
                        break;
                    case 0x10: { // BPL
                        byte rel = cpu_page_tmp[pc++];
                        // A taken branch costs 3 cycles plus one when pc+rel crosses a 256-byte
                        // boundary: low byte 0xF0 with rel +0x20 gives 0x110 (bit 8 set), and rel
                        // -0x20 from 0x10 gives -0x10, whose bit 8 is also set.
                        if ((nz & 0x80) == 0) {
                            if ((((pc&0xFF) + rel) & 0x100) != 0) cycle_count--;
                            pc += rel;
                            cycle_count -= 3;
                            break;
                        }
                        cycle_count -= 2;
                        break;
                    }
                    case 0x11: // ORA (zp),Y
                        tmp = cpu_page_tmp[pc++]&0xFF;
                        // (zp),Y adds Y to the 16-bit pointer; a low byte smaller than Y after the
                        // add means it carried into the high byte, costing one cycle: 0x12F0+0x20
                        // = 0x1310, and 0x10 < 0x20.
                        ea = ((ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        a = nz = a | mem_read(ea);
                        cycle_count -= 5;
                        break;
                    case 0x15: // ORA zp,X
                        a = nz = a | ram[(cpu_page_tmp[pc++]&0xFF)+x&0xFF]&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0x16: // ASL zp,X
                        ea = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        b = ram[ea]&0xFF;
                        nz = b<<1&0xFF;
                        c = b>>7&1;
                        ram[ea] = (byte)nz;
                        cycle_count -= 6;
                        break;
                    case 0x18: // CLC
                        c = 0;
                        cycle_count -= 2;
                        break;
                    case 0x19: // ORA abs,Y
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        a = nz = a | mem_read(ea);
                        cycle_count -= 4;
                        break;
                    case 0x1D: // ORA abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        a = nz = a | mem_read(ea);
                        cycle_count -= 4;
                        break;
                    case 0x1E: // ASL abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        b = mem_read(ea);
                        nz = b<<1&0xFF;
                        c = b>>7&1;
                        mem_write(ea, nz);
                        cycle_count -= 7;
                        break;
                    case 0x20: // JSR
                        ea = cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8;
                        // JSR pushes the return address - 1
                        tmp = (page<<13) + pc - 1;
                        // JSR pushes the address of its last operand byte (pc-1); RTS adds the 1
                        // back.
                        ram[s+0x100] = (byte)(tmp >> 8);
                        s = (s-1) & 0xFF;
                        ram[s+0x100] = (byte)tmp;
                        s = (s-1) & 0xFF;
                        cpu_page_tmp = cpu_page[page = ea>>13];
                        pc = ea & 0x1FFF;
                        cycle_count -= 6;
                        break;
                    case 0x21: // AND (zp,X)
                        tmp = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        a = nz = a & mem_read(ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8);
                        cycle_count -= 6;
                        break;
                    case 0x24: // BIT zp
                        // BIT: v takes memory bit 6 into bit 7 and nz keeps memory bit 7 for N;
                        // when A&M is 0, the high bits are set to make nz negative, meaning Z,
                        // without losing N.
                        nz = ram[cpu_page_tmp[pc++]&0xFF]&0xFF;
                        v = nz<<1;
                        if ((a & nz) == 0) nz |= 0xFFFFFE00;
                        cycle_count -= 3;
                        break;
                    case 0x25: // AND zp
                        a = nz = a & (ram[cpu_page_tmp[pc++]&0xFF]&0xFF);
                        cycle_count -= 3;
                        break;
                    case 0x26: // ROL zp
                        ea = cpu_page_tmp[pc++]&0xFF;
                        b = ram[ea]&0xFF;
                        nz = b<<1&0xFF | c;
                        c = b>>7&1;
                        ram[ea] = (byte)nz;
                        cycle_count -= 5;
                        break;
                    case 0x28: // PLP
                        s = (s+1) & 0xFF;
                        // PLP replaces every flag, then re-unpacks them as at entry.
                        p = ram[s+0x100]&0xFF;
                        c = p&1;
                        v = p<<1;
                        nz = ((p&0x82)^2)|((p&2)<<30);
                        cycle_count -= 4;
                        break;
                    case 0x29: // AND #
                        a = nz = a & (cpu_page_tmp[pc++]&0xFF);
                        cycle_count -= 2;
                        break;
                    case 0x2A: // ROL A
                        nz = a<<1&0xFF | c;
                        c = a>>7&1;
                        a = nz;
                        cycle_count -= 2;
                        break;
                    case 0x2C: // BIT abs
                        nz = mem_read(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8);
                        v = nz<<1;
                        if ((a & nz) == 0) nz |= 0xFFFFFE00;
                        cycle_count -= 4;
                        break;
                    case 0x2D: // AND abs
                        a = nz = a & mem_read(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8);
                        cycle_count -= 4;
                        break;
                    case 0x2E: // ROL abs
                        ea = cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8;
                        b = mem_read(ea);
                        nz = b<<1&0xFF | c;
                        c = b>>7&1;
                        mem_write(ea, nz);
                        cycle_count -= 6;
                        break;
                    case 0x30: { // BMI
                        byte rel = cpu_page_tmp[pc++];
                        if ((nz & 0x80) != 0) {
                            if ((((pc&0xFF) + rel) & 0x100) != 0) cycle_count--;
                            pc += rel;
                            cycle_count -= 3;
                            break;
                        }
                        cycle_count -= 2;
                        break;
                    }
                    case 0x31: // AND (zp),Y
                        tmp = cpu_page_tmp[pc++]&0xFF;
                        ea = ((ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        a = nz = a & mem_read(ea);
                        cycle_count -= 5;
                        break;
                    case 0x35: // AND zp,X
                        a = nz = a & (ram[(cpu_page_tmp[pc++]&0xFF)+x&0xFF]&0xFF);
                        cycle_count -= 4;
                        break;
                    case 0x36: // ROL zp,X
                        ea = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        b = ram[ea]&0xFF;
                        nz = b<<1&0xFF | c;
                        c = b>>7&1;
                        ram[ea] = (byte)nz;
                        cycle_count -= 6;
                        break;
                    case 0x38: // SEC
                        c = 1;
                        cycle_count -= 2;
                        break;
                    case 0x39: // AND abs,Y
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        a = nz = a & mem_read(ea);
                        cycle_count -= 4;
                        break;
                    case 0x3D: // AND abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        a = nz = a & mem_read(ea);
                        cycle_count -= 4;
                        break;
                    case 0x3E: // ROL abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        b = mem_read(ea);
                        nz = b<<1&0xFF | c;
                        c = b>>7&1;
                        mem_write(ea, nz);
                        cycle_count -= 7;
                        break;
                    // RTI pulls P, then the full return address without the +1 of RTS; the top
                    // three bits of the high byte give the slot and the rest the offset.
                    case 0x40: { // RTI
                        s = (s+1) & 0xFF;
                        p = ram[s+0x100]&0xFF;
                        c = p&1;
                        v = p<<1;
                        nz = ((p&0x82)^2)|((p&2)<<30);
                        s = (s+1) & 0xFF;
                        int lo = ram[s+0x100]&0xFF;
                        s = (s+1) & 0xFF;
                        int hi = ram[s+0x100]&0xFF;
                        pc = lo + ((hi&0x1F)<<8);
                        cpu_page_tmp = cpu_page[page = hi>>5];
                        cycle_count -= 6;
                        // Check for IRQ being re-enabled.
                        if (int_pending == 1 && cycle_count>0 && (p&0x04)==0) {
                            p &= ~0x10;
                            tmp = (page<<13) + pc;
                            ram[s+0x100] = (byte)(tmp >> 8);
                            s = (s-1) & 0xFF;
                            ram[s+0x100] = (byte)tmp;
                            s = (s-1) & 0xFF;
                            ram[s+0x100] = (byte)p;
                            s = (s-1) & 0xFF;
                            ea = mem_read(0xFFFE) | (mem_read(0xFFFF) << 8);
                            cpu_page_tmp = cpu_page[page = ea>>13];
                            pc = ea & 0x1FFF;
                            p |= 0x04;
                            cycle_count -= 7;
                            int_pending = 0;
                        }
                        break;
                    }
                    case 0x41: // EOR (zp,X)
                        tmp = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        a = nz = a ^ mem_read(ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8);
                        cycle_count -= 6;
                        break;
                    case 0x45: // EOR zp
                        a = nz = a ^ ram[cpu_page_tmp[pc++]&0xFF]&0xFF;
                        cycle_count -= 3;
                        break;
                    case 0x46: // LSR zp
                        ea = cpu_page_tmp[pc++]&0xFF;
                        b = ram[ea]&0xFF;
                        nz = b>>1;
                        c = b&1;
                        ram[ea] = (byte)nz;
                        cycle_count -= 5;
                        break;
                    case 0x48: // PHA
                        ram[s+0x100] = (byte)a;
                        s = (s-1) & 0xFF;
                        cycle_count -= 3;
                        break;
                    case 0x49: // EOR #
                        a = nz = a ^ cpu_page_tmp[pc++]&0xFF;
                        cycle_count -= 2;
                        break;
                    case 0x4A: // LSR A
                        nz = a>>1;
                        c = a&1;
                        a = nz;
                        cycle_count -= 2;
                        break;
                    case 0x4C: // JMP abs
                        ea = cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8;
                        cpu_page_tmp = cpu_page[page = ea>>13];
                        pc = ea & 0x1FFF;
                        cycle_count -= 3;
                        break;
                    case 0x4D: // EOR abs
                        a = nz = a ^ mem_read(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8);
                        cycle_count -= 4;
                        break;
                    case 0x4E: // LSR abs
                        ea = cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8;
                        b = mem_read(ea);
                        nz = b>>1;
                        c = b&1;
                        mem_write(ea, nz);
                        cycle_count -= 6;
                        break;
                    case 0x50: { // BVC
                        byte rel = cpu_page_tmp[pc++];
                        if ((v & 0x80) == 0) {
                            if ((((pc&0xFF) + rel) & 0x100) != 0) cycle_count--;
                            pc += rel;
                            cycle_count -= 3;
                            break;
                        }
                        cycle_count -= 2;
                        break;
                    }
                    case 0x51: // EOR (zp),Y
                        tmp = cpu_page_tmp[pc++]&0xFF;
                        ea = ((ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        a = nz = a ^ mem_read(ea);
                        cycle_count -= 5;
                        break;
                    case 0x55: // EOR zp,X
                        a = nz = a ^ ram[(cpu_page_tmp[pc++]&0xFF)+x&0xFF]&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0x56: // LSR zp,X
                        ea = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        b = ram[ea]&0xFF;
                        nz = b>>1;
                        c = b&1;
                        ram[ea] = (byte)nz;
                        cycle_count -= 6;
                        break;
                    case 0x58: // CLI
                        p &= ~4;
                        cycle_count -= 2;
                        // CLI delivers a pending IRQ right away, packing the current flags into
                        // the pushed P.
                        if( int_pending==1 && cycle_count > 0){
                            p &= ~0x10;
                            tmp = (page<<13) + pc;
                            ram[s+0x100] = (byte)(tmp >> 8);
                            s = (s-1) & 0xFF;
                            ram[s+0x100] = (byte)tmp;
                            s = (s-1) & 0xFF;
                            p = p&0x3c | c | v>>1&0x40 | nz&0x80;
                            if (nz <= 0) p |= 2;
                            ram[s+0x100] = (byte)p;
                            s = (s-1) & 0xFF;
                            ea = mem_read(0xFFFE) | (mem_read(0xFFFF) << 8);
                            cpu_page_tmp = cpu_page[page = ea>>13];
                            pc = ea & 0x1FFF;
                            p |= 0x04;
                            cycle_count -= 7;
                            int_pending = 0;
                        }
                        break;
                    case 0x59: // EOR abs,Y
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        a = nz = a ^ mem_read(ea);
                        cycle_count -= 4;
                        break;
                    case 0x5D: // EOR abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        a = nz = a ^ mem_read(ea);
                        cycle_count -= 4;
                        break;
                    case 0x5E: // LSR abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        b = mem_read(ea);
                        nz = b>>1;
                        c = b&1;
                        mem_write(ea, nz);
                        cycle_count -= 7;
                        break;
                    case 0x60: { // RTS
                        s = (s+1) & 0xFF;
                        int lo = ram[s+0x100]&0xFF;
                        s = (s+1) & 0xFF;
                        int hi = ram[s+0x100]&0xFF;
                        pc = lo + (((hi&0x1F)<<8) + 1);
                        cpu_page_tmp = cpu_page[page = hi>>5];
                        cycle_count -= 6;
                        break;
                    }
                    case 0x61: // ADC (zp,X)
                        tmp = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        b = mem_read(ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8);
                        // ADC: carry is bit 8 of the sum, and v gets bit 7 when the result's sign
                        // differs from both operands: 0x50+0x50 = 0xA0 gives 0xF0&0xF0, overflow
                        // set. The D flag is stored but ADC and SBC here do not test it, so sums
                        // stay binary.
                        tmp = a + b + c;
                        c = tmp>>8&1;
                        v = (tmp^a)&(tmp^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 6;
                        break;
                    case 0x65: // ADC zp
                        b = ram[cpu_page_tmp[pc++]&0xFF]&0xFF;
                        tmp = a + b + c;
                        c = tmp>>8&1;
                        v = (tmp^a)&(tmp^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 3;
                        break;
                    case 0x66: // ROR zp
                        ea = cpu_page_tmp[pc++]&0xFF;
                        b = ram[ea]&0xFF;
                        nz = b>>1 | c<<7;
                        c = b&1;
                        ram[ea] = (byte)nz;
                        cycle_count -= 5;
                        break;
                    case 0x68: // PLA
                        s = (s+1) & 0xFF;
                        nz = ram[s+0x100]&0xFF;
                        a = nz;
                        cycle_count -= 4;
                        break;
                    case 0x69: // ADC #
                        b = cpu_page_tmp[pc++]&0xFF;
                        tmp = a + b + c;
                        c = tmp>>8&1;
                        v = (tmp^a)&(tmp^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 2;
                        break;
                    case 0x6A: // ROR A
                        nz = a>>1 | c<<7;
                        c = a&1;
                        a = nz;
                        cycle_count -= 2;
                        break;
                    case 0x6C: // JMP (ind), with the page wrap of the original 6502
                        tmp = cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8;
                        // A pointer at $10FF takes its low byte from $10FF and its high byte from
                        // $1000.
                        if ((tmp&0xFF) != 0xFF) {
                            ea = mem_read(tmp) | mem_read(tmp+1)<<8;
                        } else {
                            ea = mem_read(tmp) | mem_read(tmp&0xFF00)<<8;
                        }
                        cpu_page_tmp = cpu_page[page = ea>>13];
                        pc = ea & 0x1FFF;
                        cycle_count -= 5;
                        break;
                    case 0x6D: // ADC abs
                        b = mem_read(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8);
                        tmp = a + b + c;
                        c = tmp>>8&1;
                        v = (tmp^a)&(tmp^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0x6E: // ROR abs
                        ea = cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8;
                        b = mem_read(ea);
                        nz = b>>1 | c<<7;
                        c = b&1;
                        mem_write(ea, nz);
                        cycle_count -= 6;
                        break;
                    case 0x70: { // BVS
                        byte rel = cpu_page_tmp[pc++];
                        if ((v & 0x80) != 0) {
                            if ((((pc&0xFF) + rel) & 0x100) != 0) cycle_count--;
                            pc += rel;
                            cycle_count -= 3;
                            break;
                        }
                        cycle_count -= 2;
                        break;
                    }
                    case 0x71: // ADC (zp),Y
                        tmp = cpu_page_tmp[pc++]&0xFF;
                        ea = ((ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        b = mem_read(ea);
                        tmp = a + b + c;
                        c = tmp>>8&1;
                        v = (tmp^a)&(tmp^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 5;
                        break;
                    case 0x75: // ADC zp,X
                        b = ram[(cpu_page_tmp[pc++]&0xFF)+x&0xFF]&0xFF;
                        tmp = a + b + c;
                        c = tmp>>8&1;
                        v = (tmp^a)&(tmp^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0x76: // ROR zp,X
                        ea = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        b = ram[ea]&0xFF;
                        nz = b>>1 | c<<7;
                        c = b&1;
                        ram[ea] = (byte)nz;
                        cycle_count -= 6;
                        break;
                    case 0x78: // SEI
                        p |= 4;
                        cycle_count -= 2;
                        break;
                    case 0x79: // ADC abs,Y
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        b = mem_read(ea);
                        tmp = a + b + c;
                        c = tmp>>8&1;
                        v = (tmp^a)&(tmp^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0x7D: // ADC abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        b = mem_read(ea);
                        tmp = a + b + c;
                        c = tmp>>8&1;
                        v = (tmp^a)&(tmp^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0x7E: // ROR abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        b = mem_read(ea);
                        nz = b>>1 | c<<7;
                        c = b&1;
                        mem_write(ea, nz);
                        cycle_count -= 7;
                        break;
                    case 0x81: // STA (zp,X)
                        tmp = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        mem_write(ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8, a);
                        cycle_count -= 6;
                        break;
                    case 0x84: // STY zp
                        ram[cpu_page_tmp[pc++]&0xFF] = (byte)y;
                        cycle_count -= 3;
                        break;
                    case 0x85: // STA zp
                        ram[cpu_page_tmp[pc++]&0xFF] = (byte)a;
                        cycle_count -= 3;
                        break;
                    case 0x86: // STX zp
                        ram[cpu_page_tmp[pc++]&0xFF] = (byte)x;
                        cycle_count -= 3;
                        break;
                    case 0x88: // DEY
                        y = nz = (y-1) & 0xFF;
                        cycle_count -= 2;
                        break;
                    // Opcode 0x89 only costs 2 cycles; the default case skips any other opcode
                    // without a case as a one-byte instruction with no cycles charged.
                    case 0x89:
                        cycle_count -= 2;
                        break;
                    case 0x8A: // TXA
                        nz = x;
                        a = x;
                        cycle_count -= 2;
                        break;
                    case 0x8C: // STY abs
                        mem_write(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8, y);
                        cycle_count -= 4;
                        break;
                    case 0x8D: // STA abs
                        mem_write(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8, a);
                        cycle_count -= 4;
                        break;
                    case 0x8E: // STX abs
                        mem_write(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8, x);
                        cycle_count -= 4;
                        break;
                    case 0x90: { // BCC
                        byte rel = cpu_page_tmp[pc++];
                        if (c == 0) {
                            if ((((pc&0xFF) + rel) & 0x100) != 0) cycle_count--;
                            pc += rel;
                            cycle_count -= 3;
                            break;
                        }
                        cycle_count -= 2;
                        break;
                    }
                    case 0x91: // STA (zp),Y
                        tmp = cpu_page_tmp[pc++]&0xFF;
                        ea = ((ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        mem_write(ea, a);
                        cycle_count -= 6;
                        break;
                    case 0x94: // STY zp,X
                        ram[(cpu_page_tmp[pc++]&0xFF)+x&0xFF] = (byte)y;
                        cycle_count -= 4;
                        break;
                    case 0x95: // STA zp,X
                        ram[(cpu_page_tmp[pc++]&0xFF)+x&0xFF] = (byte)a;
                        cycle_count -= 4;
                        break;
                    case 0x96: // STX zp,Y
                        ram[(cpu_page_tmp[pc++]&0xFF)+y&0xFF] = (byte)x;
                        cycle_count -= 4;
                        break;
                    case 0x98: // TYA
                        nz = y;
                        a = y;
                        cycle_count -= 2;
                        break;
                    case 0x99: // STA abs,Y
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        mem_write(ea, a);
                        cycle_count -= 5;
                        break;
                    case 0x9A: // TXS: *Don't* affect flags!
                        s = x;
                        cycle_count -= 2;
                        break;
                    case 0x9D: // STA abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        mem_write(ea, a);
                        cycle_count -= 5;
                        break;
                    case 0xA0: // LDY #
                        y = nz = cpu_page_tmp[pc++]&0xFF;
                        cycle_count -= 2;
                        break;
                    case 0xA1: // LDA (zp,X)
                        tmp = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        a = nz = mem_read(ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8);
                        cycle_count -= 6;
                        break;
                    case 0xA2: // LDX #
                        x = nz = cpu_page_tmp[pc++]&0xFF;
                        cycle_count -= 2;
                        break;
                    case 0xA4: // LDY zp
                        y = nz = ram[cpu_page_tmp[pc++]&0xFF]&0xFF;
                        cycle_count -= 3;
                        break;
                    case 0xA5: // LDA zp
                        a = nz = ram[cpu_page_tmp[pc++]&0xFF]&0xFF;
                        cycle_count -= 3;
                        break;
                    case 0xA6: // LDX zp
                        x = nz = ram[cpu_page_tmp[pc++]&0xFF]&0xFF;
                        cycle_count -= 3;
                        break;
                    case 0xA8: // TAY
                        nz = a;
                        y = a;
                        cycle_count -= 2;
                        break;
                    case 0xA9: // LDA #
                        a = nz = cpu_page_tmp[pc++]&0xFF;
                        cycle_count -= 2;
                        break;
                    case 0xAA: // TAX
                        nz = a;
                        x = a;
                        cycle_count -= 2;
                        break;
                    case 0xAC: // LDY abs
                        y = nz = mem_read(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8);
                        cycle_count -= 4;
                        break;
                    case 0xAD: // LDA abs
                        a = nz = mem_read(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8);
                        cycle_count -= 4;
                        break;
                    case 0xAE: // LDX abs
                        x = nz = mem_read(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8);
                        cycle_count -= 4;
                        break;
                    case 0xB0: { // BCS
                        byte rel = cpu_page_tmp[pc++];
                        if (c != 0) {
                            if ((((pc&0xFF) + rel) & 0x100) != 0) cycle_count--;
                            pc += rel;
                            cycle_count -= 3;
                            break;
                        }
                        cycle_count -= 2;
                        break;
                    }
                    case 0xB1: // LDA (zp),Y
                        tmp = cpu_page_tmp[pc++]&0xFF;
                        ea = ((ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        a = nz = mem_read(ea);
                        cycle_count -= 5;
                        break;
                    case 0xB4: // LDY zp,X
                        y = nz = ram[(cpu_page_tmp[pc++]&0xFF)+x&0xFF]&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xB5: // LDA zp,X
                        a = nz = ram[(cpu_page_tmp[pc++]&0xFF)+x&0xFF]&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xB6: // LDX zp,Y
                        x = nz = ram[(cpu_page_tmp[pc++]&0xFF)+y&0xFF]&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xB8: // CLV
                        v = 0;
                        cycle_count -= 2;
                        break;
                    case 0xB9: // LDA abs,Y
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        a = nz = mem_read(ea);
                        cycle_count -= 4;
                        break;
                    case 0xBA: // TSX
                        nz = s;
                        x = s;
                        cycle_count -= 2;
                        break;
                    case 0xBC: // LDY abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        y = nz = mem_read(ea);
                        cycle_count -= 4;
                        break;
                    case 0xBD: // LDA abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        a = nz = mem_read(ea);
                        cycle_count -= 4;
                        break;
                    case 0xBE: // LDX abs,Y
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        x = nz = mem_read(ea);
                        cycle_count -= 4;
                        break;
                    case 0xC0: // CPY #
                        tmp = y - (cpu_page_tmp[pc++]&0xFF);
                        // Compares set carry when no borrow occurs: Y=7 against 5 gives tmp=2 and
                        // ~2>>8 = -1, carry 1; Y=5 against 7 gives tmp=-2 and ~tmp=1, carry 0. nz
                        // keeps the 8-bit difference for N and Z.
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 2;
                        break;
                    case 0xC1: // CMP (zp,X)
                        tmp = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        tmp = a - mem_read(ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 6;
                        break;
                    case 0xC4: // CPY zp
                        tmp = y - (ram[cpu_page_tmp[pc++]&0xFF]&0xFF);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 3;
                        break;
                    case 0xC5: // CMP zp
                        tmp = a - (ram[cpu_page_tmp[pc++]&0xFF]&0xFF);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 3;
                        break;
                    case 0xC6: // DEC zp
                        ea = cpu_page_tmp[pc++]&0xFF;
                        nz = (ram[ea]&0xFF) - 1 & 0xFF;
                        ram[ea] = (byte)nz;
                        cycle_count -= 5;
                        break;
                    case 0xC8: // INY
                        y = nz = (y+1) & 0xFF;
                        cycle_count -= 2;
                        break;
                    case 0xC9: // CMP #
                        tmp = a - (cpu_page_tmp[pc++]&0xFF);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 2;
                        break;
                    case 0xCA: // DEX
                        x = nz = (x-1) & 0xFF;
                        cycle_count -= 2;
                        break;
                    case 0xCC: // CPY abs
                        tmp = y - mem_read(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xCD: // CMP abs
                        tmp = a - mem_read(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xCE: // DEC abs
                        ea = cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8;
                        nz = mem_read(ea) - 1 & 0xFF;
                        mem_write(ea, nz);
                        cycle_count -= 6;
                        break;
                    case 0xD0: { // BNE
                        byte rel = cpu_page_tmp[pc++];
                        // BNE branches while nz>0 (Z clear); BEQ uses nz<=0.
                        if (nz > 0) {
                            if ((((pc&0xFF) + rel) & 0x100) != 0) cycle_count--;
                            pc += rel;
                            cycle_count -= 3;
                            break;
                        }
                        cycle_count -= 2;
                        break;
                    }
                    case 0xD1: // CMP (zp),Y
                        tmp = cpu_page_tmp[pc++]&0xFF;
                        ea = ((ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        tmp = a - mem_read(ea);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 5;
                        break;
                    case 0xD5: // CMP zp,X
                        tmp = a - (ram[(cpu_page_tmp[pc++]&0xFF)+x&0xFF]&0xFF);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xD6: // DEC zp,X
                        ea = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        nz = (ram[ea]&0xFF) - 1 & 0xFF;
                        ram[ea] = (byte)nz;
                        cycle_count -= 6;
                        break;
                    case 0xD8: // CLD
                        p &= ~8;
                        cycle_count -= 2;
                        break;
                    case 0xD9: // CMP abs,Y
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        tmp = a - mem_read(ea);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xDD: // CMP abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        tmp = a - mem_read(ea);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xDE: // DEC abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        nz = mem_read(ea) - 1 & 0xFF;
                        mem_write(ea, nz);
                        cycle_count -= 7;
                        break;
                    case 0xE0: // CPX #
                        tmp = x - (cpu_page_tmp[pc++]&0xFF);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 2;
                        break;
                    case 0xE1: // SBC (zp,X)
                        tmp = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        b = mem_read(ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8);
                        // SBC computes a-b-(1-c): a=0x50, b=0xB0, c=1 gives -0x60, result 0xA0,
                        // carry 0 (borrow), and v bit 7 set from 0xF0&0xE0, because the operands'
                        // signs differ and the result's sign differs from a.
                        tmp = a - b - 1 + c;
                        c = ~tmp>>8&1;
                        v = (tmp^a)&(a^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 6;
                        break;
                    case 0xE4: // CPX zp
                        tmp = x - (ram[cpu_page_tmp[pc++]&0xFF]&0xFF);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 3;
                        break;
                    case 0xE5: // SBC zp
                        b = ram[cpu_page_tmp[pc++]&0xFF]&0xFF;
                        tmp = a - b - 1 + c;
                        c = ~tmp>>8&1;
                        v = (tmp^a)&(a^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 3;
                        break;
                    case 0xE6: // INC zp
                        ea = cpu_page_tmp[pc++]&0xFF;
                        nz = (ram[ea]&0xFF) + 1 & 0xFF;
                        ram[ea] = (byte)nz;
                        cycle_count -= 5;
                        break;
                    case 0xE8: // INX
                        x = nz = (x+1) & 0xFF;
                        cycle_count -= 2;
                        break;
                    case 0xE9: // SBC #
                        b = cpu_page_tmp[pc++]&0xFF;
                        tmp = a - b - 1 + c;
                        c = ~tmp>>8&1;
                        v = (tmp^a)&(a^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 2;
                        break;
                    case 0xEA: // NOP
                        cycle_count -= 2;
                        break;
                    case 0xEC: // CPX abs
                        tmp = x - mem_read(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8);
                        c = ~tmp>>8&1;
                        nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xED: // SBC abs
                        b = mem_read(cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8);
                        tmp = a - b - 1 + c;
                        c = ~tmp>>8&1;
                        v = (tmp^a)&(a^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xEE: // INC abs
                        ea = cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8;
                        nz = mem_read(ea) + 1 & 0xFF;
                        mem_write(ea, nz);
                        cycle_count -= 6;
                        break;
                    case 0xF0: { // BEQ
                        byte rel = cpu_page_tmp[pc++];
                        if (nz <= 0) {
                            if ((((pc&0xFF) + rel) & 0x100) != 0) cycle_count--;
                            pc += rel;
                            cycle_count -= 3;
                            break;
                        }
                        cycle_count -= 2;
                        break;
                    }
                    case 0xF1: // SBC (zp),Y
                        tmp = cpu_page_tmp[pc++]&0xFF;
                        ea = ((ram[tmp]&0xFF | (ram[tmp+1]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        b = mem_read(ea);
                        tmp = a - b - 1 + c;
                        c = ~tmp>>8&1;
                        v = (tmp^a)&(a^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 5;
                        break;
                    case 0xF5: // SBC zp,X
                        b = ram[(cpu_page_tmp[pc++]&0xFF)+x&0xFF]&0xFF;
                        tmp = a - b - 1 + c;
                        c = ~tmp>>8&1;
                        v = (tmp^a)&(a^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xF6: // INC zp,X
                        ea = (cpu_page_tmp[pc++]&0xFF)+x&0xFF;
                        nz = (ram[ea]&0xFF) + 1 & 0xFF;
                        ram[ea] = (byte)nz;
                        cycle_count -= 6;
                        break;
                    case 0xF8: // SED
                        p |= 8;
                        cycle_count -= 2;
                        break;
                    case 0xF9: // SBC abs,Y
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + y) & 0xFFFF;
                        if ((ea&0xFF) < y) cycle_count--;
                        b = mem_read(ea);
                        tmp = a - b - 1 + c;
                        c = ~tmp>>8&1;
                        v = (tmp^a)&(a^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xFD: // SBC abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        b = mem_read(ea);
                        tmp = a - b - 1 + c;
                        c = ~tmp>>8&1;
                        v = (tmp^a)&(a^b);
                        a = nz = tmp&0xFF;
                        cycle_count -= 4;
                        break;
                    case 0xFE: // INC abs,X
                        ea = ((cpu_page_tmp[pc++]&0xFF | (cpu_page_tmp[pc++]&0xFF)<<8) + x) & 0xFFFF;
                        if ((ea&0xFF) < x) cycle_count--;
                        nz = mem_read(ea) + 1 & 0xFF;
                        mem_write(ea, nz);
                        cycle_count -= 7;
                        break;
                    default:
                        break;
                    }
                    // pc left the current 8k bank
                    if( (pc&~0x1FFF)!=0 ){
                        // After each instruction, a pc outside 0-0x1FFF (past the end, or negative
                        // after a backward branch) is renormalised into the next or previous slot
                        // through the absolute address.
                        tmp=(page<<13)+pc;
                        cpu_page_tmp = cpu_page[(page=tmp>>13)];
                        pc= tmp&0x1FFF;
                    }
                }
                // Budget spent: rebuild the absolute PC from slot and offset.
                PC = (page<<13)+pc;
            } catch (ArrayIndexOutOfBoundsException e) {
                // Whatever the failing instruction already did stays done; PC goes back to its
                // first byte and the loop resumes with the same remaining budget.
                PC = (page<<13)+savepc;
                continue;
            }
            // Registers and packed flags are written back to the fields only here.
            A = a;
            X = x;
            Y = y;
            S = s;
            p = p&0x3c | c | v>>1&0x40 | nz&0x80;
            if(nz<=0)p|=2;
            P = p;
            // Any overshoot (cycle_count zero or below) is carried, so the next call runs that
            // many fewer cycles.
            cycles_pending += cycle_count;
            return;
        }
    }

    // PPU

    public final void ppu_set_bank( int bank_no, int page ) {
        // With character ROM, page wraps modulo the 1KB page count and any slot, nametable slots
        // included, may point into VROM; pattern slots also take the pre-decoded cache and the
        // all-ones flag row. Without it, page indexes VRAM: pattern slot 3 with page 3 uses
        // VRAM[3], nametable slot 8 with page 1 uses VRAM[9].
        if( num_8k_VROM_banks != 0 ){
            ppu_map[bank_no] = VROM[page % (num_8k_VROM_banks<<3)];
            if( bank_no<8 ){
                patpix[bank_no] = VROM_CACHE[page % (num_8k_VROM_banks<<3)];
                patdirty[bank_no] = CACHE_HIT[8];
            }
        } else {
            if( bank_no<8 ){
                ppu_map[bank_no] = VRAM[page];
                patpix[bank_no] = VRAM_CACHE[page];
                patdirty[bank_no] = CACHE_HIT[page];
            } else {
                ppu_map[bank_no] = VRAM[page+8];
            }
        }
    }
    /**
     * Points a slot at the all-0xFF page, which loadROM allocates only for mapper 185.
     */
    public final void ppu_set_dummy_bank(int bank_no) {
        ppu_map[bank_no] = DUMMY_VROM;
        if( bank_no < 8 ){
            patpix  [bank_no] = DUMMY_VROM_CACHE;
            patdirty[bank_no] = CACHE_HIT[8];
        }
    }

    /**
     * Same as the VRAM branch of ppu_set_bank but usable with character ROM present; nametable
     * slots add 8 to reach pages 8-11.
     */
    public final void ppu_set_vram_bank( int bank_no, int page ) {
        if( bank_no<8 ){
            ppu_map[bank_no] = VRAM[page];
            patpix[bank_no] = VRAM_CACHE[page];
            patdirty[bank_no] = CACHE_HIT[page];
        } else {
            ppu_map[bank_no] = VRAM[page+8];
        }
    }

    /**
     * Horizontal mirroring shares one page for $2000/$2400 and another for $2800/$2C00; vertical
     * pairs $2000/$2800 and $2400/$2C00. Any other value leaves the slots unchanged.
     */
    public final void ppu_set_mirroring( int type ) {
        switch(type) {
        case MIRROR_HORIZ:
            ppu_set_mirroring(0,0,1,1);
            break;

        case MIRROR_VERT:
            ppu_set_mirroring(0,1,0,1);
            break;

        case MIRROR_FOUR_SCREEN:
            ppu_set_mirroring(0,1,2,3);
            break;
        }
    }

    /**
     * Each argument 0-3 chooses nametable page 8+arg for slots 8-11 in address order.
     */
    public final void ppu_set_mirroring( int a, int b, int c, int d ) {
        ppu_map[8] = VRAM[a+8];
        ppu_map[9] = VRAM[b+8];
        ppu_map[10]= VRAM[c+8];
        ppu_map[11]= VRAM[d+8];
    }


    // APU
    public final void setSoundVolume(int num, int volume) {
        // num above 0 enables sound and sets the master volume; 0 or less disables it and leaves
        // the volume as it was.
        if (num > 0) {
            audio.setAudioEnable(true);
            audio.setMasterVolume( volume );
        } else {
            audio.setAudioEnable(false);
        }
    }

    /**
     * Forwards a per-channel enable to the audio object.
     */
    public final void setChannelEnable(int ch, boolean enable) {
        audio.setChannelEnable(ch, enable);
    }


    public final boolean isDiskSystem() {
        return( disk_system );
    }

    /**
     * Returns 0 before any mapper exists, otherwise the side reported by the mapper.
     */
    public final byte getDiskSide() {
        if( mapper==null ){
            return( 0 ) ;
        } else {
            return( mapper.GetDiskSide() );
        }
    }
}
