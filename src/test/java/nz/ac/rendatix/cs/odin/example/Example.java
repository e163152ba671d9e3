/*
 * Both endpoints share one loopback server socket with a system-chosen port, and each has its own
 * in-memory store and a printing callback. main blocks first on the request's response, then on
 * both endpoints closing, then on the listening callback's latch, so every streamed line is
 * printed before the final statuses.
 */
package nz.ac.rendatix.cs.odin.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import nz.ac.rendatix.cs.odin.UserID;
import nz.ac.rendatix.cs.odin.data.BasicStringMessage;
import nz.ac.rendatix.cs.odin.data.JsonMessage;
import nz.ac.rendatix.cs.odin.data.Message;
import nz.ac.rendatix.cs.odin.interconnect.common.EndpointConnectionStatus;
import nz.ac.rendatix.cs.odin.interconnect.common.InterconnectCallback;

/**
 * Two endpoints over loopback: the connecting side sends each word of the arguments, then asks
 * the listening side to count them, then writes them into a stream, then closes once all is
 * delivered.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		List<String> words = Arrays.asList(args);
		// Port 0 picks a free port and backlog 50 holds the connect until accept; the listening
		// endpoint takes the socket itself, the connecting one only its port.
		try (ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
			PrintingCallback listeningCallback = new PrintingCallback("listening");
			SocketEndpoint listening = new SocketEndpoint(new MemoryInterconnectData(),
					listeningCallback, new UserID(1, "listening"), serverSocket);
			SocketEndpoint connecting = new SocketEndpoint(new MemoryInterconnectData(),
					new PrintingCallback("connecting"), new UserID(2, "connecting"), serverSocket.getLocalPort());
			// The connecting side starts first because start obtains a channel, and on the
			// listening side that means blocking in accept until a connection waits in the
			// backlog.
			connecting.start();
			listening.start();

			for (String word : words) {
				connecting.sendAsyncMessage(new BasicStringMessage(word));
			}
			// waitForResponse blocks until the listening callback's BasicStringMessage reply
			// arrives.
			Message response = connecting.sendRequest(new JsonMessage("words", words)).waitForResponse();
			System.out.println("connecting: response: " + ((BasicStringMessage) response).getString());
			// Closing the stream at the end of this try is what lets the listening side's readLine
			// reach the end and count down its latch.
			try (OutputStream stream = connecting.openStream("words")) {
				for (String word : words) {
					stream.write((word + "\n").getBytes("UTF-8"));
				}
			}

			// The listening side is never asked to close; waiting on it relies on the close
			// reaching it from the connecting side.
			connecting.scheduleClose();
			connecting.waitTillClosed();
			listening.waitTillClosed();
			// The endpoints can report closed before incomingStream has printed every line, so
			// main also waits on this latch.
			listeningCallback.streamEnded.await();
			System.out.println("connecting: " + connecting.getConnectionStatus());
			System.out.println("listening: " + listening.getConnectionStatus());
		}
	}

	/** Prints what arrives; answers a request for a list of words with their count and letters. */
	private static class PrintingCallback implements InterconnectCallback {

		private final String side;
		/**
		 * Counted down once, after the stream ends or fails; main awaits only the listening side's
		 * latch.
		 */
		private final CountDownLatch streamEnded = new CountDownLatch(1);

		PrintingCallback(String side) {
			this.side = side;
		}

		public Message requestReceived(Message request) {
			System.out.println(side + ": request " + ((JsonMessage) request).getJson());
			try {
				int letters = 0;
				// An IOException from deserialize becomes the reply text, so the requester still
				// gets an answer.
				List<?> words = (List<?>) ((JsonMessage) request).deserialize(List.class);
				for (Object word : words) {
					// Letters are counted from each element's toString, so for "hello" and "big"
					// the reply is "2 words, 8 letters".
					letters += word.toString().length();
				}
				return new BasicStringMessage(words.size() + " words, " + letters + " letters");
			} catch (IOException ex) {
				return new BasicStringMessage("not a list of words: " + ex.getMessage());
			}
		}

		public void asyncMessageReceived(Message message) {
			System.out.println(side + ": received " + message);
		}

		public void incomingStream(String streamName, InputStream inputStream) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					System.out.println(side + ": stream " + streamName + ": " + line);
				}
				System.out.println(side + ": stream " + streamName + " ended");
			} catch (IOException ex) {
				System.out.println(side + ": stream " + streamName + " failed: " + ex);
			}
			// Reached after success and failure alike, so main's await cannot hang on a failed
			// stream.
			streamEnded.countDown();
		}

		public void connectionStatusChanged(EndpointConnectionStatus connectionStatus) {
			System.out.println(side + ": " + connectionStatus);
		}
	}
}
