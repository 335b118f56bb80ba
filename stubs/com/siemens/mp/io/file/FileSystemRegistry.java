package com.siemens.mp.io.file;

import java.util.Enumeration;

/**
 * Stand-in for the Siemens file API (com.siemens.mp.io.file), a device API no registry serves:
 * lists the roots of the JSR-75 file system the host serves.
 */
public class FileSystemRegistry {
    public static Enumeration listRoots() {
        return javax.microedition.io.file.FileSystemRegistry.listRoots();
    }
}
