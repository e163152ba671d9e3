/*
 * Carries a single string, written and read as modified UTF-8 with a 2-byte length prefix, under
 * the default factory's string type.
 */
package nz.ac.rendatix.cs.odin.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BasicStringMessage implements Message {

    private static final long serialVersionUID = 5838294730476768687L;

    
    private String msg;
    
    public BasicStringMessage() {
    }

    public BasicStringMessage(String message) {
        this.msg = message;
    }

    /**
     * The message must be non-null and encode to at most 65535 bytes, the limit of writeUTF().
     */
    @Override
    public void writePayloadTo(DataOutputStream out) throws IOException {
        out.writeUTF(msg);
    }

    @Override
    public void readPayloadFrom(DataInputStream in) throws IOException {
        this.msg = in.readUTF();
    }

    @Override
    public String getMessageFactoryName() {
        return MessageFactoryManager.DefaultMessageFactory.FACTORY_NAME;
    }

    @Override
    public int getMessageType() {
        return MessageFactoryManager.DefaultMessageFactory.MESSAGE_TYPE_STRING_OBJECT;
    }

    public String getString() {
        return msg;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BasicStringMessage) {
            // Calls equals() on the other message's string, so that string must be non-null.
            return ((BasicStringMessage)obj).msg.equals(this.msg);
        } else {
            return false;
        }
    }
    
    @Override
    public String toString() {
        return "BasicStringMessage [msg=" + msg + "]";
    }
}
