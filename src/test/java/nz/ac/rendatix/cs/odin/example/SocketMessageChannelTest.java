/*
 * Joins two SocketMessageChannel objects over a loopback socket pair with no endpoint: each test
 * drives one side and a Recorder on the other turns each callback into a line of text in a queue.
 * Covers message and status frames, control messages with and without a reply, concurrent control
 * messages, a peer closing mid-request, and frames naming an unknown factory or type.
 */
package nz.ac.rendatix.cs.odin.example;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nz.ac.rendatix.cs.odin.UserID;
import nz.ac.rendatix.cs.odin.data.BasicStringMessage;
import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectException;
import nz.ac.rendatix.cs.odin.interconnect.common.MessageStatus;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageChannelCallback;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SocketMessageChannelTest {

	/** Records what arrives as text; answers a control message with the reply prefix and the message. */
	static class Recorder implements MessageChannelCallback {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * Volatile because tests change it while the peer's reader thread reads it; null means no
		 * reply.
		 */
		volatile String replyPrefix;

		public void messageReceived(long sequenceNumber, Message message, MessageType type, long reqSequenceNumber) {
			events.add(sequenceNumber + " " + message + " " + type + " " + reqSequenceNumber);
		}

		public void messageStatusUpdate(long sequenceNumber, MessageStatus status) {
			events.add(sequenceNumber + " " + status);
		}

		public void channelBroken(Exception error) {
			events.add("broken");
		}

		public String controlMessageReceived(String controlMessage) {
			// A null reply reaches the sender as an empty string, as
			// controlMessagesWaitForThePeersReply expects.
			return replyPrefix == null ? null : replyPrefix + controlMessage;
		}

		String next() throws InterruptedException {
			// Null after 10 seconds without an event, which fails the comparing assertion.
			return events.poll(10, TimeUnit.SECONDS);
		}
	}

	private final Recorder leftCallback = new Recorder();
	private final Recorder rightCallback = new Recorder();
	private SocketMessageChannel left;
	private SocketMessageChannel right;

	@Before
	public void connect() throws Exception {
		// The server socket only pairs the two sockets: the connect waits in the backlog until
		// accept, and closing the ServerSocket leaves both connected sockets open.
		try (ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
			left = new SocketMessageChannel(leftCallback, new Socket("localhost", serverSocket.getLocalPort()), new UserID(1));
			right = new SocketMessageChannel(rightCallback, serverSocket.accept(), new UserID(2));
		}
	}

	@After
	public void disconnect() {
		left.close();
		right.close();
	}

	@Test
	public void messagesAndStatusUpdatesReachThePeersCallback() throws Exception {
		left.sendMessage(4, new BasicStringMessage("answer"), MessageType.RESPONSE, 3);
		left.sendMessage(5, new BasicStringMessage("news"), MessageType.ASYNC, 3);
		left.sendMessageStatusUpdate(2, MessageStatus.RECEIVED);
		assertEquals("4 BasicStringMessage [msg=answer] RESPONSE 3", rightCallback.next());
		// The ASYNC frame reads back with request number 0 though 3 was passed, while the RESPONSE
		// keeps its 3.
		assertEquals("5 BasicStringMessage [msg=news] ASYNC 0", rightCallback.next());
		assertEquals("2 RECEIVED", rightCallback.next());
	}

	@Test
	public void controlMessagesWaitForThePeersReply() throws Exception {
		rightCallback.replyPrefix = "re:";
		assertEquals("re:ping", left.sendControlMessage("ping"));
		rightCallback.replyPrefix = null;
		assertEquals("", left.sendControlMessage("ping"));
	}

	@Test(timeout = 10000)
	public void concurrentControlMessagesEachGetTheirOwnReply() throws Exception {
		rightCallback.replyPrefix = "re:";
		final List<String> wrong = new CopyOnWriteArrayList<String>();
		Thread[] senders = new Thread[4];
		for (int t = 0; t < senders.length; t++) {
			final String sender = "sender" + t + ":";
			senders[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 200; i++) {
						try {
							String reply = left.sendControlMessage(sender + i);
							if (!reply.equals("re:" + sender + i)) {
								wrong.add(reply);
							}
						} catch (InterconnectException ex) {
							wrong.add(ex.toString());
						}
					}
				}
			};
			senders[t].start();
		}
		for (Thread sender : senders) {
			sender.join();
		}
		assertEquals(0, wrong.size());
	}

	@Test(timeout = 10000)
	public void aControlMessageFailsWhenThePeerHangsUp() throws Exception {
		// This callback closes the right channel while answering, so no reply can be written and
		// the sender must fail rather than wait.
		right.setChannelCallback(new Recorder() {
			@Override
			public String controlMessageReceived(String controlMessage) {
				right.close();
				return null;
			}
		});
		try {
			left.sendControlMessage("bye");
			fail("no reply can come");
		} catch (InterconnectException expected) {
		}
	}

	@Test
	public void aFrameNamingAnUnknownFactoryBreaksTheChannel() throws Exception {
		// The subclass changes only the factory name written into the frame; the receiving manager
		// has no such factory, so the channel reports channelBroken and closes.
		left.sendMessage(1, new BasicStringMessage("lost") {
			@Override
			public String getMessageFactoryName() {
				return "no such factory";
			}
		}, MessageType.ASYNC, 0);
		assertEquals("broken", rightCallback.next());
		assertFalse(right.isOpen());
	}

	@Test
	public void aFrameNamingAnUnknownMessageTypeBreaksTheChannel() throws Exception {
		// The factory name is valid here, but type 99 has no message, with the same result.
		left.sendMessage(1, new BasicStringMessage("lost") {
			@Override
			public int getMessageType() {
				return 99;
			}
		}, MessageType.ASYNC, 0);
		assertEquals("broken", rightCallback.next());
		assertFalse(right.isOpen());
	}
}
