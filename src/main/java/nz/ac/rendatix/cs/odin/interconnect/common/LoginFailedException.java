package nz.ac.rendatix.cs.odin.interconnect.common;

/**
 * Thrown by doObtainChannel when the peer refuses our login; unlike other failures to obtain a
 * channel, it is passed on to the caller instead of becoming a null channel.
 */
public class LoginFailedException extends InterconnectException {

	private static final long serialVersionUID = -2906513877240612518L;

	public LoginFailedException(String message) {
		super(message);
	}
	
}
