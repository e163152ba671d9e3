/*
 * Contract for stream-serialized payloads; the factory name and type code let a receiver create an
 * empty instance and fill it with readPayloadFrom().
 */
package nz.ac.rendatix.cs.odin.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public interface Message extends Serializable {

    void writePayloadTo(DataOutputStream out) throws IOException;
    
    void readPayloadFrom(DataInputStream in) throws IOException;
    
    String getMessageFactoryName();
    
    int getMessageType();
    
}
