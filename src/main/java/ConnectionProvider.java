/*
 * Abstract backend that sets access on paths, opens FileHandle connections by path and mode, and
 * shuts down.
 */
import java.io.IOException;

public abstract class ConnectionProvider {
	public abstract void setAccess(String path, boolean enabled) throws IOException;

	public abstract FileHandle openConnection(String path, int mode);
	
	public abstract void shutdown() throws IOException;
}
