package nz.ac.rendatix.cs.odin.interconnect.common.channel;

import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.interconnect.common.MessageStatus;

/**
 * Implemented by objects that wish to know when messages are received on
 * another side of an open channel.  
 * 
 */
public interface MessageChannelCallback {
	
	/**
	 * reqSequenceNumber is 0 unless type is RESPONSE.
	 */
	public void messageReceived(long sequenceNumber, Message message, 
			MessageType type, long reqSequenceNumber);
	
	public void messageStatusUpdate(long sequenceNumber, MessageStatus status);
	
	public void channelBroken(Exception error);
	
	/**
	 * Called on the reader thread; a null return reaches the peer as an empty reply.
	 */
	public String controlMessageReceived(String controlMessage);
	
}
