package nz.ac.rendatix.cs.odin.interconnect.common.channel;

import nz.ac.rendatix.cs.odin.UserID;
import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectException;
import nz.ac.rendatix.cs.odin.interconnect.common.MessageStatus;

/**
 * Provides a common interface that can be implemented for both client
 * and server-side connections to the Odin network e.g. for interconnect peers
 * and the server. 
 * 
 */
public interface MessageChannel<T extends MessageChannelCallback> {
	
	/**
	 * The last argument is sent only when type is RESPONSE and is ignored otherwise.
	 */
	public void sendMessage(long sequenceNumber, Message message, MessageType type, 
			long reqSequenceNumber) throws InterconnectException;
	
	public void setChannelCallback(T callback);
	
	public void close();
	
	public boolean isOpen();
	
	public void sendMessageStatusUpdate(long sequenceNumber, MessageStatus status) throws InterconnectException;
	
	public UserID getUserID();
	
	/**
	 * Blocks until the peer replies; the returned reply is never null.
	 */
	public String sendControlMessage(String controlMessage) throws InterconnectException; 
	
}
