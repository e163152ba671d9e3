package nz.ac.rendatix.cs.odin.interconnect.common;

import nz.ac.rendatix.cs.odin.data.Message;

/**
 * Interface representing access to a message that was sent on an 
 * InterconnectEndpoint.
 * 
 */
public interface MessageHandle {

	public Message getMessage();
	
	public MessageStatus getStatus();
	
	public long getMessageID();
	
	public void waitForDelivery() throws InterconnectException, InterruptedException;
	
	/**
	 * Blocks until a response arrives, and fails at once for a message that needs no response.
	 */
	public Message waitForResponse() throws InterconnectException, InterruptedException;
	
}
