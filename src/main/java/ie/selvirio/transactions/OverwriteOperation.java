/*
 * Records an in-place overwrite of existing bytes together with the bytes it replaces. Redo writes
 * the new bytes at the offset and undo writes the old ones back there. The shadow view is
 * unaffected since file existence does not change.
 */
package ie.selvirio.transactions;

import java.io.IOException;

class OverwriteOperation extends FileOperation 
{
	private long fp;
	private SafeFile f;
	private byte[] oldData;
	private byte[] newData;

	OverwriteOperation (SafeFile f, long fp, byte[] oldData, int i)
	{
		super ();

		this.oldData = oldData;
		newData = new byte [1];
		// Keeps only the low eight bits of the int, as OutputStream.write(int) does; for example,
		// 0x1FF is stored as 0xFF.
		newData[0] = (byte) (i & 0xff);
		this.f = f;
		this.fp = fp;
	}



	OverwriteOperation (SafeFile f, long fp, byte[] oldData, byte[] newData)
	{
		super ();
		this.oldData = oldData;
		this.newData = new byte[newData.length];
		System.arraycopy (newData, 0, this.newData, 0, newData.length);
		this.f = f;
		this.fp = fp;
	}


	OverwriteOperation (SafeFile f, long fp, byte[] oldData, byte[] newData, int offset, int length)
	{
		super ();

		this.oldData = oldData;
		this.newData = new byte [length];
		System.arraycopy (newData, offset, this.newData, 0, length);
		this.f = f;
		this.fp = fp;
	}






	void cleanup ()
	{	
	}

	void redo () throws IOException
	{
        Transactions.writeData (f, fp, newData);
    }

	void restoreShadow (ShadowFileSystem shadowSys)
	{
		
	}


	public String toString ()
	{
		// Logs the oldData length, which equals the newData length when built by
		// SafeRandomAccessFile.write.
		return new StringBuffer ("[OVERWRITE:").append (f)
				.append (",").append (oldData.length)
				.append (" bytes at ").append (fp)
				.append ("]").toString ();
    }


	void undo () throws IOException
	{
        Transactions.writeData (f, fp, oldData);
    }


	boolean updateShadow (ShadowFileSystem shadowSys)
	{
		return true;
	}
}
