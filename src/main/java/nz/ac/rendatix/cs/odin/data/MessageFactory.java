/*
 * Creates an empty message for a type code under a factory name.
 */
package nz.ac.rendatix.cs.odin.data;

public interface MessageFactory {

    String getFactoryName();
    
    Message createMessage(int messageType);
    
}
