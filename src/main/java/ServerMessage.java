import java.util.Hashtable;

/**
 * A submitted form or a command from the page server: its parameters (params and values are the
 * same table), the tab it came from, the server key and host, and the page it arrived with.
 */
public class ServerMessage {
    // the profile being edited, -1 for none
    public static int editIndex = -1;
    public final Hashtable params = new Hashtable();
    /**
     * The same table as params, so a put through either name shows in both.
     */
    public final Hashtable values = params;
    public String name;
    public String rawData;
    public Object[] paramSets = new Object[11];
    public Hashtable headers = new Hashtable();
    public Session session;
    public String host;
    public String keyName;
    public Page page;
    public boolean initial;
    public boolean completed;

    public ServerMessage(String name, Session session) {
        this.name = name;
        this.session = session;
    }

    public void parse(String query) {
        rawData = query;
        int start = 0;
        // A null query only sets rawData. "a=1&b" stores a as "1" and b as ""; a repeated key
        // keeps its last value.
        while (query != null && start < query.length()) {
            int end = query.indexOf('&', start);
            if (end < 0) {
                end = query.length();
            }
            int eq = query.indexOf('=', start);
            // An '=' past end belongs to a later pair, so this pair has no value.
            if (eq < 0 || eq > end) {
                params.put(Url.decodeQuery(query.substring(start, end)), "");
            } else {
                params.put(Url.decodeQuery(query.substring(start, eq)), Url.decodeQuery(query.substring(eq + 1, end)));
            }
            start = end + 1;
        }
    }

    public void resubmit() {
        StringBuffer query = new StringBuffer();
        for (java.util.Enumeration e = params.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Hashtable order is unspecified, so pairs may go out in a different order than they
            // came; only values are encoded.
            query.append(query.length() == 0 ? "" : "&").append(key).append('=').append(Url.encode((String) params.get(key), true));
        }
        new BackgroundTask(this, host, query.toString()).start();
    }
}
