/*
 * Kind of a channel message, sent as its ordinal; only RESPONSE frames also carry the request's
 * sequence number.
 */
package nz.ac.rendatix.cs.odin.interconnect.common.channel;

import java.io.Serializable;

public enum MessageType implements Serializable {
	REQUEST, ASYNC, RESPONSE;
	
	public static MessageType fromOrdinal(int ordinal) {
		try {
			return values()[ordinal];
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}
	}
}
