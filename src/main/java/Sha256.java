/**
 * The 32-byte hash built from Settings.roundConstants (new Sha256(0)), and its keyed generator
 * (new Sha256(64, 32)) that writes 32-byte blocks from a key mixed into its state.
 */
public final class Sha256 {
    /**
     * Hash state; digest and writeBlockAt return it to the start values after each output.
     */
    private final int[] state = new int[8];
    private final int[] w = new int[64];
    /**
     * Bytes waiting for a full 64-byte block; fill counts them, 0 to 63 between calls.
     */
    private final byte[] block = new byte[64];
    private int fill;
    /**
     * Bytes added since the last reset; the digest pads with this count times 8.
     */
    private long length;
    // Keyed generator state: the key and a block counter.
    private byte[] key;
    private int counter;

    public Sha256(int unused) {
        reset();
    }

    public Sha256(int blockSize, int outSize) {
        reset();
        key = new byte[outSize];
    }

    private void reset() {
        // The SHA-256 start values; every digest begins from these.
        state[0] = 0x6a09e667; state[1] = 0xbb67ae85; state[2] = 0x3c6ef372; state[3] = 0xa54ff53a;
        state[4] = 0x510e527f; state[5] = 0x9b05688c; state[6] = 0x1f83d9ab; state[7] = 0x5be0cd19;
        fill = 0;
        length = 0;
    }

    public void update(byte[] data, int off, int len) {
        // Counted before copying, so a digest sees every byte, including its own padding fed
        // through here.
        length += len;
        while (len-- > 0) {
            block[fill++] = data[off++];
            if (fill == 64) {
                compress();
                fill = 0;
            }
        }
    }

    public void appendBytes(byte[] data, int off, int len) {
        update(data, off, len);
    }

    public void appendInt(int v) {
        update(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
    }

    // Adds the 32 bytes at off: for the generator they also become its key.
    public void appendFrom(byte[] data, int off) {
        if (key != null) {
            System.arraycopy(data, off, key, 0, 32);
        }
        update(data, off, 32);
    }

    public void mixKey(byte[] data, int len) {
        update(data, 0, len);
    }

    /** Writes the digest of everything added so far to out[0..31] and starts over. */
    public void digest(byte[] out) {
        writeDigest(out, 0);
    }

    public void writeBlock(byte[] out) {
        writeDigest(out, 0);
    }

    /**
     * The generator writes the next block at off: the digest of key, counter and the state, which
     * then feeds the next block.
     */
    public void writeBlockAt(byte[] out, int off) {
        // The digest of everything so far becomes the seed and resets the state, so each block
        // starts clean.
        byte[] seed = new byte[32];
        writeDigest(seed, 0);
        if (key != null) {
            update(key, 0, key.length);
        }
        // The counter makes every block differ even when key and seed repeat; past the int range
        // it wraps to negative.
        appendInt(counter++);
        update(seed, 0, 32);
        writeDigest(out, off);
        // The seed is fed again after the output, so the next block's seed depends on this one.
        update(seed, 0, 32);
    }

    private void writeDigest(byte[] out, int off) {
        // Taken before the padding goes through update, which would otherwise count the padding
        // too.
        long bits = length << 3;
        // Pads to 56 bytes past a block boundary, leaving 8 for the length: fill 10 gives 46
        // bytes; fill 60 gives 60 bytes, one full block and 56 more.
        byte[] pad = new byte[((fill < 56) ? 56 : 120) - fill];
        pad[0] = (byte) 0x80;
        update(pad, 0, pad.length);
        for (int i = 7; i >= 0; i--) {
            // The bit count goes big-endian into the last 8 bytes, bringing fill to 64.
            block[fill++] = (byte) (bits >>> (i << 3));
        }
        compress();
        for (int i = 0; i < 8; i++) {
            out[off++] = (byte) (state[i] >> 24);
            out[off++] = (byte) (state[i] >> 16);
            out[off++] = (byte) (state[i] >> 8);
            out[off++] = (byte) state[i];
        }
        reset();
    }

    private void compress() {
        int[] k = Settings.roundConstants;
        for (int i = 0; i < 16; i++) {
            // The first byte needs no mask: shifting by 24 pushes its sign bits out of the int.
            w[i] = (block[i << 2] << 24) | ((block[(i << 2) + 1] & 255) << 16) | ((block[(i << 2) + 2] & 255) << 8) | (block[(i << 2) + 3] & 255);
        }
        for (int i = 16; i < 64; i++) {
            int s0 = rot(w[i - 15], 7) ^ rot(w[i - 15], 18) ^ (w[i - 15] >>> 3);
            int s1 = rot(w[i - 2], 17) ^ rot(w[i - 2], 19) ^ (w[i - 2] >>> 10);
            w[i] = w[i - 16] + s0 + w[i - 7] + s1;
        }
        int a = state[0], b = state[1], c = state[2], d = state[3], e = state[4], f = state[5], g = state[6], h = state[7];
        // k must hold at least 64 round constants.
        for (int i = 0; i < 64; i++) {
            int t1 = h + (rot(e, 6) ^ rot(e, 11) ^ rot(e, 25)) + ((e & f) ^ (~e & g)) + k[i] + w[i];
            int t2 = (rot(a, 2) ^ rot(a, 13) ^ rot(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
            h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
        }
        state[0] += a; state[1] += b; state[2] += c; state[3] += d;
        state[4] += e; state[5] += f; state[6] += g; state[7] += h;
    }

    private static int rot(int x, int n) {
        // Rotates right; n is always between 2 and 25 here.
        return (x >>> n) | (x << (32 - n));
    }
}
