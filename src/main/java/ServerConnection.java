import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * The link to the program's page server (http:// or socket://). Each sendRequest is one exchange:
 * the request fields go out and the answer comes back as a ConnectionInputStream.
 */
public final class ServerConnection {
    // copied from the tab before each request
    public String requestConfig;
    public int requestOptions;
    public String requestContext;
    public boolean loaded;
    public String title;
    private final int retries;
    private Connection connection;
    private InputStream input;
    private OutputStream output;
    private long lastActivity;
    private boolean attachment;

    /**
     * Only retries is kept.
     */
    public ServerConnection(int retries, int unusedA, int unusedB) {
        this.retries = retries;
    }

    // headers: the address asked for and the post data (or null)
    public synchronized ConnectionInputStream sendRequest(Object[] headers, int[] positions) throws IOException {
        close(false);
        String host = Settings.hostList[Settings.serverIndex];
        IOException failure = null;
        // retries counts extra attempts: 2 allows up to 3 tries, and the last failure is rethrown.
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                OutputStream os;
                // The host's scheme picks a raw socket or an HTTP POST.
                if (host.startsWith("socket://")) {
                    os = ((StreamConnection) (connection = Settings.openRawConnection(host, Connector.READ_WRITE, Settings.useTimeouts))).openOutputStream();
                } else {
                    HttpConnection http = (HttpConnection) (connection = Settings.openDefaultConnection(host));
                    http.setRequestMethod(HttpConnection.POST);
                    http.setRequestProperty("Content-Type", "application/octet-stream");
                    os = http.openOutputStream();
                }
                output = os;
                DataOutputStream out = new DataOutputStream(os);
                // Null fields go out as empty strings; each field is length-prefixed modified
                // UTF-8.
                out.writeUTF(TextUtils.nullToEmpty((String) headers[0]));
                out.writeUTF(TextUtils.nullToEmpty((String) headers[1]));
                out.writeUTF(TextUtils.nullToEmpty(requestConfig));
                out.writeUTF(TextUtils.nullToEmpty(requestContext));
                out.writeInt(requestOptions);
                // A short count, then one int per position; null positions send a count of 0.
                out.writeShort(positions == null ? 0 : positions.length);
                for (int i = 0; positions != null && i < positions.length; i++) {
                    out.writeInt(positions[i]);
                }
                // The 8-byte session id ends every request.
                out.write(Session.sessionId);
                out.flush();
                Settings.addPendingBytes(out.size());
                // Closing the HTTP output sends the body before the response is read; a socket
                // keeps its output open.
                if (connection instanceof HttpConnection) {
                    out.close();
                }
                input = ((StreamConnection) connection).openInputStream();
                // A non-200 answer counts as a failed attempt and is retried.
                if (connection instanceof HttpConnection && ((HttpConnection) connection).getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new IOException(((HttpConnection) connection).getResponseMessage());
                }
                String disposition = connection instanceof HttpConnection ? ((HttpConnection) connection).getHeaderField("Content-Disposition") : null;
                // Case-insensitive prefix test; socket answers are never attachments.
                attachment = disposition != null && disposition.toLowerCase().startsWith("attachment");
                loaded = true;
                lastActivity = System.currentTimeMillis();
                ConnectionInputStream in = new ConnectionInputStream(input);
                in.connection = this;
                return in;
            } catch (IOException e) {
                // title keeps the last error text, which openInputStream reports when no input is
                // open.
                title = e.toString();
                failure = e;
                close(false);
            }
        }
        throw failure;
    }

    public long getLength() {
        // -1 for socket connections or when HTTP gives no length.
        return connection instanceof HttpConnection ? ((HttpConnection) connection).getLength() : -1;
    }

    // an answer sent as an attachment is a file for the card, not a page
    public boolean isAttachment() {
        return attachment;
    }

    public InputStream openInputStream() throws IOException {
        if (input == null) {
            throw new IOException(title);
        }
        return input;
    }

    /**
     * keep is not read; every stream is closed and any thread waiting on this object is woken.
     */
    public synchronized void close(boolean keep) {
        Settings.closeQuietly(output);
        Settings.closeQuietly(input);
        Settings.closeQuietly(connection);
        output = null;
        input = null;
        connection = null;
        loaded = false;
        notifyAll();
    }

    public void checkTimeout(ConnectionInputStream in) {
        // More than 60 s (60000 ms) since the last activity marks the stream both timed out and
        // aborted.
        if (System.currentTimeMillis() - lastActivity > 60000L) {
            in.timedOut = true;
            in.aborted = true;
        }
    }

    public void startDownload(int streamId, int code) {
        // Only code 6 closes the connection.
        if (code == 6) {
            close(false);
        }
    }

    public synchronized void release() {
        // Restarts the idle clock that checkTimeout measures.
        lastActivity = System.currentTimeMillis();
        notifyAll();
    }
}
