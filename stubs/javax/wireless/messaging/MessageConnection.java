/*
 * Stand-in for the WMA (JSR 120) MessageConnection type, which no package registry serves. The
 * connection that Connector.open("sms://...") hands back under MicroEmulator is
 * org.microemu.cldc.sms.Connection in this folder.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
