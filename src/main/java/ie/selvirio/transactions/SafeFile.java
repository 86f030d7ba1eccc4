package ie.selvirio.transactions;

import java.io.File;
import java.io.IOException;

/**
 * A File whose delete, renameTo, exists and length go through the transaction machinery; the
 * really* methods reach the disk directly.
 */
public class SafeFile extends File
{
	/**
	 * Constructor for the SafeFile object
	 *
	 * @param  f     parent directory
	 * @param  path  child path
	 */
	public SafeFile(SafeFile f, String path) {
		super(f, path);
	}



	/**
	 * Constructor for the SafeFile object
	 *
	 * @param  path  The pathname of the file
	 */
	public SafeFile(String path) {
		super(path);
	}



	/**
	 * Constructor for the SafeFile object
	 *
	 * @param  dirName   parent directory name
	 * @param  childStr  child path
	 */
	public SafeFile(String dirName, String childStr) {
		super(dirName, childStr);
	}



	/**
	 * Queues a delete of this file in the current transaction.
	 */
	public boolean delete() {
		try {
			// Returns what queueOperation reports. An IOException while taking the backup is
			// printed and gives false.
			return Transactions.queueOperation(new FileDeleteOperation(this));
		} catch (IOException fe) {
			fe.printStackTrace();
		}
		return false;
	}


    /**
     * @param o SafeFile or File
     */
    public boolean equals(Object o) {
    	// Compares absolute paths, so a plain File with the same path is equal. o must be a File,
    	// or the cast throws.
    	return getAbsolutePath().equals(((File)o).getAbsolutePath());
    }


	public boolean exists() {
		return Transactions.exists(this);
	}


    public int hashCode() {
        return getAbsolutePath().hashCode();
    }

	public long length() {
		return Transactions.length(this);
	}


	public boolean mkdir() {
		// Directories are not handled by transactions, so mkdir and mkdirs fail at runtime.
		throw new TransactionException("mkdir() not supported");
	}



	public boolean mkdirs() {
		throw new TransactionException("mkdirs() not supported");
	}


	long realLength() {
		return super.length();
	}



	boolean reallyDelete() {
		return super.delete();
	}



	boolean reallyExists() {
		return super.exists();
	}



	boolean reallyRenameTo(SafeFile f) {
		return super.renameTo(f);
	}



	/**
	 * Queues a rename of this file in the current transaction.
	 */
	public boolean renameTo(File dest) {
		try {
			// dest is rewrapped as a SafeFile, so the shadow compares the rename target by
			// absolute path.
			return Transactions.queueOperation(new RenameToOperation(this, new SafeFile(dest.getPath())));
		} catch (IOException fe) {
			fe.printStackTrace();
		}
		return false;
	}
}
