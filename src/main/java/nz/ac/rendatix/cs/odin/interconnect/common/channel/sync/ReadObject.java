package nz.ac.rendatix.cs.odin.interconnect.common.channel.sync;

/**
 * What <tt>readObject()</tt> returns: the <tt>ReadableType</tt> of the frame that was read, and
 * what the frame carried.
 *
 * @param <T> <tt>MessageTransmitDetails</tt> for a message, a <tt>Map.Entry</tt> of sequence
 * number and <tt>MessageStatus</tt> for a status update, and a <tt>String</tt> for a control
 * message.
 */
public class ReadObject<T> {

	private final ReadableType type;
	private final T object;

	public ReadObject(ReadableType type, T object) {
		this.type = type;
		this.object = object;
	}

	public ReadableType getType() {
		return type;
	}

	public T getObject() {
		return object;
	}
	
}
