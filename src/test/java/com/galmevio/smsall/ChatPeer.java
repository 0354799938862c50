/*
 * Logs a second user into the chat server over an unencrypted Smack connection, so a test can act
 * as the other side of a conversation. From construction on, a listener queues every chat-type
 * message that has a body, and next() takes them off in arrival order. send, delivered and
 * composing put packets on the same connection. close() ends it.
 */
package com.galmevio.smsall;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.MessageEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second user of stubs/users on a plain Smack 3.2.1 connection, the other side of a chat in the tests. */
public class ChatPeer {

	public final String[] user;
	public final XMPPConnection connection;
	private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

	public ChatPeer(int index) throws XMPPException {
		user = AppHost.user(index);
		ConnectionConfiguration config = new ConnectionConfiguration("chat.example", 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// a peer replaced by a newer one of the same user stays off instead of taking the session back
		config.setReconnectionAllowed(false);
		// Puts PLAIN first in Smack's SASL preference list, so the login below uses PLAIN
		// credentials on the unencrypted connection.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		connection = new XMPPConnection(config);
		connection.connect();
		connection.login(user[0], user[1]);
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// Composing notices and bare receipts carry no body, so they never reach the queue
				// and next() hands out only text messages.
				if (((Message) packet).getBody() != null) {
					received.add((Message) packet);
				}
			}
		}, new MessageTypeFilter(Message.Type.chat));
	}

	public String jid() {
		return user[0] + "@chat.example";
	}

	/** The next message with a body that reached this user, or null after 20 s. */
	public Message next() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		Message message;
		// Polls in 50 ms slices and gives AppHost.settle a turn between them, so the app under
		// test keeps running while this thread waits. Once 20000 ms have passed the loop stops and
		// null comes back.
		while ((message = received.poll(50, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
			AppHost.settle(0);
		}
		return message;
	}

	public Message send(String to, String body, String id) {
		Message message = new Message(to, Message.Type.chat);
		message.setBody(body);
		// With a null id the packet keeps the id Smack gave it. A test passes its own id when a
		// later receipt must refer to that message.
		if (id != null) {
			message.setPacketID(id);
		}
		connection.sendPacket(message);
		return message;
	}

	/** The receipt the app sends when a message reached it (property get_from: "on Messenger"). */
	public void delivered(String to, String id) {
		Message message = new Message(to, Message.Type.chat);
		// The packet takes the id of the message being acknowledged, and its event sets only the
		// delivered flag.
		message.setPacketID(id);
		MessageEvent event = new MessageEvent();
		event.setDelivered(true);
		message.addExtension(event);
		message.setProperty("get_from", "app");
		connection.sendPacket(message);
	}

	/**
	 * The notice has no body, so the app sees a typing event rather than a message.
	 */
	public void composing(String to) {
		Message message = new Message(to, Message.Type.chat);
		MessageEvent event = new MessageEvent();
		event.setComposing(true);
		message.addExtension(event);
		connection.sendPacket(message);
	}

	public void close() {
		connection.disconnect();
	}
}
