/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves.
 * A message that a MessageConnection makes and sends; the game uses no member of it.
 */
package javax.wireless.messaging;

/**
 * Empty, unlike JSR 120's Message, which declares getAddress, setAddress and getTimestamp.
 */
public interface Message {
}
