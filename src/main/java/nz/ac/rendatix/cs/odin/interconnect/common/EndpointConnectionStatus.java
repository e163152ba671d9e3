package nz.ac.rendatix.cs.odin.interconnect.common;

/**
 * This enum describes the connection status of an endpoint. It can be used by the client UI
 * to show the current connection status of a particular endpoint.
 */
public enum EndpointConnectionStatus
{
    /**
     * The endpoint is successfully connected
     */
    CONNECTED,
    
    /**
     * The endpoint is disconnected.
     */
    DISCONNECTED,
    
    /**
     * The endpoint is in the process of a connection attempt (ie no connection, but no final
     * connection failure).
     */
    ATTEMPTING_CONNECT,
}
