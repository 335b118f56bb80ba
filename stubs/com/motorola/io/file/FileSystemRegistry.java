package com.motorola.io.file;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the Motorola file API (com.motorola.io.file), a device API no registry serves:
 * lists the roots of the JSR-75 file system the host serves, each led by '/' as Motorola gives
 * them.
 */
public class FileSystemRegistry {
    public static Enumeration listRoots() {
        Vector roots = new Vector();
        for (Enumeration en = javax.microedition.io.file.FileSystemRegistry.listRoots(); en.hasMoreElements();)
            roots.addElement("/" + en.nextElement());
        return roots.elements();
    }
}
