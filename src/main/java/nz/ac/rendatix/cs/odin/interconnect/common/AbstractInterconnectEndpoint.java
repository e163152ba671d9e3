package nz.ac.rendatix.cs.odin.interconnect.common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.data.streaming.StreamChunkMessage;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageChannel;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageChannelCallback;
import nz.ac.rendatix.cs.odin.interconnect.common.channel.MessageType;
import nz.ac.rendatix.cs.odin.interconnect.common.persistence.InterconnectData;
import nz.ac.rendatix.cs.odin.interconnect.common.persistence.MessageTransmitDetails;

import org.apache.log4j.Logger;

/**
 * Abstract base class for an interconnect endpoint. This handles all common message handling
 * and receiving behaviour. Subclasses are only required to perform connectivity management,
 * which includes waiting whenever a channel is down and re-establishing a new one.
 * 
 * @param <T> The type of message channel this class expects to be working with.
 */
public abstract class AbstractInterconnectEndpoint<T extends MessageChannel<? extends MessageChannelCallback>> implements InterconnectEndpoint, MessageChannelCallback
{
    protected static final Logger logger = Logger.getLogger("InterconnectEndpoint");
    
    /**
     * This is both the minimum age before a pending message is resent and the longest the send
     * thread sleeps between checks.
     */
    private static final int MESSAGE_RESEND_INTERVAL_MILLIS = 3000;
    
    /**
     * The bytes of an incoming stream that may wait for its reader before the channel's reader
     * blocks.
     */
    private static final int STREAM_PIPE_SIZE = 64 * 1024;
    
    /**
     * The object to call back to with interconnect information (incoming messages, etc.)
     */
    private InterconnectCallback callback;
    
    /**
     * The reference queue used to clean up outstanding message handles that are no longer needed.
     */
    private final ReferenceQueue<MessageHandleImpl> deadMessageHandles = new ReferenceQueue<MessageHandleImpl>();
    
    /**
     * Map of all message handles generated for calling code. Cleaned up when the weak reference
     * is cleaned up (ie callers don't need to worry about persisting returned handles).
     * Maps sequence number to a weak reference on the relevant MessageHandle object.
     */
    private final Map<Long, WeakReference<MessageHandleImpl>> allMessageHandles = new HashMap<Long, WeakReference<MessageHandleImpl>>();
    
    /**
     * Map of all message handles that are awaiting response messages. Only removed on receipt of responses.
     * Keys are sequence numbers.
     */
    private final Map<Long, WeakReference<MessageHandleImpl>> messageHandlesAwaitingResponse = new HashMap<Long, WeakReference<MessageHandleImpl>>();
    
    /**
     * This object manages data persistence. It is used by interconnect endpoint so that outgoing
     * messages are reliably sent.
     */
    protected final InterconnectData dataStore;
        
    /**
     * This field is replaced and closed under connectionStatusLock.
     */
    protected T channel;
    
    /**
     * This is set when a channel breaks or a send fails, and cleared only when waitForOpenChannel
     * obtains a new channel.
     */
    private boolean forceReestablishConnectivity = false;
    
    /**
     * When the scheduleClose() method is called, all pending messages get sent, and then
     * this endpoint gets closed and removed. This is a thread that manages said 
     * functionality.
     */
    private Thread closeWhenSafeThread = null;
    
    /**
     * The thread instance that handles all frequent message sending functionality (ie resending
     * of unsent messages, etc.)
     */
    protected MessageSendThread messageSendThread;
    
    private InterconnectEndpointCloseListener closeListener;
    
    /**
     * Set to true once closing has been initiated, either locally or by the other party.
     */
    private boolean closureImminent = false;
    
    /**
     * This lock object is used whenever concurrent access of connectionStatus is required.
     */
    private final Object connectionStatusLock = new Object();
    
    /**
     * The initial status is DISCONNECTED.
     */
    private EndpointConnectionStatus connectionStatus = EndpointConnectionStatus.DISCONNECTED;
    
    /**
     * Creates a new AbstractInterconnectEndpoint object using the given dataStore object.
     * @param dataStore     The dataStore to use
     */
    public AbstractInterconnectEndpoint(InterconnectData dataStore)
    {
        this.dataStore = dataStore;
    }
    
    /**
     * Sets the status.
     * @param connectionStatus The new connection status to set to.
     */
    protected final void setConnectionStatus(EndpointConnectionStatus connectionStatus)
    {
        synchronized(this.connectionStatusLock)
        {
            // A repeated status is ignored, so the callback only sees real changes. The callback
            // runs while connectionStatusLock is held.
            if(this.connectionStatus != connectionStatus)   //no need to set the status if it has not changed
            {
                logger.debug("setConnectionStatus(): Setting connection status to " + connectionStatus);
                this.connectionStatus = connectionStatus;
                if(this.callback != null)
                {
                    callback.connectionStatusChanged(this.connectionStatus);
                }
                // This wakes threads blocked in waitTillClosed, which wait on the same lock.
                this.connectionStatusLock.notifyAll();
            }
        }
    }
    
    
    //The close when safe implementation:
    /**
     * Object used to synchronize around whenever the closeWhenSafeThread variable is 
     * about to be read/written.
     */
    private final Object closeWhenSafeLock = new Object();
        
    public void scheduleClose()
    {
        synchronized(this.closeWhenSafeLock)
        {
            logger.info("scheduleClose(): called (thread is " + ((this.closeWhenSafeThread == null) ? "" : "not ") + "null)");
            // Only one close thread exists at a time, so repeated calls do nothing until
            // unscheduleClose.
            if(this.closeWhenSafeThread == null)
            {
                this.closeWhenSafeThread = new Thread(this.closeWhenSafeTask, this.getClass().getName() + ".closeWhenSafeThread");
                this.closeWhenSafeThread.start();
            }
        }
    }
    
    public void unscheduleClose()
    {
        synchronized(this.closeWhenSafeLock)
        {
            logger.info("unscheduleClose(): called (thread is " + ((this.closeWhenSafeThread == null) ? "" : "not ") + "null");
            if(this.closeWhenSafeThread != null)
            {
                // The interrupt ends the wait in closeWhenSafeTask. Clearing the field lets
                // sendAsyncMessage and sendRequest accept messages again and allows another
                // scheduleClose.
                this.closeWhenSafeThread.interrupt();
                this.closeWhenSafeThread = null;
            }
        }
    }
    
    /**
     * This task is started whenever this endpoint should be closed once there are no pending
     * messages left. It simply waits for the dataStore to have no pending
     * messages and then calls close().
     */
    private final Runnable closeWhenSafeTask = new Runnable()
    {
        public void run() 
        {
            boolean cancelled = false;
            
            logger.info("closeWhenSafeTask.run(): Waiting for no pending messages");
            // The condition is re-checked after every wake-up. This thread depends on
            // notifications on the dataStore monitor to see pending messages drain.
            synchronized(dataStore)
            {
                while(dataStore.hasPendingMessages())
                {
                    try{
                        dataStore.wait();
                    } catch(InterruptedException e)
                    {
                        cancelled = true;
                        break;
                    }
                }
            }
            
            // Thread.interrupted() also catches an interrupt that arrives after the wait loop has
            // ended, and it clears the flag.
            if(cancelled || Thread.interrupted())
            {
                logger.info("closeWhenSafeTask.run(): Operation cancelled.");
            }
            else
            {
                logger.info("closeWhenSafeTask.run(): No pending messages -- we're done!");
                // Dropped handles are cleared out before close.
                cleanupMessageHandles();
                close();
            }
        }
    };
    
    /**
     * Blocks until the endpoint is closed. This method can be used to put the current
     * thread to sleep until an endpoint is disconnected.
     * @throws java.lang.InterruptedException
     */
    public void waitTillClosed() throws InterruptedException
    {
        synchronized(connectionStatusLock)
        {
            // The initial status is DISCONNECTED, so this returns immediately if no channel was
            // ever obtained.
            while(this.connectionStatus != EndpointConnectionStatus.DISCONNECTED)
            {
                connectionStatusLock.wait();
            }
        }
    }
    
    public void close()
    {
        T closing = null;
        synchronized(connectionStatusLock)
        {
            if(channel != null && channel.isOpen())
            {
                // This is set before CLOSE is sent, so that waitForOpenChannel returns null
                // from now on. A channel breakage caused by the close is then routed to
                // close() rather than to a reconnect.
                this.closureImminent = true;
                closing = channel;
            }
        }
        // CLOSE is sent without holding connectionStatusLock: its reply is read by the channel's
        // reader, which may first need that lock to handle a message that arrived before it.
        if(closing != null)
        {
            try
            {
                logger.debug("close(): Sending CLOSE control message");
                closing.sendControlMessage("CLOSE");
                logger.debug("close(): CLOSE control message sent.");
            }
            catch(InterconnectException ex)
            {
                logger.warn("close(): Exception when sending CLOSE message to other end", ex);
            }
        }
        
        synchronized(connectionStatusLock)
        {
            if(channel != null)
            {            
                logger.info("close(): called with channel != null");
                if(channel.isOpen())
                {
                    logger.debug("close(): Closing channel...");
                    // The callback is detached before the channel is closed, so the closing
                    // channel has no callback on this endpoint to report to.
                    channel.setChannelCallback(null);
                    channel.close();
                    channel = null;
                    logger.debug("close(): Channel closed.");
                }
                else
                {
                    logger.debug("close(): Channel was not open");
                }
                
                // The wait is skipped when close runs on the send thread itself, because a thread
                // waiting for its own end never returns.
                Thread sendThread = this.messageSendThread;
                if(sendThread != null && Thread.currentThread() != sendThread)
                {
                    sendThread.interrupt();
                    try{
                        // Waiting on connectionStatusLock rather than joining lets go of the lock,
                        // which the send thread may be waiting for before it can end.
                        while(sendThread.isAlive())
                        {
                            connectionStatusLock.wait(100);
                        }
                    } catch(InterruptedException e)
                    {}
                    logger.debug("close(): Message send thread interrupted.");
                }
                else if(Thread.currentThread() == this.messageSendThread)
                {
                    logger.debug("close(): Close was called from the message send thread");
                }
                this.messageSendThread = null;
                
                logger.debug("close(): Calling endpointClosed on listener...");
                if(this.closeListener != null)
                {
                    this.closeListener.endpointClosed(this);
                }
                logger.debug("close(): endpointClosed called successfully.");
            }
            
            // The status is set even when there was no channel, so threads in waitTillClosed are
            // always released by close().
            setConnectionStatus(EndpointConnectionStatus.DISCONNECTED);
            logger.debug("close(): Set status to DISCONNECTED");
            logger.info("close(): fullyClosed set to true, lock notified.");
        }
    }
    
    /**
     * Gets an open channel. If there is no open channel currently (as per the channel variable),
     * or a new one is required, a new channel is obtained using doObtainChannel().
     *
     * @return an open channel, or null if closure is imminent or no new channel could be obtained.
     * @throws java.lang.InterruptedException when the current thread is interrupted.
     * @throws nz.ac.rendatix.cs.odin.interconnect.common.LoginFailedException when the login fails.
     */
    private final T waitForOpenChannel() throws InterruptedException, LoginFailedException
    {
        // The whole check-and-replace runs under connectionStatusLock, so doObtainChannel may
        // block while holding it. A concurrent caller waits, then finds the new open channel and
        // reuses it.
        synchronized(this.connectionStatusLock)
        {
            T ch;
            
            // closureImminent is set by close() and by a CLOSE control message. After that, no new
            // channel is ever obtained.
            if(this.closureImminent)
            {
                logger.debug("waitForOpenChannel(): Closure imminent, will return null");
                return null;
            }
            else if(this.forceReestablishConnectivity || this.channel == null || this.channel.isOpen() == false)
            {
                logger.info("waitForOpenChannel(): must obtain a new channel");
                
                if(this.channel != null)
                {
                    // Detached first, as in close(): the closing channel's reader must not call
                    // channelBroken, which would wait for the lock held here.
                    this.channel.setChannelCallback(null);
                    this.channel.close();
                }
                
                ch = doObtainChannel();
                
                if(ch != null)
                {
                    this.channel = ch;
                    logger.info("waitForOpenChannel(): new channel obtained (user=" + getUserID() + "]");
                    setConnectionStatus(EndpointConnectionStatus.CONNECTED);
                    // The flag is cleared only after a channel is obtained. A failed attempt is
                    // therefore retried on the next call.
                    this.forceReestablishConnectivity = false;
                }
                else
                {
                    logger.info("waitForOpenChannel(): new channel could not be obtained.");
                }
                
                // A null return makes MessageSendThread exit instead of retrying.
                return ch;
            }
            else
            {
                return this.channel;
            }
        }
    }
   
    /**
     * <p>Sub classes implement this method to create a new channel. It may be called
     * even if no channel has ever existed (channel == null).</p>
     * 
     * @param execCount The attempt count; doObtainChannel() passes 0.
     * @return a newly obtained <b>open</b> Channel, or null.
     */
    protected abstract T doObtainChannel(int execCount) throws InterruptedException, LoginFailedException, InterconnectException;
    
    /**
     * Calls doObtainChannel(0). LoginFailedExceptions are rethrown, any other
     * InterconnectException results in null being returned.
     * @return a newly obtained open channel, or null.
     * @throws java.lang.InterruptedException Will be thrown if the current thread is interrupted.
     * @throws nz.ac.rendatix.cs.odin.interconnect.common.LoginFailedException Will be thrown when the login fails.
     */
    protected final T doObtainChannel() throws InterruptedException, LoginFailedException
    {
        try
        {
            return doObtainChannel(0);
        }
        catch(InterconnectException e)
        {
            // LoginFailedException is caught here as an InterconnectException and rethrown with
            // its own type. Every other InterconnectException becomes a null return.
            if(e instanceof LoginFailedException)
            {
                throw (LoginFailedException)e;
            }
            else
            {
                return null;
            }
        }
    }
    
    public EndpointConnectionStatus getConnectionStatus()
    {
        return connectionStatus;
    }
    
    /**
     * This holds received messages that could not be delivered yet. It is only touched under the
     * dataStore lock.
     */
    private final ArrayList<MessageTransmitDetails> receivedMessageBuffer = new ArrayList<MessageTransmitDetails>();
    
    /**
     * Used to sort the list of transmitted messages in the receivedMessageBuffer list, and the
     * messages that MessageSendThread is about to send
     */
    private static final Comparator<MessageTransmitDetails> mtdComparator = new Comparator<MessageTransmitDetails>()
    {
        public int compare(MessageTransmitDetails o1, MessageTransmitDetails o2)
        {
            // The comparison uses compareTo rather than subtraction, so large sequence numbers
            // cannot overflow the result.
            return Long.valueOf(o1.getSequenceNumber()).compareTo(Long.valueOf(o2.getSequenceNumber()));
        }
    };
    
    public void messageReceived(long sequenceNumber, Message message, MessageType type, long requestSequenceNumber)
    {
        synchronized(dataStore)
        {
            logger.info("messageReceived(): received a message [user=" + getUserID() + ", sn=" + sequenceNumber + ", type=" + message.getClass().getSimpleName() + ", msg=" + message + "]");

            long lastReceivedSequenceNumber = dataStore.getLastReceivedSequenceNumber();

            // The message is acknowledged as RECEIVED, added to the buffer, and then the buffer is
            // drained for as long as the sequence numbers stay consecutive. For example, if the
            // last received number is 4, the buffer holds 6 and 7, and 5 arrives, then 5, 6 and 7
            // are delivered in order and the last received number ends at 7. If 6 were missing,
            // only 5 would be delivered and 7 would stay buffered.
            if(sequenceNumber == lastReceivedSequenceNumber + 1)
            {
                /*
                 * IMPORTANT - MESSAGE DELIVERY
                 * The order of events in this function is very important. In short, the message
                 * delivery is NOT hard-state. Specifically, we must not set the last received
                 * sequence number before we try to notify the sender of delivery. Also, the
                 * sender must not be informed of successful delivery until we are happy
                 * to deliver the message to the receiver.
                 */

                logger.debug("messageReceived(): will deliver message immediately");
                
                synchronized(connectionStatusLock)
                {
                    if(channel != null)
                    {
                        try
                        {
                            channel.sendMessageStatusUpdate(sequenceNumber, MessageStatus.RECEIVED); //we're gonna try relaying these status updates manually
                        }
                        catch(InterconnectException ex)
                        {
                            logger.warn("messageReceived(): failed to notify sender of delivery", ex);
                        }
                        catch(NullPointerException ex) //apparently an issue?
                        {
                            logger.error("messageReceived(): NullPointerException on supposedly non-null channel... sync issue?", ex);
                        }
                    }
                    else
                    {
                        logger.warn("messageReceived(): null channel for sending message status update.");
                    }
                }
                
                MessageTransmitDetails mtd = new MessageTransmitDetails();
                mtd.setMessage(message);
                mtd.setMessageType(type);
                mtd.setRequestSequenceNumber(requestSequenceNumber);
                mtd.setSequenceNumber(sequenceNumber);
                
                this.receivedMessageBuffer.add(mtd);
                // The sort is needed because the too-high branch appends in arrival order without
                // sorting. The drain loop depends on ascending order.
                Collections.sort(this.receivedMessageBuffer, mtdComparator);
                
                long sn = sequenceNumber;
                ArrayList<MessageTransmitDetails> toRemove = new ArrayList<MessageTransmitDetails>();
                for(MessageTransmitDetails details : this.receivedMessageBuffer)
                {
                    if(details.getSequenceNumber() < sn)
                    {
                        // A second copy of a message that arrived twice before the gap filled.
                        toRemove.add(details);
                    }
                    else if(details.getSequenceNumber() == sn)
                    {
                        // deliverMessage returns false when DELIVERED could not be sent to the
                        // other end. In that case the last received number is not advanced, the
                        // callback is not called, and this entry and all later entries stay in the
                        // buffer.
                        boolean ok = deliverMessage(details.getSequenceNumber(), details.getMessage(), details.getMessageType(), details.getRequestSequenceNumber());
                        if(ok)
                        {
                            toRemove.add(details);
                            sn ++;
                        }
                        else
                        {
                            logger.warn("messageReceived(): Failed to deliver message from buffer; " + (this.receivedMessageBuffer.size() - toRemove.size()) + " messages remain undelivered.");
                            break;
                        }
                    }
                    else
                    {
                        logger.debug("messageReceived(): reached a gap in SN's while delivering from buffer; " + (this.receivedMessageBuffer.size() - toRemove.size()) + " messages remain undelivered.");
                        break;
                    }
                }
                
                // Entries are removed only after the loop ends, because removing them from the
                // list during the for-each would throw ConcurrentModificationException.
                for(MessageTransmitDetails removed : toRemove)
                {
                    this.receivedMessageBuffer.remove(removed);
                }
            }        
            else if(sequenceNumber > lastReceivedSequenceNumber)
            {
                /*
                 * Each message received ahead of the expected sequence number is stored in a buffer,
                 * and delivered to the user once the messages before it have arrived.
                 */

                //received a message that was unexpectedly high but otherwise okay. Wait for lower sequence numbers to arrive first
                logger.warn("messageReceived(): Message sequence number too HIGH [expected=" + (lastReceivedSequenceNumber + 1) + ", actual=" + sequenceNumber + ", user=" + getUserID() + "]. Message will be buffered for later delivery.");

                synchronized(connectionStatusLock)
                {
                    if(channel != null)
                    {
                        try
                        {
                            channel.sendMessageStatusUpdate(sequenceNumber, MessageStatus.RECEIVED); //we're gonna try relaying these status updates manually
                        }
                        catch(InterconnectException ex)
                        {
                            logger.warn("messageReceived(): failed to notify sender of delivery", ex);
                        }
                        catch(NullPointerException ex) //apparently an issue?
                        {
                            logger.error("messageReceived(): NullPointerException on supposedly non-null channel... sync issue?", ex);
                        }
                    }
                    else
                    {
                        logger.warn("messageReceived(): null channel for sending message status update.");
                    }
                }

                MessageTransmitDetails mtd = new MessageTransmitDetails();
                mtd.setMessage(message);
                mtd.setMessageType(type);
                mtd.setRequestSequenceNumber(requestSequenceNumber);
                mtd.setSequenceNumber(sequenceNumber);

                this.receivedMessageBuffer.add(mtd);

            }
            else if(sequenceNumber <= lastReceivedSequenceNumber)
            {
                //consider this message as being duped or re-sent from a previous stateful version of this program.
                logger.error("messageReceived(): Message sequence number too LOW [expected=" + (lastReceivedSequenceNumber + 1) + ", actual=" + sequenceNumber + ", user=" + getUserID() + "]. Message will be discarded, but sender will still be notified of DELIVERED status.");
                synchronized(connectionStatusLock)
                {
                    if(channel != null)
                    {
                        try
                        {
                            channel.sendMessageStatusUpdate(sequenceNumber, MessageStatus.DELIVERED); //we're gonna try relaying these status updates manually
                        }
                        catch(InterconnectException ex)
                        {
                            logger.warn("messageReceived(): failed to notify sender of delivery", ex);
                        }
                        catch(NullPointerException ex) //apparently an issue?
                        {
                            logger.error("messageReceived(): NullPointerException on supposedly non-null channel... sync issue?", ex);
                        }
                    }
                    else
                    {
                        logger.warn("messageReceived(): null channel for sending message status update.");
                    }
                }
            }
        }
    }
    
    private boolean deliverMessage(long sequenceNumber, Message message, MessageType type, long requestSequenceNumber)
    {
        boolean statusNotified = false;
        // Read once: close() may null the field meanwhile.
        T current = channel;
        try
        {
            if(current != null)
            {
                current.sendMessageStatusUpdate(sequenceNumber, MessageStatus.DELIVERED); //we're gonna try relaying these status updates manually
                statusNotified = true;
            }
        }
        catch(InterconnectException ex)
        {
            logger.warn("messageReceived(): failed to notify sender of delivery", ex);
        }
        
        // The order is: send DELIVERED, then record the last received number, then hand the
        // message to the callback. Nothing is recorded, and the callback is never called, unless
        // the sender has been told.
        if(statusNotified)
        {                 
            synchronized(dataStore)
            {
                dataStore.setLastReceivedSequenceNumber(sequenceNumber);
            }

            switch(type)
            {
                case ASYNC:
                    if(message instanceof StreamChunkMessage)
                    {
                        streamChunkReceived((StreamChunkMessage)message);
                    }
                    else
                    {
                        this.callback.asyncMessageReceived(message);
                    }
                    break;
                case REQUEST:
                    Message response = this.callback.requestReceived(message);
                    // The value returned by the callback is sent back as the response to this
                    // request.
                    sendResponse(response, sequenceNumber);
                    break;
                case RESPONSE:
                    MessageHandleImpl handle = null;
                    synchronized(dataStore)
                    {
                        // The handle may already have been collected even though its entry is
                        // still here. In that case get() returns null and the response is
                        // discarded.
                        if(this.messageHandlesAwaitingResponse.containsKey(requestSequenceNumber))
                        {
                            WeakReference<MessageHandleImpl> refHandle = this.messageHandlesAwaitingResponse.get(requestSequenceNumber);
                            this.messageHandlesAwaitingResponse.remove(requestSequenceNumber);
                            //generally we could remove the weak reference from the allMessageHandles map now,
                            //but a cleaner way is to let it be and clean up when the cleanup function gets
                            //called. Specifically we don't want a NullPointerException to be thrown when
                            //the status of this message changes (see messageStatusUpdate method).                    
                            handle = refHandle.get();
                        }
                    }

                    if(handle != null)
                    {
                        handle.setResponse(message);
                    }
                    else
                    {
                        logger.debug("messageReceived(): message was a response to an invalid handle and will be discarded");
                    }
                    break;
            }
        }
        
        return statusNotified;
    }
    
    /**
     * DELIVERED and USER_ACKNOWLEDGED remove the message from the pending store, which stops
     * MessageSendThread from resending it. Every status, including those two, is then forwarded to
     * the handle if it is still reachable.
     */
    public void messageStatusUpdate(long sequenceNumber, MessageStatus messageStatus)
    {
        synchronized(dataStore)
        {
            logger.debug("messageStatusUpdate(): received status update [sn=" + sequenceNumber + ", status=" + messageStatus + "]");
            switch(messageStatus)
            {
                case DELIVERED:
                case USER_ACKNOWLEDGED:
                    this.dataStore.removePendingMessage(sequenceNumber);
                    // The last successful number only moves forward. For example, if a late update
                    // for 7 arrives after 9, the value stays at 9.
                    if(this.dataStore.getLastSuccessfulSequenceNumber() < sequenceNumber)
                    {
                        this.dataStore.setLastSuccessfulSequenceNumber(sequenceNumber);
                    }
                    logger.debug("messageStatusUpdate(): removed delivered message from data store");
                    break;
            }
            
            if(this.allMessageHandles.containsKey(sequenceNumber))
            {
                WeakReference<MessageHandleImpl> refHandle = this.allMessageHandles.get(sequenceNumber);
                MessageHandleImpl handle = refHandle.get();
                if(handle != null)
                {
                    handle.setStatus(messageStatus);
                    logger.debug("messageStatusUpdate(): notified handle of status change");
                }
            }
        }
    }

    /**
     * The flag is set before anything else, so the next waitForOpenChannel discards the channel
     * whatever happens below.
     */
    public void channelBroken(Exception errorDetails)
    {
        logger.debug("channelBroken(): channel broken because: " + errorDetails.getMessage(), errorDetails);
        this.forceReestablishConnectivity = true;
        
        if(this.closureImminent)
        {
            logger.debug("channelBroken(): breakage was expected, endpoint will be closed");
            close();
        }
        else
        {
            logger.debug("channelBroken(): breakage was unexpected. A new channel will need to be obtained.");
            
            synchronized(this.connectionStatusLock)
            {
                // If the status is already ATTEMPTING_CONNECT, a reconnect is left to whoever set
                // it, for example MessageSendThread after a send failure. On success,
                // waitForOpenChannel moves the status to CONNECTED.
                if(this.getConnectionStatus() != EndpointConnectionStatus.ATTEMPTING_CONNECT)
                {
                    this.setConnectionStatus(EndpointConnectionStatus.ATTEMPTING_CONNECT);
                    logger.debug("channelBroken(): New channel will be obtained from within channelBroken method.");
                    
                    try
                    {
                        waitForOpenChannel();
                    }
                    catch(InterruptedException e)
                    {
                        logger.error("channelBroken(): thread interrupted while trying to open a new channel. FATAL.", e);
                    }
                    catch(LoginFailedException e)
                    {
                        logger.error("channelBroken(): User's login details somehow changed unexpectedly. FATAL.", e);
                    }
                }
            }
        }
    }
    
    public void setCloseListener(InterconnectEndpointCloseListener listener)
    {
        this.closeListener = listener;
    }
    
    public String controlMessageReceived(String controlMessage)
    {
        //the only control messages we support is CLOSE, which indicates to us that we should stop
        //attempting to establish new connections.
        if(controlMessage.equals("CLOSE"))
        {
            // A CLOSE from the other end does not close anything here. It only stops reconnection:
            // the send thread gets a null channel from waitForOpenChannel and exits. The null
            // return means there is no reply text.
            this.closureImminent = true;
        }
        
        //not really much to do anything else here.
        return null;
    }
        
    /**
     * This thread repeatedly sends the pending messages that have not been sent within
     * the resend interval, in sequence number order.
     */
    protected class MessageSendThread extends Thread
    {
        public MessageSendThread()
        {
            super("InterconnectEndpoint Message Resend Thread");
            // As a daemon, this thread does not keep the JVM running on its own.
            this.setDaemon(true);
        }
        
        public void run()
        {
            try
            {
                while(Thread.interrupted() == false) //outer loop
                {
                    List<MessageTransmitDetails> messagesToSend = null;

                    synchronized(dataStore)
                    {
                        messagesToSend = dataStore.getPendingMessagesOlderThan(MESSAGE_RESEND_INTERVAL_MILLIS);
                        // The wait has a timeout because eligibility depends on message age, which
                        // changes with time even if no notify arrives. The loop only proceeds once
                        // at least one message is due.
                        while(messagesToSend.size() == 0) //ensure at least one item
                        {
                            dataStore.wait(MESSAGE_RESEND_INTERVAL_MILLIS);
                            messagesToSend = dataStore.getPendingMessagesOlderThan(MESSAGE_RESEND_INTERVAL_MILLIS);
                        }
                    }

                    //now we have a list of messages to send that need to be sent now. Sort it:
                    Collections.sort(messagesToSend, mtdComparator);
                    logger.debug("MessageSendThread.run(): found " + messagesToSend.size() + " messages to send");

                    try
                    {
                        //the inner loop is to send messages and respond to errors.
                        //the channel is null if closure is imminent or no new channel could be obtained. In that case, we exit.
                        T channel = waitForOpenChannel();
                        if(channel != null)
                        {
                            for(MessageTransmitDetails details : messagesToSend)
                            {
                                // Resetting the timestamp before sending means the message is not
                                // picked up again until another MESSAGE_RESEND_INTERVAL_MILLIS has
                                // passed without an acknowledgement. For example, a message sent
                                // at t is resent at about t+3000 ms.
                                dataStore.resetTimestamp(details.getSequenceNumber());
                                logger.debug("MessageSendThread.run(): reset timestamp [sn=" + details.getSequenceNumber() + "]");

                                synchronized(dataStore)
                                {
                                    if(allMessageHandles.containsKey(details.getSequenceNumber()))
                                    {
                                        WeakReference<MessageHandleImpl> refHandle = allMessageHandles.get(details.getSequenceNumber());
                                        MessageHandleImpl handle = refHandle.get();
                                        if(handle != null)
                                        {
                                            // Only PENDING_SEND is moved to SENDING, so a resend
                                            // cannot overwrite a later status the handle already
                                            // holds.
                                            if(handle.getStatus() == MessageStatus.PENDING_SEND)
                                            {
                                                handle.setStatus(MessageStatus.SENDING);
                                                logger.debug("MessageSendThread.run(): reported SENDING status for message to handle");
                                            }
                                        }
                                    }
                                }

                                channel.sendMessage(details.getSequenceNumber(), details.getMessage(), details.getMessageType(), details.getRequestSequenceNumber());
                            }
                        }
                        else
                        {
                            logger.debug("MessageSendThread.run(): received null channel so will now exit");
                            // Returning ends the thread, and close() nulls messageSendThread.
                            return;
                        }
                    }
                    catch(InterconnectException ex)
                    {
                        //Whatever the error was, just mark the channel as broken so that a new
                        //one gets obtained on the next pass.
                        logger.debug("MessageSendThread.run(): IOException (not necessarily a bad thing here)", ex);
                        // The rest of this batch is skipped but stays pending. The flag makes the
                        // next loop pass replace the channel.
                        forceReestablishConnectivity = true;
                        logger.debug("MessageSendThread.run(): if a new channel is required, it will be obtained on the MessageSendThread.");

                        setConnectionStatus(EndpointConnectionStatus.ATTEMPTING_CONNECT);                        
                    }
                }
            }
            catch(InterruptedException e)
            {
            }
        }
    }
    
    public MessageHandle sendAsyncMessage(Message message) throws InterconnectException
    {
        logger.debug("sendAsyncMessage(): begin");
        // After scheduleClose, new messages are refused, so the pending set can only shrink until
        // close.
        if(this.closeWhenSafeThread != null)
        {
            throw new InterconnectException("This endpoint is due to be closed, no more messages may be sent.");
        }
        else
        {
            MessageHandleImpl handle = null;
            synchronized(dataStore)
            {
                // The number is read and incremented under the dataStore lock, so concurrent
                // senders get distinct consecutive numbers. For example, if the last attempted
                // number is 41, this message gets 42. The same sequence space is shared by async
                // messages, requests and responses.
                long sequenceNumber = dataStore.getLastAttemptedSequenceNumber() + 1;
                dataStore.setLastAttemptedSequenceNumber(sequenceNumber);
                logger.debug("sendAsyncMessage(): sequenceNumber = " + sequenceNumber);
                
                dataStore.addImmediatePendingMessage(sequenceNumber, message, MessageType.ASYNC, 0);
                logger.debug("sendAsyncMessage(): added pending message");
                
                handle = new MessageHandleImpl(message, sequenceNumber, false);
                logger.debug("sendAsyncMessage(): created handle");
                // The reference is registered with deadMessageHandles, so it is queued once the
                // caller drops the handle. After that, status updates for this number find a null
                // referent and are ignored.
                allMessageHandles.put(sequenceNumber, new WeakReference<MessageHandleImpl>(handle, this.deadMessageHandles));
                logger.debug("sendAsyncMessage(): saved handle");
            }
            return handle;
        }
    }

    public MessageHandle sendRequest(Message message) throws InterconnectException
    {
        if(this.closeWhenSafeThread != null)
        {
            throw new InterconnectException("This endpoint is due to be closed, no more messages may be sent.");
        }
        else
        {
            MessageHandleImpl handle = null;
            synchronized(dataStore)
            {
                long sequenceNumber = dataStore.getLastAttemptedSequenceNumber() + 1;
                dataStore.setLastAttemptedSequenceNumber(sequenceNumber);
                dataStore.addImmediatePendingMessage(sequenceNumber, message, MessageType.REQUEST, 0);

                handle = new MessageHandleImpl(message, sequenceNumber, true);
                WeakReference<MessageHandleImpl> refHandle = new WeakReference<MessageHandleImpl>(handle, this.deadMessageHandles);
                allMessageHandles.put(sequenceNumber, refHandle);
                // The same WeakReference object goes into both maps. When cleanupMessageHandles
                // polls that one reference from the queue, it can remove the entry from both maps,
                // because WeakReference compares by identity.
                messageHandlesAwaitingResponse.put(sequenceNumber, refHandle);
                logger.debug("sendRequest(): assigned sequence number and added message to send queue [sn=" + sequenceNumber + ", message=" + message + "]");
            }
            return handle;
        }
    }
    
    private void sendResponse(Message message, long requestSequenceNumber)
    {
        synchronized(dataStore)
        {
            // A response takes the next outgoing number like any other message. The number of the
            // request it answers travels separately as requestSequenceNumber. The response is only
            // queued here, and MessageSendThread transmits it.
            long sequenceNumber = dataStore.getLastAttemptedSequenceNumber() + 1;
            dataStore.setLastAttemptedSequenceNumber(sequenceNumber);
            dataStore.addImmediatePendingMessage(sequenceNumber, message, MessageType.RESPONSE, requestSequenceNumber);
            logger.debug("sendResponse(): assigned sequence number and added message to send queue [sn=" + sequenceNumber + ", message=" + message + "]");
        }
    }
    
    /**
     * Each write is sent as a StreamChunkMessage through sendAsyncMessage, so chunks are numbered,
     * acknowledged and resent like any other message. Closing the stream sends the empty chunk
     * that ends it.
     */
    public OutputStream openStream(final String streamName) throws InterconnectException
    {
        return new OutputStream()
        {
            private int chunkId = 0;
            private boolean closed = false;
            
            @Override
            public void write(int b) throws IOException
            {
                write(new byte[] {(byte)b}, 0, 1);
            }
            
            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException
            {
                // A write of no bytes sends nothing, since an empty chunk ends the stream.
                if(length > 0)
                {
                    sendChunk(Arrays.copyOfRange(bytes, offset, offset + length));
                }
            }
            
            @Override
            public void close() throws IOException
            {
                if(!closed)
                {
                    closed = true;
                    sendChunk(new byte[0]);
                }
            }
            
            private void sendChunk(byte[] bytes) throws IOException
            {
                StreamChunkMessage chunk = new StreamChunkMessage();
                chunk.setStreamName(streamName);
                chunk.setChunkId(chunkId++);
                chunk.setChunk(bytes);
                try
                {
                    sendAsyncMessage(chunk);
                }
                catch(InterconnectException ex)
                {
                    throw new IOException("Could not send chunk " + chunk.getChunkId() + " of stream " + streamName, ex);
                }
            }
        };
    }
    
    /**
     * The streams that chunks are arriving for, by name. Only touched under the dataStore lock,
     * from deliverMessage.
     */
    private final Map<String, PipedOutputStream> incomingStreams = new HashMap<String, PipedOutputStream>();
    
    /**
     * Chunks arrive in sequence number order, so their bytes are written to the stream's pipe as
     * they come; the empty chunk closes it.
     */
    private void streamChunkReceived(final StreamChunkMessage chunk)
    {
        final String streamName = chunk.getStreamName();
        PipedOutputStream pipe = this.incomingStreams.get(streamName);
        try
        {
            if(pipe == null)
            {
                final PipedInputStream in = new PipedInputStream(STREAM_PIPE_SIZE);
                pipe = new PipedOutputStream(in);
                this.incomingStreams.put(streamName, pipe);
                // The callback reads on a thread of its own, so the channel's reader never waits
                // on the reader of the stream.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        callback.incomingStream(streamName, in);
                    }
                }, "Incoming stream " + streamName).start();
            }
            
            if(chunk.getChunk().length == 0)
            {
                this.incomingStreams.remove(streamName);
                pipe.close();
            }
            else
            {
                pipe.write(chunk.getChunk());
            }
        }
        catch(IOException ex)
        {
            logger.warn("streamChunkReceived(): could not pass on chunk " + chunk.getChunkId() + " of stream " + streamName, ex);
        }
    }

    public void setEndpointCallback(InterconnectCallback callback)
    {
        // deliverMessage calls the callback without a null check, so a null callback is rejected
        // here.
        if(callback == null)
        {
            throw new IllegalArgumentException("callback cannot be null");
        }
        else
        {
            this.callback = callback;
        }
    }
    
    /**
     * Ensures that any dangling pointers are removed from allMessageHandles and messageHandlesAwaitingResponse.
     * It might be a good idea to call this periodically.
     */
    public void cleanupMessageHandles()
    {
        Reference<? extends MessageHandleImpl> ref = null;
        // poll() does not block. The loop ends as soon as no more collected handles are queued.
        while((ref = this.deadMessageHandles.poll()) != null)
        {
            synchronized(dataStore)
            {
                // values().remove removes one entry holding this reference, and each reference is
                // stored at most once per map.
                this.allMessageHandles.values().remove(ref);
                this.messageHandlesAwaitingResponse.values().remove(ref);
            }
        }
    }
}
