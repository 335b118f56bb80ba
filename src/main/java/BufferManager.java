/**
 * Releases the memory of buffers that closed archives and streams have dropped.
 */
public final class BufferManager {
    /**
     * One shared instance for the whole program.
     */
    public static final BufferManager buffers = new BufferManager();

    public void flush() {
        // Only a request to the VM; only arrays no longer referenced anywhere are reclaimed.
        System.gc();
    }
}
