/*
 * Each test gets a fresh connected pair: the server endpoint accepts on a loopback ServerSocket
 * and the client is a BreakableEndpoint whose socket can be closed underneath it. Both sides use a
 * Recorder that queues delivered texts, streams and status changes, and the server's Recorder can
 * hold its reader at "hold" so later messages are sent but not yet acknowledged. Tests cover
 * ordered delivery, gap filling, duplicates, resending on a new channel, scheduled close, streams
 * and cleanup of dropped handles.
 */
package nz.ac.rendatix.cs.odin.example;

import static nz.ac.rendatix.cs.odin.interconnect.common.EndpointConnectionStatus.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nz.ac.rendatix.cs.odin.UserID;
import nz.ac.rendatix.cs.odin.data.BasicStringMessage;
import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.interconnect.common.AbstractInterconnectEndpoint;
import nz.ac.rendatix.cs.odin.interconnect.common.EndpointConnectionStatus;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectCallback;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectEndpoint;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectEndpointCloseListener;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectException;
import nz.ac.rendatix.cs.odin.interconnect.common.MessageHandle;
import nz.ac.rendatix.cs.odin.interconnect.common.MessageStatus;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class SocketEndpointTest {

	/**
	 * Many waits here have no limit of their own, so this rule fails any test that blocks beyond
	 * 30 seconds.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	/** Records what arrives, holding the reader at a message "hold" till the gate opens; answers a request with "re:" and its text. */
	static class Recorder implements InterconnectCallback {
		/**
		 * Filled by the endpoint's delivering thread and read by the test thread, hence the
		 * thread-safe collections.
		 */
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		final BlockingQueue<InputStream> streams = new LinkedBlockingQueue<InputStream>();
		final List<EndpointConnectionStatus> statuses = new CopyOnWriteArrayList<EndpointConnectionStatus>();
		/**
		 * Opened by a test or by disconnect; until then the reader that delivered "hold" blocks
		 * inside asyncMessageReceived.
		 */
		final CountDownLatch gate = new CountDownLatch(1);

		public Message requestReceived(Message request) {
			return new BasicStringMessage("re:" + ((BasicStringMessage) request).getString());
		}

		public void asyncMessageReceived(Message message) {
			String text = ((BasicStringMessage) message).getString();
			// If the wait is interrupted, the text is still recorded.
			try {
				if (text.equals("hold")) {
					gate.await();
				}
			} catch (InterruptedException ex) {
			}
			messages.add(text);
		}

		public void incomingStream(String streamName, InputStream inputStream) {
			streams.add(inputStream);
		}

		public void connectionStatusChanged(EndpointConnectionStatus connectionStatus) {
			statuses.add(connectionStatus);
		}

		void assertReceived(String... expected) throws InterruptedException {
			for (String text : expected) {
				// Each expected text must be the next one queued, so this checks order as well as
				// arrival; a timeout gives null and fails the comparison.
				assertEquals(text, messages.poll(10, TimeUnit.SECONDS));
			}
		}

		/** Waits, as the other side may still be taking its new channel when the message is delivered. */
		void assertReconnected() throws InterruptedException {
			// Polls every 10 ms for up to 1000 tries, about 10 seconds.
			for (int i = 0; i < 1000 && !reconnected(); i++) {
				Thread.sleep(10);
			}
			assertTrue(statuses.toString(), reconnected());
		}

		private boolean reconnected() {
			// ATTEMPTING_CONNECT must follow at least one earlier status, so a first connect does
			// not count, and CONNECTED must come after it.
			int attempting = statuses.indexOf(ATTEMPTING_CONNECT);
			return attempting > 0 && statuses.subList(attempting, statuses.size()).contains(CONNECTED);
		}
	}

	/** The connecting side, with a way to break its connection from under it. */
	static class BreakableEndpoint extends SocketEndpoint {
		BreakableEndpoint(Recorder callback, int port) {
			super(new MemoryInterconnectData(), callback, new UserID(2, "client"), port);
		}

		void breakConnection() {
			// Closes the socket directly instead of through the endpoint's close, so the endpoint
			// is left with a broken channel.
			channel.closeInternal();
		}

		Thread sendThread() {
			return messageSendThread;
		}
	}

	private ServerSocket serverSocket;
	private final Recorder serverCallback = new Recorder();
	private final Recorder clientCallback = new Recorder();
	private SocketEndpoint server;
	private BreakableEndpoint client;

	@Before
	public void connect() throws Exception {
		// The backlog holds the client's connect until server.start accepts it, which is why the
		// client starts first.
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
		server = new SocketEndpoint(new MemoryInterconnectData(), serverCallback, new UserID(1, "server"), serverSocket);
		client = new BreakableEndpoint(clientCallback, serverSocket.getLocalPort());
		client.start();
		server.start();
	}

	@After
	public void disconnect() throws Exception {
		// Opens the gate in case a test left the server's reader held, so closing does not wait on
		// it.
		serverCallback.gate.countDown();
		client.close();
		server.close();
		serverSocket.close();
	}

	private MessageHandle send(String text) throws InterconnectException {
		return client.sendAsyncMessage(new BasicStringMessage(text));
	}

	@Test
	public void asyncMessagesAndRequestsAreDelivered() throws Exception {
		MessageHandle[] handles = new MessageHandle[5];
		for (int i = 0; i < handles.length; i++) {
			handles[i] = send("m" + i);
		}
		MessageHandle request = client.sendRequest(new BasicStringMessage("ping"));
		serverCallback.assertReceived("m0", "m1", "m2", "m3", "m4");
		for (MessageHandle handle : handles) {
			handle.waitForDelivery();
			assertEquals(MessageStatus.DELIVERED, handle.getStatus());
		}
		assertEquals(new BasicStringMessage("re:ping"), request.waitForResponse());
		try {
			// Only a request waits for a response, so asking an async handle for one throws
			// InterconnectException.
			handles[0].waitForResponse();
			fail("an async message has no response");
		} catch (InterconnectException expected) {
		}
	}

	@Test
	public void earlyMessagesWaitForTheGapAndDuplicatesAreDropped() throws Exception {
		// Calls messageReceived directly, bypassing the channel: 2 before 1 is held back and its
		// duplicate dropped; once 1 arrives, 1, 2 and 3 are passed on in order, and the second 1
		// is dropped too.
		server.messageReceived(2, new BasicStringMessage("two"), MessageType.ASYNC, 0);
		server.messageReceived(2, new BasicStringMessage("two"), MessageType.ASYNC, 0);
		assertTrue(serverCallback.messages.isEmpty());
		server.messageReceived(1, new BasicStringMessage("one"), MessageType.ASYNC, 0);
		server.messageReceived(1, new BasicStringMessage("one"), MessageType.ASYNC, 0);
		server.messageReceived(3, new BasicStringMessage("three"), MessageType.ASYNC, 0);
		serverCallback.assertReceived("one", "two", "three");
		assertTrue(serverCallback.messages.isEmpty());
	}

	@Test
	public void unacknowledgedMessagesAreResentOnANewChannel() throws Exception {
		// the server's reader waits at "hold", so the messages after it are sent but not acknowledged
		send("hold");
		send("a");
		MessageHandle last = send("b");
		// Breaks the connection only after "b" has left PENDING_SEND, so all three have gone out
		// on the old channel.
		while (last.getStatus() == MessageStatus.PENDING_SEND) {
			Thread.sleep(10);
		}
		client.breakConnection();
		// Opening the gate lets the server finish "hold"; the final isEmpty check shows no text
		// was delivered twice after the resend.
		serverCallback.gate.countDown();
		serverCallback.assertReceived("hold", "a", "b");
		last.waitForDelivery();
		clientCallback.assertReconnected();
		serverCallback.assertReconnected();
		assertTrue(serverCallback.messages.isEmpty());
	}

	@Test
	public void scheduledCloseWaitsForPendingMessagesAndCanBeCancelled() throws Exception {
		final List<InterconnectEndpoint> closed = new CopyOnWriteArrayList<InterconnectEndpoint>();
		InterconnectEndpointCloseListener listener = new InterconnectEndpointCloseListener() {
			public void endpointClosed(InterconnectEndpoint endpoint) {
				closed.add(endpoint);
			}
		};
		client.setCloseListener(listener);
		server.setCloseListener(listener);

		// the server's reader waits at "hold", so the message after it stays pending
		send("hold");
		send("pending");
		// While a close is scheduled, sends are refused; unscheduleClose lifts that and the
		// endpoint stays CONNECTED.
		client.scheduleClose();
		try {
			send("refused");
			fail("sending after scheduleClose");
		} catch (InterconnectException expected) {
		}
		client.unscheduleClose();
		MessageHandle more = send("more");
		serverCallback.gate.countDown();
		more.waitForDelivery();
		assertEquals(CONNECTED, client.getConnectionStatus());
		assertTrue(closed.isEmpty());

		MessageHandle last = send("last");
		// This close is kept: "last" is DELIVERED by the time it completes, the server side closes
		// too, and both reach the listener.
		client.scheduleClose();
		client.waitTillClosed();
		server.waitTillClosed();
		assertEquals(MessageStatus.DELIVERED, last.getStatus());
		serverCallback.assertReceived("hold", "pending", "more", "last");
		assertEquals(DISCONNECTED, client.getConnectionStatus());
		assertEquals(DISCONNECTED, server.getConnectionStatus());
		assertTrue(closed.contains(client) && closed.contains(server));
	}

	@Test
	public void closeLetsTheSendThreadTakeTheStatusLock() throws Exception {
		Thread sendThread = client.sendThread();
		// Holding the private connectionStatusLock leaves the send thread BLOCKED on it after
		// "late"; close is called while the lock is still held and must still end that thread.
		synchronized (field("connectionStatusLock")) {
			send("late");
			while (sendThread.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			client.close();
		}
		assertFalse(sendThread.isAlive());
		assertEquals(DISCONNECTED, client.getConnectionStatus());
	}

	@Test
	public void bytesWrittenIntoAStreamAreReadOnTheOtherEndpoint() throws Exception {
		OutputStream out = client.openStream("s");
		out.write("first ".getBytes("UTF-8"));
		// An empty write between the two checks that it adds nothing to what the server reads.
		out.write(new byte[0]);
		out.write("second".getBytes("UTF-8"));
		out.close();
		InputStream in = serverCallback.streams.poll(10, TimeUnit.SECONDS);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		// -1 comes only once the client's close has ended the stream.
		for (int b = in.read(); b != -1; b = in.read()) {
			read.write(b);
		}
		assertEquals("first second", read.toString("UTF-8"));
		assertTrue("chunks are not async messages", serverCallback.messages.isEmpty());
	}

	@Test
	public void droppedHandlesAreCleanedUp() throws Exception {
		// The handle is not kept, so after garbage collection cleanupMessageHandles can remove it
		// from both maps, read here by reflection.
		client.sendRequest(new BasicStringMessage("dropped"));
		Map<?, ?> handles = (Map<?, ?>) field("allMessageHandles");
		Map<?, ?> awaiting = (Map<?, ?>) field("messageHandlesAwaitingResponse");
		// Up to 100 rounds, as System.gc only requests a collection.
		for (int i = 0; i < 100 && !(handles.isEmpty() && awaiting.isEmpty()); i++) {
			System.gc();
			Thread.sleep(20);
			client.cleanupMessageHandles();
		}
		assertTrue(handles.isEmpty());
		assertTrue(awaiting.isEmpty());
	}

	private Object field(String name) throws Exception {
		Field field = AbstractInterconnectEndpoint.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(client);
	}
}
