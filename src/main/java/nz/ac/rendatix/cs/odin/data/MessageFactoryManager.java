/*
 * Maps factory names to factories, so a reader can turn a message's factory name and type code
 * into an empty instance to fill from a stream. Every manager registers the default factory on
 * construction, which covers the string, JSON, blob and stream-chunk types.
 */
package nz.ac.rendatix.cs.odin.data;

import java.util.HashMap;
import java.util.Map;

import nz.ac.rendatix.cs.odin.data.streaming.StreamChunkMessage;

public class MessageFactoryManager {

    private final Map<String, MessageFactory> factories;
    
    public MessageFactoryManager() {
        this.factories = new HashMap<String, MessageFactory>();
        addFactory(new DefaultMessageFactory());
    }
    
    public void addFactory(MessageFactory factory) {
        // A factory whose name is already present replaces the earlier one, including the default.
        this.factories.put(factory.getFactoryName(), factory);
    }
    
    public MessageFactory getMessageFactory(String name) {
        // Returns null for a name that was never registered.
        return this.factories.get(name);
    }
    
    public static class DefaultMessageFactory implements MessageFactory {

        public static final String FACTORY_NAME = DefaultMessageFactory.class.getName();
        
        /**
         * Each code must match getMessageType() of the class that createMessage() builds for it;
         * otherwise a received payload is read into the wrong class.
         */
        public static final int MESSAGE_TYPE_STRING_OBJECT = 1;
        public static final int MESSAGE_TYPE_JSON_OBJECT = 2;
        public static final int MESSAGE_TYPE_BLOB_OBJECT = 3;
        public static final int MESSAGE_TYPE_STREAM_CHUNK = 4;
        
        private DefaultMessageFactory() {
        }
        
        @Override
        public String getFactoryName() {
            return FACTORY_NAME;
        }
        
        @Override
        public Message createMessage(int messageType) {
            switch (messageType) {
                case MESSAGE_TYPE_STRING_OBJECT:
                    return new BasicStringMessage();
                case MESSAGE_TYPE_JSON_OBJECT:
                    return new JsonMessage();
                case MESSAGE_TYPE_BLOB_OBJECT:
                    return new BasicBlobMessage();
                case MESSAGE_TYPE_STREAM_CHUNK:
                    return new StreamChunkMessage();
                default:
                    // Unknown codes yield null rather than an exception, so callers must check the
                    // result.
                    return null;
            }
        }
        
    }
    
}
