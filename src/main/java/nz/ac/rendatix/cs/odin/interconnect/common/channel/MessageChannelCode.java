/*
 * Request codes sent as int ordinals ahead of each channel frame, so reordering constants changes
 * the protocol; fromOrdinal() returns null for out-of-range values, such as 13 or -1.
 */
package nz.ac.rendatix.cs.odin.interconnect.common.channel;

public enum MessageChannelCode {
	MESSAGE, MESSAGE_STATUS_UPDATE, 
	OPEN_CHANNEL, HEARTBEAT, HEARTBEAT_ACK, 
	OK, FAIL, 
	EXCHANGE_SEQUENCE_NUMBERS, NOT_READY, HAS_SEQUENCE_NUMBERS,
	CONTROL_MESSAGE, CONTROL_MESSAGE_RESPONSE, CANNOT_AUTHENTICATE;
	
	public static MessageChannelCode fromOrdinal(int ordinal) {
		try {
			return values()[ordinal];
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}
	}
}
