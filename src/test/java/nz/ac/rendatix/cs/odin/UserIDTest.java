/*
 * Checks that a UserID written with serializeTo and read into a fresh UserID keeps its id and
 * names, and that equality and hash code match an id built without the user name.
 */
package nz.ac.rendatix.cs.odin;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class UserIDTest {

	/**
	 * Writes into a byte buffer, then fills a UserID made with the no-argument constructor from
	 * those bytes.
	 */
	private static UserID roundTrip(UserID id) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		id.serializeTo(new DataOutputStream(bytes));
		UserID read = new UserID();
		read.deserializeFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return read;
	}

	@Test
	public void userIdsRoundTripWithAndWithoutUserName() throws IOException {
		UserID named = roundTrip(new UserID(42, "alice", "Alice"));
		assertEquals(new UserID(42, "alice"), named);
		assertEquals(new UserID(42, "alice").hashCode(), named.hashCode());
		assertEquals("Alice", named.getUserName());

		// An id with only a number reads back with an empty surrogate name and a null user name.
		UserID plain = roundTrip(new UserID(7));
		assertEquals(7, plain.getId());
		assertEquals("", plain.getSurrogateName());
		assertNull(plain.getUserName());
		assertNotEquals(new UserID(7, "x"), plain);
	}
}
