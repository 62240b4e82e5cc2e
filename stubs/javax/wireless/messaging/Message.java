/*
 * Stand-in for the WMA (JSR 120) Message type, which no package registry serves. Only what the
 * game calls is here: a message is created by a MessageConnection and handed back to its send.
 */
package javax.wireless.messaging;

public interface Message {
}
