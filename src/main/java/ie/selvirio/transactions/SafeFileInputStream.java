/*
 * Adapts SafeRandomAccessFile to the InputStream API, so existence checks and temp-file mapping
 * follow the current transaction.
 */
package ie.selvirio.transactions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SafeFileInputStream extends InputStream
{
	private long mark;
	SafeRandomAccessFile impl;

	public SafeFileInputStream(SafeFile f)
		throws IOException
	{
		super();
		if (!f.exists())
			throw new FileNotFoundException(f.toString());
		// Opening registers the file with the current transaction, which closes it at commit or
		// abort if the caller has not.
		impl = SafeRandomAccessFile.getInstance(f, "rw");
		impl.seek(0);
	}


	public SafeFileInputStream(String f)
		throws IOException
	{
		this(new SafeFile(f));
	}



	public int available()
		throws IOException
	{
		return (int) (impl.length() - impl.getFilePointer());
	}



	public void close()
		throws IOException
	{
		impl.close();
	}



	/**
	 * Ignores readlimit, so reset returns to this position however much was read since, or to 0 if
	 * mark was never called.
	 */
	public void mark(int readlimit)
	{
		mark = impl.getFilePointer();
	}



	public boolean markSupported()
	{
		return true;
	}


	public int read()
		throws IOException
	{
		return impl.read();
	}



	public int read(byte[] b)
		throws IOException
	{
		return impl.read(b);
	}



	public int read(byte[] b, int offset, int length)
		throws IOException
	{
		return impl.read(b, offset, length);
	}



	public void reset()
		throws IOException
	{
		impl.seek(mark);
	}
}
