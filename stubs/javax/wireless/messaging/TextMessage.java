/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves.
 * A text SMS: holds the text that MessageConnection.send sends.
 */
package javax.wireless.messaging;

/**
 * Has no getPayloadText, unlike JSR 120's TextMessage.
 */
public interface TextMessage extends Message {
    public void setPayloadText(String data);
}
