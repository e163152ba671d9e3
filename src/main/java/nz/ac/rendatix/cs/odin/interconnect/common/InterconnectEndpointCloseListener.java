/*
 * Receives the endpoint that closed, so one listener can serve several endpoints.
 */
package nz.ac.rendatix.cs.odin.interconnect.common;

public interface InterconnectEndpointCloseListener {

	public void endpointClosed(InterconnectEndpoint endpoint);
	
}
