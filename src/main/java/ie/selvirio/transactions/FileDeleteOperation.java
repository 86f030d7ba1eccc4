/*
 * Makes a delete reversible. Redo moves the file onto a backup reserved at construction, undo
 * moves it back, cleanup releases the backup, and the shadow marks the file deleted or restored.
 */
package ie.selvirio.transactions;

import java.io.IOException;

class FileDeleteOperation extends FileOperation
{
	private SafeFile f;
	private SafeFile backup;

	FileDeleteOperation (SafeFile f) 
	throws IOException
	{
		this.f = f;
		// A failure here throws before anything is queued, and SafeFile.delete then returns false.
		backup = Transactions.backupFile (f);
	}
	


	void cleanup () throws IOException
	{
		Transactions.releaseBackup (backup);
	}
	


	void redo () throws IOException
	{
        Transactions.moveFile (f, backup);
	}
	

	void restoreShadow (ShadowFileSystem shadowSys)
	{	
		shadowSys.undeleteFile (f);
	}
	


	public String toString ()
	{
		return new StringBuffer ("[DEL:").append (f)
				.append (",").append (backup).append ("]").toString ();
	}
	


	void undo () throws IOException
    {
        Transactions.moveFile (backup, f);
    }
	


	boolean updateShadow (ShadowFileSystem shadowSys)
	{
		return shadowSys.deleteFile (f);
	}
}
