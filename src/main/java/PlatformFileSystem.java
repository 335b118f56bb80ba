import java.util.Enumeration;

import javax.microedition.io.Connection;

public class PlatformFileSystem {
	public Enumeration listRoots() {
		// Settings.platformType picks the backend: 1 local, 2 Siemens, 3 JSR-75, 5 Motorola. Any other
		// value gives null.
		switch (Settings.platformType) {
			case 1: {
				return LocalFileConnection.listRoots();
			}
			case 2: {
				return com.siemens.mp.io.file.FileSystemRegistry.listRoots();
			}
			case 3: {
				// Memory tier 2 lists roots through JsrFileConnection.listRootNames instead of the
				// registry enumeration.
				if (Settings.memoryTier == 2) {
					return new ArrayEnumeration(JsrFileConnection.listRootNames());
				} else {
					return javax.microedition.io.file.FileSystemRegistry.listRoots();
				}
			}
			case 5: {
				return com.motorola.io.file.FileSystemRegistry.listRoots();
			}
		}
		return null;
	}
	
	public String[] listRootNames() {
		switch (Settings.platformType) {
			case 1: {
				return LocalFileConnection.listRootNames();
			}
			case 2:
				return DataStore.toStringArray(com.siemens.mp.io.file.FileSystemRegistry.listRoots());
			case 3: {
				return JsrFileConnection.listRootNames();
			}
			case 5: {
				// Strip the leading character of each root name
				String[] names = DataStore.toStringArray(com.motorola.io.file.FileSystemRegistry.listRoots());
				for (int i = 0; i < names.length; i++) {
					names[i] = names[i].substring(1);
				}
				return names;
			}
		}
		return null;
	}
	
	public FileHandle createConnection(Connection connection) {
		switch (Settings.platformType) {
			case 1: {
				return new LocalFileConnection(connection);
			}
			case 2: {
				return new SiemensFileConnection(connection);
			}
			case 3: {
				return new JsrFileConnection(connection);
			}
			case 5: {
				return new MotorolaFileConnection(connection);
			}
		}
		return null;
	}
}
