/*
 * Carries raw bytes, either a whole array or a slice given by offset and length, and writes them
 * as an int length followed by the bytes. Reading fills the whole buffer from the stream, so a
 * received message never holds a slice. Equality compares the bytes each side would write, so a
 * slice equals a whole-array message with the same content.
 */
package nz.ac.rendatix.cs.odin.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A simple blob message.
 */
public class BasicBlobMessage implements Message {

    private static final long serialVersionUID = -5734788465618810264L;

    private byte[] buffer;
    
    /**
     * Both are -1 when the whole buffer is meant; only the three-argument constructor sets them to
     * a real slice.
     */
    private final int offs;
    private final int len;
    
    public BasicBlobMessage() {
        this.offs = -1;
        this.len = -1;
    }
    
    public BasicBlobMessage(byte[] buffer) {
        this();
        this.buffer = buffer;
    }

    /**
     * The slice must lie within buffer. Only writePayloadTo() and payload() honour offs and len,
     * while getBytes() and toString() see the full array.
     */
    public BasicBlobMessage(byte[] buffer, int offs, int len) {
        this.buffer = buffer;
        this.offs = offs;
        this.len = len;
    }
    
    @Override
    public void writePayloadTo(DataOutputStream out) throws IOException {
        if (buffer == null) {
            // readPayloadFrom() maps any negative length back to null.
            out.writeInt(-1); // null
        } else if (len < 0) {
            out.writeInt(buffer.length);
            out.write(buffer);
        } else {
            out.writeInt(len);
            out.write(buffer, offs, len);
        }
    }

    @Override
    public void readPayloadFrom(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            this.buffer = null;
        } else {
            buffer = readBytes(in, len);
        }
    }

    /**
     * Reads at most 8192 bytes per step into a growing buffer instead of allocating the declared
     * length up front. For example, a len of 20000 reads 8192, then 8192, then 3616.
     */
    private static byte[] readBytes(DataInputStream in, int len) throws IOException {
        final int step = 8192;
        if (len <= step) {
            byte[] bytes = new byte[len];
            in.readFully(bytes);
            return bytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(step);
        byte[] part = new byte[step];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, step);
            in.readFully(part, 0, n);
            out.write(part, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public String getMessageFactoryName() {
        return MessageFactoryManager.DefaultMessageFactory.FACTORY_NAME;
    }

    @Override
    public int getMessageType() {
        return MessageFactoryManager.DefaultMessageFactory.MESSAGE_TYPE_BLOB_OBJECT;
    }

    /**
     * @return The bytes stored in this blob.
     */
    public byte[] getBytes() {
        return buffer;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BasicBlobMessage) {
            return Arrays.equals(((BasicBlobMessage)obj).payload(), this.payload());
        } else {
            return false;
        }
    }
    
    /** The bytes that writePayloadTo() sends: only the slice when one was given. */
    private byte[] payload() {
        return (buffer == null || len < 0) ? buffer : Arrays.copyOfRange(buffer, offs, offs + len);
    }
    
    @Override
    public String toString() {
        if (buffer != null)
            return "BasicBlobMessage [buffer len=" + buffer.length + "]";
        else
            return "BasicBlobMessage [buffer=null]";
    }

}
