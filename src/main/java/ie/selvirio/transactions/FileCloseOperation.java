/*
 * Queued when a transactional file is closed, so replaying the transaction also closes the file
 * through Transactions.closeFile.
 */
package ie.selvirio.transactions;

import java.io.IOException;

class FileCloseOperation extends FileOperation
{
    private SafeFile f;


    public FileCloseOperation (SafeFile f) {
        this.f = f;
    }



    public void cleanup () {}
	


    public void redo () throws IOException {
        Transactions.closeFile (f);
    }


    public void restoreShadow (ShadowFileSystem shadowSys)
    {
    }


	
    public String toString ()
    {
        return new StringBuffer ("[CLOSE ").append (f).append ("]").toString ();
    }


    public void undo ()
    {
        //no need to reopen files; they get automatically closed when
        //the transaction undoes
    }


    public boolean updateShadow (ShadowFileSystem shadowSys)
    {
        // Closing never changes which files exist, so the shadow update always succeeds.
        return true;
    }
}
