package ie.selvirio.transactions;

import java.io.IOException;
import java.io.Serializable;

class InvolvedFile implements Serializable
{
	SafeFile theFile;
	long originalLength;
	long originalFp;
	/**
	 * Transient, so it is null after deserialization; equals and hashCode then fall back to
	 * identity.
	 */
	transient SafeRandomAccessFile f = null;


	/**
	 * Built at the first write to a handle, so restore puts back the length and pointer from
	 * before any change.
	 */
	InvolvedFile (SafeRandomAccessFile f)
		throws IOException
	{
		this.f = f;
		theFile = f.getFile ();
		originalLength = f.length ();
		originalFp = f.getFilePointer ();
	}



	public boolean equals (Object o)
	{
		//equals implemented here on basis that InvolvedFile is
		//really a wrapper for SafeRandomAccessFile
		//after deserialization there is no file to wrap
		return f == null ? this == o : f.equals (((InvolvedFile) o).f);
	}
	


	SafeFile getFile ()
	{
		return theFile;
	}
	


	public int hashCode ()
	{
		return f == null ? super.hashCode () : f.hashCode ();
	}
	


	void restore ()
		throws IOException
	{        
		//without an open file (not restored on deserialization, or already closed)
		//the real file is truncated directly
		if (f == null || !f.isOpen ())
		{
			//we may have a file that has been deleted and then recreated - eg
			//we are writing to a tmp file and then the tmp file replaces the original
			//one, so we have an InvolvedFile associated with the tmp, then one
			//associated with the original
			if (theFile.realLength() > originalLength)
			{				
                // Only shrinking is possible here; returning skips the pointer reset done for open
                // files.
                Transactions.setLength (theFile, originalLength);				
				return;
			}
			else if (theFile.realLength() < originalLength)
				throw new TransactionException ("programming error - can't grow file - please report this as a bug");
		}
		else
		{
			// The open handle is truncated through internalSetLength, because setLength always
			// throws. The seek only resets the logical pointer.
			f.seek (originalFp);
			f.internalSetLength (originalLength);
		}
	}
	


	public String toString ()
	{
		return new StringBuffer ("[f=").append (theFile)
				.append (", origLen=").append (originalLength)
				.append (", origFp=").append (originalFp)
				.append ("]").toString ();
	}
}
