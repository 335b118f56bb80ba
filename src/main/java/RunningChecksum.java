import java.util.zip.CRC32;

/**
 * CRC-32 of the bytes passed to update, as zip entries and PNG chunks carry it.
 */
public class RunningChecksum extends CRC32 {
}
