/**
 * A zip archive whose structure cannot be read.
 */
public class ZipException extends java.util.zip.ZipException {
    /**
     * Extends the JDK zip exception, so handlers that catch that type or IOException also catch
     * this one.
     */
    public ZipException(String message) {
        super(message);
    }
}
