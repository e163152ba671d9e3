package nz.ac.rendatix.cs.odin.interconnect.common;

import java.io.InputStream;

import nz.ac.rendatix.cs.odin.data.Message;

/**
 * This interface is used to get information out of the opened connection. It
 * is the interface that is <b>directly</b> exposed to client applications.
 */
public interface InterconnectCallback
{
	/**
	 * Whenever a request is received, the implementation of this method is
	 * given the request message, and expected to provide an appropriate
	 * response message.
	 * 
	 * @param request
	 *            The request message
	 * @return The response message
	 */
	public Message requestReceived(Message request);

	/**
	 * Whenever an asynchronous message is received, the implementation of this
	 * method is notified.
	 * 
	 * @param message
	 *            The asynchronous message sent.
	 */
	public void asyncMessageReceived(Message message);

	/**
	 * When an incoming stream is sent from the remote endpoint, the
	 * implementation of this method is called.
	 * 
	 * @param streamName
	 *            An identifier for the stream that was given to us by the opener
	 * @param inputStream
	 *            The stream with which to read the incoming information.
	 */
	public void incomingStream(String streamName, InputStream inputStream);
	
	
	/**
	 * When the endpoint changes connection status, it can be notified using this
	 * method.
	 * @param connectionStatus The status that the endpoint that triggered this method has
	 *   now changed to.
	 */
	public void connectionStatusChanged(EndpointConnectionStatus connectionStatus);
}
