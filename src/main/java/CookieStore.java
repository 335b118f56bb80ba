/*
 * Keeps one cookie string per host, in the form "a=1; b=2", in a static table shared by the whole
 * program. mergeCookie parses the stored string and an incoming one with parseCookies and lets
 * incoming names win. It then drops attribute names such as path or expires and writes the joined
 * pairs back for that host. getCookie reads them back and clearCookies empties the table.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class CookieStore {

    /**
     * Maps a host to its joined cookie string; being static, every caller shares the same table.
     */
    private static Hashtable cookies = new Hashtable();

    public static void clearCookies() {
        cookies.clear();
    }

    /**
     * A null host, or one with nothing stored, gives null.
     */
    public static String getCookie(String host) {
        if (host != null) {
            if (cookies.containsKey(host)) {
                return (String) cookies.get(host);
            }
        }
        return null;
    }

    public static void mergeCookie(String host, String mergeWith) {
        if (host == null || mergeWith == null) {
            return;
        }
        String cookieValue = null;
        // merge already stored cookie w/ cookie in header
        Hashtable newValues, oldValues;
        // Example: stored "a=1; b=2" and incoming "b=3; Path=/" give new pairs {b=3, Path=/}. The
        // loop adds a=1 and the attribute pass drops Path, so the host then holds a=1 and b=3
        // joined by "; ", in table order rather than input order.
        if (null != (newValues = parseCookies(mergeWith))) {
            if (null != (oldValues = parseCookies(getCookie(host)))) {
                Enumeration enumEx = oldValues.keys();
                while (enumEx.hasMoreElements()) {
                    String item = (String) enumEx.nextElement();
                    String value = (String) oldValues.get(item);
                    // Incoming values win: an old pair is copied only when the incoming text does
                    // not carry that name.
                    if (!newValues.containsKey(item)) {
                        newValues.put(item, value);
                    }
                }
            }
            // remove non-cookie key-value pairs (attribute names come in any case)
            java.util.Vector attributes = new java.util.Vector();
            for (Enumeration keys = newValues.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                // Wrapping the lowered name in pipes makes only whole entries match, so a cookie
                // named "age" is kept while "Max-Age" is dropped.
                if ("|path|domain|secure|httponly|expires|max-age|samesite|".indexOf(TextUtils.concat3("|", key.toLowerCase(), "|")) != -1) {
                    attributes.addElement(key);
                }
            }
            // Removal happens in a second pass so the table is not changed while its keys are
            // being enumerated.
            for (int i = 0; i < attributes.size(); i++) {
                newValues.remove(attributes.elementAt(i));
            }
            Hashtable requestCookies = newValues;
            // convert each hashtable to a string
            StringBuffer output = new StringBuffer();
            if (requestCookies != null) {
                Enumeration names = requestCookies.keys();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    String cookieTxt = (String) requestCookies.get(name);
                    if (name == null || cookieTxt == null) {
                        continue;
                    }
                    if (output.length() > 0) {
                        output.append("; ");
                    }
                    output.append(name).append("=").append(cookieTxt);
                }
            }
            cookieValue = output.toString();
        }
        // The host's old entry is replaced; parseCookies always returns a table, so an empty merge
        // result is stored as an empty string rather than removed.
        if (cookies.containsKey(host)) {
            cookies.remove(host);
        }
        if (cookieValue != null) {
            cookies.put(host, cookieValue);
        }
    }

    // parses "name=value" pairs separated by "; "
    private static Hashtable parseCookies(String cookies) {
        Hashtable store = new Hashtable();
        String[] values;
        if ((values = TextUtils.splitByString(cookies, "; ")) != null) {
            for (int i = 0; i < values.length; i++) {
                // the first '=' ends the name: a value may hold more
                int eq = values[i].indexOf('=');
                // A piece without '=' becomes a name with an empty value, a repeated name keeps
                // its last value, and an empty name is skipped; "a=b=c" gives name a and value
                // "b=c".
                String name = eq < 0 ? values[i] : values[i].substring(0, eq);
                if (TextUtils.isNotEmpty(name)) {
                    store.put(name, eq < 0 ? "" : values[i].substring(eq + 1));
                }
            }
        }
        return store;
    }
}
