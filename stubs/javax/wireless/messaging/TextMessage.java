/*
 * Stand-in for the WMA (JSR 120) TextMessage type, which no package registry serves: a message
 * that carries a text payload.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
