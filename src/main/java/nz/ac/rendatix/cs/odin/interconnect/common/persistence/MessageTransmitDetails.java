/*
 * Mutable, serializable record of a message with its sequence number, request or response type
 * and, for responses, the request's sequence number; the channel's message reader fills it field
 * by field from the stream, and pending-message storage accepts it.
 */
package nz.ac.rendatix.cs.odin.interconnect.common.persistence;

import java.io.Serializable;

import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageType;

public class MessageTransmitDetails implements Serializable {

	private static final long serialVersionUID = 6790513193816060967L;

	private Message message;
	private long sequenceNumber;
	private MessageType messageType;
	/**
	 * The channel's reader sets this only when the type is RESPONSE, so otherwise it stays at the
	 * long default of zero.
	 */
	private long requestSequenceNumber;
	
	public Message getMessage() {
		return message;
	}
	
	public void setMessage(Message message) {
		this.message = message;
	}
	
	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public MessageType getMessageType() {
		return messageType;
	}
	
	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}
	
	public long getRequestSequenceNumber() {
		return requestSequenceNumber;
	}
	
	public void setRequestSequenceNumber(long requestSequenceNumber) {
		this.requestSequenceNumber = requestSequenceNumber;
	}
	
}
