/*
 * Identifies a user by a 64-bit id and a surrogate name, with an optional display name, and writes
 * itself to and reads itself from data streams in a fixed field order. Equality and hashing use
 * only the id and surrogate name, so two instances that differ only in display name are equal.
 */
package nz.ac.rendatix.cs.odin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Model class for user identification within Odin.
 */
public class UserID implements Serializable {

    private static final long serialVersionUID = 6321951779652922892L;

    private long id;   // 64-bit id
    private String surrogateName; // surrogate name
    private String userName; // nice display name, e.g., user nick

    /**
     * Defaults the surrogate name to an empty string rather than null, because equals(),
     * hashCode() and serializeTo() read it directly.
     */
    public UserID(long id) {
        this(id, "", null);
    }

    public UserID(long id, String surrogateName) {
        this(id, surrogateName, null);
    }

    public UserID(long id, String surrogateName, String userName) {
        this.id = id;
        this.surrogateName = surrogateName;
        this.userName = userName;
    }

    /**
     * Leaves the surrogate name null, so the instance must be filled by deserializeFrom() before
     * equals(), hashCode() or serializeTo() are used.
     */
    public UserID() {
    }

    public long getId() {
        return id;
    }

    public String getSurrogateName() {
        return surrogateName;
    }

    /**
     * Layout: an 8-byte id, then the surrogate name in modified UTF-8 with a 2-byte length, then a
     * boolean flag and, only when the flag is true, the display name.
     */
    public void serializeTo(DataOutputStream out) throws IOException {
        out.writeLong(id);
        out.writeUTF(surrogateName);
        if (userName == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(userName);
        }
    }

    public void deserializeFrom(DataInputStream in) throws IOException {
        this.id = in.readLong();
        this.surrogateName = in.readUTF();
        // The flag tells whether a display name follows; false resets any earlier value to null,
        // so a reused instance keeps no stale name.
        boolean hasUserName = in.readBoolean();
        if (hasUserName) {
            this.userName = in.readUTF();
        } else {
            this.userName = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UserID) {
            UserID other = (UserID) obj;
            return other.id == this.id && other.surrogateName.equals(this.surrogateName);
        } else {
            return false;
        }
    }

    /**
     * The cast applies to id alone and keeps its low 32 bits, so id 0x100000005 contributes 5
     * before the XOR with the name's hash.
     */
    @Override
    public int hashCode() {
        // The user name is left out, as equals() leaves it out.
        return (int) id ^ surrogateName.hashCode();
    }

    @Override
    public String toString() {
        if (userName == null) {
            return "UserID[id=" + id + "]";
        } else {
            return "UserID[id=" + id + ", Username=" + userName + "]";
        }
    }

    public String getUserName() {
        return userName;
    }

}
