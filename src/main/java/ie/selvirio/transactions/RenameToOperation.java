/*
 * Renames a file within a transaction. Redo moves oldf to newf and undo moves it back. The shadow
 * records newf as created and oldf as deleted, which restoreShadow reverses by renaming the
 * opposite way.
 */
package ie.selvirio.transactions;

import java.io.IOException;

class RenameToOperation extends FileOperation
{
	private SafeFile oldf;
	private SafeFile newf;

	RenameToOperation (SafeFile oldf, SafeFile newf)
	{
		this.oldf = oldf;
		this.newf = newf;
	}



	void cleanup () 
	{
	}



	void redo () throws IOException
	{
        Transactions.moveFile (oldf, newf);
	}



	void restoreShadow (ShadowFileSystem shadowSys)
	{
		shadowSys.unrenameTo(oldf, newf);
	}



	public String toString ()
	{
		return new StringBuffer ("[REN: old=").append (oldf)
			.append (",new=").append (newf).append ("]").toString ();
	}



	 void undo () throws IOException
    {
        Transactions.moveFile (newf, oldf);
    }



	boolean updateShadow (ShadowFileSystem shadowSys)
	{
		return shadowSys.renameTo (oldf, newf);
	}
}
