// An InputStream that passes everything through and counts the bytes read per URL scheme
package __;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream
{
	// Bytes read so far: 0 http, 1 https, 2 socket
	public static long[] counts = new long[3];

	private InputStream in;
	private int counter;

	public CountingInputStream(InputStream in, int counter)
	{
		this.in = in;
		this.counter = counter;
	}

	private void count(long n)
	{
		// A result of -1 (end of stream) or 0 adds nothing.
		if (n > 0)
		{
			synchronized (counts)
			{
				// Every stream with the same counter adds into one static slot, and those streams
				// may be read on different threads, so the addition locks the shared array.
				counts[counter] += n;
			}
		}
	}

	public int read()
			throws IOException
	{
		int value = in.read();
		// -1 marks the end of the stream rather than a byte, so it is not counted.
		if (value != -1)
			count(1);
		return value;
	}

	public int read(byte[] b)
			throws IOException
	{
		// Goes through the three-argument read so that each byte is counted exactly once.
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len)
			throws IOException
	{
		int n = in.read(b, off, len);
		// n is -1 at the end of the stream; count drops it.
		count(n);
		return n;
	}

	// Skipped bytes came over the connection too, so they are counted
	public long skip(long n)
			throws IOException
	{
		long skipped = in.skip(n);
		count(skipped);
		return skipped;
	}

	public int available()
			throws IOException
	{
		return in.available();
	}

	public void close()
			throws IOException
	{
		in.close();
	}

	public void mark(int readlimit)
	{
		in.mark(readlimit);
	}

	public void reset()
			throws IOException
	{
		// Bytes read again after reset are counted again, since every read adds whatever it
		// returns.
		in.reset();
	}

	public boolean markSupported()
	{
		return in.markSupported();
	}
}
