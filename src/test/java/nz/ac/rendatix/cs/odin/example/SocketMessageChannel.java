/*
 * Adapts a connected Socket to AbstractMessageChannel: the socket's streams, each buffered and
 * wrapped as Data streams, become the channel's input and output, and the constructor starts the
 * reader at once.
 */
package nz.ac.rendatix.cs.odin.example;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import nz.ac.rendatix.cs.odin.UserID;
import nz.ac.rendatix.cs.odin.data.MessageFactoryManager;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.AbstractMessageChannel;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageChannelCallback;

/**
 * The example's channel: frames travel over a connected socket.  It is open and reading as soon
 * as it is made.
 */
public class SocketMessageChannel extends AbstractMessageChannel<MessageChannelCallback> {

	private final Socket socket;
	private final UserID userID;

	public SocketMessageChannel(MessageChannelCallback callback, Socket socket, UserID userID) throws IOException {
		// Each channel gets its own MessageFactoryManager, so a factory added to one is unknown to
		// another.
		super(callback, new MessageFactoryManager(),
				new DataInputStream(new BufferedInputStream(socket.getInputStream())),
				new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
		this.socket = socket;
		this.userID = userID;
		isOpen = true;
		startRequestReader();
	}

	@Override
	public UserID getUserID() {
		return userID;
	}

	@Override
	protected void closeInternal() {
		try {
			// Closing the socket also ends a read blocked on its input stream, which is how the
			// reader thread stops.
			socket.close();
		} catch (IOException ex) {
			logger.debug("closeInternal(): error closing the socket", ex);
		}
	}
}
