/*
 * Holds two mutable sequence numbers, the last attempted and the last received, with no checks or
 * ordering between them. The no-arg constructor starts both at zero.
 */
package nz.ac.rendatix.cs.odin.data;

public class MessageSequenceNumbers {

    private long lastAttempted;
    private long lastReceived;

    public MessageSequenceNumbers() {
        // nothing to do.
    }

    public MessageSequenceNumbers(long lastAttempted, long lastReceived) {
        this.lastAttempted = lastAttempted;
        this.lastReceived = lastReceived;
    }

    public long getLastAttempted() {
        return lastAttempted;
    }

    public void setLastAttempted(long lastAttempted) {
        this.lastAttempted = lastAttempted;
    }

    public long getLastReceived() {
        return lastReceived;
    }

    public void setLastReceived(long lastReceived) {
        this.lastReceived = lastReceived;
    }

    /**
     * Prints both values without a class name, for example lastAttempted=5, lastReceived=3.
     */
    @Override
    public String toString() {
        return "lastAttempted=" + lastAttempted + ", lastReceived=" + lastReceived;
    }
}
