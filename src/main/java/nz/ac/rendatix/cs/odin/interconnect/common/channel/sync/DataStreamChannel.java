package nz.ac.rendatix.cs.odin.interconnect.common.channel.sync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;

import nz.ac.rendatix.cs.odin.UserID;
import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.data.MessageFactory;
import nz.ac.rendatix.cs.odin.data.MessageFactoryManager;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectException;
import nz.ac.rendatix.cs.odin.interconnect.common.MessageStatus;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageChannelCode;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageType;
import nz.ac.rendatix.cs.odin.interconnect.common.persistence.MessageTransmitDetails;

import org.apache.log4j.Logger;

/**
 * A message channel that writes messages using a <tt>DataOutputStream</tt> and holds a
 * <tt>DataInputStream</tt> for reading.  Subclasses need to provide the input and output data streams,
 * and an implementation of the <tt>getUserID()</tt> method.
 */
public abstract class DataStreamChannel implements SynchronousMessageChannel {

	private static final Logger logger = Logger.getLogger(DataStreamChannel.class);
	
	/**
	 * Reads and writes use separate locks, so a blocked read never holds up a sender. Each lock
	 * guards exactly one stream.
	 */
	private final Object readLock = new Object();
	private final DataInputStream in;
	
	private final Object writeLock = new Object();
	private final DataOutputStream out;
	
	private final MessageFactoryManager mfm;
	
	private boolean isOpen;

	public DataStreamChannel(DataInputStream in, DataOutputStream out, MessageFactoryManager mfm) {
		this.in = in;
		this.out = out;
		this.mfm = mfm;
		this.isOpen = true;
	}
	
	/**
	 * This implementation closes both the underlying data streams immediately (after obtaining
	 * a lock on them) and sets the open state to false.  Attempts to send messages over the channel
	 * after calling <tt>close()</tt> yields undefined (although probably undesired) results.  The same applies to
	 * reading messages using <tt>readObject()</tt>.
	 */
	public void close() {
		// Each lock is taken and released on its own before the next one, so close never holds
		// both locks at once.
		synchronized (readLock) {
			try {
				in.close();
			} catch (IOException ex) {
				// ignore, since the channel is being closed anyway
			}
		}
		
		synchronized (writeLock) {
			try {
				out.close();
			} catch (IOException ex) {
				// ignore, since the channel is being closed anyway
			}
		}

		// Close failures are swallowed, so this flag is always cleared, but only after both
		// streams have been closed.
		isOpen = false;
	}
		
	public boolean isOpen() {
		return isOpen;
	}
	
	/**
	 * This method must be implemented by subclasses.
	 */
	public abstract UserID getUserID();
	
	/**
	 * This method first writes the ordinal of <tt>MessageChannelCode.MESSAGE_STATUS_UPDATE</tt> as an int, then the
	 * <tt>sequenceNumber</tt> encoded as a long and finally the ordinal of <tt>status</tt> as an int.
	 * 
	 * @throws InterconnectException if there is a problem accessing the output stream or sending the message status update 
	 * 	(containing the sequence number and status object)
	 */
	public void sendMessageStatusUpdate(long sequenceNumber, MessageStatus status) throws InterconnectException {
		try {
			logger.info("sendMessageStatusUpdate(): sending status update [sn=" + sequenceNumber + ", status=" + status + "]");
			
			// The three fields are written under writeLock so that a concurrent sendMessage cannot
			// interleave its bytes into this 16-byte frame (4 + 8 + 4).
			synchronized (writeLock) {
				out.writeInt(MessageChannelCode.MESSAGE_STATUS_UPDATE.ordinal());
				out.writeLong(sequenceNumber);
				out.writeInt(status.ordinal());
				out.flush();
			}
			
			logger.debug("sendMessageStatusUpdate(): status update sent successfully.");
		} catch (IOException ex) {
			logger.warn("sendMessageStatusUpdate(): status update failed [sn=" + sequenceNumber + ", status=" + status + "]");
			throw new InterconnectException("Error while sending message status update [seq# = " + sequenceNumber + ", status = " + status + "]", ex);
		}
	}

	/**
	 * Writes the ordinal of <tt>MessageChannelCode.MESSAGE</tt> as an int, then the sequence number (encoded as a long),
	 * then the ordinal of the <tt>MessageType</tt> as an int (and, if the type is <tt>RESPONSE</tt>, the request
	 * sequence number as a long), then the UTF encoded message factory name of the message, then the message
	 * type (as an int) as defined by the message factory, and finally the payload written by the message itself.
	 * On failure the channel is closed.
	 */
	public void sendMessage(long sequenceNumber, Message message, MessageType messageType, long requestSequenceNumber) throws ChannelClosedException, InterconnectException {
		try {
			logger.info("sendMessage(): about to send message [sn=" + sequenceNumber + ", msg=" + message.getClass().getName() + "]");
			
			synchronized (writeLock) {
				out.writeInt(MessageChannelCode.MESSAGE.ordinal());
				out.writeLong(sequenceNumber);
				out.writeInt(messageType.ordinal());
				// Only responses carry the request sequence number. The reader must check the type
				// ordinal to know whether 8 more bytes follow.
				if (messageType == MessageType.RESPONSE) {
					out.writeLong(requestSequenceNumber);
				}
				// writeUTF writes a 2-byte length before the name. A name longer than 65535
				// encoded bytes throws an IOException, which closes the channel below.
				out.writeUTF(message.getMessageFactoryName());
				out.writeInt(message.getMessageType());
				message.writePayloadTo(out);
				out.flush();
			}
			
			logger.debug("sendMessage(): message sent successfully.");
		} catch (IOException ex) {
			logger.warn("sendMessage(): Failed to send message", ex);
			// A failed message send closes the channel, unlike a failed status update. A partly
			// written frame would leave the reader out of step with the stream.
			close();
			throw new InterconnectException("Error sending message to client", ex);
		}
	}

	/**
	 * Reads the next frame from the input stream, as <tt>sendMessage()</tt>, <tt>sendMessageStatusUpdate()</tt>
	 * and <tt>AbstractMessageChannel.sendControlMessage()</tt> write it.  The returned object holds a
	 * <tt>MessageTransmitDetails</tt> for a message, a <tt>Map.Entry</tt> of the sequence number and the
	 * <tt>MessageStatus</tt> for a status update, and the text for a control message.
	 * 
	 * @throws ChannelClosedException if the channel is closed or the end of the stream was reached
	 * @throws InterconnectException if the frame code, message factory, message type or status is unknown,
	 * 	or the stream could not be read
	 */
	public ReadObject<?> readObject() throws ChannelClosedException, InterconnectException {
		synchronized (readLock) {
			if (!isOpen) {
				throw new ChannelClosedException("The channel is closed");
			}
			try {
				int ordinal = in.readInt();
				MessageChannelCode code = MessageChannelCode.fromOrdinal(ordinal);
				if (code == MessageChannelCode.MESSAGE) {
					return new ReadObject<MessageTransmitDetails>(ReadableType.MESSAGE, readMessage());
				} else if (code == MessageChannelCode.MESSAGE_STATUS_UPDATE) {
					long sequenceNumber = in.readLong();
					int statusOrdinal = in.readInt();
					MessageStatus status = MessageStatus.fromOrdinal(statusOrdinal);
					if (status == null) {
						throw new InterconnectException("Unknown message status " + statusOrdinal);
					}
					logger.debug("readObject(): read status update [sn=" + sequenceNumber + ", status=" + status + "]");
					return new ReadObject<Map.Entry<Long, MessageStatus>>(ReadableType.MESSAGE_STATUS_UPDATE,
							new AbstractMap.SimpleImmutableEntry<Long, MessageStatus>(sequenceNumber, status));
				} else if (code == MessageChannelCode.CONTROL_MESSAGE) {
					return new ReadObject<String>(ReadableType.CONTROL_MESSAGE, in.readUTF());
				} else {
					throw new InterconnectException("Unknown frame code " + ordinal);
				}
			} catch (EOFException ex) {
				throw new ChannelClosedException("The end of the stream was reached", ex);
			} catch (IOException ex) {
				logger.warn("readObject(): Failed to read from the channel", ex);
				throw new InterconnectException("Error reading from the channel", ex);
			}
		}
	}

	/**
	 * Reads the body of a MESSAGE frame, field by field as <tt>sendMessage()</tt> writes it.
	 */
	private MessageTransmitDetails readMessage() throws IOException, InterconnectException {
		MessageTransmitDetails details = new MessageTransmitDetails();
		details.setSequenceNumber(in.readLong());
		details.setMessageType(MessageType.fromOrdinal(in.readInt()));
		if (details.getMessageType() == MessageType.RESPONSE) {
			details.setRequestSequenceNumber(in.readLong());
		}
		String factoryName = in.readUTF();
		int messageType = in.readInt();
		MessageFactory factory = mfm.getMessageFactory(factoryName);
		Message message = (factory == null) ? null : factory.createMessage(messageType);
		if (message == null) {
			throw new InterconnectException("Unknown message type " + messageType + " of factory '" + factoryName + "'");
		}
		message.readPayloadFrom(in);
		details.setMessage(message);
		logger.debug("readObject(): read message [sn=" + details.getSequenceNumber() + ", msg=" + message + "]");
		return details;
	}
	
}
