/*
 * Builds and reads the messages exchanged with the gateway. A sender sets kind and id, adds Fields
 * and calls write or toByteArray; a receiver calls read on a stream or parse on a buffer, and the
 * typed getters then find fields by key. The fields vector is the only per-packet state, and read
 * replaces it whole.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One message to or from the gateway. On the wire it is a header (kind, id, and the length of
 * what follows) and then each Field as key, size and value. Received values are kept as raw
 * bytes, which Field's getters decode.
 */
public class Packet
{
	public short kind;
	private short id;
	private Vector fields = new Vector();

	public Packet()
	{
	}

	public Packet(short kind)
	{
		this.kind = kind;
	}

	public short getKind()
	{
		return kind;
	}

	public short getId()
	{
		return id;
	}

	public void setId(short id)
	{
		this.id = id;
	}

	public void add(Field field)
	{
		fields.addElement(field);
	}

	/**
	 * Linear search in the order fields were added, so with two fields of one key the first wins;
	 * null when the key is absent, which the typed getters pass on.
	 */
	public Field getField(short key)
	{
		for (int i = 0; i < fields.size(); i++)
		{
			Field field = (Field)fields.elementAt(i);
			if (field.getKey() == key)
				return field;
		}
		return null;
	}

	public String getString(short key)
	{
		Field field = getField(key);
		return field == null ? null : field.getString();
	}

	public Byte getByte(short key)
	{
		Field field = getField(key);
		return field == null ? null : field.getByte();
	}

	public Integer getInt(short key)
	{
		Field field = getField(key);
		return field == null ? null : field.getInt();
	}

	public Short getShort(short key)
	{
		Field field = getField(key);
		return field == null ? null : field.getShort();
	}

	public byte[] getBytes(short key)
	{
		Field field = getField(key);
		return field == null ? null : field.toBytes();
	}

	public byte[] toByteArray()
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		try
		{
			// The header carries the total size of all fields before any field is written, so the
			// sizes are summed in a first pass.
			int length = 0;
			for (int i = 0; i < fields.size(); i++)
				length += ((Field)fields.elementAt(i)).getTotalSize();
			output.writeShort(kind);
			output.writeShort(id);
			output.writeInt(length);
			for (int i = 0; i < fields.size(); i++)
			{
				Field field = (Field)fields.elementAt(i);
				output.writeShort(field.getKey());
				output.writeInt(field.getSize());
				output.write(field.toBytes());
			}
		}
		catch (IOException err)
		{
			return null;
		}
		return buffer.toByteArray();
	}

	public void write(OutputStream out) throws IOException
	{
		out.write(toByteArray());
		out.flush();
	}

	/**
	 * Reads one whole packet; a stream that ends before it is complete throws an IOException.
	 */
	public void read(InputStream in) throws IOException
	{
		DataInputStream input = new DataInputStream(in);
		kind = input.readShort();
		id = input.readShort();
		int length = input.readInt();
		fields = new Vector();
		// Each field uses its value plus 6 bytes (two-byte key, four-byte size), so a header
		// length of 9 holds, for example, one field with a 3-byte value; the loop stops once the
		// count reaches zero or below.
		while (length > 0)
		{
			short key = input.readShort();
			byte[] value = new byte[input.readInt()];
			input.readFully(value);
			add(new Field(key, value));
			length -= value.length + 6;
		}
	}

	public static Packet[] parse(byte[] data) throws IOException
	{
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		Vector packets = new Vector();
		// available is what remains of the array, so packets are read back to back until it is
		// used up; a trailing partial packet makes read throw and no array is returned.
		while (input.available() > 0)
		{
			Packet packet = new Packet();
			packet.read(input);
			packets.addElement(packet);
		}
		Packet[] result = new Packet[packets.size()];
		packets.copyInto(result);
		return result;
	}
}
