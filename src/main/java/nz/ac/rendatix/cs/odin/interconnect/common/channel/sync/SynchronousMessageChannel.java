package nz.ac.rendatix.cs.odin.interconnect.common.channel.sync;

import nz.ac.rendatix.cs.odin.UserID;
import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectException;
import nz.ac.rendatix.cs.odin.interconnect.common.MessageStatus;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageType;

/**
 * A synchronous message channel provides a way to send and receive <tt>Message</tt>
 * objects synchronously, meaning that there may be multiple outstanding messages at once
 * but the receiver must retrieve them sequentially by explicitly calling the <tt>readObject()</tt>
 * method.
 */
public interface SynchronousMessageChannel {
	
	/**
	 * Closes the channel by closing the underlying data streams used
	 * for message transmission.  Further usage of the channel yields
	 * undefined but undesired results.
	 */
	public void close();
	
	/**
	 * Returns <code>true</code> if it is still safe to use the channel
	 * and <code>false</code> otherwise.
	 * 
	 * @return boolean
	 */
	public boolean isOpen();
	
	/**
	 * Returns the user ID of the user using this message channel.
	 * 
	 * @return a UserID
	 */
	public UserID getUserID();
		
	/**
	 * Sends a message status update on the channel with the given sequence number and
	 * status.
	 * 
	 * @param sequenceNumber
	 * @param status
	 * @throws InterconnectException if the status update could not be sent
	 */
	public void sendMessageStatusUpdate(long sequenceNumber, MessageStatus status) throws InterconnectException;
	
	/**
	 * Writes a <tt>Message</tt> object to the channel.
	 * 
	 * @param type should be either <tt>REQUEST</tt> or <tt>RESPONSE</tt>
	 * @param requestSequenceNumber the sequence number of the request, used when acting as a response
	 * @param message the message to send
	 * @throws InterconnectException if there is a problem sending the message or accessing the underlying output stream(s)
	 */
	public void sendMessage(long sequenceNumber, Message message, MessageType type, long requestSequenceNumber) throws ChannelClosedException, InterconnectException;
	
	/**
	 * Returns a <tt>ReadObject</tt> wrapper object around the object read from the channel.
	 * 
	 * The <tt>ReadableType</tt> class is used to determine the type of object sent.
	 * 
	 * @return a new <tt>ReadObject</tt> wrapper object or <code>null</code>
	 */
	public ReadObject<?> readObject() throws ChannelClosedException, InterconnectException;
	
}
