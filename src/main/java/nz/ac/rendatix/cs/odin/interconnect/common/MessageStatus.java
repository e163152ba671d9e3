/*
 * Delivery states of a sent message; ordinals go on the wire, and fromOrdinal() maps unknown
 * values such as 5 to null.
 */
package nz.ac.rendatix.cs.odin.interconnect.common;

public enum MessageStatus {
	PENDING_SEND, SENDING, RECEIVED, DELIVERED, USER_ACKNOWLEDGED;
	
	public static MessageStatus fromOrdinal(int ordinal) {
		MessageStatus[] constants = MessageStatus.class.getEnumConstants();
		if (ordinal < 0 || ordinal >= constants.length) {
			return null;
		}
		return constants [ordinal];
	}
}
