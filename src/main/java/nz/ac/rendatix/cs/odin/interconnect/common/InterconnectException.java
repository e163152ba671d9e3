/*
 * Checked exception for interconnect failures; its constructors mirror Exception's, so a
 * lower-level cause such as an IOException can be wrapped and kept.
 */
package nz.ac.rendatix.cs.odin.interconnect.common;

public class InterconnectException extends Exception {

	private static final long serialVersionUID = 4573583818017433179L;

	public InterconnectException() {
	}

	public InterconnectException(String message) {
		super(message);
	}

	public InterconnectException(String message, Throwable cause) {
		super(message, cause);
	}

	public InterconnectException(Throwable cause) {
		super(cause);
	}
	
}
