import java.io.StringReader;

import org.junit.Test;
import static org.junit.Assert.*;

public class LineReaderTest {

    @Test
    public void splitsOnEachTerminatorAndKeepsTheLastLine() throws Exception {
        LineReader r = new LineReader(new StringReader("a\nb\rc\r\n\nd"));
        assertEquals("a", r.readLine());
        assertEquals("b", r.readLine());
        assertEquals("c", r.readLine());
        assertEquals("", r.readLine());
        assertEquals("d", r.readLine());
        assertNull(r.readLine());
    }

    @Test
    public void crLfSplitAcrossRefillsIsOneBreak() throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 8191; i++) sb.append('x');
        sb.append("\r\ny");
        LineReader r = new LineReader(new StringReader(sb.toString()));
        assertEquals(8191, r.readLine().length());
        assertEquals("y", r.readLine());
        assertNull(r.readLine());
    }

    @Test(expected = java.io.IOException.class)
    public void readAfterCloseFails() throws Exception {
        LineReader r = new LineReader(new StringReader("a"));
        r.close();
        r.close();
        r.readLine();
    }
}
