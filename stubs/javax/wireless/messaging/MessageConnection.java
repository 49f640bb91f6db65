/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves.
 * What Connector.open("sms://number") returns: makes text messages and sends them to the
 * number. The implementation is org.microemu.cldc.sms.Connection, which refuses every send
 * unless a test allows it (a send is a purchase).
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/**
 * Declares no receive, setMessageListener or numberOfSegments, unlike JSR 120's MessageConnection.
 */
public interface MessageConnection extends Connection {
    public Message newMessage(String type);

    public void send(Message msg) throws IOException;
}
