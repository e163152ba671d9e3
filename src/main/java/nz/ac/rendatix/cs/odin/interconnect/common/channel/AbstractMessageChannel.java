package nz.ac.rendatix.cs.odin.interconnect.common.channel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.data.MessageFactory;
import nz.ac.rendatix.cs.odin.data.MessageFactoryManager;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectException;
import nz.ac.rendatix.cs.odin.interconnect.common.MessageStatus;

import org.apache.log4j.Logger;

/**
 * Base functionality for MessageChannels used for communication between
 * odin peers.
 * This class provides a skeleton implementation of sending and
 * receiving messages over an arbitrary communications channel.  The term 
 * <i>peer</i> is used during the description of this class to indicate 
 * another process that forms the remote side of the communication channel
 * under consideration.
 * <p>
 * Subclasses are responsible only for managing the communications channel
 * by providing an appropriate implementation of the MessageChannel 
 * interface and of closeInternal().  Basic message transmission is taken 
 * care of in this class.
 * <p>
 * A MessageChannel 'owns' a DataInputStream and a DataOutputStream
 * assumed to be open and ready for read/write operations, and a dedicated 
 * thread for receiving messages.
 * <p>
 * Incoming messages, status updates and control messages are delivered 
 * to the channel callback.
 * 
 */
public abstract class AbstractMessageChannel<T extends MessageChannelCallback> 
    implements MessageChannel<T> {

	/** Log4J logger */
	protected final Logger logger = Logger.getLogger(getClass());
	
	/** DataInput stream used to read messages from the peer */
	protected final DataInputStream in;
	/** DataOutput stream used to send messages to the peer */
	protected final DataOutputStream out;
	/**
	 * Maps factory names read off the wire to MessageFactory instances; an unknown name fails the
	 * read.
	 */
	protected final MessageFactoryManager messageFactoryManager;
	
	/** The object that we talk to */
	protected T callback;
	
	/** How the channel knows it is open */
	protected boolean isOpen = false;
	
	/** Lock obtained to write to the DataOutputStream */
	protected final Object writeLock = new Object();
	
	/**
	 * Created once by startRequestReader() and cleared again by stopRequestReader().
	 */
	private RequestReader readerThread;
	
	/** Lock obtained to write/read control messages */
	private final Object controlMessageLock = new Object();
	
	/**
	 * Set by the reader thread when a CONTROL_MESSAGE_RESPONSE arrives; null means no reply has
	 * come yet.
	 */
	private String controlMessageResponse = null;
		
	/**
	 * Constructs the common elements of a MessageChannel 
	 * @param callback The callback that receives incoming messages and events.
	 * @param messageFactoryManager Used to look up the factories that create
	 * received messages.
	 * @param in The DataInputStream used to read requests from the peer.
	 * @param out The DataOutputStream used to send requests to the peer.
	 */
	public AbstractMessageChannel(T callback,
			MessageFactoryManager messageFactoryManager,
			DataInputStream in, DataOutputStream out) {
		setChannelCallback(callback);
		this.in = in;
		this.out = out;
		this.messageFactoryManager = messageFactoryManager;
	}
	
	@Override
	public void sendMessage(long sequenceNumber, Message message,
			MessageType type, long requestSequenceNumber) 
					throws InterconnectException {
		
		try {
			logger.debug("sendMessage(): Sending message [user=" + getUserID()
					+ ", sn=" + sequenceNumber + ", msg=" + message + "]");
			// Frame layout: code, sequence number, type, request sequence number (RESPONSE only),
			// factory name, message type, payload. The whole frame is written under writeLock so
			// frames from concurrent senders never interleave.
			synchronized (writeLock) {
				// Enum ordinals are the wire codes, so reordering MessageChannelCode or
				// MessageType changes the format peers expect.
				out.writeInt(MessageChannelCode.MESSAGE.ordinal());
				out.writeLong(sequenceNumber);
				out.writeInt(type.ordinal());
				// The receiver reads this long only for RESPONSE, so both sides must apply the
				// same condition.
				if (type == MessageType.RESPONSE) {
					out.writeLong(requestSequenceNumber);
				}
				out.writeUTF(message.getMessageFactoryName());
				out.writeInt(message.getMessageType());
				message.writePayloadTo(out);
				// Flushed inside the lock so the complete frame is not left sitting in a buffer.
				out.flush();
			}
			logger.info("sendMessage(): Message [user=" + getUserID() + ", sn=" 
					+ sequenceNumber + ", msg=" + message + "] sent successfully.");
		} catch (IOException ex) {
			logger.warn("sendMessage(): Failed to send message", ex);
			throw new InterconnectException("Error sending message to client", 
					ex);
		}
	}
	
	/* Setters */
	
	@Override
	public void setChannelCallback(T callback) {
		this.callback = callback;
	}
	
	// An AtomicBoolean is a wrapper that provides compare-and-set semantics.
	private AtomicBoolean atomicClosing = new AtomicBoolean(false);
	
	/** Declaring the close() method final means that subclasses cannot 
	 * override the close() method but they have to provide an implementation 
	 * for the closeInternal() method instead, to be called in the middle of the 
	 * close() method.
	 * A call made while another close() is in progress is ignored.
	 */
	@Override
	public final void close() {
		// compareAndSet lets only one thread run the body at a time; the flag is reset in finally
		// so a later close() still runs and finds isOpen false.
		if (atomicClosing.compareAndSet(false, true)) {
			try {
				if (isOpen) {
					// This is the call-once part
					isOpen = false;
	
					// interrupt() alone does not unblock a thread waiting in a stream read, so the
					// join in stopRequestReader() may wait until closeInternal() has ended the
					// stream.
					closeInternal();
					// When close() is reached from the reader thread after a read error,
					// stopRequestReader() skips the join that would otherwise wait on itself.
					stopRequestReader();
					// Releases a sendControlMessage() that waits for a reply that cannot come now.
					synchronized (controlMessageLock) {
						controlMessageLock.notifyAll();
					}
					logger.debug("close(): channel closed.");
				} else {
					logger.debug("close(): channel was already closed when method called.");
				}
			} finally {
				atomicClosing.set(false);
			}
		} else {
			logger.debug("close(): duplicate call detected.");
		}
	}
	
	/**
	 * This method gets called by close() and should be provided by subclasses.
	 */
	protected abstract void closeInternal();
	
	@Override
	public boolean isOpen() {
		return isOpen;
	}
	
	@Override
	public void sendMessageStatusUpdate(long sequenceNumber,
			MessageStatus status) throws InterconnectException {
		
		try {
			logger.debug("sendMessageStatusUpdate(): Sending status update [sn=" 
					+ sequenceNumber + ", status=" + status + "]");
			synchronized (writeLock) {
				// Status frame layout: code, sequence number, status ordinal.
				out.writeInt(MessageChannelCode.MESSAGE_STATUS_UPDATE.ordinal());
				out.writeLong(sequenceNumber);
				out.writeInt(status.ordinal());
				out.flush();
			}
			logger.info("sendMessageStatusUpdate(): Status update [sn=" + sequenceNumber
					+ ", status=" + status + "] sent successfully.");
		} catch (IOException ex) {
			logger.warn("sendMessageStatusUpdate(): status update failed [sn=" + sequenceNumber 
					+ ", status=" + status + "]");
			throw new InterconnectException("Error while sending message " +
					"status update [seq# = " + sequenceNumber + ", " +
					"status = " + status + "]", ex);
		}
	}
	
	/**
	 * Does nothing when no callback is set.
	 */
	protected final void notifyChannelBroken(Exception error) {
		if (callback != null) {
			callback.channelBroken(error);
		}
	}
	
	/**
	 * Reads a MESSAGE frame body after its code has been consumed; the field order must mirror
	 * sendMessage().
	 */
	protected void handleReceivedMessage(DataInputStream in) throws IOException {
		
		long sequenceNumber = 0;
		Message message = null;
		MessageType type = null;
		long requestSN = 0;
		
		logger.debug("handleReceivedMessage(): receiving message data...");
		sequenceNumber = in.readLong();
		// An unknown ordinal yields a null type, which is passed on to the callback unchanged.
		type = MessageType.fromOrdinal(in.readInt());
		if (type == MessageType.RESPONSE) {
			requestSN = in.readLong();
		}
		message = readMessage(in);
		
		logger.info("handleReceivedMessage():" +
				" Message received [user=" + getUserID() + ", sn="
				+ sequenceNumber + ", type=" + message.getClass().getName()
				+ ", msg=" + message + "]");
		if (callback != null) {
			callback.messageReceived(sequenceNumber, message, type, requestSN);
		} else {
			logger.error("handleReceivedMessage(): " +
					"Callback was null! Could not deliver message [sn="
					+ sequenceNumber + ", type=" + message.getClass().getName()
					+ ", user=" + getUserID() + "]");
		}
	}
	
	private Message readMessage(DataInputStream in) throws IOException {
		
		String messageFactoryName = in.readUTF();
		int messageType = in.readInt();
	
		logger.debug("readMessage(): Will create message of type " + messageType +
					" from factory '" + messageFactoryName + "'");
				
		MessageFactory factory = messageFactoryManager
				.getMessageFactory(messageFactoryName);
		// An unknown factory name throws IOException, which ends the reader loop and closes the
		// channel.
		if (factory == null) {
			throw new IOException("Factory '" + messageFactoryName + "' is null!");
		}
		Message msg = factory.createMessage(messageType);
		// A type unknown to the factory is a bad frame too, rather than a null message.
		if (msg == null) {
			throw new IOException("Factory '" + messageFactoryName + "' has no message type " + messageType);
		}
		// The message reads its own payload, so readPayloadFrom must consume exactly what
		// writePayloadTo wrote, or every later frame is misread.
		msg.readPayloadFrom(in);
		
		logger.debug("readMessage(): Received message " + msg);
		return msg;
	}
	
	/**
	 * Starts the RequestReader thread. For subclasses to use after they have 
	 * been constructed and any other fields initialized.
	 */
	protected final void startRequestReader() {
		// A second call starts no further thread.
		if (readerThread == null) {
			readerThread = new RequestReader();
			readerThread.start();
		}
	}
	
	/** Stops the RequestReader thread from running and waits for it to end,
	 * unless called from the reader thread itself. Called by close().
	 */
	protected final void stopRequestReader() {
		// The reader never joins itself; when it calls close() it is already on its way out.
		if (readerThread != null && Thread.currentThread() != readerThread) {
			readerThread.interrupt();
			try {
				readerThread.join();
			} catch (InterruptedException ex) {
			}
		}
		// Cleared in every case, so a later startRequestReader() creates a fresh thread.
		readerThread = null;
	}
	
	/**
	 * Runs on the reader thread with the frame code already consumed; each case must read exactly
	 * its own frame body.
	 */
	protected void handleRequest(MessageChannelCode requestCode) throws IOException {
		logger.debug("handleRequest(): requestCode is " + requestCode);
		switch (requestCode) {
		case MESSAGE:
			handleReceivedMessage(in);
			break;
		case MESSAGE_STATUS_UPDATE:
			long sequenceNumber = in.readLong();
			int statusOrdinal = in.readInt();
			MessageStatus status = 
					MessageStatus.fromOrdinal(statusOrdinal);
			if (status == null) {
				// An unknown status is treated as stream corruption and ends the reader.
				throw new IOException("Unknown message status " + statusOrdinal);
			}
			logger.info("handleRequest(): received status update [user="
					+ getUserID() + ", sn=" + sequenceNumber 
					+ ", status=" + status + "]");
			if (callback != null) {
				callback.messageStatusUpdate(sequenceNumber, status);
			}
			break;
		case CONTROL_MESSAGE:
			// The reply defaults to the empty string when there is no callback or it returns null,
			// so the peer's sendControlMessage() always gets an answer.
			String response = "";
			// Always consume the control message so the stream stays in sync
			String controlMessage = in.readUTF();
			if (callback != null) {
				logger.debug("handleRequest(): received control message ["
						+ controlMessage + "]");
				response = callback.controlMessageReceived(controlMessage);
				if (response == null) {
					response = "";
				}
			}
			// Written from the reader thread under writeLock so the reply cannot split a frame
			// another thread is sending.
			synchronized (writeLock) {
				out.writeInt(MessageChannelCode.CONTROL_MESSAGE_RESPONSE.ordinal());
				out.writeUTF(response);
				out.flush();
			}
			logger.debug("handleRequest(): wrote control response [" + response + "]");
			break;
		case CONTROL_MESSAGE_RESPONSE:
			// Stored under the lock so the waiting sendControlMessage() sees the value when it
			// wakes.
			synchronized (controlMessageLock) {
				controlMessageResponse = in.readUTF();
				logger.debug("handleRequest(): received control response [" +
						controlMessageResponse + "]");
				controlMessageLock.notify();
			}
			break;
		default:
			// Nothing
		}
	}
	
	/**
	 * Synchronized so that one control message at a time waits for its reply; replies carry no
	 * sender, so concurrent exchanges would reset or take each other's reply.
	 */
	@Override
	public synchronized String sendControlMessage(String controlMessage)
			throws InterconnectException {
		try {
			this.controlMessageResponse = null;
			logger.debug("sendControlMessage(): sending control message ["
					+ controlMessage + "]");
			synchronized (writeLock) {
				out.writeInt(MessageChannelCode.CONTROL_MESSAGE.ordinal());
				out.writeUTF(controlMessage);
				out.flush();
			}
			logger.debug("sendControlMessage(): waiting for response...");
			// Blocks until the reader thread stores a reply or the channel closes, looping on
			// spurious wakeups. This must not run on the reader thread, which alone delivers the
			// reply.
			synchronized (controlMessageLock) {
				while(controlMessageResponse == null && isOpen) {
					controlMessageLock.wait();
				}
				if (controlMessageResponse == null) {
					throw new InterconnectException("The channel closed while waiting for control response");
				}
				logger.debug("sendControlMessage(): received response [" +
						controlMessageResponse + "]");
				return controlMessageResponse;
			}
		} catch (IOException ex) {
			logger.warn("sendControlMessage(): error sending control message", ex);
			throw new InterconnectException("Could not send control message: "
					+ ex.getMessage(), ex);
		} catch (InterruptedException ex) {
			logger.warn("sendControlMessage(): Calling thread interrupted " 
					+ "while waiting for control response", ex);
			throw new InterconnectException("Calling thread was interupted " +
					"while waiting for control response", ex);
		}
	}
	
	/**
	 * This thread is responsible for reading requests from the 
	 * DataInputStream and handing each one to handleRequest().
	 * Runs as a daemon thread.
	 */
	private class RequestReader extends Thread {

		/**
		 * Basic constructor, names the thread after the channel class and 
		 * sets it as daemon so that the JVM can terminate when the user wants
		 * to quit it.
		 */
		public RequestReader() {
			super("Request Reader for " + AbstractMessageChannel.this.getClass().getName());
			setDaemon(true);
		}

		/**
		 * This method contains the core routine for reading and handling
		 * requests until the thread is interrupted.  If a read or the handling
		 * of a request fails the channel is closed and the callback is told the
		 * channel is broken.
		 */
		@Override
		public void run() {
			try {
				// Thread.interrupted() clears the flag; it is checked only between frames, so an
				// interrupt never splits a frame.
				while (! Thread.interrupted()) {
					MessageChannelCode requestCode = null;
					
					logger.debug("RequestReader.run(): waiting for request...");
					
					// Read the request code in to the code object.
					// If there is no request yet the read request blocks.
					// If there is an error then an exception
					// is thrown and causes the channel to be closed.
					int ordinal = in.readInt();
					// An unknown code is handled like a read error and closes the channel.
					requestCode = MessageChannelCode.fromOrdinal(ordinal);
					if (requestCode == null) {
						throw new IOException("Unknown request code " + ordinal);
					}

					handleRequest(requestCode);
				}
			} catch (IOException | RuntimeException ex) {
				logger.debug("RequestReader.run(): exception while reading or handling a request", ex);
				// The channel is closed before the callback hears of the break, so the callback
				// already sees isOpen() false.
				close();
				notifyChannelBroken(ex);
			}
		}
	}
}
