/*
 * Keeps an endpoint's sequence counters and its pending outgoing messages in two maps keyed by
 * sequence number: one holds what to send, the other when each was last sent. Every access is
 * synchronized on this object, and every change to the pending set calls notifyAll so threads
 * waiting on the monitor wake. getPendingMessagesOlderThan picks the messages due for sending by
 * comparing each timestamp with the current time.
 */
package nz.ac.rendatix.cs.odin.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageType;
import nz.ac.rendatix.cs.odin.interconnect.common.persistence.InterconnectData;
import nz.ac.rendatix.cs.odin.interconnect.common.persistence.MessageTransmitDetails;

/**
 * The example's in-memory store.  The endpoint waits on this object's monitor for pending
 * messages to arrive or drain, so every change to the pending set notifies it.
 */
public class MemoryInterconnectData implements InterconnectData {

	/**
	 * All three counters start at 0 and change only through their setters, under this object's
	 * monitor.
	 */
	private long lastSuccessfulSequenceNumber;
	private long lastAttemptedSequenceNumber;
	private long lastReceivedSequenceNumber;

	/**
	 * pending and timestamps always hold the same keys, since add puts into both and every removal
	 * clears both; getPendingMessagesOlderThan relies on this when it unboxes a timestamp.
	 */
	private final Map<Long, MessageTransmitDetails> pending = new HashMap<Long, MessageTransmitDetails>();
	/** When each pending message was last sent; 0 makes it due at once. */
	private final Map<Long, Long> timestamps = new HashMap<Long, Long>();

	public synchronized boolean hasPendingMessages() {
		return !pending.isEmpty();
	}

	public synchronized long getLastSuccessfulSequenceNumber() {
		return lastSuccessfulSequenceNumber;
	}

	public synchronized void setLastSuccessfulSequenceNumber(long lastSuccessfulSequenceNumber) {
		this.lastSuccessfulSequenceNumber = lastSuccessfulSequenceNumber;
	}

	public synchronized long getLastAttemptedSequenceNumber() {
		return lastAttemptedSequenceNumber;
	}

	public synchronized void setLastAttemptedSequenceNumber(long lastAttemptedSequenceNumber) {
		this.lastAttemptedSequenceNumber = lastAttemptedSequenceNumber;
	}

	public synchronized long getLastReceivedSequenceNumber() {
		return lastReceivedSequenceNumber;
	}

	public synchronized void setLastReceivedSequenceNumber(long lastReceivedSequenceNumber) {
		this.lastReceivedSequenceNumber = lastReceivedSequenceNumber;
	}

	/**
	 * A timestamp of 0 makes the message due on the next getPendingMessagesOlderThan call for any
	 * non-negative age.
	 */
	public void addImmediatePendingMessage(MessageTransmitDetails details) {
		add(details, 0);
	}

	public void addImmediatePendingMessage(long sequenceNumber, Message message, MessageType messageType, long requestSequenceNumber) {
		addImmediatePendingMessage(details(sequenceNumber, message, messageType, requestSequenceNumber));
	}

	/**
	 * Stamped with the current time, the message becomes due only after ageMillis has passed.
	 */
	public void addPendingMessage(MessageTransmitDetails details) {
		add(details, System.currentTimeMillis());
	}

	public void addPendingMessage(long sequenceNumber, Message message, MessageType messageType, long requestSequenceNumber) {
		addPendingMessage(details(sequenceNumber, message, messageType, requestSequenceNumber));
	}

	private static MessageTransmitDetails details(long sequenceNumber, Message message, MessageType messageType, long requestSequenceNumber) {
		MessageTransmitDetails details = new MessageTransmitDetails();
		details.setSequenceNumber(sequenceNumber);
		details.setMessage(message);
		details.setMessageType(messageType);
		details.setRequestSequenceNumber(requestSequenceNumber);
		return details;
	}

	/**
	 * Adding a sequence number that is already pending replaces its details and its timestamp.
	 */
	private synchronized void add(MessageTransmitDetails details, long timestamp) {
		pending.put(details.getSequenceNumber(), details);
		timestamps.put(details.getSequenceNumber(), timestamp);
		notifyAll();
	}

	/**
	 * notifyAll wakes threads waiting for the pending set to drain, since hasPendingMessages may
	 * now return false.
	 */
	public synchronized void removePendingMessage(long sequenceNumber) {
		pending.remove(sequenceNumber);
		timestamps.remove(sequenceNumber);
		notifyAll();
	}

	/** The endpoint passes the sequence number of the message that it is about to send. */
	public synchronized void resetTimestamp(long sequenceNumber) {
		// A sequence number no longer pending is left alone, so no timestamp exists without
		// details.
		if (timestamps.containsKey(sequenceNumber)) {
			timestamps.put(sequenceNumber, System.currentTimeMillis());
		}
	}

	public synchronized List<MessageTransmitDetails> getPendingMessagesOlderThan(long ageMillis) {
		long now = System.currentTimeMillis();
		List<MessageTransmitDetails> due = new ArrayList<MessageTransmitDetails>();
		for (MessageTransmitDetails details : pending.values()) {
			// Example: a message stamped at 1000 ms with ageMillis 500 is due once now reaches
			// 1500.
			if (now - timestamps.get(details.getSequenceNumber()) >= ageMillis) {
				due.add(details);
			}
		}
		// A new list each call, so callers can walk it while other threads add or remove pending
		// messages.
		return due;
	}

	public synchronized void deleteAllPendingMessages() {
		pending.clear();
		timestamps.clear();
		notifyAll();
	}
}
