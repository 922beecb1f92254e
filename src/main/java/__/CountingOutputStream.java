// An OutputStream that passes everything through and counts the bytes written per URL scheme
package __;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream
{
	// Bytes written so far: 0 http, 1 https, 2 socket
	public static long[] counts = new long[3];

	private OutputStream out;
	private int counter;

	public CountingOutputStream(OutputStream out, int counter)
	{
		this.out = out;
		this.counter = counter;
	}

	private void count(long n)
	{
		if (n > 0)
		{
			synchronized (counts)
			{
				// Locks this class's own array, for the same reason as in CountingInputStream.
				counts[counter] += n;
			}
		}
	}

	public void write(int b)
			throws IOException
	{
		out.write(b);
		// Counted only after the write returns; a write that throws adds nothing.
		count(1);
	}

	public void write(byte[] b)
			throws IOException
	{
		// Delegates so the bytes are counted once, in the three-argument write.
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len)
			throws IOException
	{
		out.write(b, off, len);
		// The whole len is counted, since the wrapped write either takes all of it or throws.
		count(len);
	}

	public void flush()
			throws IOException
	{
		out.flush();
	}

	public void close()
			throws IOException
	{
		out.close();
	}
}
