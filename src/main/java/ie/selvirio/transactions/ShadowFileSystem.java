package ie.selvirio.transactions;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Transaction-wide view of file existence. Nested transactions share their parent's instance.
 */
class ShadowFileSystem implements Serializable
{
    private HashMap mappings; //maps 'real' file names to their copies
    private HashSet createdFiles; //'fake' files created in the shadow only
    private HashSet deletedFiles; //'real' files deleted, but not in 'reality'

    
    ShadowFileSystem ()
    {
        mappings = new HashMap ();
        createdFiles = new HashSet ();
        deletedFiles = new HashSet ();
    }

    
    boolean createFile (SafeFile f)
    {
        //add 'purely shadow' file to created set
        createdFiles.add (f);
        // Each add removes the file from the other set, so a file is never both created and
        // deleted.
        deletedFiles.remove (f);
        return true;
    }
    

    boolean deleteFile (SafeFile f)
    {
        deletedFiles.add (f);
        createdFiles.remove (f);
        return true;
    }
    
    
    boolean exists (SafeFile f)
    {
        //if we've deleted it in the shadow, acknowledge it not there ever
        if (deletedFiles.contains (f))
            return false;
        
        //if we've created it in the transaction but not in reality, obviously
        //we can see it
        if (createdFiles.contains (f))
            return true;
        
        //a mapped file exists through its copy
        if (mappings.get (f) != null)
            return true;
   
        return new File (f.getAbsolutePath()).exists();
    }
    

    long length (SafeFile f)
    {
    	 //if we've got a mapping, it'll be for a different file;
    	 //otherwise, the 'real' file is the actual one itself
        File map = map (f);
        // Reference comparison: a mapping to the file itself is read from the file directly.
        if (map != null && map != f)
            return map.length();
        return new File (f.getAbsolutePath()).length();
    }


    SafeFile map (SafeFile f)
    {
        // null when f has no temp copy.
        return (SafeFile)mappings.get (f);
    }

    
    void mapFile (SafeFile f, SafeFile temp)
    {          
        mappings.put (f, temp);
    }
    

    boolean renameTo (SafeFile oldfile, SafeFile newfile)
    {
        // Rename is modelled as create-new then delete-old. If both are the same file, it ends up
        // deleted.
        createFile (newfile);
        deleteFile (oldfile);
        return true;
    }
    
    
    public String toString ()
    {
        return new StringBuffer ("[mappings=").append (mappings)
            .append (",created=").append (createdFiles).append (",")
            .append ("deleted=").append (deletedFiles).append ("]").toString ();
    }


    void uncreateFile (SafeFile f)
    {
        createdFiles.remove (f);
        // Undoing a create marks the file deleted, so exists reports false even if it is on disk.
        deletedFiles.add (f);
    }
    
    
    void undeleteFile (SafeFile f)
    {
        // Undoing a delete marks the file created, so exists reports true.
        createFile (f);
    }
    
    
    void unrenameTo (SafeFile oldf, SafeFile f)
    {
        // Undone by renaming back, which recreates oldf and deletes f.
        renameTo (f, oldf);
    }
}
