package nz.ac.rendatix.cs.odin.example;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import nz.ac.rendatix.cs.odin.UserID;
import nz.ac.rendatix.cs.odin.interconnect.common.AbstractInterconnectEndpoint;
import nz.ac.rendatix.cs.odin.interconnect.common.EndpointConnectionStatus;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectCallback;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectException;
import nz.ac.rendatix.cs.odin.interconnect.common.persistence.InterconnectData;

/**
 * The example's endpoint: the listening side accepts its channels on a server socket, the
 * connecting side connects to that port on localhost.
 */
public class SocketEndpoint extends AbstractInterconnectEndpoint<SocketMessageChannel> {

	private static final int CONNECT_ATTEMPTS = 5;
	private static final int CONNECT_RETRY_MILLIS = 200;

	private final UserID userID;
	/** Null on the connecting side. */
	private final ServerSocket serverSocket;
	private final int port;

	/** The listening side. */
	public SocketEndpoint(InterconnectData dataStore, InterconnectCallback callback, UserID userID, ServerSocket serverSocket) {
		this(dataStore, callback, userID, serverSocket, serverSocket.getLocalPort());
	}

	/** The connecting side. */
	public SocketEndpoint(InterconnectData dataStore, InterconnectCallback callback, UserID userID, int port) {
		this(dataStore, callback, userID, null, port);
	}

	private SocketEndpoint(InterconnectData dataStore, InterconnectCallback callback, UserID userID, ServerSocket serverSocket, int port) {
		super(dataStore);
		setEndpointCallback(callback);
		this.userID = userID;
		this.serverSocket = serverSocket;
		this.port = port;
	}

	/**
	 * Takes the first channel and starts the MessageSendThread.  Start the connecting side first:
	 * its connection waits in the server socket's backlog until the listening side accepts it.
	 */
	public void start() throws InterruptedException, InterconnectException {
		// Held so that the new channel's reader cannot deliver a message before the channel is set.
		synchronized (dataStore) {
			channel = doObtainChannel(0);
		}
		setConnectionStatus(EndpointConnectionStatus.CONNECTED);
		messageSendThread = new MessageSendThread();
		messageSendThread.start();
	}

	@Override
	protected SocketMessageChannel doObtainChannel(int execCount) throws InterruptedException, InterconnectException {
		try {
			Socket socket = (serverSocket != null) ? serverSocket.accept() : new Socket("localhost", port);
			return new SocketMessageChannel(this, socket, userID);
		} catch (IOException ex) {
			if (serverSocket == null && execCount + 1 < CONNECT_ATTEMPTS) {
				logger.info("doObtainChannel(): connect failed, will retry [attempt=" + (execCount + 1) + "]");
				Thread.sleep(CONNECT_RETRY_MILLIS);
				return doObtainChannel(execCount + 1);
			}
			throw new InterconnectException("Could not obtain a channel", ex);
		}
	}

	@Override
	public UserID getUserID() {
		return userID;
	}
}
