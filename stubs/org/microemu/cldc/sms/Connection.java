package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the "sms" scheme in MicroEmulator 2.0.4, whose ConnectorImpl opens a URL
 * "scheme://..." through org.microemu.cldc.&lt;scheme&gt;.Connection. No message leaves this machine:
 * each sent text message is appended to the outbox file (system property "sms.outbox", else
 * ~/.microemulator/sms-outbox.txt) as one line "number TAB text", with backslash, tab and newline
 * in the text written as \\, \t and \n.
 */
public class Connection implements ClosedConnection {

    public static String outboxPath() {
        return System.getProperty("sms.outbox",
                System.getProperty("user.home") + "/.microemulator/sms-outbox.txt");
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://") || name.length() == 6) {
            throw new ConnectionNotFoundException(name);
        }
        return new Outbox(name.substring(6));
    }

    static final class Text implements TextMessage {
        private final String address;
        private String payload;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String data) {
            payload = data;
        }
    }

    static final class Outbox implements MessageConnection {
        private final String number;
        private boolean closed;

        Outbox(String number) {
            this.number = number;
        }

        public Message newMessage(String type) {
            // WMA also builds binary messages; this stub refuses every type but text.
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException(type);
            }
            return new Text(number);
        }

        public void send(Message msg) throws IOException {
            if (closed) {
                throw new IOException("closed");
            }
            String text = ((TextMessage) msg).getPayloadText();
            StringBuffer line = new StringBuffer(msg.getAddress()).append('\t');
            for (int i = 0; text != null && i < text.length(); i++) {
                char c = text.charAt(i);
                line.append(c == '\\' ? "\\\\" : c == '\t' ? "\\t" : c == '\n' ? "\\n" : String.valueOf(c));
            }
            java.io.File file = new java.io.File(outboxPath());
            file.getParentFile().mkdirs();
            Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                out.write(line.append('\n').toString());
            } finally {
                out.close();
            }
        }

        public void close() {
            closed = true;
        }
    }
}
