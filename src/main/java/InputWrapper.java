import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The UTF-8 reader under LineReader.
 */
final class InputWrapper extends Reader {

    private Reader in;

    /**
     * UnsupportedEncodingException is an IOException, so a platform without the UTF-8 name falls
     * back to its default encoding.
     */
    InputWrapper(InputStream stream) {
        try {
            in = new InputStreamReader(stream, "UTF-8");
        } catch (IOException e) {
            in = new InputStreamReader(stream);
        }
    }

    public int read(char[] buf, int off, int len) throws IOException {
        return in.read(buf, off, len);
    }

    public void close() throws IOException {
        in.close();
    }
}
