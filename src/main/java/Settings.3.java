import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Settings {
    public static byte[] byteCache;
    public static long elapsedTime;
    public static int keyOffset;
    public static String[] backupNames;
    public static boolean autoRefresh;
    public static boolean allowRetries;
    public static int cacheSize2, memoryTier;
    public static int baseFontIndex;
    public static int activeIndex;
    public static long memoryLimit;
    protected static long keySeed;
    public static final Stack historyStack;
    public static FileTree bookmarkPage;
    private static final DataStore[] encodeBuffers;
    public static boolean backupValid;
    public static FlushTask saveTask;
    public static BookmarkExporter dataStore;
    public static int energy;
    public static final String[] iconFiles = {"f.png", "g"};
    public static Font[] fontArray;
    public static final byte[] charAdvance;
    private static byte[] charDescent;
    static byte[] decodeTable;
    public static byte[][] blobs;
    public static boolean[] flagStates;
    public static int[] encryptedKeys;
    public static int[] itemCounts;
    public static boolean flagAy;
    public static boolean glyphCacheEnabled;
    public static final byte[] digestBuffer = new byte[32];
    public static final String[] keyNames;
    private static ByteBuffer networkTask;
    public static final Hashtable allowedStores;
    public static boolean unlimitedMemoryFlag;
    public static boolean lowMemoryFlag;
    public static int keyIndex2;
    protected static byte[] fontData;
    public static byte[] dataBuffer;
    public static boolean cacheEnabledFlag;
    public static final String[] commandNames;
    public static int glyphCounter;
    public static boolean cacheEnabled2;
    private static int sessionCounter;
    public static String currentLocale;
    public static int languageCount;
    public static final String[] bookmarkTitles = new String[3];
    private static int[] flagIndexes;
    public static boolean pendingFlag;
    private static Image glyphImage;
    public static boolean compactFlag;
    private static int bitCount, bitBuffer, codeWidth, codeMarker;

    public static String readUtf(byte[] data, int offset) {
        try {
            // The length prefix is two bytes, big-endian. count can be below length. Any failure,
            // such as a short array, yields null.
            int length = readUInt16(data, offset);
            char[] chars = new char[length];
            int count = decodeUtf(data, offset + 2, length, chars, false);
            return new String(chars, 0, count);
        } catch (Throwable th) {
            return null;
        }
    }

    public static byte[] toUtfBytes(String text) {
        char[] chars = text.toCharArray();
        // The first pass, with a null target, only measures the encoded length.
        byte[] bytes = new byte[encodeUtf(chars, 0, chars.length, null, 0, true)];
        encodeUtf(chars, 0, chars.length, bytes, 0, false);
        return bytes;
    }

    public static Vector toVector(String[] items) {
        Vector vector = new Vector(items.length);
        for (int i = 0; i < items.length; i++) {
            vector.addElement(items[i]);
        }
        return vector;
    }

    // Stores the element at the index (growing the vector), or appends it when the index is -1.
    public static boolean putAt(Vector vector, Object element, int index) {
        // Returns true only when the element is stored at an index. Appends and a null vector
        // return false.
        if (vector != null) {
            if (index != -1) {
                if (index + 1 >= vector.size()) {
                    vector.setSize(index + 1);
                }
                vector.setElementAt(element, index);
                return true;
            }
            vector.addElement(element);
        }
        return false;
    }

    public static boolean isValidHost(Object[] parts) {
        return ("www.".equals(parts[0]) || TextUtil.isEmpty((String) parts[0])) && TextUtil.isEmpty((String) parts[1]);
    }

    /**
     * Runs only while locked and with itemCounts set. Otherwise, and on any failed check, all key
     * state is cleared.
     */
    static synchronized void verifyKeys() {
        if (!isUnlocked() && itemCounts != null) {
            if (encryptedKeys != null) {
                Session session = new Session(0);
                byte[] result = toBytes(modMultiply(encryptedKeys, flagIndexes));
                // The cube of encryptedKeys modulo flagIndexes must read 00 01, bytes of 0xFF, 00,
                // then a 32-byte digest, as in a PKCS #1 v1.5 signature block.
                if (result[0] == 0 && result[1] == 1 && result[result.length - 32 - 1] == 0) {
                    for (int i = 2; i < result.length - 32 - 2; i++) {
                        if (result[i] != -1) {
                            clearKeys();
                            return;
                        }
                    }
                    // The digest covers keySeed high word first, then itemCounts as big-endian
                    // bytes. The loop below compares the first 32 bytes of result, as left by
                    // writeBlock, with the digest at its end.
                    session.appendInt((int) (keySeed >> 32));
                    session.appendInt((int) keySeed);
                    session.appendBytes(toBytes(itemCounts), 0, (itemCounts.length << 2));
                    session.writeBlock(result);
                    for (int i = 0; i < 32; i++) {
                        if (result[i] != result[i + result.length - 32]) {
                            clearKeys();
                            return;
                        }
                    }
                    // Cleared after success so the signature check runs only once.
                    encryptedKeys = null;
                } else {
                    clearKeys();
                    return;
                }
            }
            // Builds 00 02, nonzero padding, 00 and 32 bytes of session output, then cubes the
            // block modulo itemCounts into decodeTable.
            if (decodeTable == null) {
                Session session = createCipher(digestBuffer);
                byte[] padded = new byte[itemCounts.length << 2];
                // Padding bytes must all be nonzero
                for (int i = 2; i < padded.length - 32; i++) {
                    // A zero would be read as the 00 separator and end the padding early.
                    while (padded[i] == 0) {
                        session.writeBlockAt(padded, i);
                    }
                }
                padded[0] = 0;
                padded[1] = 2;
                padded[padded.length - 32 - 1] = 0;
                session.writeBlockAt(padded, padded.length - 32);
                // The last 32 bytes also go into the entropy pool and the session.
                CryptoContext.Entropy.addSeed(padded, padded.length - 32);
                session.appendFrom(padded, padded.length - 32);
                decodeTable = toBytes(modMultiply(toInts(padded, 0, padded.length), itemCounts));
                keyIndex2 = 0;
            }
            return;
        }
        clearKeys();
    }

    static synchronized void clearKeys() {
        itemCounts = null;
        encryptedKeys = null;
        decodeTable = null;
        System.arraycopy(digestBuffer, 0, Session.sessionId, 0, 8);
    }

    public static synchronized Session createCipher(byte[] key) {
        // The post-increment gives each cipher a distinct counter. fontData must be loaded, and
        // key needs at least 32 bytes.
        CryptoContext.Crypto.setCounter(sessionCounter++);
        CryptoContext.Crypto.setKey(key);
        CryptoContext.Crypto.feed(key, 0, 32);
        Session session = new Session(64, 32);
        session.appendFrom(key, 0);
        session.mixKey(fontData, fontData.length);
        session.writeBlockAt(key, 0);
        return session;
    }

    public static void initTables(boolean force) {
        // Only a cache of exactly 32 bytes counts as built. force, null or any other length
        // rebuilds it.
        if (force || byteCache == null || byteCache.length != 32) {
            Session session = new Session(0);
            char[] chars = {' ', 'm', 'i', '0', '\u00e5', '\u0627', '\u05df', '\u03a8', '\u044e', '\u0406', '\u3041',
                    '\u4e00', '\u330f'};
            networkTask = new ByteBuffer(32);
            if (compactFlag) {
                keyOffset = 165743;
            } else {
                keyOffset = 220991;
            }
            BitmapFont.loadFonts();
            for (int i = 0; i < 6; i++) {
                // descent = max(0, height - ascent - charAdvance[i]) and baseline = height -
                // descent, with height read at index i - 2 * baseFontIndex.
                int baseline = getCharHeight(i - (baseFontIndex << 1), 0) - maxInt(0, getCharHeight(i - (baseFontIndex << 1), 0) - getAscent(i) - charAdvance[i]);
                networkTask.write(baseline);
                networkTask.write(getCharHeight(i - (baseFontIndex << 1), 0));
                for (int j = 0; j < chars.length; j++) {
                    networkTask.write(getCharWidth(i, chars[j]));
                }
                // Rows only feed the hash; the buffer is emptied after each one.
                session.appendBytes(networkTask.getBuffer(), 0, networkTask.size());
                networkTask.reset();
            }
            if (!compactFlag) {
                session.appendInt(1);
            }
            networkTask.reserve(0x20);
            session.writeBlock(networkTask.getBuffer());

            // Forced builds append, per font, its index, baseline and descent, then the width
            // stream from code point 1. Fonts 6 and 7 are bitmap fonts with a fixed descent of 2.
            if (force) {
                for (int i = 0; i < 6; i++) {
                    int descent = maxInt(0, getCharHeight(i - (baseFontIndex << 1), 0) - getAscent(i) - charAdvance[i]);
                    int baseline = getCharHeight(i - (baseFontIndex << 1), 0) - descent;
                    networkTask.write(i);
                    networkTask.write(baseline);
                    networkTask.write(descent);
                    encodeGlyphRuns(i, 1, false);
                }
                if (!compactFlag) {
                    for (int i = 6; i < 8; i++) {
                        networkTask.write(i);
                        networkTask.write(BitmapFont.getFontHeight(i) - 2);
                        networkTask.write(2);
                        encodeGlyphRuns(i, 1, true);
                    }
                }
            }
            byteCache = networkTask.toByteArray();
            networkTask = null;
            glyphCounter = -1;
        }
    }

    // Writes the width deltas of all code points as a run-length coded bit stream with a growing code width.
    private static void encodeGlyphRuns(int fontIndex, int startCode, boolean useBitmapFont) {
        BitmapFont bitmapFont;
        int width = 0;
        int delta;
        int prevWidth = Integer.MAX_VALUE;

        if (useBitmapFont) {
            bitmapFont = BitmapFont.getFont(fontIndex);
        } else {
            bitmapFont = null;
        }
        bitCount = 0;
        codeWidth = 4;
        // With codeWidth 4 the marker is 1 << 3 = 8. It is reserved as an escape, followed by a
        // code of 2 * codeWidth bits: 1 widens the code, 2 starts a 16-bit repeat count, 3 ends
        // the stream, and any other value is a short repeat count.
        codeMarker = 1 << codeWidth - 1;
        int repeatCounter = 0;
        int breakIndex = 0;
        // Pairs of first and last code points of ranges that are not measured. breakIndex steps by
        // two through the starts, and startCode - 1 stops at 65535, so the final 65536 is never
        // matched and breakIndex + 1 never runs past the array.
        int[] runBoundaries = {1, 31, 2043, 2303, 7037, 7423, 12353, 12543, 13312, 19903, 19968, 40895, 42183, 42751,
                55296, 64255, 65536};

        while (startCode <= 0xFFFF) {
            if (useBitmapFont) {
                delta = bitmapFont.charWidth((char) startCode++);
            } else {
                delta = getCharWidth(fontIndex, (char) startCode++);
            }
            glyphCounter++;
            int diff = delta - width;
            width = delta;
            int bitWidth = bitLength(diff);

            // A new diff, or the first code point of a skipped range, closes the pending run of
            // repeats of prevWidth, which holds the previous diff.
            if (diff != prevWidth || startCode - 1 == runBoundaries[breakIndex]) {
                if (repeatCounter > 0) {
                    // Runs shorter than 4 are cheaper as literal codes, and this keeps a short
                    // count from ever being 1, 2 or 3, which are the escape codes.
                    if (repeatCounter < 4) {
                        for (int i = 0; i < repeatCounter; i++) {
                            writeBits(prevWidth, codeWidth);
                        }
                        repeatCounter = 0;
                    } else {
                        writeBits(codeMarker, codeWidth);
                        // By precedence this is 1 << (2 * codeWidth - 1), which is 128 for
                        // codeWidth 4. Longer runs use escape 2 and a 16-bit count.
                        if (repeatCounter <= (1 << (codeWidth << 1) - 1)) {
                            writeBits(repeatCounter, codeWidth << 1);
                            repeatCounter = 0;
                        } else {
                            writeBits(2, codeWidth << 1);
                            writeBits(repeatCounter, 16);
                            repeatCounter = 0;
                        }
                    }
                }
                // Each widening is written as marker plus escape 1 so a reader widens in step. The
                // width never shrinks.
                while (bitWidth >>> codeWidth - 1 != 0) {
                    writeBits(codeMarker, codeWidth);
                    writeBits(1, codeWidth << 1);
                    codeWidth++;
                    codeMarker = 1 << codeWidth - 1;
                }
                writeBits(diff, codeWidth);
            } else {
                repeatCounter++;
                continue;
            }
            // Skips a range: for (1,31), code point 1 was written above, this 0 covers 2, and 31 -
            // 1 - 1 = 29 pending repeats of diff 0 cover 3 to 31. Scanning resumes at 32. Skipped
            // code points are never measured and never counted in glyphCounter.
            if (startCode - 1 == runBoundaries[breakIndex]) {
                diff = 0;
                writeBits(diff, codeWidth);
                repeatCounter = runBoundaries[breakIndex + 1] - runBoundaries[breakIndex] - 1;
                startCode = runBoundaries[breakIndex + 1] + 1;
                breakIndex += 2;
            }
            prevWidth = diff;
        }
        // The final run always uses the long form, even when it is short.
        if (repeatCounter > 0) {
            writeBits(codeMarker, codeWidth);
            writeBits(2, codeWidth << 1);
            writeBits(repeatCounter, 16);
        }
        // Escape 3 ends the stream. A last partial byte is padded with zero bits at the low end.
        writeBits(codeMarker, codeWidth);
        writeBits(3, codeWidth << 1);
        if (bitCount != 0) {
            networkTask.write(bitBuffer << 8 - bitCount);
        }
    }

    private static void writeBits(int value, int count) {
        // Bits go out most significant first. value is masked to count bits. Bits pushed past bit
        // 31 were already emitted, since at most 7 stay pending.
        bitBuffer = (bitBuffer <<= count) | (value & (1 << count) - 1);
        bitCount += count;
        while (bitCount >= 8) {
            bitCount -= 8;
            networkTask.write(bitBuffer >> bitCount);
        }
    }

    private static int getAscent(int font) {
        if (usesLocaleFont(font)) {
            return BitmapFont.getFontHeight(font) + charDescent[font];
        }
        // A non-positive baseline position falls back to the height plus charDescent.
        return fontArray[font].getBaselinePosition() > 0 ? fontArray[font].getBaselinePosition() : fontArray[font].getHeight() + charDescent[font];
    }

    public static boolean usesLocaleFont(int font) {
        // Fonts pair up: font >> 1 is matched against activeIndex, so fonts 2k and 2k+1 share it.
        return !compactFlag && activeIndex == (font >> 1) && BitmapFont.imageFonts[1] != null && BitmapFont.plainFonts[1] != null;
    }

    public static int getCharWidth(int font, int ch) {
        // With the glyph cache on, code points up to 2047 other than space are measured by drawing
        // them. -1 in blobs marks an entry not yet measured.
        if (glyphCacheEnabled && ch != 32 && ch <= 2047) {
            if (blobs[font][ch] != (byte) -1) {
                return blobs[font][ch];
            }
            int height = 0;
            for (int l = 0; l < fontArray.length; l++) {
                int fontHeight;
                if (usesLocaleFont(font)) {
                    fontHeight = BitmapFont.getFontHeight(font);
                } else {
                    fontHeight = fontArray[l].getHeight();
                }
                height = maxInt(height, fontHeight);
            }
            if (glyphImage == null) {
                glyphImage = Image.createImage(32, height);
            }

            Graphics graphics = glyphImage.getGraphics();
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 32, height);
            graphics.setColor(0);

            if (usesLocaleFont(font)) {
                BitmapFont bitmapFont = BitmapFont.getFont(font);
                bitmapFont.setColor(0);
                bitmapFont.drawChar(graphics, (char) ch, 0, 0);
            } else {
                graphics.setFont(fontArray[font]);
                graphics.drawChar((char) ch, 0, 0, 20);
            }
            int[] image = new int[32 * height];
            glyphImage.getRGB(image, 0, 32, 0, 0, 32, height);

            // The bottom-right pixel is taken as background. Scanning backwards, the first ink
            // pixel in a row gives that row's rightmost column, then k jumps to the row start so
            // the next step lands on the end of the previous row.
            int background = image[image.length - 1];
            int maxWidth = 0;
            for (int k = height * 32 - 1; k >= 0; k--) {
                if (image[k] != background) {
                    maxWidth = maxInt(k & 0x1F, maxWidth);
                    k &= ~0x1F;
                }
            }
            // Rightmost ink column plus 2: ink up to column 9 gives a width of 11.
            return blobs[font][ch] = (byte) (maxWidth + 2);
        }
        if (usesLocaleFont(font)) {
            return BitmapFont.getCharWidth(font, (char) ch);
        } else {
            return fontArray[font].charWidth((char) ch);
        }
    }

    /**
     * Returns value cubed modulo modulus: value squared mod m, then times value mod m. value must
     * have as many words as modulus, because the product lands at the front of multiplicand and
     * the copy takes its last words.
     */
    private static int[] modMultiply(int[] value, int[] modulus) {
        int[] result = new int[modulus.length];
        int[] multiplicand = new int[modulus.length << 1];
        multiplyWords(multiplicand, value, value);
        modReduce(multiplicand, modulus);
        System.arraycopy(multiplicand, multiplicand.length - result.length, result, 0, result.length);
        // multiplyWords adds into product, so product must start zeroed.
        for (int i = 0; i < multiplicand.length; i++) {
            multiplicand[i] = 0;
        }
        multiplyWords(multiplicand, result, value);
        modReduce(multiplicand, modulus);
        System.arraycopy(multiplicand, multiplicand.length - result.length, result, 0, result.length);
        return result;
    }

    /**
     * Schoolbook product of big-endian 32-bit word arrays, added into product, which needs at
     * least factorA.length + factorB.length words.
     */
    private static int[] multiplyWords(int[] product, int[] factorA, int[] factorB) {
        for (int i = factorB.length - 1; i >= 0; i--) {
            long digit = factorB[i] & 0xFFFFFFFFL;
            long carry = 0L;
            for (int j = factorA.length - 1; j >= 0; j--) {
                carry += digit * (factorA[j] & 0xFFFFFFFFL) + (product[i + j + 1] & 0xFFFFFFFFL);
                product[i + j + 1] = (int) carry;
                carry >>>= 32;
            }
            product[i] = (int) carry;
        }
        return product;
    }

    private static void modReduce(int[] value, int[] modulus) {
        // Shift-and-subtract long division on big-endian word arrays. For each bit shift from high
        // to 0, the modulus is shifted into shifted and subtracted from value while value is not
        // smaller, which leaves the remainder in value. valueSig and modSig index the first
        // nonzero words, so the modulus must have a nonzero word.
        int valueSig = value.length - significantWords(0, value);
        int modSig = modulus.length - significantWords(0, modulus);
        int shiftWords = value.length - valueSig - (modulus.length - modSig);
        int[] shifted = new int[modulus.length - modSig + shiftWords];
        for (int shift = shiftWords << 5; shift >= 0; --shift) {
            int wordShift = shift >>> 5;
            int bitShift = shift & 31;
            int modWords = modulus.length - modSig;
            int i;
            if (bitShift == 0) {
                System.arraycopy(modulus, modSig, shifted, shifted.length - modWords - wordShift, modWords);
            } else {
                int invShift = 32 - bitShift;
                int carry = modulus[modSig] >>> invShift;
                // A nonzero carry means the shifted modulus spills into one more word on the left.
                if (carry != 0) {
                    wordShift++;
                }
                i = shifted.length - modWords - wordShift;
                if (carry != 0) {
                    shifted[i++] = carry;
                }
                int prev = modulus[modSig];
                for (int j = modSig + 1; j < modWords; j++) {
                    int tmp = modulus[j];
                    shifted[i++] = (prev << bitShift | tmp >>> invShift);
                    prev = tmp;
                }
                shifted[i] = modulus[modWords + modSig - 1] << bitShift;
            }
            while (true) {
                int shiftedStart = shifted.length - modWords - wordShift;
                int[] shiftedLocal = shifted;
                int[] valueLocal = value;
                int vWords = valueLocal.length - significantWords(valueSig, valueLocal);
                int shWords = shiftedLocal.length - significantWords(shiftedStart, shiftedLocal);

                int sign = 0;

                // Magnitudes are compared first by significant word count, then word by word from
                // the top. sign is -1 when value is smaller, else 0.
                if (valueLocal.length - vWords != shiftedLocal.length - shWords) {
                    sign = valueLocal.length - vWords - (shiftedLocal.length - shWords);
                } else {
                    int vIndex = vWords;
                    int sIndex = shWords;
                    while (vIndex < valueLocal.length - 1 && valueLocal[vIndex] == shiftedLocal[sIndex]) {
                        vIndex++;
                        sIndex++;
                    }
                    long diff = (valueLocal[vIndex] & 0xFFFFFFFFL) - (shiftedLocal[sIndex] & 0xFFFFFFFFL);
                    sign = (int) (diff >> 63);
                }
                if (sign >= 0) {
                    int[] valArr = value;
                    int[] subArr = shifted;
                    int borrow = 0;
                    int curr = valArr.length - 1;
                    int subIdx = subArr.length - 1;
                    long sub;
                    do {
                        sub = (valArr[curr] & 0xFFFFFFFFL) - (subArr[subIdx--] & 0xFFFFFFFFL) + borrow;
                        valArr[curr--] = (int) sub;
                        borrow = (int) (sub >> 63);
                    } while (subIdx >= shiftedStart);
                    // Carries the borrow into the higher words of value.
                    while (curr >= valueSig && sub < 0L) {
                        sub = (valArr[curr] & 0xFFFFFFFFL) + borrow;
                        valArr[curr--] = (int) sub;
                    }
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Counts words from the first nonzero one to the end, or returns 0 when all are zero.
     */
    private static int significantWords(int start, int[] words) {
        while (words[start] == 0) {
            start++;
            if (start == words.length) {
                return 0;
            }
        }
        return words.length - start;
    }

    public static InputStream openResource(String name) {
        // A leading slash makes the name absolute, resolved from the root of the class path rather
        // than from the package of Browser.
        return loadClass("Browser").getResourceAsStream(TextUtil.ensureLeadingSlash(name));
    }

    /**
     * Any failure, not just a missing class, yields null.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    public static Object[] getRecord2(Vector records, int index) {
        if (records == null || index < 0 || index >= records.size()) {
            return null;
        }
        return (Object[]) records.elementAt(index);
    }

    public static int getIntAt(Object[] arr, int index) {
        return index >= 0 && index < arr.length && (arr[index] instanceof Integer) ? (Integer) arr[index] : 0;
    }

    public static void collectGarbage() {
        System.gc();
        try {
            // The pause gives the collector time to run before memory is measured. An interrupt
            // only shortens it.
            Thread.sleep(70L);
        } catch (InterruptedException e) {
        }
    }

    public static void estimateMemory(boolean force) {
        collectGarbage();
        if (unlimitedMemoryFlag) {
            memoryLimit = 1000000L;
            return;
        }

        if (lowMemoryFlag) {
            // This is 1.25 times free memory: 800000 free bytes give 1000000.
            memoryLimit = (Runtime.getRuntime().freeMemory() * 10L) >> 3;
            return;
        }

        // Keeps an earlier probe result unless forced.
        if (!force && cacheEnabledFlag && memoryLimit > 0L) {
            return;
        }

        collectGarbage();
        int chunk = 0;
        try {
            Vector v = new Vector(cacheSize2);
            // Allocates 8 KB blocks until cacheSize2 + 1 are held or allocation fails. The blocks
            // are dropped with v, so the next collection frees them.
            while (v.size() <= cacheSize2) {
                byte[] block = new byte[8192];
                v.addElement(block);
                chunk++;
            }
        } catch (Throwable throwable) {
        }
        collectGarbage();
        // chunk << 13 is chunk * 8192, so 100 blocks give 819204.
        memoryLimit = (chunk << 13) + 4;
        if (memoryTier == 6) {
            memoryLimit = minLong(memoryLimit, Runtime.getRuntime().freeMemory());
        }
    }

    public static void skipFully(InputStream in, long n) throws IOException {
        // skip can skip fewer bytes than asked, so the call repeats until n reaches 0.
        for (; n > 0L; n -= in.skip(n)) {
        }
    }

    public static void writeUInt16(DataOutputStream out, int value) {
        try {
            out.writeShort(value >> 8);
            out.write(value);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static byte[] toBytes(int[] arr) {
        byte[] bytes = new byte[arr.length << 2];
        for (int i = bytes.length; --i >= 0; ) {
            bytes[i] = (byte) (arr[i >> 2] >> 8 * (3 - i % 4));
        }
        return bytes;
    }

    public static int[] toInts(byte[] arr, int offset, int length) {
        // Trailing bytes beyond a multiple of 4 are ignored.
        int[] v = new int[length >> 2];
        for (int i = v.length; --i >= 0; ) {
            v[i] = arr[offset + (i << 2)] << 24 | (arr[offset + (i << 2) + 1] & 0xFF) << 16 |
                    (arr[offset + (i << 2) + 2] & 0xFF) << 8 | arr[offset + (i << 2) + 3] & 0xFF;
        }
        return v;
    }

    public static int readInt32(byte[] bytes, int off) {
        // The first byte is not masked, so its sign becomes the sign of the result.
        return (bytes[off] << 24) + ((bytes[off + 1] & 0xff) << 16) + ((bytes[off + 2] & 0xff) << 8) + (bytes[off + 3] & 0xff);
    }

    public static int readUInt16(byte[] bytes, int off) {
        return ((bytes[off] & 0xff) << 8) + (bytes[off + 1] & 0xff);
    }

    public static int readUInt24(byte[] bytes, int off) {
        return ((bytes[off] & 0xff) << 16) + ((bytes[off + 1] & 0xff) << 8) + (bytes[off + 2] & 0xff);
    }

    public static void fromBytes(int[] target, byte[] source) {
        for (int i = 0; i < target.length; i++) {
            target[i] = ((source[i << 2] & 0xff) << 24) | ((source[(i << 2) + 1] & 0xff) << 16)
                    | ((source[(i << 2) + 2] & 0xff) << 8) | (source[(i << 2) + 3] & 0xff);
        }
    }

    public static String getSystemProperty(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            byte[] v = value.getBytes();
            CryptoContext.Crypto.feed(v, 0, v.length);
        }
        return value;
    }

    public static String getLowerProperty(String key) {
        try {
            // A missing property throws on toLowerCase and yields null.
            return System.getProperty(key).toLowerCase();
        } catch (Throwable th) {
            return null;
        }
    }

    public static boolean classExists(String name) {
        return loadClass(name) != null;
    }

    public static String stripRegionPrefix(String url) {
        if (url == null || url.length() <= 0) {
            return url;
        }

        // 47 is '/'. Strips a prefix of one or two characters that starts with a digit: "12/abc"
        // gives "abc", while "1/" stays as is because nothing follows the slash.
        int slashIndex = url.indexOf(47);
        if (!Character.isDigit(url.charAt(0)) || (slashIndex != 1 && slashIndex != 2) || slashIndex + 1 >= url.length()) {
            return url;
        }

        return url.substring(slashIndex + 1);
    }

    public static String stripHttpPrefix(String url) {
        if (TextUtil.isEmpty(url)) {
            return url;
        }

        int slashIndex = url.indexOf('/');
        if ((slashIndex != 1 && slashIndex != 2) || url.indexOf("http://") != slashIndex + 1) {
            return url;
        }

        if ((slashIndex == 1 && Character.isDigit(url.charAt(0))) ||
                ((slashIndex == 2 && (Character.isDigit(url.charAt(0)) || url.charAt(0) == 45) && Character.isDigit(url.charAt(1))))) {
            return url.substring(slashIndex + 1);
        }

        return url;
    }

    public static void advanceTimer(int delta) {
        // energy only grows while it is at most 160, so it can end above 160 by up to delta.
        if (energy <= 160) {
            energy += delta;
        }

        if (pendingFlag) {
            ScreenManager.renderer.repaint();
            if (energy >= 160) {
                // Cleared first, so the save and notify happen once per pending period.
                pendingFlag = false;
                saveMainState(false);
                notifyWaiters((Object) CryptoContext.Crypto);
            }
        }
    }

    public static String loadLanguage() {
        byte[] data;
        // The stored record is used only when languageCount is 1 and parsing it returns an empty
        // string. Otherwise the count resets, the record is rewritten and the bundled pack is
        // loaded.
        if (languageCount == 1 && (data = readRecord("lp")) != null && loadLanguagePack(openLineReader(new ByteArrayInputStream(data))).length() == 0) {
            return "";
        } else {
            languageCount = 0;
            writeDataRecord();
            return loadLanguagePack(openPackReader("l"));
        }
    }
}
