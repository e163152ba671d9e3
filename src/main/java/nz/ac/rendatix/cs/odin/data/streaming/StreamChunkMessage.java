/*
 * Carries one numbered piece of named stream data, written as the stream name in modified UTF-8,
 * then the chunk id, the byte count and the bytes. Readers fill a no-arg instance with
 * readPayloadFrom(), which reads in the same order. Writers set the name and chunk through the
 * setters before calling writePayloadTo().
 */
package nz.ac.rendatix.cs.odin.data.streaming;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.data.MessageFactoryManager;

/**
 * Message class that allows us to send "chunks" of stream data along the pipe.
 */
public class StreamChunkMessage implements Message {
	
	private static final long serialVersionUID = 1609977523616185731L;

	private String streamName;
	
	private int chunkId;
	private byte[] chunk;

	@Override
	public void writePayloadTo(DataOutputStream out) throws IOException {
		// streamName and chunk must both be set beforehand, because writeUTF() and chunk.length
		// need non-null values.
		out.writeUTF(streamName);
		
		out.writeInt(chunkId);
		out.writeInt(chunk.length);
		out.write(chunk);
	}

	@Override
	public void readPayloadFrom(DataInputStream in) throws IOException {
		this.streamName = in.readUTF();
		
		this.chunkId = in.readInt();
		// The length is read first, as the argument, and then exactly that many bytes follow.
		this.chunk = readBytes(in, in.readInt());
	}

	/**
	 * Reads in steps of at most 8192 bytes, so memory grows only as data arrives. For example, a
	 * length of 8193 reads 8192 and then 1.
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
		return MessageFactoryManager.DefaultMessageFactory.MESSAGE_TYPE_STREAM_CHUNK;
	}

	public int getChunkId() {
		return chunkId;
	}

	public void setChunkId(int chunkId) {
		this.chunkId = chunkId;
	}

	public byte[] getChunk() {
		return chunk;
	}

	public void setChunk(byte[] chunk) {
		this.chunk = chunk;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	
	
}
