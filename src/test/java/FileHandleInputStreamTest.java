import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class FileHandleInputStreamTest {

    // A file stream that gives fewer bytes than asked (FileHandleInputStream.read counted the bytes asked for):
    // read returns the count read and the position follows it.
    @Test
    public void shortReadKeepsThePosition() throws Exception {
        final byte[] data = {1, 2, 3, 4, 5, 6};
        final InputStream slow = new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                // Each read gives at most 2 bytes, whatever len asks for.
                return super.read(b, off, Math.min(len, 2));
            }
        };
        // Any other call returns null, and a method with a primitive return type turns that into
        // NullPointerException, so the stream may call only these two.
        FileHandle file = (FileHandle) Proxy.newProxyInstance(FileHandle.class.getClassLoader(), new Class[] {FileHandle.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getName().equals("openInputStream") ? slow
                                : m.getName().equals("fileSize") ? Long.valueOf(data.length) : null;
                    }
                });
        FileHandleInputStream in = new FileHandleInputStream(file);
        byte[] b = new byte[6];
        assertEquals(2, in.read(b, 0, 6));
        assertEquals(2, in.getPosition());
        // The next byte is data[2], which is 3.
        assertEquals(3, in.read());
    }
}
