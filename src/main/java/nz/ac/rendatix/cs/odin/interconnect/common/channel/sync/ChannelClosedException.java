package nz.ac.rendatix.cs.odin.interconnect.common.channel.sync;

import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectException;

/**
 * Thrown when a synchronous channel is used after it was closed, or when its stream has ended.
 */
public class ChannelClosedException extends InterconnectException {

	private static final long serialVersionUID = 3170542295188415620L;

	public ChannelClosedException(String message) {
		super(message);
	}

	public ChannelClosedException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
