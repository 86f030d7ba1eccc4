package ie.selvirio.transactions;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile whose writes become queued transaction operations. myFp is a logical pointer,
 * and the real pointer is moved only just before actual I/O.
 */
public class SafeRandomAccessFile extends RandomAccessFile
{
	boolean shouldRename;
	boolean isOpen;
	SafeFile f;
	SafeFile realName;
	long myFp;


	private SafeRandomAccessFile(SafeFile f, SafeFile realName, String mode, boolean shouldRename)
			throws IOException {
		super(f, mode);
		this.realName = realName;
		this.f = f;
		this.shouldRename = shouldRename;
		isOpen = true;
		seek(0);

		// Registered as open so that tidyOpenFiles can close it at commit or abort.
		Transactions.currentTransaction().openFile(this);
	}



	public void close()
		throws IOException
	{
        // A second close does nothing, so tidyOpenFiles and the caller may both close it.
        if (!isOpen)
            return;
        super.close ();
        isOpen = false;
        Transactions.currentTransaction().closeFile(this);
        // The close is queued before the rename, so redo closes the temp before moving it onto
        // realName.
        Transactions.queueOperation(new FileCloseOperation(f));
        if (shouldRename)
            f.renameTo(realName);
	}




	SafeFile getFile()
	{
		return f;
	}


	public long getFilePointer()
	{
		return myFp;
	}


	public static SafeRandomAccessFile getInstance(SafeFile f, String mode)
			throws IOException {
		if (f.exists()) {
			//disallow opening actual directories as files
			if (f.isDirectory())
				throw new IOException(f + " is a directory");

			//must return a SafeRandomAccessFile both in cases where the file
			//itself is being opened, and for the temp files. Additionally,
			//for the temp files, we don't queue a create operation, as the temp
			//file is going to replace an existing file
			SafeFile tempFile = Transactions.map(f);
			if (tempFile != null) {
				// shouldRename is false: only the handle that created the temp moves it onto the
				// real name when closing.
				return new SafeRandomAccessFile(tempFile, f, mode, false);
			} else {
				//must be trying to open a file that already exists.
				//we directly open the actual file, as we don't have to
				//make a copy of it in order to do updates
				return new SafeRandomAccessFile(f, f, mode, false);
			}
		} else {
			// Writes to a new file go to a temp; the rename on close puts it in place.
			SafeFile tempFile = Transactions.tempFile(f);
			Transactions.mapFile(f, tempFile);
			//must be creating a new file
			Transactions.queueOperation(new FileCreateOperation(f));
			//writes need to go to a temp 'real' file
			return new SafeRandomAccessFile(tempFile, f, mode, true);
		}
	}
	

	void internalSetLength(long length)
			throws IOException {
		// Bypasses the overridden setLength, which always throws; InvolvedFile.restore truncates
		// through this.
		super.setLength(length);
	}


	boolean isOpen()
	{
		return isOpen;
	}


	/**
	 * Reads at the logical file pointer, and moves it past what was read
	 */
	public int read()
			throws IOException {
		syncFP();
		int b = super.read();
		// At end of file, -1 leaves myFp unchanged.
		if (b != -1)
			myFp += 1;
		return b;
	}


	public int read(byte[] buff)
			throws IOException {
		return read(buff, 0, buff.length);
	}


	public int read(byte[] buff, int offset, int length)
			throws IOException {
		syncFP();
		int count = super.read(buff, offset, length);
		if (count > 0)
			myFp += count;
		return count;
	}


    void reallySeek (long fp)
        throws IOException
    {
        // The seek is skipped when the real pointer is already at fp, which also leaves myFp as
        // is.
        if (super.getFilePointer() != fp)
        {
            super.seek(fp);
            myFp = fp;
        }
    }


	public void safeWriteBytes(String s)
			throws IOException {
		write(s.getBytes());
	}



	public void safeWriteChars(String s)
			throws IOException {
		int clen = s.length();
		char[] c = new char[clen];
		s.getChars(0, clen, c, 0);

		// Two bytes per char, high byte first; for example, 'A' (0x0041) gives 0x00, 0x41.
		byte[] b = new byte[clen << 1];
		for (int i = 0; i < clen; ++i) {
			b[(i << 1)] = (byte) ((c[i] >>> 8) & 0xff);
			b[(i << 1) + 1] = (byte) (c[i] & 0xff);
		}

		write(b);
	}



	/**
	 * Only moves the logical file pointer; the real one is synced before I/O
	 */
	public void seek(long fp)
			throws IOException {
		// Seeking past the end is allowed; the next write at that position is then handled as an
		// append.
		this.myFp = fp;
	}


	public void setLength(long newLength)
		throws IOException
	{
		// Length changes would bypass the journal, so they are refused.
		throw new TransactionException("not supported");
	}



	void syncFP()
		throws IOException
	{
		reallySeek (myFp);
	}


	public String toString() {
		return f.toString ();
	}


	public void write(int b)
			throws IOException {
		// Records the original length and pointer before the first change, so that undo can
		// restore them.
		Transactions.involveFile(this);

		long fp = getFilePointer();

		// length() is the on-disk length. Queued appends do not extend it, so consecutive writes
		// past the end all remain appends.
		if (fp >= length()) {
			if (shouldRename) {
				// The temp file belongs to this transaction alone, so bytes go straight to disk
				// and the rename on close publishes them.
				syncFP();
				super.write(b);
				myFp += 1;
			} else {
				Transactions.queueOperation(new AppendOperation(f, fp, b));
				myFp += 1;
			}
		} else {
			syncFP();

			//overwriting within limits of the file
			byte[] oldData = new byte[1];
			// Captures the bytes being replaced and keeps the real pointer in step with myFp. The
			// new byte is written only on redo.
			super.read(oldData);
			myFp += 1;
			Transactions.queueOperation(new OverwriteOperation(f, fp, oldData, b));
		}
	}



	public void write(byte[] buff)
			throws IOException {
		write(buff, 0, buff.length);
	}



	public void write(byte[] buff, int offset, int length)
			throws IOException {
        Transactions.involveFile(this);

		long fp = getFilePointer();

		if (fp >= length()) {

			if (shouldRename) {
				syncFP();
				super.write(buff, offset, length);
				myFp += length;
			} else {
				Transactions.queueOperation(new AppendOperation(f, fp, buff, offset, length));
				myFp += length;
			}
		} else if ((fp + length) > length())
		{
			//part overwrite, part append : we write the first part
			//and then call back again on this to write the second part, which
			//will then cause an append
			int maxoverwrite = (int) (length () - fp);
			write (buff, offset, maxoverwrite);
			write (buff, offset + maxoverwrite, length - maxoverwrite);
		}
		else
		{
			syncFP();

			byte[] oldData = new byte[length];
			super.read(oldData);
			myFp += length;
			Transactions.queueOperation(new OverwriteOperation(f, fp, oldData, buff, offset, length));
		}
	}
}
