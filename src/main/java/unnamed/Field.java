/*
 * One keyed value for a message. The typed constructors box a byte, int or short and record its
 * kind and byte size, while strings and byte arrays are stored as a private copy of raw bytes.
 * Each getter returns the value when the kind matches, decodes it big-endian from raw bytes, or
 * else returns null. toBytes writes the value out in the same big-endian form. Loading the class
 * reports "a" to CalraRel.classLoaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import calrarel.CalraRel;

public class Field
{
	private short key;
	private int size;
	// 1 raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string
	private byte kind;
	private Object data;

	static
	{
		CalraRel.classLoaded("a");
	}

	public Field(short fieldKey, byte value)
	{
		key = fieldKey;
		kind = 2;
		// size is the value's length as toBytes writes it: 1, 4 and 2 bytes for byte, int and
		// short.
		size = 1;
		data = new Byte(value);
	}

	public Field(short fieldKey, int value)
	{
		key = fieldKey;
		kind = 3;
		size = 4;
		data = new Integer(value);
	}

	public Field(short fieldKey, short value)
	{
		key = fieldKey;
		kind = 4;
		size = 2;
		data = new Short(value);
	}

	public Field(short fieldKey, String value)
	{
		key = fieldKey;
		try
		{
			// Stored as raw bytes, so getString decodes them again; if UTF-8 is unsupported, the
			// platform default encoding is used both ways. A null value throws
			// NullPointerException.
			setBytes(value.getBytes("UTF-8"));
		}
		catch (Exception err)
		{
			setBytes(value.getBytes());
		}
	}

	public Field(short fieldKey, byte[] value)
	{
		key = fieldKey;
		setBytes(value);
	}

	public short getKey()
	{
		return key;
	}

	public int getSize()
	{
		return size;
	}

	public int getTotalSize()
	{
		// The value's size plus 6: a 4-byte int field gives 10.
		return getSize() + 6;
	}

	public Byte getByte()
	{
		Byte result = null;
		if (kind == 2)
		{
			result = (Byte)data;
		}
		else
		{
			// Any other boxed kind gives null: a short field has no byte view.
			if (kind != 1 || ((byte[])data).length == 0)
				return null;
			byte[] bytes = (byte[])data;
			result = new Byte(bytes[0]);
		}
		return result;
	}

	public Integer getInt()
	{
		Integer result;
		if (kind == 3)
		{
			result = (Integer)data;
		}
		else
		{
			// Raw bytes are read as a big-endian int from the first four, so {0, 0, 1, 2} gives
			// 258. Extra bytes are ignored, and fewer than four end the stream early, which gives
			// null.
			if (kind != 1)
				return null;
			try
			{
				DataInputStream input = new DataInputStream(new ByteArrayInputStream((byte[])data));
				result = new Integer(input.readInt());
			}
			catch (IOException err)
			{
				return null;
			}
		}
		return result;
	}

	public Long getLong()
	{
		Long result;
		if (kind == 5)
		{
			result = (Long)data;
		}
		else
		{
			// The same as getInt, over eight bytes read as a long.
			if (kind != 1)
				return null;
			try
			{
				DataInputStream input = new DataInputStream(new ByteArrayInputStream((byte[])data));
				result = new Long(input.readLong());
			}
			catch (IOException err)
			{
				return null;
			}
		}
		return result;
	}

	public Short getShort()
	{
		Short result;
		if (kind == 4)
		{
			result = (Short)data;
		}
		else
		{
			// Two bytes read big-endian: {1, 2} gives 258.
			if (kind != 1)
				return null;
			try
			{
				DataInputStream input = new DataInputStream(new ByteArrayInputStream((byte[])data));
				result = new Short(input.readShort());
			}
			catch (IOException err)
			{
				return null;
			}
		}
		return result;
	}

	public String getString()
	{
		String result = null;
		if (kind == 7)
		{
			result = (String)data;
		}
		else
		{
			if (kind != 1)
				return null;
			try
			{
				// Raw bytes are decoded as UTF-8, falling back to the platform default encoding.
				result = new String((byte[])data, "UTF-8");
			}
			catch (Exception err)
			{
				result = new String((byte[])data);
			}
		}
		return result;
	}

	public byte[] toBytes()
	{
		// size is only the buffer's starting capacity.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(size);
		DataOutputStream output = new DataOutputStream(buffer);
		try
		{
			// Boxed kinds are written big-endian at their fixed width and raw bytes as they are;
			// any other kind writes nothing and gives an empty array.
			switch (kind)
			{
			case 1:
			{
				byte[] bytes = (byte[])data;
				output.write(bytes, 0, bytes.length);
				break;
			}
			case 2:
				output.writeByte(getByte().byteValue());
				break;
			case 3:
				output.writeInt(getInt().intValue());
				break;
			case 4:
				output.writeShort(getShort().shortValue());
				break;
			case 5:
				output.writeLong(getLong().longValue());
				break;
			case 7:
			{
				byte[] bytes = getString().getBytes("UTF-8");
				output.write(bytes, 0, bytes.length);
				break;
			}
			default:
				break;
			}
		}
		catch (IOException err)
		{
			// Any write error gives null instead of a partial array.
			return null;
		}
		return buffer.toByteArray();
	}

	public void setBytes(byte[] value)
	{
		// Whatever the field held before, it becomes raw bytes.
		kind = 1;
		// Copying keeps later changes to the caller's array out of this field.
		byte[] copy = new byte[value.length];
		System.arraycopy(value, 0, copy, 0, value.length);
		size = copy.length;
		data = copy;
	}

	public static void staticClinitSuperClone()
	{
		// Makes the same call as the static initializer.
		CalraRel.classLoaded("a");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
