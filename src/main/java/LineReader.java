/*
 * Splits characters from a Reader into lines through an 8192-character buffer. readLine returns
 * the text before '\n', '\r' or "\r\n" without the terminator, a last line lacking a terminator,
 * or null at end of input. A '\r' sets skipLf so that a '\n' right after it, even one that only
 * arrives in the next fill, is swallowed instead of giving an empty line.
 */
import java.io.IOException;
import java.io.Reader;

public final class LineReader extends Reader {

    private Reader source;
    private char buffer[];
    private int limit;
    private int pos;
    private int markPos = -1;
    private int markLimit = 0;
    private boolean skipLf = false;
    private static int defaultBufferSize = 8192;
    private static int defaultLineLength = 80;

    /**
     * super(source) makes the source reader the lock, so readLine and close synchronize on it;
     * size must be positive.
     */
    private LineReader(Reader source, int size) {
        super(source);
        if (size <= 0)
            throw new IllegalArgumentException("Buffer size <= 0");

        this.source = source;
        buffer = new char[size];
        pos = limit = 0;
    }

    public LineReader(Reader source) {
        this(source, defaultBufferSize);
    }

    /**
     * Retries while the source returns 0 characters; at end of input (-1) pos and limit are left
     * equal, which readLineImpl reads as the end.
     */
    private void fill() throws IOException {
        int dst, n;
        if (markPos < 0)
            dst = 0;
        else {
            int delta;
            // Once reading is markLimit characters past the mark, the mark is dropped and the
            // buffer refills from index 0.
            if ((delta = pos - markPos) >= markLimit) {
                markPos = -2;
                dst = 0;
                markLimit = 0;
            } else {
                // Slides the characters from markPos to the front so they survive the refill.
                if (markLimit <= buffer.length) {
                    System.arraycopy(buffer, markPos, buffer, 0, delta);
                    markPos = 0;
                    dst = delta;
                } else {
                    char[] buffer2 = new char[0];
                    System.arraycopy(buffer, markPos, buffer2, 0, delta);
                    buffer = buffer2;
                    markPos = 0;
                    dst = delta;
                }
                pos = limit = dst;
            }
        }

        while ((n = source.read(buffer, dst, buffer.length - dst)) == 0) ;
        
        if (n > 0) {
            limit = dst + n;
            pos = dst;
        }
    }

    public int read(char[] cbuf, int off, int len) {
        return 0;
    }

    private String readLineImpl(boolean ignoreLF) throws IOException {
        StringBuffer sb = null;
        synchronized (lock) {
            if (source == null)
                throw new IOException("Stream closed");
            // True when the previous line ended in '\r', so a leading '\n' belongs to it.
            boolean omittedChar = skipLf || ignoreLF;
            
            while (true) {
                if (pos >= limit)
                    fill();
                // Nothing more to read: a partly collected line is returned, or null if there is
                // none.
                if (pos >= limit) {
                    if (sb != null && sb.length() > 0)
                        return sb.toString();
                    else
                        return null;
                }
                boolean eol = false;
                char ch = 0;
                int omitLF = omittedChar ? 1 : 0;
                // For "a\r\nb" the first call returns "a" with pos on the '\n'; the next call
                // skips it and returns "b".
                if (omitLF != 0) {
                    if (buffer[pos] == '\n')
                        pos++;
                }
                skipLf = false;
                omittedChar = false;
                int i = pos;
                for (; i < limit; i++) {
                    ch = buffer[i];
                    if ((ch == '\n') || (ch == '\r')) {
                        eol = true;
                        break;
                    }
                }
                int start = pos;
                pos = i;

                if (eol) {
                    String str;
                    if (sb == null)
                        str = new String(buffer, start, i - start);
                    else {
                        sb.append(buffer, start, i - start);
                        str = sb.toString();
                    }
                    // Steps past the '\r' or '\n' that ended the line.
                    pos++;
                    if (ch == '\r')
                        skipLf = true;
                    return str;
                }

                // No terminator before limit: the partial text is kept and the loop refills.
                if (sb == null)
                    sb = new StringBuffer(defaultLineLength);
                sb.append(buffer, start, i - start);
            }
        }
    }

    public String readLine() throws IOException {
        return readLineImpl(false);
    }

    /**
     * A second close does nothing; later readLine calls throw "Stream closed".
     */
    public void close() throws IOException {
        synchronized (lock) {
            if (source == null)
                return;
            source.close();
            source = null;
            buffer = null;
        }
    }
}
