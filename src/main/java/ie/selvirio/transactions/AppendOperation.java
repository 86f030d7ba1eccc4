/*
 * Records bytes written past the end of an existing file so they can be replayed. Redo writes the
 * saved copy at the recorded offset. Undo does nothing because Transaction.undo truncates each
 * involved file back to its original length.
 */
package ie.selvirio.transactions;

import java.io.IOException;

class AppendOperation extends FileOperation
{
	private long fp;
	private SafeFile f;
	private byte[] data;

	AppendOperation (SafeFile f, long fp, int i)
	{
		super ();
		this.fp = fp;
		data = new byte [1];
		data[0] = (byte) (i & 0xff);
		this.f = f;
	}



	AppendOperation (SafeFile f, long fp, byte[] b)
	{	
		super ();
		this.fp = fp;
		// Copies the caller's array so later changes to it cannot alter what redo writes.
		data = new byte [b.length];
		System.arraycopy (b, 0, data, 0, b.length);
		this.f = f;
	}




	AppendOperation (SafeFile f, long fp, byte[] b, int offset, int length)
	{
		super ();
		this.fp = fp;
		data = new byte [length];
		System.arraycopy (b, offset, data, 0, length);
		this.f = f;	
	}


	
	void cleanup ()
	{	
	}


	
	void redo () throws IOException
	{
        Transactions.writeData (f, fp, data);
    }


	
	void restoreShadow (ShadowFileSystem shadowSys)
	{
		
	}


	public String toString ()
	{
		return new StringBuffer ("[APPEND:").append (f)
				.append (",").append (data.length)
				.append (" bytes at ").append (fp)
				.append ("]").toString ();
    }


	
	void undo ()
	{
		
	}


	
	boolean updateShadow (ShadowFileSystem shadowSys)
	{
		return true;
	}
}
