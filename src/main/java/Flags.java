import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The page model of a tab: the page's address, title, text and links as PageLoader read them, the
 * selected link, scroll position and layout, and the parts the page cache keeps (host, path,
 * header, payload). The statics hold the title fetch result and the pending bookmark edit.
 */
public class Flags {

    public static boolean stopRequested;
    public static Object[] lastResult;
    public static boolean pendingRetry;
    public static Object[] savedParams;
    public static int savedIndex = -1;
    public Session session;
    // address, internal page id (0 for a server page) and local flag
    public String name;
    public int kind;
    public boolean isLocal;
    // a request from this page is loading
    public boolean busy;
    public boolean isHistory;
    public boolean isBookmarks;
    public boolean locked;
    // cache parts: the whole address as host (CacheIndex.findMatch finds a row by its host alone)
    public String host;
    public String path;
    public String columnsCount;
    public byte[] payload;
    // title, first text line, link count, and the rest the recent list keeps
    public String label;
    public String detail;
    public int level;
    public Object flagStates;
    public boolean hasRewards;
    public boolean hasRank;
    public Object extra;
    // items: String text, String[]{text, address} for a link, or a colour field
    public final Vector items = new Vector();
    public int targetIndex = -1;
    public int scrollX;
    public int scrollY;
    // the page's form parameter sets; 10 holds a list page's items
    public Object[] params = new Object[11];
    private Vector lines;
    private int layoutWidth;
    /**
     * A new page counts as modified until normalize.
     */
    private boolean modified = true;
    private boolean active;

    public void addText(String text) {
        items.addElement(text);
    }

    public void addLink(String text, String url) {
        items.addElement(new String[]{text, url});
        // level counts links and colour fields, in the order they were added.
        level++;
    }

    public void setActive(boolean on) {
        active = on;
    }

    public void invalidate() {
        lines = null;
    }

    public boolean canClose() {
        return !locked;
    }

    // {address, selected link, scroll position}
    public Object[] getState() {
        return new Object[]{name, new Integer(targetIndex), new Integer(scrollY)};
    }

    public boolean isModified() {
        return modified;
    }

    public void normalize() {
        // host holds the whole address and path stays empty, matching how the cache finds a row by
        // host.
        if (name != null) {
            host = name;
            path = "";
        }
        // A page without detail takes its first text item, if it has one.
        if (detail == null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i) instanceof String) {
                    detail = (String) items.elementAt(i);
                    break;
                }
            }
        }
        modified = false;
    }

    private Object[] link(int index) {
        // Links and colour fields both count as links here; a negative or too large index gives
        // null.
        for (int i = 0, n = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof Object[] && n++ == index) {
                return (Object[]) items.elementAt(i);
            }
        }
        return null;
    }

    public int getSelectedIndex() {
        return targetIndex;
    }

    public String getUrl() {
        Object[] l = link(targetIndex);
        // A colour field holds a Session in place of an address, so it gives null.
        return l == null || !(l[1] instanceof String) ? null : (String) l[1];
    }

    public String getFallbackUrl() {
        String url = getUrl();
        // A url with ':' after its first character is taken as absolute and returned as is.
        if (url == null || url.indexOf(':') > 0 || name == null) {
            return url;
        }
        int cut = url.startsWith("/") ? name.indexOf('/', name.indexOf("://") + 3)
                : name.indexOf("://") < 0 || name.lastIndexOf('/') > name.indexOf("://") + 2 ? name.lastIndexOf('/') + 1 : 0;
        return cut <= 0 ? name + (url.startsWith("/") ? "" : "/") + url : name.substring(0, cut) + url;
    }

    // lines: {text, Integer link index or -1, Integer y, Integer item index}
    private Vector layout(int width, Font font) {
        // a transfer's refresh may invalidate from another thread while this paints
        Vector lines = this.lines;
        // Lines are rebuilt when dropped or when the width changes.
        if (lines == null || width != layoutWidth) {
            lines = new Vector();
            layoutWidth = maxWidth = width;
            // The first line starts below the title, which is drawn 2 pixels down.
            int y = font.getHeight() + 4;
            int linkIndex = 0;
            for (int i = 0; i < items.size(); i++) {
                Object item = items.elementAt(i);
                String text = item instanceof String ? (String) item : (String) ((Object[]) item)[0];
                Integer ref = new Integer(item instanceof String ? -1 : linkIndex++);
                int start = 0;
                do {
                    int end = start;
                    // Breaks at any character, not at words, leaving 2 pixels on each side.
                    while (end < text.length() && font.substringWidth(text, start, end - start + 1) <= width - 4) {
                        end++;
                    }
                    // A character wider than the line still takes a line of its own so the loop
                    // moves on; empty text still gets one empty line.
                    if (end == start && end < text.length()) {
                        end++;
                    }
                    // Every line of a wrapped link keeps the same link index, so it selects and
                    // underlines as one.
                    lines.addElement(new Object[]{text.substring(start, end), ref, new Integer(y), new Integer(i)});
                    y += font.getHeight();
                    start = end;
                } while (start < text.length());
            }
            this.lines = lines;
        }
        return lines;
    }

    // the links on screen: {x, y, width, height, link index, number from 1}
    public Vector buildEntries() {
        Vector out = new Vector();
        Font font = Font.getDefaultFont();
        Vector lines = layout(layoutWidth > 0 ? layoutWidth : AppCanvas.contentWidth, font);
        int last = -1;
        for (int i = 0; i < lines.size(); i++) {
            Object[] line = (Object[]) lines.elementAt(i);
            int ref = ((Integer) line[1]).intValue();
            int y = ((Integer) line[2]).intValue() - scrollY;
            // Each link is listed once, at its first line that starts inside the view; numbers
            // follow the order on screen.
            if (ref >= 0 && ref != last && y >= 0 && y < session.visibleHeight()) {
                last = ref;
                out.addElement(new int[]{2, y, font.stringWidth((String) line[0]), font.getHeight(), ref, out.size() + 1});
            }
        }
        return out;
    }

    public void scrollTo(int x, int y) {
        // Both offsets are floored at 0; there is no upper limit.
        scrollX = Math.max(0, x);
        scrollY = Math.max(0, y);
        if (session != null) {
            session.refresh(false);
        }
    }

    /**
     * Moves to the next link when there is one, otherwise scrolls half a view that way: step -1
     * with viewHeight 200 scrolls up by 100, stopping at 0.
     */
    public void moveTarget(int step, int viewHeight) {
        int next = targetIndex + step;
        if (next >= 0 && link(next) != null) {
            targetIndex = next;
            refresh(false, true);
        } else {
            scrollY = Math.max(0, scrollY + step * viewHeight / 2);
        }
    }

    public void refresh(boolean relayout, boolean show) {
        if (relayout) {
            invalidate();
        }
        // Scrolls so the selected link's first line sits a third down the view: with a view of 300
        // and the link at 900, scrollY becomes 800. After a relayout lines is null, so nothing is
        // scrolled.
        if (show && lines != null && session != null) {
            for (int i = 0; i < lines.size(); i++) {
                Object[] line = (Object[]) lines.elementAt(i);
                if (((Integer) line[1]).intValue() == targetIndex) {
                    int y = ((Integer) line[2]).intValue();
                    if (y < scrollY || y > scrollY + session.visibleHeight() - Font.getDefaultFont().getHeight()) {
                        scrollY = Math.max(0, y - session.visibleHeight() / 3);
                    }
                    break;
                }
            }
        }
        if (session != null) {
            session.refresh(false);
        }
    }

    public void paint(Graphics g, int x, int y, int w, int h, Font font) {
        g.setFont(font);
        Vector all = layout(w, font);
        // the canvas's title colour on its background; the selected link inverted, links underlined
        g.setColor(UiPainter.palette[59]);
        if (label != null) {
            g.drawString(label, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < all.size(); i++) {
            Object[] line = (Object[]) all.elementAt(i);
            int ly = y + ((Integer) line[2]).intValue() - scrollY;
            // Lines wholly above or below the area are not drawn.
            if (ly + font.getHeight() < y || ly > y + h) {
                continue;
            }
            int ref = ((Integer) line[1]).intValue();
            g.setColor(UiPainter.palette[59]);
            // The selected link is filled with the text colour and drawn in the background colour.
            if (ref >= 0 && ref == targetIndex) {
                g.fillRect(x, ly, w, font.getHeight());
                g.setColor(UiPainter.palette[103]);
            }
            g.drawString((String) line[0], x + 2, ly, Graphics.TOP | Graphics.LEFT);
            if (ref >= 0) {
                g.drawLine(x + 2, ly + font.getHeight() - 1, x + 2 + font.stringWidth((String) line[0]), ly + font.getHeight() - 1);
            }
            Object item = items.elementAt(((Integer) line[3]).intValue());
            if (item instanceof Object[] && ((Object[]) item)[1] instanceof Session) {
                // a colour field: its colour at the right, its place (first line) for the picker
                Session field = (Session) ((Object[]) item)[1];
                // Only the field's first line records where it is; openPicker and the picker's own
                // painting use that place.
                if (i == 0 || !((Object[]) all.elementAt(i - 1))[3].equals(line[3])) {
                    field.x = x;
                    field.y = ly;
                    field.width = w;
                }
                g.setColor(((Integer) ((Object[]) item)[2]).intValue());
                // The swatch is a square a font height wide, 1 pixel in from the top and the right
                // edge.
                g.fillRect(x + w - font.getHeight(), ly + 1, font.getHeight() - 2, font.getHeight() - 2);
            }
        }
        if (picker != null) {
            // the picker draws over the page from its field down (text, swatches, four sliders, digits)
            Session field = (Session) pickerItem[1];
            g.setColor(UiPainter.palette[103]);
            g.fillRect(field.x, field.y, field.width, picker.rowHeight * (picker.lines.length + 13));
            picker.paintColorPicker(g);
        }
    }

    public int pageHeight;
    public boolean editable;

    // the field the in-canvas editor edits: index -1 (none) makes the address box offer command 18
    public static boolean showBorder;
    public String value;
    public int valueIndex = -1;
    public int index = -1;
    public boolean editPending;
    public boolean forced;
    public final boolean wrapEnabled = true;
    public int maxWidth;
    public final java.util.Hashtable extras = new java.util.Hashtable();

    // {y on screen, item, x of its text, height}, or null when item is not laid out
    public int[] loadState(int item, boolean unused) {
        int[] at = null;
        Font font = Font.getDefaultFont();
        Vector all = item < 0 || session == null ? new Vector() : layout(layoutWidth > 0 ? layoutWidth : AppCanvas.contentWidth, font);
        for (int i = 0; i < all.size(); i++) {
            Object[] line = (Object[]) all.elementAt(i);
            if (((Integer) line[3]).intValue() == item) {
                if (at == null) {
                    at = new int[]{session.originY + ((Integer) line[2]).intValue() - scrollY, item, 2, 0};
                }
                at[3] += font.getHeight();
            }
        }
        // forced marks an item that is not laid out; otherwise the session gets its y on screen.
        if (!(forced = at == null)) {
            session.currentIndex = at[0];
        }
        return at;
    }

    public int[] measure() {
        return loadState(valueIndex, false);
    }

    // the y of item on screen; below the view when it is not laid out
    public int getLinePos(int item) {
        int[] at = loadState(item, false);
        return at == null ? AppCanvas.height : at[0];
    }

    /**
     * Only a text item is replaced; the page is marked modified and laid out again.
     */
    public void commit(String text, boolean unused) {
        value = text;
        editPending = false;
        if (valueIndex >= 0 && valueIndex < items.size() && items.elementAt(valueIndex) instanceof String) {
            items.setElementAt(text, valueIndex);
        }
        modified = true;
        refresh(true, false);
    }

    /**
     * With check false the url is also opened; the result only says whether cleanUrl accepts the
     * text.
     */
    public static boolean validate(Session session, String text, boolean check) {
        if (!check) {
            Settings.openUrl(text, session);
        }
        return Settings.cleanUrl(text) != null;
    }

    public MediaScreen picker;
    private Object[] pickerItem;

    // item {text, field, Integer colour, Boolean alpha}: the field's action holds the address the
    // form posts to (requestContext) and its query ("n=<name>")
    public void addColorField(String text, String address, int colour, boolean alpha) {
        // "page?n=red" gives requestContext "page" and query "n=red"; an address without '?' gives
        // an empty query.
        Session field = new Session(0, null, -1, -1, false, false);
        field.action = new Session(0, null, -1, -1, false, false);
        int query = address.indexOf('?');
        field.action.requestContext = query < 0 ? address : address.substring(0, query);
        field.action.query = query < 0 ? "" : address.substring(query + 1);
        items.addElement(new Object[]{text, field, new Integer(colour), alpha ? Boolean.TRUE : Boolean.FALSE});
        level++;
    }

    /**
     * Opens only when the selected link is a colour field; a field not yet painted has width 0 and
     * takes the content width.
     */
    public boolean openPicker() {
        Object[] item = link(targetIndex);
        if (item == null || !(item[1] instanceof Session)) {
            return false;
        }
        Session field = (Session) item[1];
        pickerItem = item;
        picker = new MediaScreen(((Integer) item[2]).intValue(), (String) item[0], field, field.width > 0 ? field.width : AppCanvas.contentWidth,
                ((Boolean) item[3]).booleanValue());
        // the field goes to the top of the view, with the picker below it
        scrollTo(scrollX, scrollY + field.y - session.originY);
        return true;
    }

    public void pickerKey(int key, int action) {
        Session form = ((Session) pickerItem[1]).action;
        // Keys -7 and -8 close the picker without sending the form.
        if (key == -7 || key == -8) {
            picker = null;
        } else {
            picker.colorKeyPressed(action);
            // FIRE goes to the picker first, then closes it and sends the form with the query
            // stored in addColorField.
            if (action == javax.microedition.lcdui.Canvas.FIRE) {
                picker = null;
                session.openWithArgs(form.requestContext, null, form.query);
            }
        }
        refresh(false, false);
    }
}
