package nz.ac.rendatix.cs.odin.interconnect.common.persistence;

import java.util.List;

import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageType;

/**
 * Persisted channel bookkeeping: three sequence-number watermarks and a queue of messages waiting
 * to be sent.
 */
public interface InterconnectData {

	public boolean hasPendingMessages();
	
	public long getLastSuccessfulSequenceNumber();
	
	public void setLastSuccessfulSequenceNumber(long lastSuccessfulSequenceNumber);
	
	public long getLastAttemptedSequenceNumber();
	
	public void setLastAttemptedSequenceNumber(long lastAttemptedSequenceNumber);
	
	public long getLastReceivedSequenceNumber();
	
	public void setLastReceivedSequenceNumber(long lastReceivedSequenceNumber);
	
	/**
	 * Same as the overload below, with the four values bundled in a MessageTransmitDetails.
	 */
	public void addImmediatePendingMessage(MessageTransmitDetails details);
	
	/**
	 * Adds a message to a queue to be sent,
	 * taking priority over any pending messages; this just 
	 * deals with persistence, no transmission will occur.
	 * 
	 * @param sequenceNumber
	 * @param message
	 * @param messageType
	 * @param requestSequenceNumber
	 */
	public void addImmediatePendingMessage(long sequenceNumber, Message message, MessageType messageType, long requestSequenceNumber);
	

	public void addPendingMessage(MessageTransmitDetails details);

	/**
	 * requestSequenceNumber only matters when messageType is RESPONSE, since that is the only case
	 * in which the channel writes it.
	 */
	public void addPendingMessage(long sequenceNumber, Message message, MessageType messageType, long requestSequenceNumber);
	
	public void removePendingMessage(long lastTransmittedSequenceNumber);
	
	public void resetTimestamp(long timestamp);
	
	public List<MessageTransmitDetails> getPendingMessagesOlderThan(long timestamp);
	
	public void deleteAllPendingMessages();
	
}
