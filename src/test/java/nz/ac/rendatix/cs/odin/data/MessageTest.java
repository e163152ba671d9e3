/*
 * Round-trips each kind of message through its payload bytes: the message writes its payload, the
 * manager returns the factory the message names, that factory builds an empty message of the same
 * type number, and the copy reads the bytes back. Also checks that invalid JSON is refused and
 * that a caller can register a factory of its own.
 */
package nz.ac.rendatix.cs.odin.data;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import nz.ac.rendatix.cs.odin.UserID;
import nz.ac.rendatix.cs.odin.data.streaming.StreamChunkMessage;

import org.junit.Test;

public class MessageTest {

	/**
	 * JUnit makes a new test instance for each test, so the factory added in
	 * factoriesAreLookedUpByName does not reach other tests.
	 */
	private final MessageFactoryManager manager = new MessageFactoryManager();

	/** Writes the payload, then reads it back into a message that the manager's factory makes. */
	private Message roundTrip(Message message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		message.writePayloadTo(new DataOutputStream(bytes));
		Message read = manager.getMessageFactory(message.getMessageFactoryName()).createMessage(message.getMessageType());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		read.readPayloadFrom(in);
		// A -1 here means readPayloadFrom consumed exactly the bytes written, so a reader that
		// stops short fails.
		assertEquals("payload fully read", -1, in.read());
		return read;
	}

	@Test
	public void stringAndJsonMessagesRoundTrip() throws IOException {
		assertEquals("hello", ((BasicStringMessage) roundTrip(new BasicStringMessage("hello"))).getString());

		JsonMessage json = (JsonMessage) roundTrip(new JsonMessage("words", Arrays.asList("a", "b")));
		assertEquals("words", json.getName());
		assertEquals(Arrays.asList("a", "b"), json.deserialize(java.util.List.class));
		Map<?, ?> map = (Map<?, ?>) ((JsonMessage) roundTrip(new JsonMessage(Collections.singletonMap("k", 1)))).deserialize(Map.class);
		assertEquals(1, map.get("k"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void invalidJsonTextIsRefused() {
		new JsonMessage("bad", "{\"a\": ");
	}

	@Test
	public void blobMessagesRoundTrip() throws IOException {
		// Each index cast to a byte gives a pattern that repeats every 256 bytes, so a slice from
		// offset 5 differs from one taken at offset 0.
		byte[] big = new byte[20000];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) i;
		}
		assertArrayEquals(big, ((BasicBlobMessage) roundTrip(new BasicBlobMessage(big))).getBytes());
		// Offset 5 and length 8995 cover bytes 5 up to but not including 9000, which is what
		// copyOfRange(big, 5, 9000) returns.
		assertArrayEquals(Arrays.copyOfRange(big, 5, 9000), ((BasicBlobMessage) roundTrip(new BasicBlobMessage(big, 5, 8995))).getBytes());
		// A null array comes back as null, not as an empty array.
		assertNull(((BasicBlobMessage) roundTrip(new BasicBlobMessage(null))).getBytes());
	}

	@Test
	public void streamChunkRoundTrips() throws IOException {
		StreamChunkMessage chunk = new StreamChunkMessage();
		chunk.setStreamName("s");
		chunk.setChunkId(7);
		chunk.setChunk(new byte[] {1, 2, 3});
		StreamChunkMessage read = (StreamChunkMessage) roundTrip(chunk);
		assertEquals("s", read.getStreamName());
		assertEquals(7, read.getChunkId());
		assertArrayEquals(new byte[] {1, 2, 3}, read.getChunk());
	}

	@Test
	public void factoriesAreLookedUpByName() throws IOException {
		assertNull(manager.getMessageFactory("no such factory"));
		// The default factory answers a type number it has no message for, here 99, with null.
		assertNull(manager.getMessageFactory(MessageFactoryManager.DefaultMessageFactory.FACTORY_NAME).createMessage(99));

		// a caller's own message kind, registered under its own factory
		manager.addFactory(new MessageFactory() {
			public String getFactoryName() {
				return "user";
			}
			public Message createMessage(int messageType) {
				return messageType == 1 ? new UserMessage() : null;
			}
		});
		UserMessage message = new UserMessage();
		message.user = new UserID(9, "nine", "Nine");
		// roundTrip finds the registered factory by the name "user" that UserMessage reports, so
		// the copy is a UserMessage whose id equals the original.
		assertEquals(message.user, ((UserMessage) roundTrip(message)).user);
	}

	/**
	 * Its factory name and type number must match what the registered factory accepts, or
	 * roundTrip gets a null message to read into.
	 */
	private static class UserMessage implements Message {
		UserID user = new UserID();
		public void writePayloadTo(DataOutputStream out) throws IOException {
			user.serializeTo(out);
		}
		public void readPayloadFrom(DataInputStream in) throws IOException {
			user.deserializeFrom(in);
		}
		public String getMessageFactoryName() {
			return "user";
		}
		public int getMessageType() {
			return 1;
		}
	}
}
