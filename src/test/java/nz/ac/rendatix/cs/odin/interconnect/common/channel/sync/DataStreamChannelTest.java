/*
 * Tests DataStreamChannel by piping one channel's output into another's input, with raw frames
 * also written straight onto that stream. The first test sends two messages and a status update,
 * then hand-writes a control frame. It checks that each is read back in order, and that reads
 * throw ChannelClosedException once either side has closed. The second test writes frames that
 * carry an unknown code or payload, and expects three InterconnectExceptions that are not
 * closures.
 */
package nz.ac.rendatix.cs.odin.interconnect.common.channel.sync;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;

import nz.ac.rendatix.cs.odin.UserID;
import nz.ac.rendatix.cs.odin.data.BasicStringMessage;
import nz.ac.rendatix.cs.odin.data.MessageFactoryManager;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectException;
import nz.ac.rendatix.cs.odin.interconnect.common.MessageStatus;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageChannelCode;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageType;
import nz.ac.rendatix.cs.odin.interconnect.common.persistence.MessageTransmitDetails;

import org.junit.Before;
import org.junit.Test;

public class DataStreamChannelTest {

	/**
	 * Fixes getUserID to UserID(1) and gives each channel its own MessageFactoryManager.
	 */
	private static class TestChannel extends DataStreamChannel {
		TestChannel(DataInputStream in, DataOutputStream out) {
			super(in, out, new MessageFactoryManager());
		}
		public UserID getUserID() {
			return new UserID(1);
		}
	}

	private DataOutputStream rawOut;
	private TestChannel writer;
	private TestChannel reader;

	@Before
	public void connect() throws IOException {
		// The 64 KiB buffer lets every write finish before any read, since writer and reader share
		// one thread and a full pipe would block it.
		PipedInputStream pipeIn = new PipedInputStream(1 << 16);
		rawOut = new DataOutputStream(new PipedOutputStream(pipeIn));
		// The writer's input pipe is unconnected, and the tests never read from it.
		writer = new TestChannel(new DataInputStream(new PipedInputStream(1)), rawOut);
		reader = new TestChannel(new DataInputStream(pipeIn), new DataOutputStream(new PipedOutputStream()));
	}

	@Test
	public void framesWrittenByOneSideAreReadByTheOther() throws Exception {
		writer.sendMessage(5, new BasicStringMessage("answer"), MessageType.RESPONSE, 3);
		writer.sendMessage(6, new BasicStringMessage("news"), MessageType.ASYNC, 99);
		writer.sendMessageStatusUpdate(4, MessageStatus.DELIVERED);
		// A control frame is the code's ordinal followed by a UTF string.
		rawOut.writeInt(MessageChannelCode.CONTROL_MESSAGE.ordinal());
		rawOut.writeUTF("CLOSE");
		writer.close();

		ReadObject<?> read = reader.readObject();
		assertEquals(ReadableType.MESSAGE, read.getType());
		MessageTransmitDetails details = (MessageTransmitDetails) read.getObject();
		assertEquals(5, details.getSequenceNumber());
		assertEquals(MessageType.RESPONSE, details.getMessageType());
		assertEquals(3, details.getRequestSequenceNumber());
		assertEquals(new BasicStringMessage("answer"), details.getMessage());

		details = (MessageTransmitDetails) reader.readObject().getObject();
		assertEquals(MessageType.ASYNC, details.getMessageType());
		// The ASYNC message was sent with 99 but reads back 0.
		assertEquals("only a response carries its request's number", 0, details.getRequestSequenceNumber());
		assertEquals(new BasicStringMessage("news"), details.getMessage());

		read = reader.readObject();
		assertEquals(ReadableType.MESSAGE_STATUS_UPDATE, read.getType());
		Map.Entry<?, ?> update = (Map.Entry<?, ?>) read.getObject();
		// The key is the status update's sequence number, boxed as a Long.
		assertEquals(4L, update.getKey());
		assertEquals(MessageStatus.DELIVERED, update.getValue());

		read = reader.readObject();
		assertEquals(ReadableType.CONTROL_MESSAGE, read.getType());
		assertEquals("CLOSE", read.getObject());

		try {
			reader.readObject();
			fail("the writing side has closed");
		} catch (ChannelClosedException expected) {
		}
		reader.close();
		try {
			reader.readObject();
			fail("this side has closed");
		} catch (ChannelClosedException expected) {
		}
	}

	@Test
	public void unknownFramesAreRefused() throws Exception {
		// Three bad frames follow: a bare HEARTBEAT code, a status update whose status is 17, and
		// a message naming an unregistered factory.
		rawOut.writeInt(MessageChannelCode.HEARTBEAT.ordinal());
		rawOut.writeInt(MessageChannelCode.MESSAGE_STATUS_UPDATE.ordinal());
		rawOut.writeLong(1);
		rawOut.writeInt(17);
		rawOut.writeInt(MessageChannelCode.MESSAGE.ordinal());
		rawOut.writeLong(1);
		rawOut.writeInt(MessageType.ASYNC.ordinal());
		rawOut.writeUTF("no such factory");
		rawOut.writeInt(1);
		rawOut.flush();
		for (int i = 0; i < 3; i++) {
			try {
				reader.readObject();
				fail("frame " + i + " is unknown");
			} catch (InterconnectException expected) {
				// A bad frame must raise an error without being reported as a closed channel.
				assertFalse(expected instanceof ChannelClosedException);
			}
		}
	}
}
