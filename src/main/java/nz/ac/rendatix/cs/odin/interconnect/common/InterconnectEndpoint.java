/*
 * Declares a live connection to one network endpoint. Callers send one-way messages or requests,
 * and each send returns a MessageHandle for tracking it. Callers can also open named output
 * streams and register a callback and a close listener. The endpoint can be closed at once,
 * scheduled to close, unscheduled, or awaited with waitTillClosed().
 */
package nz.ac.rendatix.cs.odin.interconnect.common;

import java.io.OutputStream;

import nz.ac.rendatix.cs.odin.UserID;
import nz.ac.rendatix.cs.odin.data.Message;

/**
 * Represents a connection to an endpoint on the network.
 * 
 */
public interface InterconnectEndpoint {
	
	public MessageHandle sendAsyncMessage(Message message)
		throws InterconnectException;
	
	public MessageHandle sendRequest(Message request) 
		throws InterconnectException;
	
	public OutputStream openStream(String streamID)
		throws InterconnectException;
	
	public void setEndpointCallback(InterconnectCallback callback);
	
	public void setCloseListener(InterconnectEndpointCloseListener listener);
	
	public void cleanupMessageHandles();
	
	public void close();
	
	public void scheduleClose();
	
	public void unscheduleClose();
	
	public void waitTillClosed() throws InterruptedException;
	
	public UserID getUserID();
	
	public EndpointConnectionStatus getConnectionStatus();
	
}
