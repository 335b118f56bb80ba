/*
 * Decodes sequential JPEG data into packed 0xRRGGBB pixel arrays, and separately probes JPEG
 * streams for frame size and an Exif thumbnail. The instance method decode takes input in chunks
 * and runs a state machine: it scans markers, builds Huffman and quantization tables,
 * entropy-decodes blocks, inverse-transforms them into per-component sample planes, and converts
 * each finished block row (or, when downscaling, each MCU) to RGB in pixels. When the data runs
 * out it returns the count of unconsumed bytes and keeps all progress in fields, so those bytes
 * have to be passed again, followed by new data, on the next call. The static decodeImage reads a
 * DataInputStream marker by marker and reports through static fields. Lookup tables are shared by
 * all instances and are loaded from a data stream by the first constructor call.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Static fields hold the results of decodeImage and the lookup tables shared by every instance;
 * all other fields belong to one incremental decode and carry its progress between calls to
 * decode.
 */
public final class JpegDecoder {

    // --- Static constants ---

    private static final int[] bytesPerFormat = {
        1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8
    };

    // --- Exif header parsing state ---

    private static int exifPos;
    /**
     * True when the Exif TIFF header starts with "MM"; readExifInt then assembles values most
     * significant byte first, otherwise least significant byte first.
     */
    private static boolean bigEndian;
    /**
     * Thumbnail length (tag 514) and its offset inside the Exif buffer (tag 513); both are -1
     * until found and are reset at each decodeImage call.
     */
    private static int thumbnailLength = -1;
    private static int thumbnailOffset = -1;

    /**
     * Frame size read by decodeImage from the first SOF0-SOF3 marker; both stay -1 when the stream
     * ends, fails or reaches EOI first.
     */
    public static int imageHeight = -1;
    public static int imageWidth = -1;

    // --- Main decoder state ---

    private byte[] inputData;
    /**
     * Read cursor in inputData; every step that moves pos also lowers remaining by the same
     * amount, so pos + remaining stays at the end of the caller's data.
     */
    private int pos;
    private int remaining;
    /**
     * Current decode state, kept across calls so decoding resumes where the last buffer ran out.
     */
    private int state;

    /**
     * Bytes still belonging to the current SOF or SOS segment after the parts already parsed; any
     * leftover is skipped.
     */
    private int segmentLength;
    /**
     * Bytes to discard before parsing resumes; it can exceed the current buffer, in which case
     * decode consumes all of it and carries the rest into the next call.
     */
    private int skipCount;

    /**
     * Component count from the frame header; pixel conversion writes output only when it is 3.
     */
    private int componentCount;
    /**
     * Component identifiers in frame order; scan headers look identifiers up here to get the index
     * used by every per-component array.
     */
    private int[] componentIds = new int[3];
    /**
     * Horizontal and vertical sampling factors per component, the high and low nibble of the frame
     * header byte; 0x22 gives 2 and 2, 0x11 gives 1 and 1.
     */
    private int[] horizSampling;
    private int[] vertSampling = new int[3];
    /**
     * Number of the quantization table each component uses, an index into quantTables.
     */
    private int[] quantIndices;

    /**
     * Largest sampling factors over all components; an MCU covers 8*maxHSampling by 8*maxVSampling
     * pixels.
     */
    private int maxHSampling;
    private int maxVSampling;

    /**
     * Frame size from the SOF header, before any downscaling.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Frame size rounded up to whole MCUs; set only for frames with more than one component. Width
     * 100 with maxHSampling 2 gives (100 + 15) / 16 = 7 MCUs, so 112.
     */
    private int paddedFrameWidth;
    private int paddedFrameHeight;
    /**
     * Blocks per line of each component plane, ceil(ceil(frameWidth*h/maxH)/8); width 100 with h 2
     * and maxH 2 gives 13, with h 1 gives 7.
     */
    private int[] blocksPerLine;

    /**
     * Decoded 8-bit samples per component: one full row of blocks when unscaled, one MCU's worth
     * when scaling.
     */
    private byte[][] componentPixels;

    /**
     * Number of components in the current scan; scanComponentOrder maps each scan position to its
     * frame component index.
     */
    private int scanComponentCount;
    private int[] scanComponentOrder;

    /**
     * Position in scanComponentOrder of the component whose block comes next.
     */
    private int currentComponent;
    /**
     * Blocks of the current component already decoded inside the current MCU.
     */
    private int blockInMcu;
    /**
     * MCUs decoded since the scan start or last restart, compared with restartInterval.
     */
    private int mcuCounter;
    /**
     * Rows of MCUs (or of blocks in a single-component scan) finished in the current scan.
     */
    private int mcuRowCount;
    /**
     * Blocks in one MCU of an interleaved scan, the sum of h*v over its components; 4:2:0 gives 4
     * + 1 + 1 = 6.
     */
    private int mcuBlockCount;

    /**
     * Blocks still to decode in the current row; reaching 0 triggers row conversion and setup of
     * the next row.
     */
    private int blocksRemaining;
    /**
     * Blocks of each component decoded in the current row, used to place each block in its plane.
     */
    private int[] blockCounts;

    /**
     * MCUs between restart markers, from the DRI segment; 0 turns restart handling off.
     */
    private int restartInterval;

    // --- Output ---

    public int[] pixels;

    // --- Scaled output ---

    private int scaleShift;
    /**
     * Output size, frameWidth and frameHeight shifted right by scaleShift; pixels holds
     * scaledWidth*scaledHeight entries.
     */
    public int scaledWidth;
    public int scaledHeight;
    /**
     * One MCU of RGB (64*maxV*maxH ints), used only when scaleShift is non-zero, before
     * subsampling into pixels.
     */
    private int[] scaledPixels;

    // --- Huffman tables ---

    private int[] huffTableSelectors;
    /**
     * Huffman tables indexed by table id, 0-3 for DC and 4-7 for AC. At index n (code length n+1)
     * huffMaxCode holds the largest code or -1 if none, huffFirstCode the smallest, and
     * huffValueIndex where that length's symbols start in huffValues.
     */
    private int[][] huffMaxCode;
    private int[][] huffFirstCode;
    private short[][] huffValueIndex;
    private byte[][] huffValues;
    // First 256 entries: code length for an 8-bit prefix (9 = longer code); next 256: decoded symbol
    private byte[][] huffLookup;

    // --- Bit reader ---

    private int bitBuffer;
    /**
     * bitBuffer holds bitCount unread bits left-aligned, so the next bit is bit 31; fillBits
     * appends below them and readBits and decodeHuffman take from the top.
     */
    private int bitCount;

    // --- DC predictors ---

    private short[] dcPredictors;

    // --- Quantization tables ---

    private int[][] quantTables;

    // --- Conversion state ---

    private int rowWidth;

    /**
     * Frame index (y*frameWidth + x) of the top-left pixel of the MCU being converted in scaled
     * mode; -1 means it is not yet recorded for the current MCU.
     */
    private int outputPos;

    // --- Static decoded tables ---

    private static short[] clampTable;
    /**
     * Filled once by loadTables and shared by all instances. clampTable is indexed as
     * clampTable[256 + v], so v may run from -256 to 511; the two chroma tables give offsets added
     * to luma; zigzagOrder[k] is where grid position k sits in stored coefficient order;
     * quantFactors premultiply each quantization entry.
     */
    private static short[] crRedTable;
    private static short[] cbBlueTable;
    private static int[] zigzagOrder;
    private static int[] quantFactors;

    // -------------------------------------------------------------------------

    private void resetPredictors() {
        // Called at frame start, scan start and each restart, where DC prediction starts over and
        // buffered bits from before must not be reused.
        this.dcPredictors[0] = 0;
        this.dcPredictors[1] = 0;
        this.dcPredictors[2] = 0;
        this.bitBuffer = 0;
        this.bitCount = 0;
    }

    // -------------------------------------------------------------------------

    private void initScanBlocks() {
        // A single-component scan codes one block per step, so its row length is that component's
        // blocks per line. An interleaved scan counts blocks per MCU into mcuBlockCount and
        // multiplies by MCUs per padded row; 4:2:0 with paddedFrameWidth 112 and maxHSampling 2
        // gives 6 * 7 = 42. blockCounts for the scan's components restart at 0.
        if (this.scanComponentCount == 1) {
            int comp = this.scanComponentOrder[this.currentComponent];
            this.blocksRemaining = (this.horizSampling[comp] * this.frameWidth
                    + this.maxHSampling - 1) / this.maxHSampling + 7 >> 3;
            this.blockCounts[this.scanComponentOrder[this.currentComponent]] = 0;
            return;
        }
        this.blocksRemaining = 0;
        for (int i = 0; i < this.scanComponentCount; i++) {
            this.blocksRemaining += this.vertSampling[this.scanComponentOrder[i]]
                    * this.horizSampling[this.scanComponentOrder[i]];
            this.blockCounts[this.scanComponentOrder[i]] = 0;
        }
        this.mcuBlockCount = this.blocksRemaining;
        this.blocksRemaining *= this.paddedFrameWidth / (8 * this.maxHSampling);
    }

    // -------------------------------------------------------------------------

    private int decodeHuffman(int tableIdx) {
        // The fast path needs 8 buffered bits; near the end of data or before a marker fewer may
        // exist, and the slow path then starts from one bit and can return -2.
        if (this.bitCount < 8) {
            fillBits();
            if (this.bitCount < 8) {
                return decodeHuffmanSlow(tableIdx, 1);
            }
        }
        // The top 8 bits index the lookup: an entry of 1-8 is the code length to consume, with the
        // symbol 256 entries later; 9 means the code is longer than 8 bits, so the slow path
        // starts with 9 bits.
        int idx = this.bitBuffer >>> 24;
        int val;
        if ((val = (int) this.huffLookup[tableIdx][idx]) <= 8) {
            this.bitBuffer <<= val;
            this.bitCount -= val;
            return this.huffLookup[tableIdx][idx + 256] & 0xff;
        }
        return decodeHuffmanSlow(tableIdx, 9);
    }

    /**
     * Canonical decode: takes `bits` bits as a code of that length and appends one bit at a time
     * while the code exceeds the largest code of its length; the -1 stored for unused lengths
     * forces another bit. The symbol is huffValues[valueIndex + code - firstCode]. When data runs
     * out it returns -2 with bits already taken, and the caller restores its saved bit state.
     */
    private int decodeHuffmanSlow(int tableIdx, int bits) {
        int length = bits - 1;
        int code;
        if ((code = readBits(bits)) < 0) {
            return code;
        }
        int bit;
        for (; length < 16 && code > this.huffMaxCode[tableIdx][length]; code = code << 1 | bit) {
            length++;
            if ((bit = readBits(1)) < 0) {
                return bit;
            }
        }
        // With codes 0 (length 2) and 2, 3 (length 3), code 3 at length 3 is entry huffValueIndex
        // + 1, the second symbol of that length.
        int valueIdx = this.huffValueIndex[tableIdx][length] + (code - this.huffFirstCode[tableIdx][length]);
        return this.huffValues[tableIdx][valueIdx] & 0xff;
    }

    // -------------------------------------------------------------------------

    private int readBits(int numBits) {
        // Returns the next numBits as an unsigned value, or -2 when too few bits exist even after
        // a refill, so callers test for < 0. Zero bits returns 0 without touching the buffer, as a
        // DC category of 0 requires.
        if (numBits == 0) {
            return 0;
        }
        if (this.bitCount < numBits) {
            fillBits();
            if (this.bitCount < numBits) {
                return -2;
            }
        }
        // Buffer 0xB0000000 with numBits 3 returns 5 and leaves 0x80000000 with three fewer bits.
        int result = this.bitBuffer >>> 32 - numBits;
        this.bitBuffer <<= numBits;
        this.bitCount -= numBits;
        return result;
    }

    // -------------------------------------------------------------------------

    private void fillBits() {
        // Loads whole bytes while there is room for 8 more bits (bitCount at most 24), so the
        // buffer never exceeds 32 bits. 0xFF followed by 0x00 is a stuffed byte: 0xFF enters the
        // buffer and the zero is dropped. 0xFF followed by anything else, or 0xFF as the last
        // available byte, stops filling, so entropy decoding does not consume a marker or half a
        // pair.
        while (true) {
            if (this.bitCount <= 24 && this.remaining > 0) {
                int b;
                if ((b = this.inputData[this.pos] & 0xff) != 255) {
                    this.pos++;
                    this.remaining--;
                } else if (this.remaining < 2 || this.inputData[this.pos + 1] != 0) {
                    break;
                } else {
                    this.pos++;
                    this.remaining--;
                    this.pos++;
                    this.remaining--;
                }
                // The new byte goes just below the existing bits; with bitCount 8 it is shifted by
                // 16 into bits 23-16.
                this.bitBuffer |= b << 24 - this.bitCount;
                this.bitCount += 8;
            } else {
                return;
            }
        }
    }

    // -------------------------------------------------------------------------

    public JpegDecoder() {
        // Per-instance arrays are sized for three components and sixteen Huffman table slots; the
        // shared static tables load on first construction. outputPos starts at -1 so the first
        // scaled MCU records its origin.
        this.horizSampling = new int[3];
        this.blocksPerLine = new int[3];
        this.scanComponentOrder = new int[3];
        this.blockCounts = new int[3];
        this.componentPixels = new byte[3][];
        this.huffTableSelectors = new int[6];
        this.huffMaxCode = new int[16][];
        this.huffFirstCode = new int[16][];
        this.huffValueIndex = new short[16][];
        this.huffValues = new byte[16][];
        this.huffLookup = new byte[16][];
        this.dcPredictors = new short[3];
        this.quantIndices = new int[3];
        this.quantTables = new int[4][];
        this.outputPos = -1;
        loadTables();
        for (int i = 0; i < 3; i++) {
            this.componentPixels[i] = null;
            this.huffMaxCode[i] = null;
            this.huffFirstCode[i] = null;
            this.huffValueIndex[i] = null;
            this.huffValues[i] = null;
            this.huffLookup[i] = null;
        }
    }

    // -------------------------------------------------------------------------

    private void convertBlockRow(boolean scaled) {
        // Converts decoded samples to 0xRRGGBB. Unscaled, it runs after a full block row and
        // writes rows from baseY across frameWidth into pixels; scaled, it runs after each MCU,
        // writes the strip into scaledPixels and records outputPos for the copy in decode. Rows
        // past frameHeight are skipped, and pixels are written only for three-component frames
        // whose horizontal factors are 2, 1 and 1.
        int rowHeight = this.maxVSampling << 3;
        int baseY = rowHeight * this.mcuRowCount;

        // yAccum tracks each component's source row in 11-bit fixed point, advancing by (v << 11)
        // / maxV per output row; with v 1 and maxV 2 the step is 1024, so output rows 0 and 1 read
        // source row 0 and rows 2 and 3 read row 1.
        int[] yAccum = new int[3];
        int[] yStep = new int[3];
        int[] cbAccum = new int[3];
        int[] cbStep = new int[3];

        if (this.componentCount == 3) {
            yAccum[0] = 0;
            yStep[0] = (this.vertSampling[0] << 11) / this.maxVSampling;
            cbStep[0] = (this.horizSampling[0] << 11) / this.maxHSampling;
            yAccum[1] = 0;
            yStep[1] = (this.vertSampling[1] << 11) / this.maxVSampling;
            cbStep[1] = (this.horizSampling[1] << 11) / this.maxHSampling;
            yAccum[2] = 0;
            yStep[2] = (this.vertSampling[2] << 11) / this.maxVSampling;
            cbStep[2] = (this.horizSampling[2] << 11) / this.maxHSampling;
        }

        if (!scaled) {
            this.rowWidth = this.frameWidth;
        } else {
            // Scaled strips are a full MCU wide except the last MCU of a row (blocksRemaining 0),
            // which gets only the leftover columns; width 100 with 16-pixel MCUs leaves 4, and an
            // exact multiple gives 0, reset to the full width.
            this.rowWidth = this.blocksRemaining != 0
                    ? this.maxHSampling << 3
                    : this.frameWidth % (this.maxHSampling << 3);
            if (this.rowWidth == 0) {
                this.rowWidth = this.maxHSampling << 3;
            }
        }

        int[] outBuf = scaled ? this.scaledPixels : this.pixels;

        for (int row = 0; row < rowHeight; row++) {
            if (baseY + row >= this.frameHeight || this.componentCount != 3) {
                continue;
            }

            int outputOffset = (baseY + row) * this.frameWidth;

            if (scaled) {
                int stripWidth = this.maxHSampling << 3;
                // X of the current MCU: Y blocks per line rounded up to even, times 8, minus the
                // MCUs still to go including this one, times the strip width. With 13 Y blocks
                // (112 pixels), 6-block MCUs and blocksRemaining 36 after the first MCU, 112 - (6
                // + 1) * 16 = 0.
                int offset = ((this.blocksPerLine[0] + 1 & -2) << 3)
                        - (this.blocksRemaining / this.mcuBlockCount + 1) * stripWidth;
                // Recorded only at the first written row, so outputPos marks the MCU's top-left
                // pixel; decode sets it back to -1 after copying.
                if (this.outputPos == -1) {
                    this.outputPos = outputOffset + offset;
                }
                // In scaled mode the strip is laid out in scaledPixels with the MCU width as its
                // line length.
                outputOffset = stripWidth * row;
            }

            // Start of the source line in each plane: source row times plane width, which is the
            // MCU part width (8*h) when scaled and the whole block-row width when not.
            int yIdx0 = (yAccum[0] >> 11)
                    * (scaled ? this.horizSampling[0] << 3 : this.blocksPerLine[0] << 3);
            yAccum[0] += yStep[0];
            cbAccum[0] = 0;

            int cbIdx1 = (yAccum[1] >> 11)
                    * (scaled ? this.horizSampling[1] << 3 : this.blocksPerLine[1] << 3);
            yAccum[1] += yStep[1];
            cbAccum[1] = 0;

            int crIdx2 = (yAccum[2] >> 11)
                    * (scaled ? this.horizSampling[2] << 3 : this.blocksPerLine[2] << 3);
            yAccum[2] += yStep[2];
            cbAccum[2] = 0;

            // Each chroma sample pairs with two luma samples, so each step writes two pixels
            // sharing the red, green and blue offsets. Green combines both chroma terms in units
            // of 1/2048, adding 1024 before the shift to round.
            if (this.horizSampling[0] == 2 && this.horizSampling[1] == 1 && this.horizSampling[2] == 1) {
                for (int col = 0; col < this.rowWidth >> 1; col++) {
                    int y0 = this.componentPixels[0][yIdx0 + (col << 1)] & 0xff;
                    int cb = this.componentPixels[1][cbIdx1 + col] & 0xff;
                    int cr = this.componentPixels[2][crIdx2 + col] & 0xff;

                    int crR = (int) crRedTable[cr];
                    int cbB = (int) cbBlueTable[cb];
                    int g = 705 * (cb - 128) + 1463 * (cr - 128) + 1024 >> 11;

                    // Packed as red << 16 | green << 8 | blue with a zero top byte; each lookup
                    // adds 256 so negative sums remain valid indexes.
                    outBuf[outputOffset++] =
                        (int) clampTable[256 + y0 + crR] << 16
                        | (int) clampTable[256 + y0 - g] << 8
                        | (int) clampTable[256 + y0 + cbB];

                    int y1 = this.componentPixels[0][yIdx0 + (col << 1) + 1] & 0xff;
                    outBuf[outputOffset++] =
                        (int) clampTable[256 + y1 + crR] << 16
                        | (int) clampTable[256 + y1 - g] << 8
                        | (int) clampTable[256 + y1 + cbB];
                }
                // Odd widths leave one pixel after the pair loop, written only at the end of a row
                // (blocksRemaining 0). Unscaled width 101: the loop writes pixels 0-99 and this
                // writes pixel 100 using chroma column 50.
                if ((this.frameWidth & 1) != 0 && this.blocksRemaining == 0) {
                    int lastCol = (scaled ? 8 * this.maxHSampling : this.frameWidth) - 1;
                    int y0 = this.componentPixels[0][yIdx0 + lastCol] & 0xff;
                    int cb = this.componentPixels[1][cbIdx1 + (lastCol >> 1)] & 0xff;
                    int cr = this.componentPixels[2][crIdx2 + (lastCol >> 1)] & 0xff;
                    int cbB = (int) cbBlueTable[cb];
                    int g = 705 * (cb - 128) + 1463 * (cr - 128) + 1024 >> 11;
                    outBuf[outputOffset] =
                        (int) clampTable[256 + y0 + (int) crRedTable[cr]] << 16
                        | (int) clampTable[256 + y0 - g] << 8
                        | (int) clampTable[256 + y0 + cbB];
                }
            }
        }
    }

    // -------------------------------------------------------------------------

    private static int extendSign(int numBits, int value) {
        // Sign extension of an n-bit value: values below 2^(n-1) stand for negatives and become
        // value - 2^n + 1. With n 3, 2 becomes -5 and 5 stays 5. For n 0 Java masks the shift so 1
        // << -1 is Integer.MIN_VALUE, the test fails and 0 returns unchanged.
        if (value < 1 << numBits - 1) {
            value += (-1 << numBits) + 1;
        }
        return value;
    }

    // -------------------------------------------------------------------------

    private void idctBlock(int component, short[] coeffs, byte[] output,
            int offset, int stride) {

        // Dequantizes and inverse-transforms one 8x8 block into bytes: a column pass into an int
        // workspace, then a row pass with rounding, level shift and table lookup. Output row r
        // goes to output[offset + r*stride], so stride is the destination line width. Coefficients
        // are read through zigzagOrder, so both coeffs and quantTables are addressed by grid
        // position.
        int[] workspace = new int[64];

        // Column IDCT pass
        for (int col = 0; col < 8; col++) {
            // When all AC terms of a column are zero, every output of that column equals the
            // dequantized DC term, so the eight entries are filled directly.
            if (coeffs[zigzagOrder[col + 8]] == 0 && coeffs[zigzagOrder[col + 16]] == 0
                    && coeffs[zigzagOrder[col + 24]] == 0 && coeffs[zigzagOrder[col + 32]] == 0
                    && coeffs[zigzagOrder[col + 40]] == 0 && coeffs[zigzagOrder[col + 48]] == 0
                    && coeffs[zigzagOrder[col + 56]] == 0) {
                int val = coeffs[zigzagOrder[col]] * this.quantTables[this.quantIndices[component]][col];
                workspace[col] = val;
                workspace[col + 8] = val;
                workspace[col + 16] = val;
                workspace[col + 24] = val;
                workspace[col + 32] = val;
                workspace[col + 40] = val;
                workspace[col + 48] = val;
                workspace[col + 56] = val;
            } else {
                workspace[col] = coeffs[zigzagOrder[col]] * this.quantTables[this.quantIndices[component]][col];
                workspace[col + 8] = coeffs[zigzagOrder[col + 8]] * this.quantTables[this.quantIndices[component]][col + 8];
                workspace[col + 16] = coeffs[zigzagOrder[col + 16]] * this.quantTables[this.quantIndices[component]][col + 16];
                workspace[col + 24] = coeffs[zigzagOrder[col + 24]] * this.quantTables[this.quantIndices[component]][col + 24];
                workspace[col + 32] = coeffs[zigzagOrder[col + 32]] * this.quantTables[this.quantIndices[component]][col + 32];
                workspace[col + 40] = coeffs[zigzagOrder[col + 40]] * this.quantTables[this.quantIndices[component]][col + 40];
                workspace[col + 48] = coeffs[zigzagOrder[col + 48]] * this.quantTables[this.quantIndices[component]][col + 48];
                workspace[col + 56] = coeffs[zigzagOrder[col + 56]] * this.quantTables[this.quantIndices[component]][col + 56];

                // Products are formed as (x >> 8) * k, about x * k / 256; the 8 low bits are
                // dropped first so the product stays within int range.
                int in0 = workspace[col];
                int in4 = workspace[col + 32];
                int diff26 = workspace[col + 16] - workspace[col + 48];
                int sum26 = workspace[col + 16] + workspace[col + 48];
                int diff04 = in0 - in4;
                int rot26 = (diff26 >> 8) * 362 - sum26;
                int even1 = diff04 - rot26;
                int even2 = diff04 + rot26;
                int sum04 = in0 + in4;
                int even3 = sum04 - sum26;
                int even0 = sum04 + sum26;
                int diff53 = workspace[col + 40] - workspace[col + 24];
                int sum17 = workspace[col + 8] + workspace[col + 56];
                int sum35 = workspace[col + 24] + workspace[col + 40];
                int odd7 = sum17 + sum35;
                int diffOdd = sum17 - sum35;
                int odd11 = (diffOdd >> 8) * 362;
                int diff17 = workspace[col + 8] - workspace[col + 56];
                int sumOdd = diff53 + diff17;
                int rot5 = (sumOdd >> 8) * 196;
                int odd10 = (-diff53 >> 8) * 277 - rot5;
                int odd6 = (diff17 >> 8) * 669 - rot5 - odd7;
                int odd5 = odd6 - odd11;
                int odd4 = odd10 - odd5;
                workspace[col] = even0 + odd7;
                workspace[col + 8] = even2 + odd6;
                workspace[col + 16] = even1 - odd5;
                workspace[col + 24] = even3 - odd4;
                workspace[col + 32] = even3 + odd4;
                workspace[col + 40] = even1 + odd5;
                workspace[col + 48] = even2 - odd6;
                workspace[col + 56] = even0 - odd7;
            }
        }

        // Row IDCT pass
        int idx = 0;
        for (int row = 0; row < 64; row += 8) {
            // Same shortcut per row: with entries 1-7 zero all eight pixels take one value.
            if (workspace[row + 1] == 0 && workspace[row + 2] == 0
                    && workspace[row + 3] == 0 && workspace[row + 4] == 0
                    && workspace[row + 5] == 0 && workspace[row + 6] == 0
                    && workspace[row + 7] == 0) {
                // Adding 1024 and shifting by 11 divides by 2048 with rounding, +128 shifts the
                // level around the middle of 0-255, and +256 is the clampTable bias.
                byte dcVal = (byte) clampTable[(workspace[row] + 1024 >> 11) + 128 + 256];
                output[offset + idx] = dcVal;
                output[offset + idx + 1] = dcVal;
                output[offset + idx + 2] = dcVal;
                output[offset + idx + 3] = dcVal;
                output[offset + idx + 4] = dcVal;
                output[offset + idx + 5] = dcVal;
                output[offset + idx + 6] = dcVal;
                output[offset + idx + 7] = dcVal;
            } else {
                int in0 = workspace[row];
                int in4 = workspace[row + 4];
                int diff26 = workspace[row + 2] - workspace[row + 6];
                int sum26 = workspace[row + 2] + workspace[row + 6];
                int diff04 = in0 - in4;
                int rot26 = (diff26 >> 8) * 362 - sum26;
                int even1 = diff04 - rot26;
                int even2 = diff04 + rot26;
                int sum04 = in0 + in4;
                int even3 = sum04 - sum26;
                int even0 = sum04 + sum26;
                int diff53 = workspace[row + 5] - workspace[row + 3];
                int sum17 = workspace[row + 1] + workspace[row + 7];
                int sum35 = workspace[row + 3] + workspace[row + 5];
                int odd7 = sum17 + sum35;
                int diffOdd = sum17 - sum35;
                int odd11 = (diffOdd >> 8) * 362;
                int diff17 = workspace[row + 1] - workspace[row + 7];
                int sumOdd = diff53 + diff17;
                int rot5 = (sumOdd >> 8) * 196;
                int odd10 = (-diff53 >> 8) * 277 - rot5;
                int odd6 = (diff17 >> 8) * 669 - rot5 - odd7;
                int odd5 = odd6 - odd11;
                int odd4 = odd10 - odd5;
                output[offset + idx] = (byte) clampTable[(even0 + odd7 + 1024 >> 11) + 128 + 256];
                output[offset + idx + 1] = (byte) clampTable[(even2 + odd6 + 1024 >> 11) + 128 + 256];
                output[offset + idx + 2] = (byte) clampTable[(even1 - odd5 + 1024 >> 11) + 128 + 256];
                output[offset + idx + 3] = (byte) clampTable[(even3 - odd4 + 1024 >> 11) + 128 + 256];
                output[offset + idx + 4] = (byte) clampTable[(even3 + odd4 + 1024 >> 11) + 128 + 256];
                output[offset + idx + 5] = (byte) clampTable[(even1 + odd5 + 1024 >> 11) + 128 + 256];
                output[offset + idx + 6] = (byte) clampTable[(even2 - odd6 + 1024 >> 11) + 128 + 256];
                output[offset + idx + 7] = (byte) clampTable[(even0 - odd7 + 1024 >> 11) + 128 + 256];
            }
            // Next output row starts one destination line further.
            idx += stride;
        }
    }

    // -------------------------------------------------------------------------

    public static Image decodeImage(DataInputStream dis) {
        // Probes a JPEG stream for frame size and an Exif thumbnail without decoding pixels. It
        // reads until SOF0-SOF3, EOI, end of stream or an error, returns the thumbnail image or
        // null, and leaves the size in imageWidth and imageHeight. The stream is closed on both
        // exit paths.
        Image result = null;
        // Reset first so a failed probe does not report the previous image's values.
        JpegDecoder.imageWidth = JpegDecoder.imageHeight = -1;
        thumbnailLength = thumbnailOffset = -1;
        try {
            // Without a start-of-image marker nothing is parsed
            boolean done = dis.readUnsignedShort() != 65496;
            while (!done) {
                int marker;
                // Only words whose high byte is 0xFF are treated as markers; other words are read
                // and dropped, two bytes at a time.
                if (((marker = dis.readUnsignedShort()) & 65280) == 65280) {
                    switch (marker & 255) {
                        // Fill bytes and stuffed zeros carry no segment.
                        case 0:
                        case 255:
                            break;
                        // After the marker come length, precision, height and width; parsing stops
                        // here, so anything after the first frame header, including a later Exif
                        // segment, is not read.
                        case 192:
                        case 193:
                        case 194:
                        case 195:
                            dis.readUnsignedShort();
                            dis.readByte();
                            JpegDecoder.imageHeight = dis.readUnsignedShort();
                            JpegDecoder.imageWidth = dis.readUnsignedShort();
                            done = true;
                            break;
                        case 217:
                            done = true;
                            break;
                        // APP1: after the length comes a zero-terminated identifier; only "Exif"
                        // segments are parsed, others are skipped.
                        case 225:
                            int segLen = dis.readUnsignedShort();
                            StringBuffer sb = new StringBuffer();
                            char ch;
                            while ((ch = (char) dis.readUnsignedByte()) != 0) {
                                sb.append(ch);
                            }
                            if ("Exif".equals(sb.toString())) {
                                // Skips the pad byte after the identifier. The length counts
                                // itself (2), "Exif" and its terminator (5) and the pad (1), so
                                // segLen - 8 bytes remain, starting at the TIFF header that all
                                // Exif offsets are relative to.
                                dis.readByte();
                                byte[] buf = new byte[segLen - 8];
                                dis.readFully(buf);
                                exifPos = 0;
                                // "MM" selects big-endian and anything else little-endian; the
                                // first 4 bytes (byte order and the two bytes after it) are
                                // passed, then IFD0's offset is read.
                                bigEndian = (char) buf[0] == 77 && (char) buf[1] == 77;
                                exifPos += 4;
                                int offset = readExifInt(buf, 4);
                                exifPos = offset;
                                byte[] exifData = buf;
                                // Walks the IFD chain: an entry count, 12-byte entries (tag,
                                // format, count, value or offset), then the next IFD's offset,
                                // with 0 ending the chain.
                                do {
                                    int fieldCount = readExifInt(exifData, 2);
                                    for (int i = 0; i < fieldCount; i++) {
                                        int tag = readExifInt(exifData, 2);
                                        int format = readExifInt(exifData, 2);
                                        // Format codes 1-12 index bytesPerFormat; the total size
                                        // decides whether values sit inline in the entry's last
                                        // four bytes or at dataOffset.
                                        int bpe = bytesPerFormat[format - 1];
                                        int numComponents = readExifInt(exifData, 4);
                                        int dataOffset = readExifInt(exifData, 4);
                                        int totalSize = bpe * numComponents;
                                        int savedPos = exifPos;
                                        // Values over 4 bytes are read at dataOffset and savedPos
                                        // returns to the next entry afterwards. Inline values:
                                        // step back 4 to the value field, read totalSize bytes,
                                        // then skip the unused 4 - totalSize. One 2-byte value:
                                        // back 4, read 2, forward 2, landing on the next entry.
                                        if (totalSize > 4) {
                                            exifPos = dataOffset;
                                        } else {
                                            exifPos -= 4;
                                        }
                                        for (int val = 0; val < numComponents; val++) {
                                            int v = readExifInt(exifData, bpe);
                                            switch (tag) {
                                                case 259:
                                                    break;
                                                case 513:
                                                    JpegDecoder.thumbnailOffset = v;
                                                    break;
                                                case 514:
                                                    thumbnailLength = v;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (totalSize > 4) {
                                            exifPos = savedPos;
                                        } else {
                                            exifPos += 4 - totalSize;
                                        }
                                    }
                                    offset = readExifInt(exifData, 4);
                                    exifPos = offset;
                                } while (offset != 0);
                                // The thumbnail's offset and length within the Exif buffer go to
                                // UiPainter.createImageFromBytes; without tag 513 the result stays
                                // null.
                                if (JpegDecoder.thumbnailOffset >= 0) {
                                    result = UiPainter.createImageFromBytes(buf, JpegDecoder.thumbnailOffset, thumbnailLength);
                                }
                            } else if (Settings.platformType == 2 || Settings.platformVariant == 2) {
                                int skip = segLen - (2 + sb.length() + 1);
                                while (--skip >= 0) {
                                    dis.read();
                                }
                            } else {
                                Settings.skipFully((InputStream) dis, (long) (segLen - (2 + sb.length() + 1)));
                            }
                            break;
                        default:
                            // Other segments are skipped by length minus the 2-byte length field,
                            // with the same platform split.
                            int segLen2 = dis.readUnsignedShort();
                            if (Settings.platformType == 2 || Settings.platformVariant == 2) {
                                int skip2 = segLen2 - 2;
                                while (--skip2 >= 0) {
                                    dis.read();
                                }
                            } else {
                                Settings.skipFully((InputStream) dis, (long) (segLen2 - 2));
                            }
                            break;
                    }
                }
            }
        } catch (Throwable th) {
            // Any failure, such as end of stream or an unknown Exif format code, returns whatever
            // thumbnail was built; dimensions read before it stay set.
            Settings.closeQuietly(dis);
            return result;
        }
        Settings.closeQuietly(dis);
        return result;
    }

    /**
     * Reads n bytes at exifPos and advances it. Bytes 01 02 give 258 big-endian and 513
     * little-endian; four-byte values with the top bit set come back negative.
     */
    private static int readExifInt(byte[] djpeg, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            if (bigEndian) {
                v = v << 8 | djpeg[exifPos++] & 255;
            } else {
                v |= (djpeg[exifPos++] & 255) << (i << 3);
            }
        }
        return v;
    }

    // -------------------------------------------------------------------------

    public final int decode(byte[] newData, int readPos, int space, int shift, boolean headerOnly) {
        // Takes newData[readPos .. readPos+space) and advances as far as the data allows. Returns
        // the number of trailing bytes left unconsumed, which have to be passed again at the start
        // of the next call's data; 0 when all were consumed or after EOI. With headerOnly it
        // returns width << 16 | height at the first SOF0/SOF1, so 640x480 gives 0x028001E0. Output
        // is downscaled by 2^shift.
        this.inputData = newData;
        this.pos = readPos;
        this.remaining = space;
        this.scaleShift = shift;
        int result = 0;
        while (result == 0) {
            // Pending skips come first; a skip longer than the data consumes it all and returns 0
            // with the rest still owed.
            while (this.skipCount > 0) {
                if (this.skipCount >= this.remaining) {
                    this.skipCount -= this.remaining;
                    return 0;
                }
                this.pos += this.skipCount;
                this.remaining -= this.skipCount;
                this.skipCount = 0;
            }
            // States: 0 start of image, 1/2 marker scan, 3 frame components,
            // 4 entropy-coded data, 5 restart marker search, 6 end of image
            switch (this.state) {
                case 0:
                    // Consumes two bytes as the start-of-image marker without checking their
                    // value.
                    if (this.remaining < 2) {
                        return this.remaining;
                    }
                    this.pos += 2;
                    this.remaining -= 2;
                    this.state = 1;
                    break;
                case 1:
                case 2:
                    if (this.remaining < 2) {
                        return this.remaining;
                    }
                    while (this.remaining >= 2 && result == 0 && this.skipCount == 0
                            && (this.state == 1 || this.state == 2)) {
                        // Bytes outside segments that are not 0xFF are passed over until the next
                        // marker.
                        if ((this.inputData[this.pos] & 0xff) != 0xff) {
                            this.pos++;
                            this.remaining--;
                        } else {
                            switch (this.inputData[this.pos + 1] & 0xff) {
                                case 0:
                                case 255:
                                    this.pos++;
                                    this.remaining--;
                                    break;
                                case 192:
                                case 193:
                                    // Needs the length and then ten bytes (marker, length,
                                    // precision, height, width); returning remaining means the
                                    // whole marker is retried once more data arrives.
                                    if (this.remaining < 4) {
                                        return this.remaining;
                                    }
                                    this.segmentLength = (this.inputData[this.pos + 2] & 0xff) << 8
                                            | this.inputData[this.pos + 3] & 0xff;
                                    if (this.remaining < 10) {
                                        return this.remaining;
                                    }
                                    this.pos += 4;
                                    this.remaining -= 4;
                                    this.segmentLength -= 2;
                                    // After skipping marker and length: +0 precision, +1 and +2
                                    // height, +3 and +4 width, +5 component count.
                                    this.frameWidth = (this.inputData[this.pos + 3] & 0xff) << 8
                                            | this.inputData[this.pos + 4] & 0xff;
                                    this.frameHeight = (this.inputData[this.pos + 1] & 0xff) << 8
                                            | this.inputData[this.pos + 2] & 0xff;
                                    if (headerOnly) {
                                        // A header-only call resets the state so the next call
                                        // starts again at the start of the image.
                                        this.state = 0;
                                        return this.frameWidth << 16 | this.frameHeight;
                                    }
                                    this.scaledWidth = this.frameWidth >> this.scaleShift;
                                    this.scaledHeight = this.frameHeight >> this.scaleShift;
                                    // Sized for the scaled output; shift 1 on 640x480 gives 320 *
                                    // 240 = 76800 entries.
                                    this.pixels = new int[this.scaledWidth * this.scaledHeight];
                                    this.componentCount = this.inputData[this.pos + 5] & 0xff;
                                    // Default table ids, DC 0 and AC 4 for each component, until a
                                    // scan header sets them.
                                    for (int i = 0; i < 3; i++) {
                                        this.huffTableSelectors[i << 1] = 0;
                                        this.huffTableSelectors[(i << 1) + 1] = 4;
                                    }
                                    resetPredictors();
                                    this.pos += 6;
                                    this.remaining -= 6;
                                    this.segmentLength -= 6;
                                    // Component specs are parsed in state 3, which waits until all
                                    // of them are present.
                                    this.state = 3;
                                    break;
                                case 196:
                                    // DHT is parsed only when the whole segment is present; -2
                                    // ends the loop and decode returns remaining so the segment is
                                    // read again with more data.
                                    if (this.remaining < 4) {
                                        result = -2;
                                        break;
                                    }
                                    int hdrLen = (this.inputData[this.pos + 2] & 0xff) << 8
                                            | this.inputData[this.pos + 3] & 0xff;
                                    if (this.remaining < hdrLen + 2) {
                                        result = -2;
                                        break;
                                    }
                                    hdrLen -= 2;
                                    this.pos += 4;
                                    this.remaining -= 4;
                                    while (hdrLen > 0) {
                                        // The low nibble is the table number and the class bit
                                        // 0x10 adds 4, so DC tables get 0-3 and AC tables 4-7;
                                        // 0x11 becomes 5.
                                        int tableId = this.inputData[this.pos] & 0xf
                                                | (this.inputData[this.pos] & 16) >> 2;
                                        this.pos++;
                                        this.remaining--;
                                        hdrLen--;
                                        int totalCodes = 0;
                                        short[] counts = new short[16];
                                        int numCodes = 0;
                                        // Sixteen counts, the number of codes of each length 1-16.
                                        for (int i = 0; i < 16; i++) {
                                            counts[i] = (short) (this.inputData[this.pos + i] & 0xff);
                                            numCodes += counts[i];
                                        }
                                        // sizes lists each code's length in order with a 0
                                        // terminator; codes gets canonical codes, consecutive
                                        // within a length and doubled when the length grows.
                                        // Counts 0, 1, 2 for lengths 1-3 give sizes 2, 3, 3 and
                                        // codes 0, 2, 3.
                                        int[] sizes = new int[numCodes + 1];
                                        int[] codes = new int[numCodes];
                                        for (int i = 0; i < 16; i++) {
                                            for (int j = 1; j <= counts[i]; j++) {
                                                sizes[totalCodes] = i + 1;
                                                totalCodes++;
                                            }
                                        }
                                        sizes[totalCodes] = 0;
                                        int idx = 0;
                                        int code = 0;
                                        int si = sizes[0];
                                        while (sizes[idx] != 0) {
                                            while (sizes[idx] == si) {
                                                codes[idx] = code;
                                                code++;
                                                idx++;
                                            }
                                            if (sizes[idx] != 0) {
                                                while (sizes[idx] != si) {
                                                    code <<= 1;
                                                    si++;
                                                }
                                            }
                                        }
                                        // Per-length bounds used by decodeHuffmanSlow.
                                        this.huffFirstCode[tableId] = new int[16];
                                        this.huffMaxCode[tableId] = new int[16];
                                        this.huffValueIndex[tableId] = new short[16];
                                        idx = 0;
                                        for (int i = 0; i < 16; i++) {
                                            if (counts[i] == 0) {
                                                this.huffMaxCode[tableId][i] = -1;
                                            } else {
                                                this.huffValueIndex[tableId][i] = (short) idx;
                                                this.huffFirstCode[tableId][i] = codes[idx];
                                                idx += counts[i] - 1;
                                                this.huffMaxCode[tableId][i] = codes[idx];
                                                idx++;
                                            }
                                        }
                                        this.pos += 16;
                                        this.remaining -= 16;
                                        hdrLen -= 16;
                                        this.huffValues[tableId] = new byte[totalCodes];
                                        for (int i = 0; i < totalCodes; i++) {
                                            this.huffValues[tableId][i] = this.inputData[this.pos + i];
                                        }
                                        this.pos += totalCodes;
                                        this.remaining -= totalCodes;
                                        hdrLen -= totalCodes;
                                        // Each code of length i up to 8 fills the 2^(8-i) entries
                                        // whose top i bits equal it with its length and symbol;
                                        // code 2 of length 3 fills 64-95. Entries left at 9 belong
                                        // to longer codes.
                                        this.huffLookup[tableId] = new byte[512];
                                        for (int i = 0; i < 256; i++) {
                                            this.huffLookup[tableId][i] = 9;
                                        }
                                        idx = 0;
                                        for (int i = 1; i <= 8; i++) {
                                            for (int j = 0; j < counts[i - 1]; j++) {
                                                int before = codes[idx] << 8 - i;
                                                for (int k = 0; k < 1 << 8 - i; k++) {
                                                    this.huffLookup[tableId][before | k] = (byte) i;
                                                    this.huffLookup[tableId][256 + (before | k)] = this.huffValues[tableId][idx];
                                                }
                                                idx++;
                                            }
                                        }
                                    }
                                    result = 0;
                                    break;
                                case 217:
                                    // State 6 makes the next loop pass return 0.
                                    this.pos += 2;
                                    this.remaining -= 2;
                                    this.state = 6;
                                    break;
                                case 218:
                                    // The whole scan header must be present before any field is
                                    // read.
                                    if (this.remaining < 4) {
                                        return this.remaining;
                                    }
                                    this.segmentLength = (this.inputData[this.pos + 2] & 0xff) << 8
                                            | this.inputData[this.pos + 3] & 0xff;
                                    if (this.remaining < this.segmentLength + 2) {
                                        return this.remaining;
                                    }
                                    // Marker, length and component count consumed; 3 is taken off
                                    // for the length field and count, then 2 per component spec,
                                    // leaving the spectral-selection bytes to be skipped at the
                                    // end.
                                    this.scanComponentCount = this.inputData[this.pos + 4] & 0xff;
                                    this.pos += 5;
                                    this.remaining -= 5;
                                    this.segmentLength -= 3;
                                    // Maps each component id to its frame index, keeping scan
                                    // position i if no id matches; the table byte gives the DC
                                    // table in its high nibble and the AC table in its low nibble,
                                    // plus 4.
                                    for (int i = 0; i < this.scanComponentCount; i++) {
                                        int compId = this.inputData[this.pos] & 0xff;
                                        this.scanComponentOrder[i] = i;
                                        for (int j = 0; j < this.componentCount;
                                                j++) {
                                            if (compId == this.componentIds[j]) {
                                                this.scanComponentOrder[i] = j;
                                                j = this.componentCount;
                                            }
                                        }
                                        int dcId = this.inputData[this.pos + 1] & 0xff;
                                        this.huffTableSelectors[this.scanComponentOrder[i] << 1] = dcId >> 4;
                                        this.huffTableSelectors[(this.scanComponentOrder[i] << 1) + 1] = 4 + (dcId & 0xf);
                                        this.pos += 2;
                                        this.remaining -= 2;
                                        this.segmentLength -= 2;
                                    }
                                    // Predictors, bits and counters start over before
                                    // initScanBlocks computes the first row.
                                    resetPredictors();
                                    this.currentComponent = 0;
                                    this.blockInMcu = 0;
                                    this.mcuCounter = 0;
                                    this.mcuRowCount = 0;
                                    initScanBlocks();
                                    this.pos += this.segmentLength;
                                    this.remaining -= this.segmentLength;
                                    this.state = 4;
                                    break;
                                case 219:
                                    // DQT is parsed only when the whole segment is present, as
                                    // with DHT.
                                    if (this.remaining < 4) {
                                        result = -2;
                                        break;
                                    }
                                    int quantLen = (this.inputData[this.pos + 2] & 0xff) << 8
                                            | this.inputData[this.pos + 3] & 0xff;
                                    if (this.remaining < quantLen + 2) {
                                        result = -2;
                                        break;
                                    }
                                    this.pos += 4;
                                    this.remaining -= 4;
                                    quantLen -= 2;
                                    while (quantLen > 0) {
                                        // A non-zero high nibble means 16-bit entries (128 bytes),
                                        // else 8-bit (64 bytes). The entry for grid position i is
                                        // read at its stored position zigzagOrder[i] and
                                        // multiplied by quantFactors[i], so idctBlock uses it
                                        // directly.
                                        int precision = (this.inputData[this.pos] & 240) >= 16 ? 1 : 0;
                                        int tableId = this.inputData[this.pos] & 0xf;
                                        this.pos++;
                                        this.remaining--;
                                        quantLen--;
                                        this.quantTables[tableId] = new int[64];
                                        if (precision != 0) {
                                            for (int i = 0; i < 64; i++) {
                                                int zi = zigzagOrder[i];
                                                this.quantTables[tableId][i] =
                                                        ((this.inputData[this.pos + (zi << 1)] & 0xff) << 8
                                                        | this.inputData[this.pos + (zi << 1) + 1] & 0xff)
                                                        * quantFactors[i];
                                            }
                                            this.pos += 128;
                                            this.remaining -= 128;
                                            quantLen -= 128;
                                        } else {
                                            for (int i = 0; i < 64; i++) {
                                                int zi = zigzagOrder[i];
                                                this.quantTables[tableId][i] = (this.inputData[this.pos + zi] & 0xff) * quantFactors[i];
                                            }
                                            this.pos += 64;
                                            this.remaining -= 64;
                                            quantLen -= 64;
                                        }
                                    }
                                    result = 0;
                                    break;
                                case 221:
                                    if (this.remaining < 4) {
                                        return this.remaining;
                                    }
                                    // Marker, length and interval (6 bytes) are consumed and 4 is
                                    // taken off the length, so a 4-byte DRI length leaves nothing
                                    // to skip; the restart count starts over.
                                    this.skipCount = (this.inputData[this.pos + 2] & 0xff) << 8
                                            | this.inputData[this.pos + 3] & 0xff;
                                    if (this.remaining < 6) {
                                        return this.remaining;
                                    }
                                    this.restartInterval = (this.inputData[this.pos + 4] & 0xff) << 8
                                            | this.inputData[this.pos + 5] & 0xff;
                                    this.mcuCounter = 0;
                                    this.pos += 6;
                                    this.remaining -= 6;
                                    this.skipCount -= 4;
                                    break;
                                default:
                                    if (this.remaining < 4) {
                                        return this.remaining;
                                    }
                                    // Any other marker, including other frame types and APPn, is
                                    // skipped by its length, a skip that may run across calls.
                                    this.skipCount = (this.inputData[this.pos + 2] & 0xff) << 8
                                            | this.inputData[this.pos + 3] & 0xff;
                                    this.pos += 4;
                                    this.remaining -= 4;
                                    this.skipCount -= 2;
                                    break;
                            }
                        }
                    }
                    break;
                case 3:
                    // Waits until every three-byte component spec (id, sampling, quantization
                    // table) is present.
                    if (this.remaining < this.componentCount * 3) {
                        return this.remaining;
                    }
                    for (int i = 0; i < this.componentCount; i++) {
                        this.componentIds[i] = this.inputData[this.pos] & 0xff;
                        int sf = this.inputData[this.pos + 1] & 0xff;
                        int vs = sf & 0xf;
                        int hs = sf >>> 4;
                        // Maxima accumulate over all components.
                        if (hs > this.maxHSampling) {
                            this.maxHSampling = hs;
                        }
                        if (vs > this.maxVSampling) {
                            this.maxVSampling = vs;
                        }
                        this.horizSampling[i] = hs;
                        this.vertSampling[i] = vs;
                        this.quantIndices[i] = this.inputData[this.pos + 2] & 0xff;
                        this.pos += 3;
                        this.remaining -= 3;
                        this.segmentLength -= 3;
                    }
                    // Leftover header bytes are skipped.
                    if (this.segmentLength > 0) {
                        this.skipCount = this.segmentLength;
                    }
                    for (int i = 0; i < this.componentCount; i++) {
                        this.blocksPerLine[i] = (this.frameWidth * this.horizSampling[i]
                                + this.maxHSampling - 1) / this.maxHSampling + 7 >> 3;
                        // Unscaled planes hold one block row, 8*v lines of blocksPerLine*8
                        // samples; scaled planes hold one MCU part, 8*v lines of 8*h samples.
                        if (this.scaleShift == 0) {
                            this.componentPixels[i] = new byte[64 * this.blocksPerLine[i]
                                    * this.vertSampling[i]];
                        } else {
                            this.componentPixels[i] = new byte[64 * this.vertSampling[i]
                                    * this.horizSampling[i]];
                        }
                    }
                    this.mcuRowCount = 0;
                    // Padded sizes are computed only for multi-component frames.
                    if (this.componentCount > 1) {
                        this.paddedFrameWidth = (this.maxHSampling << 3)
                                * ((this.frameWidth + 8 * this.maxHSampling - 1) / (this.maxHSampling << 3));
                        this.paddedFrameHeight = (this.maxVSampling << 3)
                                * ((this.frameHeight + 8 * this.maxVSampling - 1) / (this.maxVSampling << 3));
                    }
                    // Back to marker scanning for tables and the scan header.
                    this.state = 2;
                    break;
                case 4:
                    // scaledPixels is created once, on the first scaled scan.
                    short[] blockCoeffs = new short[64];
                    if (this.scaleShift != 0 && this.scaledPixels == null) {
                        this.scaledPixels = new int[this.maxVSampling * this.maxHSampling << 6];
                    }
                    while (true) {
                        int mi = this.scanComponentOrder[this.currentComponent];
                        for (int i = 0; i < 64; i++) {
                            blockCoeffs[i] = 0;
                        }
                        // Position and bit state are saved before each block so a block cut off by
                        // the end of data is undone whole; pos moves back by the bytes consumed
                        // since and the restored bits match, so the block is decoded again from
                        // its start next call.
                        int savedRemaining = this.remaining;
                        int savedBitBuf = this.bitBuffer;
                        int savedBitCnt = this.bitCount;
                        int decodeResult;
                        if ((decodeResult = decodeHuffman(this.huffTableSelectors[mi << 1])) < 0) {
                            this.pos -= savedRemaining - this.remaining;
                            this.remaining = savedRemaining;
                            this.bitBuffer = savedBitBuf;
                            this.bitCount = savedBitCnt;
                            result = decodeResult;
                            break;
                        }
                        int dcBits = decodeResult;
                        if ((decodeResult = readBits(dcBits)) < 0) {
                            this.pos -= savedRemaining - this.remaining;
                            this.remaining = savedRemaining;
                            this.bitBuffer = savedBitBuf;
                            this.bitCount = savedBitCnt;
                            result = decodeResult;
                            break;
                        }

                        // DC value: category, then that many bits, sign-extended and added to the
                        // predictor. The predictor is updated only after the block completes, so a
                        // retried block adds the same predictor.
                        blockCoeffs[0] = (short) (extendSign(dcBits, decodeResult) + this.dcPredictors[mi]);
                        int acTable = this.huffTableSelectors[(mi << 1) + 1];
                        for (int i = 1; i < 64; i++) {
                            if ((decodeResult = decodeHuffman(acTable)) < 0) {
                                this.pos -= savedRemaining - this.remaining;
                                this.remaining = savedRemaining;
                                this.bitBuffer = savedBitBuf;
                                this.bitCount = savedBitCnt;
                                result = decodeResult;
                                break;
                            }
                            // AC symbol: high nibble is the zero run, low nibble the size. Size 0
                            // with run 15 skips 16 positions (15 here plus the loop step); size 0
                            // otherwise ends the block with the rest zero. The index is capped at
                            // 63 so long runs stay inside the block.
                            int bitsRead = decodeResult & 0xf;
                            int zeroRun = decodeResult >> 4;
                            if (bitsRead == 0) {
                                if (zeroRun != 15) {
                                    break;
                                }
                                i += zeroRun;
                            } else {
                                if ((decodeResult = readBits(bitsRead)) < 0) {
                                    this.pos -= savedRemaining - this.remaining;
                                    this.remaining = savedRemaining;
                                    this.bitBuffer = savedBitBuf;
                                    this.bitCount = savedBitCnt;
                                    result = decodeResult;
                                    break;
                                }
                                i += zeroRun;
                                if (i >= 64) {
                                    i = 63;
                                }
                                blockCoeffs[i] = (short) extendSign(bitsRead, decodeResult);
                            }
                        }
                        if (result != 0) {
                            break;
                        }
                        this.dcPredictors[mi] = blockCoeffs[0];
                        // blockRow is the MCU number along the row and blockCol the block's
                        // position inside the MCU in raster order. Its block column is h*MCU +
                        // blockCol % h; columns at or past blocksPerLine are padding and are not
                        // transformed.
                        int blockRow = this.blockCounts[mi] / (this.vertSampling[mi] * this.horizSampling[mi]);
                        int blockCol = this.blockCounts[mi] % (this.vertSampling[mi] * this.horizSampling[mi]);
                        int blockIdx;
                        if ((blockIdx = this.horizSampling[mi] * blockRow + blockCol % this.horizSampling[mi]) < this.blocksPerLine[mi]) {
                            if (this.scaleShift == 0) {
                                // Offset: 8 lines per block row inside the MCU times the plane
                                // width, plus 8 per block column. With h = v = 2, blocksPerLine 14
                                // and the fourth block of the first MCU: column 1, row 1, so
                                // 1*8*112 + 8 = 904.
                                blockIdx += blockCol / this.horizSampling[mi] * this.blocksPerLine[mi] << 3;
                                idctBlock(mi, blockCoeffs, this.componentPixels[mi], blockIdx << 3, this.blocksPerLine[mi] << 3);
                            } else {
                                // Offset inside the one-MCU plane: block row within the MCU times
                                // 8 lines of 8*h, plus 8 per block column.
                                blockIdx = (blockCol / this.horizSampling[mi] * (this.horizSampling[mi] << 6)
                                        + (blockCol % this.horizSampling[mi] << 3));
                                idctBlock(mi, blockCoeffs, this.componentPixels[mi], blockIdx, this.horizSampling[mi] << 3);
                            }
                        }
                        this.blockCounts[mi]++;
                        this.blocksRemaining--;
                        // In scaled interleaved scans each finished MCU (blocksRemaining a
                        // multiple of mcuBlockCount) is converted and subsampled: every 2^shift-th
                        // column of every 2^shift-th row goes into pixels. With shift 1, an MCU at
                        // frame pixel (32, 16) lands at (16, 8).
                        if (this.scanComponentCount > 1 && this.scaleShift != 0
                                && this.blocksRemaining % this.mcuBlockCount == 0) {
                            convertBlockRow(true);
                            int px = this.outputPos % this.frameWidth;
                            int py = this.outputPos / this.frameWidth;
                            py = py >> this.scaleShift;
                            blockIdx = (px >> this.scaleShift) + py * this.scaledWidth;
                            int srcIdx = 0;
                            for (int row = 0; row < this.maxVSampling << 3 >> this.scaleShift
                                    && row + py < this.scaledHeight; row++) {
                                for (int col = 0; col < this.rowWidth >> this.scaleShift; col++) {
                                    this.pixels[blockIdx + col] =
                                            this.scaledPixels[srcIdx + (col << this.scaleShift)];
                                }
                                blockIdx += this.scaledWidth;
                                srcIdx += this.maxHSampling << 3 << this.scaleShift;
                            }
                            this.outputPos = -1;
                        }
                        // A finished row is converted when unscaled, counted, and followed by the
                        // next row's setup, or by a return to marker scanning when the scan's rows
                        // are all done.
                        if (this.blocksRemaining == 0) {
                            if (this.scaleShift == 0) {
                                convertBlockRow(false);
                            }
                            this.mcuRowCount++;
                            // Interleaved scans stop at the padded height in MCU rows;
                            // single-component scans at the component's block rows,
                            // ceil(ceil(frameHeight*v/maxV)/8).
                            if ((this.scanComponentCount <= 1
                                    || this.mcuRowCount < this.paddedFrameHeight / (8 * this.maxVSampling))
                                    && (this.scanComponentCount != 1
                                    || this.mcuRowCount < (this.vertSampling[mi] * this.frameHeight
                                    + this.maxVSampling - 1) / this.maxVSampling + 7 >> 3)) {
                                initScanBlocks();
                            } else {
                                this.state = 2;
                                result = 0;
                                break;
                            }
                        }
                        // After v*h blocks of a component, or after each block in a
                        // single-component scan, the next component follows; after the last one an
                        // MCU is complete.
                        this.blockInMcu++;
                        if (this.blockInMcu >= this.vertSampling[mi] * this.horizSampling[mi] || this.scanComponentCount == 1) {
                            this.blockInMcu = 0;
                            this.currentComponent++;
                            if (this.currentComponent >= this.scanComponentCount) {
                                this.currentComponent = 0;
                                this.mcuCounter++;
                            }
                        }
                        // After restartInterval MCUs the predictors and bit buffer reset and state
                        // 5 looks for the restart marker.
                        if (this.mcuCounter == this.restartInterval && this.restartInterval > 0) {
                            this.mcuCounter = 0;
                            resetPredictors();
                            this.state = 5;
                            result = 0;
                            break;
                        }
                    }
                    break;
                case 5:
                    // Skips bytes until a marker. RST0-RST7 (0xD0-0xD7) are consumed and entropy
                    // decoding resumes; other markers are left in place for the marker scan.
                    while (this.state == 5) {
                        if (this.remaining < 2) {
                            return this.remaining;
                        }
                        if ((this.inputData[this.pos] & 0xff) == 0xff && this.inputData[this.pos + 1] != 0) {
                            if ((this.inputData[this.pos + 1] & 0xff) < 0xd0 || (this.inputData[this.pos + 1] & 0xff) > 0xd7) {
                                this.state = 2;
                            } else {
                                this.state = 4;
                                this.pos += 2;
                                this.remaining -= 2;
                            }
                        } else {
                            this.pos++;
                            this.remaining--;
                        }
                    }
                    break;
                case 6:
                    // After EOI further calls do nothing and return 0.
                    return 0;
            }
        }
        // -2 means the data ran out mid-segment or mid-block; the caller gets the unconsumed byte
        // count.
        if (result == -2) {
            return this.remaining;
        }
        return result;
    }

    // -------------------------------------------------------------------------

    private static synchronized void loadTables() {
        // Loads the shared tables once; synchronized so a second caller waits and then sees
        // clampTable set. Tables come from Settings.openDataStream(1) as running sums: each short
        // is added to a 16-bit total and each total stored. Exceptions are discarded and the
        // stream is closed in finally.
        if (clampTable != null) {
            return;
        }
        DataInputStream dis = null;
        try {
            dis = Settings.openDataStream(1);
            clampTable = new short[768];
            crRedTable = new short[256];
            cbBlueTable = new short[256];
            zigzagOrder = new int[64];
            quantFactors = new int[64];

            // Deltas 5, 3, -2 give stored values 5, 8, 6.
            short acc = 0;
            for (int i = 0; i < 768; i++) {
                acc = (short) (acc + dis.readShort());
                clampTable[i] = acc;
            }
            acc = 0;
            for (int i = 0; i < 256; i++) {
                acc = (short) (acc + dis.readShort());
                crRedTable[i] = acc;
            }
            acc = 0;
            for (int i = 0; i < 256; i++) {
                acc = (short) (acc + dis.readShort());
                cbBlueTable[i] = acc;
            }
            acc = 0;
            for (int i = 0; i < 64; i++) {
                acc = (short) (acc + dis.readShort());
                zigzagOrder[i] = acc;
            }
            acc = 0;
            for (int i = 0; i < 64; i++) {
                acc = (short) (acc + dis.readShort());
                quantFactors[i] = acc;
            }
        } catch (Exception e) {
        } finally {
            Settings.closeQuietly(dis);
        }
    }
}
