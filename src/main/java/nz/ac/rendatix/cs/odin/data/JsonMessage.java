/*
 * Wraps a named JSON text, built either by serializing a Java object through Jackson or from a
 * string checked for well-formedness, and turns the text back into objects on request. On the
 * stream it writes the name with writeUTF() and the JSON as length-prefixed UTF-8 bytes.
 * readPayloadFrom() reads the same layout into an instance made with the no-arg constructor. One
 * lazily created ObjectMapper is shared by every instance for serializing, parsing and validation.
 */
package nz.ac.rendatix.cs.odin.data;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class JsonMessage implements Message {

    private static final Logger logger = Logger.getLogger(JsonMessage.class);
    
    private static final long serialVersionUID = -7522812348354208224L;

    /**
     * Created on first use by getObjectMapper() and reused afterwards, so read it only through
     * that method.
     */
    private static ObjectMapper mapper;
    
    private static ObjectMapper getObjectMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
        }
        return mapper;
    }
    
    private String name;
    private String json;

    public JsonMessage() {
    }
    
    public JsonMessage(Object obj) {
        // The name becomes the object's fully qualified class name, for example
        // java.util.ArrayList for a list.
        this(obj.getClass().getName(), obj);
    }
    
    public JsonMessage(String name, String json) {
        this.name = name;
        // Rejects text that does not parse as a complete token stream, so this constructor only
        // stores well-formed JSON.
        if (!isValidJSON(json)) {
            throw new IllegalArgumentException("you must provide a valid JSON string.");
        }
        this.json = json;
    }
    
    public JsonMessage(String name, Object obj) {
        this.name = name;
        try {
            this.json = getObjectMapper().writeValueAsString(obj);
        } catch (JsonProcessingException ex) {
            // Jackson write failures surface as an unchecked IllegalArgumentException, so callers
            // need not handle a checked exception.
            throw new IllegalArgumentException("obj must be able to be parsed into JSON.", ex);
        }
    }
    
    /**
     * @return The JSON string that this message encapsulates.
     */
    public String getJson() {
        return json;
    }
    
    /**
     * Deserializes the json string the message encapsulates into
     * a Java object of type clazz.
     */
    public Object deserialize(Class<?> clazz) throws JsonParseException, JsonMappingException, IOException {
        return getObjectMapper().readValue(json, clazz);
    }
    
    /**
     * A JavaType can describe generic targets, such as a list of a given element class, which a
     * plain Class cannot.
     */
    public Object deserialize(JavaType type) throws JsonParseException, JsonMappingException, IOException {
        return getObjectMapper().readValue(json, type);
    }
    
    public Object deserialize(TypeReference<?> typeRef) throws JsonParseException, JsonMappingException, IOException {
        return getObjectMapper().readValue(json, typeRef);
    }
    
    /**
     * Pulls tokens until the parser returns null; a parse error or I/O error leaves valid false.
     */
    private boolean isValidJSON(String json) {
        boolean valid = false;
        try {
            JsonParser parser = getObjectMapper().getFactory().createJsonParser(json);
            while (parser.nextToken() != null) {
            }
            valid = true;
        } catch (JsonParseException jpe) {
        } catch (IOException ioe) {
        }
        return valid;
    }

    @Override
    public void writePayloadTo(DataOutputStream out) throws IOException {
        logger.debug("writePayloadTo(): Will write: name = " +  name + ", json = " + json);
        out.writeUTF(name);

        // The JSON goes as real UTF-8 with a 4-byte length instead of writeUTF(), whose encoded
        // form is capped at 65535 bytes. The length counts bytes, so an accented character such as
        // é counts as 2.
        byte[] bytes = json.getBytes("utf-8");
        out.writeInt(bytes.length);
        out.write(bytes);
        
        logger.debug("writePayloadTo(): Data written.");
    }

    @Override
    public void readPayloadFrom(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        
        int len = in.readInt();
        byte[] bytes = readBytes(in, len);
        this.json = new String(bytes, "utf-8");
        
        logger.debug("readPayloadFrom(): Read name = " +  name + ", json = " + json);
    }

    /**
     * Reads in steps of at most 8192 bytes, so memory grows only as data arrives. For example, a
     * declared length of 10000 reads 8192 and then 1808. A negative length fails when the array is
     * allocated.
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
        return MessageFactoryManager.DefaultMessageFactory.MESSAGE_TYPE_JSON_OBJECT;
    }

    public String getName() {
        return name;
    }
    
    @Override
    public String toString() {
        // Reports the JSON length in chars, which can differ from the byte count written to the
        // stream.
        return "[" + this.getClass().getSimpleName() + " name = " +  name + ", json len = " + json.length() + "]"; 
    }

}
