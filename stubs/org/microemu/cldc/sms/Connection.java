/*
 * Stand-in for a phone's SMS service, which neither MicroEmulator nor any package registry
 * provides. MicroEmulator's Connector.open("sms://number") makes an instance of
 * org.microemu.cldc.<scheme>.Connection and calls ClosedConnection.open(name); this class is
 * both that factory and the MessageConnection it returns.
 * Sending an SMS is a purchase: send (and com.samsung.util.SMS.send) throws IOException unless
 * a test sets accept to true; each accepted send is added to sent as {number, text}.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** Whether sends go through; false refuses every send. Only a test sets it. */
    public static boolean accept = false;
    /** The accepted sends, each a String[] {number, text}. */
    public static Vector sent = new Vector();

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.number = name.substring("sms://".length());
        return c;
    }

    /**
     * Ignores the type and always returns a text message, whereas JSR 120 returns a binary message
     * for "binary" and throws IllegalArgumentException for an unknown type.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        send(number, ((Text) msg).text);
    }

    /**
     * Empty, so sends still work after close, unlike JSR 120, where they throw IOException.
     */
    public void close() {
    }

    /** Sends one SMS if accept allows it, else throws IOException. */
    public static void send(String number, String text) throws IOException {
        if (!accept)
            throw new IOException("SMS to " + number + " refused");
        sent.addElement(new String[] { number, text });
    }

    static class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
