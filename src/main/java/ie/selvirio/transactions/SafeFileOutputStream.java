package ie.selvirio.transactions;

import java.io.IOException;
import java.io.OutputStream;

public class SafeFileOutputStream extends OutputStream
{
	SafeRandomAccessFile impl;

	/**
	 * @param  f  The SafeFile to write to
	 */
	public SafeFileOutputStream(SafeFile f)
		throws IOException
	{
		this(f, false);
	}


	public SafeFileOutputStream(SafeFile f, boolean append)
		throws IOException
	{
		super();

		//if the caller does not want to append, and the file exists, delete
		//it
		if (f.exists() && !append) {
            // Non-append replaces the file: the delete is queued in the transaction before the
            // file is opened again.
            f.delete();
		}

		impl = SafeRandomAccessFile.getInstance(f, "rw");
		// Append starts at the current length. For example, in a 10-byte file the next write goes
		// at offset 10 and is handled as an append.
		if (append)
			impl.seek(impl.length());
		else
			impl.seek(0);
	}



	/**
	 * @param  f  The string name of the file to write to
	 */
	public SafeFileOutputStream(String f)
		throws IOException
	{
		this(new SafeFile(f), false);
	}



	public void close()
		throws IOException
	{
		impl.close();
	}



	/**
	 * Writes are queued in the transaction, so there is nothing to flush
	 */
	public void flush()
		throws IOException
	{

	}



	public void write(int b)
		throws IOException
	{
		impl.write(b);
	}



	public void write(byte[] b)
		throws IOException
	{
		impl.write(b);
	}



	/**
	 * @param  b       The bytes to write
	 * @param  offset  The starting offset within the bytes
	 * @param  length  The length within the bytes
	 */
	public void write(byte[] b, int offset, int length)
		throws IOException
	{
		impl.write(b, offset, length);
	}
}
