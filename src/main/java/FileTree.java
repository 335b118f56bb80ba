import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Directory-tree state for one file browser: the entry data, selection state
 * and the cache that maps path slots to directory paths.
 */
public final class FileTree {
    public int cursor;

    public String label;

    public Vector selectedIds;

    public boolean pending;

    public String lastSelection;

    public final Vector selection = new Vector(0);

    public boolean hasSelection;

    public boolean readOnly;

    public boolean expanded;

    public final int kind;

    public FormScreen listener;

    public Object[] buffer;

    public int lastIndex;

    /**
     * When set, path-cache lookups match every key regardless of the
     * requested slot.
     */
    private boolean matchAll;

    boolean modified;

    boolean wasModified;

    private final String rootName;

    int markIndex;

    String[] pathList;

    public static boolean dirty;

    private final Hashtable pathsByIndex = new Hashtable();

    Vector entries;

    public FileTree(int displayMode, int rootLabelKey, boolean matchAll) {
        kind = displayMode;
        rootName = Settings.textOf(rootLabelKey);
        label = "";
        markIndex = -1;
        lastIndex = -1;
        this.matchAll = matchAll;
        selectedIds = selection;
    }

    /**
     * Sets the modified flag; a set flag is also remembered in
     * {@link #wasModified}.
     */
    public final void setModified(boolean flag) {
        modified = flag;
        if (modified) {
            wasModified = modified;
        }
    }

    /**
     * Returns the path in slot {@code id} without its outer slashes, or the
     * root name when nothing is left.
     */
    public final String getName(int id) {
        String path = getPathAt(id);
        if (TextUtils.startsWithSlash(path)) {
            path = path.substring(1);
        }
        if (TextUtils.endsWithSlash(path)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.length() == 0 ? rootName : path;
    }

    public final Vector getEntries() {
        return entries;
    }

    public final String getPathAt(int idx) {
        String value = (String) lookupPath(idx, true);
        return value == null ? "/" : value;
    }

    public final void putPath(String path, boolean clearAll, int parentIdx) {
        if (clearAll) {
            pathsByIndex.clear();
            return;
        }
        lookupPath(parentIdx, false);
        pathsByIndex.put(new Integer(parentIdx), path);
    }

    /** Returns the metadata block for the entry at {@code idx}, or null when out of range. */
    public final synchronized Object getEntry(int idx) {
        return idx < 0 || idx >= entries.size() ? null : entries.elementAt(idx);
    }

    public final synchronized void clearEntry(Object entry, int index) {
        if (index >= 0 && index < entries.size()) {
            entries.setElementAt(null, index);
        }
    }

    public final boolean isEmpty() {
        return entries.isEmpty();
    }

    public final void addEntry(Object[] item) {
        entries.addElement(item);
        setModified(true);
    }

    /**
     * Opens the folder at row {@code from}: the path slot
     * {@code destParentPathId} is set to that folder's path.
     *
     * @return false if the row is not a folder.
     */
    public final boolean relocateEntry(int from, int destParentPathId) {
        Object[] entry = (Object[]) entries.elementAt(from);
        if (Settings.getEntryType(entry) != 12) {
            byte kind = Settings.getEntryType(entry);
            if (kind != 10) {
                return false;
            }
        }
        String newPath = TextUtils.concat2(getPathAt(destParentPathId), (String) entry[1]);
        putPath(newPath, false, destParentPathId);
        return true;
    }

    /** Moves the path slot {@code idx} up one level and returns the removed component. */
    public final String popName(int idx) {
        String path = getPathAt(idx);
        String name = "";
        if (path != null && path.length() > 2) {
            int lastSlash = getPathAt(idx).lastIndexOf('/', getPathAt(idx).length() - 2);
            name = getPathAt(idx).substring(lastSlash + 1);
            if (lastSlash > 0) {
                putPath(getPathAt(idx).substring(0, lastSlash + 1), false, idx);
            } else {
                putPath("/", false, idx);
            }
        } else {
            putPath("/", false, idx);
        }
        return name;
    }

    /**
     * Returns a human-readable summary string for the status bar.
     * Selection count takes priority over the focused record when any marks exist.
     */
    public final String describe(int row) {
        pending = false;
        lastSelection = null;
        Object[] record = getRow(row);
        if (record != null) {
            record[0] = Settings.normalizeTag((String) record[0]);
        }
        if (hasSelection) {
            return TextUtils.concat3(
                String.valueOf(selection.size()), Settings.textOf(190), "\u0000");
        }
        return record == null
            ? ""
            : TextUtils.concat3(
                (String) record[1],
                "\u0000",
                TextUtils.isSpecialPrefix((String) record[0])
                    ? " "
                    : (String) record[0]);
    }

    /**
     * Deletes every selected entry (or the row {@code currentPath} when
     * nothing is selected), compacts the entry vector and clears the selection.
     */
    public final void removeSelected(int currentPath, int newVal, boolean local) {
        if (!hasSelection && getRow(currentPath) != null) {
            selection.addElement(new Integer(currentPath));
            hasSelection = true;
        }
        for (int i = 0; i < selection.size(); i++) {
            deleteEntry(((Integer) selection.elementAt(i)).intValue(), newVal, local);
        }
        Settings.removeNulls(entries);
        clearSelection(true);
    }

    /**
     * Stores {@code source} at {@code pos} in {@code dest}, growing the vector
     * as needed; inserts instead of replacing when {@code insert} is set and
     * flags the tree modified when {@code resize} is set.
     */
    public final void putAt(Vector dest, Object[] source, int pos, boolean resize, boolean insert) {
        if (dest != null && pos != -1) {
            int needed = insert ? pos : pos + 1;
            if (needed > dest.size()) {
                dest.setSize(needed);
            }
            if (insert) {
                dest.insertElementAt(source, pos);
            } else {
                dest.setElementAt(source, pos);
            }
            if (resize) {
                setModified(true);
            }
        }
    }

    /** Returns the entry at {@code row}, or null when out of range or no entries are loaded. */
    public final Object[] getRow(int row) {
        return entries != null && row >= 0 && row < entries.size()
            ? (Object[]) entries.elementAt(row)
            : null;
    }

    /**
     * Rewrites the path prefix of every entry that lives under {@code oldPath} so all descendant rows reflect the new path.
     */
    public final Vector renameUnder(Vector entries, String oldPath, String newPath) {
        Vector result = replacePrefix(entries, oldPath, newPath);
        if (this == Settings.syncTree) {
            replacePrefix(Settings.syncEntries, oldPath, newPath);
        }
        return result;
    }

    /**
     * Replaces the {@code oldPath} prefix of each entry's parent path with
     * {@code newPath}; shared by {@link #renameUnder}.
     */
    private Vector replacePrefix(Vector entries, String oldPath, String newPath) {
        if (entries != null) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                Object[] item = (Object[]) entries.elementAt(i);
                if (item != null) {
                    String path = (String) item[9];
                    if (path.startsWith(oldPath)) {
                        item[9] = TextUtils.concat2(newPath, path.substring(oldPath.length()));
                    }
                }
            }
            setModified(true);
        }
        return entries;
    }

    /**
     * Renames the entries whose parent path and name match {@code oldPath}
     * to the parent path and name of {@code newPath}.
     */
    private void renameEntries(String oldPath, String newPath) {
        if (entries != null) {
            String[] oldParts = splitPath(oldPath);
            String[] newParts = splitPath(newPath);
            for (int i = entries.size() - 1; i >= 0; i--) {
                Object[] entry = (Object[]) entries.elementAt(i);
                if (entry[1].equals(oldParts[1]) && entry[9].equals(oldParts[0])) {
                    entry[1] = newParts[1];
                    entry[9] = newParts[0];
                }
            }
            setModified(true);
        }
    }

    /**
     * Clears the entry at {@code index}; see {@link #resetEntry}. If the entry
     * is a folder, its children are handled the same way.
     */
    private void deleteEntry(int index, int recursive, boolean deleteNow) {
        Object[] entry = Settings.getRecord2(entries, index);
        if (entry == null) {
            return;
        }
        String name = (String) entry[1];
        resetEntry(entry, index, this != Settings.syncTree || deleteNow);
        setModified(true);
        if (Settings.getEntryType(entry) == 12) {
            String folderPath = TextUtils.concat2(getPathAt(recursive), name);
            for (int k = 0; k < entries.size(); k++) {
                Object[] child = Settings.getRecord2(entries, k);
                String childPath = child == null ? null : (String) child[9];
                if (childPath == null || !childPath.startsWith(folderPath)) {
                } else if (resetEntry(child, k, this != Settings.syncTree || deleteNow)) {
                    k--;
                }
            }
        }
    }

    /**
     * Blanks the entry; removes it from the vector when finalizing or when its
     * status is 97, otherwise marks it with status 82.
     *
     * @return true if the entry was removed.
     */
    private boolean resetEntry(Object[] entry, int index, boolean finalizeDelete) {
        entry[1] = "";
        entry[0] = Settings.getWwwPrefix();
        entry[2] = null;
        if (finalizeDelete
            || Settings.getIntAt(entry, 5) == 97) {
            entries.setElementAt(null, index);
            return true;
        } else {
            entry[5] = new Integer(82);
            return false;
        }
    }

    /**
     * Toggle selection state of a row (Select menu).
     * Returns false if the row is the last element of {@link #selectedIds},
     * true otherwise.
     */
    public final boolean toggleSelection(int row) {
        int idx = indexOfSelection(row);
        if (idx != -1) {
            selection.removeElementAt(idx);
        } else {
            selection.addElement(new Integer(row));
        }
        hasSelection = !selection.isEmpty();
        boolean wasSelected = true;
        for (int k = 0; k < selectedIds.size(); k++) {
            if (((Integer) selectedIds.elementAt(k)).intValue() == row) {
                if (k == selectedIds.size() - 1) {
                    wasSelected = false;
                }
                break;
            }
        }
        return wasSelected;
    }

    /**
     * Release any transient selection state held by this tree.
     *
     * <p>Clears both the {@link #selection} backing store and the
     * {@link #hasSelection} flag, and optionally resets {@link #pending}.</p>
     */
    public final void clearSelection(boolean clearPending) {
        if (selection != null) {
            selection.removeAllElements();
            hasSelection = false;
        }
        if (clearPending) {
            pending = false;
        }
    }

    /**
     * Tags folder rows with string 903 and turns other non-folder rows carrying
     * that tag into folders; affected rows with status 0 get status 97.
     */
    public final void markPending() {
        String flag = Settings.textOf(903);
        int i = entries.size();
        while (--i >= 0) {
            Object[] entry = (Object[]) entries.elementAt(i);
            byte type = Settings.getEntryType(entry);
            if (type == 12 && !flag.equals(entry[0])) {
                entry[0] = flag;
                if (Settings.getIntAt(entry, 5) == 0) {
                    entry[5] = new Integer(97);
                }
                continue;
            }
            if (type != 12 && type != 10) {
                if (flag.equals(entry[0])) {
                    entry[3] = new Integer(12);
                    if (Settings.getIntAt(entry, 5) == 0) {
                        entry[5] = new Integer(97);
                    }
                }
            }
        }
    }

    /**
     * Normalizes every entry's parent path in {@code entries}, adds missing
     * folder entries for intermediate path components and computes
     * {@link #dirty} from flagged entries and the age of the last sync
     * (4 days). Entries of the sync tree, or all when {@code destPending}
     * is set, get their digest filled when it is missing.
     *
     * @return whether the vector was changed.
     */
    public static boolean normalizeEntries(
        Vector entries,
        boolean forceFullScan,
        boolean destPending) {
        boolean rebuilt = false;
        boolean shallow = false;
        byte[] quickCheckKeys = new byte[16];
        FileTree remoteTree = Settings.syncTree;
        boolean isRemote =
            destPending || entries == remoteTree.entries;
        StringBuffer pathAccum = new StringBuffer(0);
        int i = 0;
        while (i < entries.size()) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (isRemote) {
                if (entry[7] == null
                    || Settings.keysEqual((byte[]) entry[7], quickCheckKeys)) {
                    Settings.assignKeys(entry);
                }
            }
            shallow |= isMarked(entry);
            String path = (String) entry[9];
            if (TextUtils.isEmpty(path)) {
                entry[9] = "/";
                entries.setElementAt(entry, i);
                path = (String) entry[9];
                rebuilt = true;
            } else {
                if (
                    !TextUtils.ensureLeadingSlash(TextUtils.appendSlash(path))
                        .equals((String) entry[9])) {
                    entry[9] =
                        TextUtils.ensureLeadingSlash(TextUtils.appendSlash(path));
                    entries.setElementAt(entry, i);
                    path = (String) entry[9];
                    rebuilt = true;
                }
            }
            if (path.length() != 1) {
                if (Settings.getIntAt(entry, 5) != 82) {
                    String[] parts =
                        TextUtils.splitByChar(path, 0, '/');
                    pathAccum.setLength(0);
                    pathAccum.ensureCapacity(path.length());
                    for (int j = 0; j < parts.length; j++) {
                        pathAccum.append(parts[j]).append('/');
                        if (pathAccum.length() != 1) {
                            String[] child = splitPath(pathAccum.toString());
                            if (child[1].length() > 0) {
                                if (
                                    !containsEntry(
                                        entries,
                                        child[1],
                                        child[0],
                                        -1)) {
                                    Object[] synthesized = new Object[10];
                                    synthesized[0] =
                                        Settings.textOf(903);
                                    synthesized[1] = child[1];
                                    synthesized[2] = null;
                                    synthesized[3] =
                                        new Integer(12);
                                    synthesized[9] = child[0];
                                    entries.addElement(synthesized);
                                    rebuilt = true;
                                }
                            }
                        }
                    }
                }
            }
            i++;
        }
        long staleness = System.currentTimeMillis() - Settings.lastSyncTime;
        dirty =
            !shallow
                || (staleness > 345600000L
                    || staleness <= 0L);
        return rebuilt;
    }

    /**
     * Splits an absolute path into [parent, name].
     * "/dir/file.txt" -> ["/dir/", "file.txt"]
     * "/dir/"         -> ["/", "dir/"]
     */
    private static String[] splitPath(String fullPath) {
        String[] result = new String[2];
        int lastSlash =
            fullPath.lastIndexOf(
                '/',
                fullPath.length() - (TextUtils.endsWithSlash(fullPath) ? 2 : 1));
        if (lastSlash == -1) {
            lastSlash = fullPath.length() - 1;
        }
        result[0] = fullPath.substring(0, lastSlash + 1);
        result[1] = fullPath.substring(lastSlash + 1);
        return result;
    }

    /**
     * Linear scan: checks whether a folder entry (type 12 or 10) with the
     * same name and parent path already exists in the vector. Used by
     * {@link #normalizeEntries} to avoid duplicate synthesized parent nodes.
     *
     * @param name entry name
     * @param parentPath directory prefix ending in '/'
     * @param skipIndex not used
     */
    public static boolean containsEntry(
        Vector entries,
        String name,
        String parentPath,
        int skipIndex) {
        int i = entries.size();
        while (--i >= 0) {
            if (i != -1) {
                Object[] entry = (Object[]) entries.elementAt(i);
                byte type = Settings.getEntryType(entry);
                if ((type == 12
                    || type == 10)
                    && entry[1].equals(name)
                    && entry[9].equals(parentPath)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Find all entries that share the same parent path and name as target,
     * excluding the one at skipIndex. Returns a vector of the duplicates found.
     */
    public static Vector findDuplicates(
        Vector entries,
        Object[] target,
        int skipIndex) {
        Vector dupes = new Vector();
        int i = entries.size();
        while (--i >= 0) {
            if (i != skipIndex) {
                Object[] other = (Object[]) entries.elementAt(i);
                byte otherStatus = Settings.getEntryType(other);
                if (otherStatus == 4
                    || otherStatus == 2
                    || !other[9].equals(target[9])
                    || !other[0].equals(target[0])
                    || !other[1].equals(target[1])) {
                } else {
                    dupes.addElement(other);
                }
            }
        }
        return dupes;
    }

    /**
     * Returns a name not yet used by a folder in {@code parentDir}, appending
     * "[n]" when needed; on a clash the existing entries are renamed to the
     * new name.
     */
    public final String uniquePath(
        String entryName,
        String parentDir,
        boolean forCursor) {
        String candidate = entryName;
        int counter = 1;
        boolean conflict = false;
        StringBuffer buf = new StringBuffer(0);
        while (
            containsEntry(entries, candidate, parentDir, -1)) {
            buf.append(TextUtils.stripTrailingSlash(entryName));
            buf.append('[').append(counter).append(']').append('/');
            candidate = buf.toString();
            buf.setLength(0);
            conflict = true;
            counter++;
        }
        if (conflict) {
            renameUnder(
                entries,
                TextUtils.concat2(parentDir, entryName),
                TextUtils.concat2(parentDir, candidate));
            renameEntries(
                TextUtils.concat2(parentDir, entryName),
                TextUtils.concat2(parentDir, candidate));
        }
        return candidate;
    }

    /**
     * Returns true if the entry at the given index can be selected.
     * Entries flagged 11, 10 or 14 cannot be selected on the sync tree.
     */
    public final boolean canSelect(int entryIndex) {
        if (this
                == Settings.syncTree
            && entryIndex >= 0
            && entryIndex < entries.size()
            && isMarked((Object[]) entries.elementAt(entryIndex))) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether an entry carries flag 11, 10 or 14.
     */
    public static boolean isMarked(Object[] entry) {
        return entry != null
            && (Settings.hasFlagBits(
                entry,
                11)
                || Settings.hasFlagBits(
                    entry,
                    10)
                || Settings.hasFlagBits(
                    entry,
                    14));
    }

    /**
     * Checks whether an entry carries flag 12.
     */
    public static boolean isAdded(Object[] entry) {
        return entry != null && Settings.hasFlagBits(entry, 12);
    }

    /**
     * Searches for the given entry index in the selection vector.
     *
     * @param entryIndex entry index to find
     * @return position in selection vector, or -1 if not found
     */
    public final int indexOfSelection(int entryIndex) {
        int i = selection.size();
        while (--i >= 0) {
            if (((Integer) selection.elementAt(i)).intValue()
                == entryIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks the path-cache keys and either returns the matching path
     * (parent == true) or removes the matching keys (parent == false).
     * When {@link #matchAll} is set, every key matches regardless of the
     * requested {@code idIdx}.
     */
    public final Object lookupPath(int idIdx, boolean parent) {
        Enumeration keys = pathsByIndex.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            if (key == null
                || key.intValue() != idIdx && !matchAll) {
            } else {
                if (parent) {
                    return pathsByIndex.get(key);
                }
                pathsByIndex.remove(key);
            }
        }
        return null;
    }

    public final void resetStatuses() {
        int i = entries.size();
        while (--i >= 0) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (entry != null
                && Settings.getIntAt(entry, 5) != 82
                && Settings.getIntAt(entry, 5) != 84) {
                entry[5] = new Integer(97);
                entry[4] = new Integer(2);
                entry[6] = new Integer(0);
            }
        }
    }

    public static void flushChanges() {
        for (int i = 0; i < 2; i++) {
            FileTree tree;
            Vector vector;
            int j;
            if (i == 0) {
                tree = Settings.syncTree;
                vector = tree.entries;
            } else {
                vector = Settings.syncEntries;
            }
            for (j = vector.size(); --j >= 0;) {
                Object[] entry = (Object[]) vector.elementAt(j);
                if (entry != null
                    && Settings.getIntAt(
                        entry,
                        5) != 82) {
                    entry[5] =
                        new Integer(83);
                    entry[4] =
                        new Integer(2);
                    entry[6] =
                        new Integer(0);
                    continue;
                }
                if (entry != null
                    && Settings.getIntAt(entry, 5) == 82) {
                    if (i == 0) {
                        vector.setElementAt(null, j);
                    } else {
                        entry[1] = "";
                        entry[0] = Settings.getWwwPrefix();
                        entry[2] = null;
                        entry[5] =
                            new Integer(83);
                    }
                }
            }
            if (i == 0) {
                Settings.removeNulls(vector);
            }
        }
    }

    /**
     * Builds a multi-line summary: folder and file counts, total size and,
     * for the sync tree, the per-status breakdown.
     */
    public final String getStatistics() {
        int folders = 0;
        int files = 0;
        long totalSize = 0L;
        int waitSync = 0;
        int changePos = 0;
        int needDel = 0;
        int wasSync = 0;
        int needSync = 0;
        int disbSync = 0;
        int i = entries.size();
        while (--i >= 0) {
            Object[] entry = (Object[]) entries.elementAt(i);
            byte type = Settings.getEntryType(entry);
            if (type == 12
                || type == 10) {
                folders++;
            } else {
                files++;
            }
            for (int j = entry.length; --j >= 0;) {
                totalSize +=
                    Settings.estimateSize(entry[j]);
            }
            switch (Settings.getIntAt(entry, 5)) {
                case 65: // 'A'
                    waitSync++;
                    break;

                case 77: // 'M'
                    changePos++;
                    break;

                case 82: // 'R'
                    needDel++;
                    break;

                case 83: // 'S'
                    wasSync++;
                    break;

                case 97: // 'a'
                    needSync++;
                    break;

                case 84: // 'T'
                    disbSync++;
                    break;
            }
        }
        String[] lines =
            new String[] {
                String.valueOf(folders),
                String.valueOf(files),
                String.valueOf(totalSize),
                String.valueOf(waitSync),
                String.valueOf(changePos),
                String.valueOf(needDel),
                String.valueOf(wasSync),
                String.valueOf(needSync),
                String.valueOf(disbSync)
            };
        StringBuffer summary = new StringBuffer(rootName);
        summary
            .append("\n")
            .append(Settings.textOf(806))
            .append(
                lines[0])
            .append("\n")
            .append(
                Settings.textOf(807))
            .append(
                lines[1])
            .append("\n")
            .append(
                Settings.textOf(365))
            .append(
                TextUtils.formatByteSize(
                    Long.parseLong(lines[2])));

        if (this == Settings.syncTree) {
            summary
                .append("\n")
                .append("waitsync: ")
                .append(lines[3])
                .append("\n")
                .append("changepos: ")
                .append(lines[4])
                .append("\n")
                .append("needdel: ")
                .append(lines[5])
                .append("\n")
                .append("wassync: ")
                .append(lines[6])
                .append("\n")
                .append("needsync: ")
                .append(lines[7])
                .append("\n")
                .append("disbsync: ")
                .append(lines[8]);
        }
        return summary.toString();
    }

    /**
     * Renders the sorted folder paths as a tree-shaped string array (one node per element) for the tree browser; the per-row indent encodes depth.
     */
    public final String[] formatTree() {
        Vector dirs = new Vector(entries.size());
        dirs.addElement("/");
        for (int i = entries.size(); --i >= 0;) {
            Object[] entry = (Object[]) entries.elementAt(i);
            String path = (String) entry[9];
            if (Settings.getIntAt(entry, 5)
                == 82) {
                continue;
            }
            if (Settings.getEntryType(entry) == 8
                && !containsString(dirs, path)) {
                dirs.addElement(path);
            } else if (Settings.getEntryType(entry) == 12) {
                String full = TextUtils.concat2(path, (String) entry[1]);
                if (!containsString(dirs, full)) {
                    dirs.addElement(full);
                }
            }
        }
        pathList = new String[dirs.size()];
        dirs.copyInto(pathList);
        TextUtils.sortStringArray(pathList, 0, pathList.length, true);
        String[] indented = new String[pathList.length];
        for (int i = 0; i < pathList.length; i++) {
            String full = pathList[i];
            if (full.length() > 0) {
                String[] segments =
                    TextUtils.splitByChar(full, 0, '/');
                StringBuffer buf =
                    new StringBuffer(full.length());
                if (segments.length > 1) {
                    for (int j = 0; j < segments.length - 1; j++) {
                        buf.append(
                            spaces(segments[j].length()));
                    }
                    buf.append('-').append(segments[segments.length - 1]);
                } else {
                    buf.append(full);
                }
                indented[i] = buf.toString();
            }
        }
        return indented;
    }

    private static String spaces(int length) {
        StringBuffer buf = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            buf.append(' ');
        }
        return buf.toString();
    }

    private static boolean containsString(Vector v, String value) {
        int i = v.size();
        while (--i >= 0) {
            if (v.elementAt(i)
                instanceof String
                && ((String) v.elementAt(i)).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns indices of all entries whose parent path matches the given path.
     */
    public static Vector findSiblings(Vector ops, String parentPath) {
        String normalized = TextUtils.appendSlash(parentPath);
        Vector result = new Vector();
        for (int i = 0; i < ops.size(); i++) {
            Object[] entry = (Object[]) ops.elementAt(i);
            String entryParent = TextUtils.appendSlash((String) entry[9]);
            if (entryParent.equals(normalized)) {
                result.addElement(new Integer(i));
            }
        }
        return result;
    }

    /**
     * Collects ops entries whose parent path matches the given path.
     * For added entries, recurses deeper.
     */
    public static Vector collectSubtree(
        Vector ops,
        Vector collected,
        String parentPath) {
        Vector children = findSiblings(ops, parentPath);
        for (int i = 0; i < children.size(); i++) {
            Object[] entry =
                (Object[]) ops.elementAt(
                    ((Integer) children.elementAt(i)).intValue());
            if (entry != null
                && TextUtils.isNotEmpty((String) entry[1])
                && isAdded(entry)) {
                collected.addElement(entry);
                String childPath = TextUtils.concat2(parentPath, (String) entry[1]);
                collectSubtree(ops, collected, childPath);
            } else if (entry != null && !isMarked(entry)) {
                collected.addElement(entry);
            }
        }
        return collected;
    }

    /**
     * Returns all entries associated with the current selection, expanding
     * selected directories to include their children.
     */
    public final Vector getSelectedEntries() {
        Vector entries = new Vector(this.entries.size());
        for (int i = 0; i < selection.size(); i++) {
            Object[] entry =
                (Object[]) getEntry((Integer) selection.elementAt(i));
            if (entry == null) {
                continue;
            }
            if (entries.contains(entry)) {
            } else {
                entries.addElement(entry);
            }
            if (Settings.getEntryType(entry) == 12) {
                String childPath =
                    TextUtils.concat2(
                        getPathAt(AppCanvas.instance.currentSession.tabIndex),
                        (String) entry[1]);
                for (int j = 0; j < this.entries.size(); j++) {
                    Object[] child = (Object[]) getEntry(j);
                    if (((String) child[9]).startsWith(childPath)
                        && !entries.contains(child)) {
                        entries.addElement(child);
                    }
                }
            }
        }
        return entries;
    }

    // when the tree was last taken into use for an edit
    public long timestamp;

    public final void setActive(boolean active) {
        if (active) {
            timestamp = System.currentTimeMillis();
        }
    }

    public final void refresh() {
        ViewStack.closeMatching(kind, false);
    }
}
