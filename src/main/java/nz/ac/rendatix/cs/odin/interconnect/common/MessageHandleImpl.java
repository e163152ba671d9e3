/*
 * Lets threads block on one sent message until it is delivered or answered. Calls to setStatus()
 * and setResponse() wake the matching waiters in waitForDelivery() and waitForResponse(). The two
 * waits use separate monitors, so a status change never wakes a response waiter, and a reply never
 * wakes a delivery waiter.
 */
package nz.ac.rendatix.cs.odin.interconnect.common;

import nz.ac.rendatix.cs.odin.data.Message;

public class MessageHandleImpl implements MessageHandle {

	private final Object deliveryLock = new Object();
	private final Object responseLock = new Object();
	private final Message message;
	private final long sequenceNumber;
	private final boolean requiresResponse;
	
	private MessageStatus status = MessageStatus.PENDING_SEND;
	private Message response;
	
	public MessageHandleImpl(Message message, long sequenceNumber, boolean requiresResponse) {
		this.message = message;
		this.sequenceNumber = sequenceNumber;
		this.requiresResponse = requiresResponse;
	}

	@Override
	public Message getMessage() {
		return message;
	}

	@Override
	public MessageStatus getStatus() {
		return status;
	}
	
	public void setStatus(MessageStatus status) {
		synchronized (deliveryLock) {
			this.status = status;
			// Only DELIVERED and USER_ACKNOWLEDGED wake waiters; PENDING_SEND, SENDING and
			// RECEIVED leave waitForDelivery() blocked.
			if (status == MessageStatus.DELIVERED ||
					status == MessageStatus.USER_ACKNOWLEDGED) {
				deliveryLock.notifyAll();
			}
		}
	}

	public long getMessageID() {
		return sequenceNumber;
	}

	@Override
	public void waitForDelivery() throws InterconnectException, InterruptedException {
		synchronized (deliveryLock) {
			while (! (status == MessageStatus.DELIVERED ||
					status == MessageStatus.USER_ACKNOWLEDGED) ) { 
				deliveryLock.wait();
			}
		}
	}

	@Override
	public Message waitForResponse() throws InterconnectException,
			InterruptedException {
		synchronized (responseLock) {
			// Checked before waiting, so a handle built with requiresResponse false fails at once
			// instead of sleeping.
			if (! requiresResponse) {
				throw new InterconnectException(
						"The message referenced by this handle " +
						"does not require a response.");
			}
			// The loop guards against spurious wakeups; passing null to setResponse() leaves
			// waiters asleep.
			while (response == null) {
				responseLock.wait();
			}
			return response;
		}
	}
	
	public void setResponse(Message response) {
		synchronized (responseLock) {
			this.response = response;
			responseLock.notifyAll();
		}
	}

}
