package nz.ac.rendatix.cs.odin.interconnect.common.channel.sync;

/**
 * The <tt>ReadableType</tt> enumeration represents the type of object that can be read
 * from a channel.
 */
public enum ReadableType {
	MESSAGE, MESSAGE_STATUS_UPDATE, CONTROL_MESSAGE;
	
	/**
	 * Returns the <tt>ReadableType</tt> enumeration value
	 * specified by <tt>ordinal</tt>, or <code>null</code> if 
	 * the value is not inside the range.
	 *  
	 * @param ordinal the enumeration value
	 * @return <tt>ReadableType</tt> or <code>null</code>
	 */
	public static ReadableType fromOrdinal(int ordinal) {
		// Negative ordinals and ordinals of 3 or more both land in the catch, so any int read off
		// the wire maps to a constant or to null.
		try {
			return ReadableType.values()[ordinal];
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}
	}
}
