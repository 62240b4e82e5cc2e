/*
 * Stand-in for the device's SMS service (WMA, JSR 120), which no package registry serves and this
 * host does not have. MicroEmulator opens "sms://..." by loading this class (it looks up
 * org.microemu.cldc.<protocol>.Connection). It hands out text messages, but it delivers nothing:
 * every send fails with an IOException, so a purchase by SMS is never paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		throw new IOException("no SMS service on this host: " + address);
	}

	public void close() {
	}

	static final class Text implements TextMessage {
		String payload;

		public void setPayloadText(String data) {
			payload = data;
		}
	}
}
