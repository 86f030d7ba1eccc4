package ie.selvirio.transactions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class provides access to the transactions module API
 * @see Transaction
 */
public final class Transactions {
    /**Are we in debug mode?*/
    static final boolean debug=false;
    
    /**
     * This map contains a mapping between threads and their transaction stacks. That is,
     * if no thread is involved in any transaction, it doesn't show up in here.
     */
    private static HashMap threads = new HashMap();
    
    /**
     * The name of the log file.
     * The file named {@code logFile + ".cmt"} is created before committing to a transaction.
     * The file named {@code logFile + ".tmp"} is created while writing to the above log file.
     * If the ".cmt" file exists when {@link #init} is called, recovery is required.
     */
    private static String logFile = (System.getProperty("transaction.logfile")==null)? "_txn_" : System.getProperty("transaction.logfile");

    /**Prefix used when creating temporary files*/
    private static String tmpPrefix = (System.getProperty("transaction.temp-prefix")==null)? "wrk__" : System.getProperty("transaction.temp-prefix");
    /**
     * Backup names follow the same scheme as temp names, but init never scans for them.
     */
    private static String bakPrefix = (System.getProperty("transaction.backup-prefix")==null)? "bak__" : System.getProperty("transaction.backup-prefix");
    
    /**Suffix for temporary files*/
    private static String tmpSuffix = (System.getProperty("transaction.temp-suffix")==null)? ".txf" :System.getProperty("transaction.temp-suffix");
    private static String bakSuffix = (System.getProperty("transaction.backup-suffix")==null)? ".txb" :System.getProperty("transaction.backup-suffix");
    
    /**
     * The first time we try to write to a particular file while any transactions are in progress,
     * we get a RandomAccessFile and keep it, in order to avoid
     * the performance hit associated with opening new files inside transactions. 
     */
    private static HashMap fileCache = new HashMap();
     
    /**If this becomes true, we need a proper recovery facility, very soon*/
    private static boolean recoveryRequired=true;
    
    /**Identifier given to the most recently started transaction*/
    private static int nextId=0;

    /**
     * @see #tempName
     */
    static int counter=0;
    
    /**
     * This method should be invoked after a transaction fails.
     */
    static synchronized void abort(Transaction trans) throws IOException, RecoveryRequiredException {
        // The top of the stack is removed before the check, so it is popped even when the check
        // fails.
        if (popTransaction()!=trans) {
            throw new TransactionException("Incorrect nesting of transactions");
        }
        
        HashSet files=trans.getInvolvedFiles();
        Iterator iter=files.iterator();
        while (iter.hasNext()) {
            InvolvedFile f=(InvolvedFile)iter.next();
            f.restore();
        }
        trans.cleanup();
    }

    /**
     * Assume we failed just after the log file has been committed
     */
    static synchronized void attemptRecovery(boolean realise) throws ClassNotFoundException, IOException, RecoveryRequiredException {
        // Throws if ".cmt" is missing; init calls this only after checking that it exists.
        File f=new File(logFile+".cmt");
        FileInputStream fis=new FileInputStream(f);
        BufferedInputStream bis=new BufferedInputStream(fis);
        ObjectInputStream ois=new ObjectInputStream(bis);
        Transaction trans=(Transaction)ois.readObject();
        ois.close();
        
        // Fresh cache, so the closeCache call below syncs only handles opened by redo or undo.
        fileCache = new HashMap();
        
        LinkedList list=new LinkedList();
        // Replaces this thread's stack with one holding only the recovered transaction, so
        // currentTransaction, cleanup and popTransaction act on it.
        threads.put(Thread.currentThread(),list);
        list.addLast(trans);
        
        // When reached from init, recoveryRequired is still true at this point, so moveFile skips
        // renames the failed run had already done.
        if (realise) {
            trans.redo();
        } else {
            trans.undo();
        }
        
        closeCache();
        
        trans.cleanup();
        popTransaction();
        // Deleted last, so a failure during redo or undo leaves ".cmt" for another attempt at the
        // next init.
        f.delete();
    }
    
    /**
     * A backup file has to be file "near" {@code origFile}. For an explanation, see {@link #tempFile}.
     */
    static synchronized SafeFile backupFile(SafeFile origFile) throws IOException {
        return new SafeFile(tempName(bakPrefix,bakSuffix,origFile));
    }
    
    /**
     * This method should be invoked at the start of every transaction.
     * If a transaction is already in progress on this thread, it is flushed and
     * the new transaction is nested inside it.
     */
    public static synchronized Transaction beginTransaction()
        throws IOException, RecoveryRequiredException {
        // recoveryRequired starts true, so init must succeed before any transaction can begin.
        if (recoveryRequired) {
            throw new RecoveryRequiredException();
        }
        
        Transaction oldTrans=null;
        
        if (hasTransaction()) {
            oldTrans=currentTransaction();
            oldTrans.flush();
        }
        
        // Ids start at 1 and are shared by all threads.
        nextId++;
        
        Transaction trans=new Transaction(nextId,oldTrans);
        LinkedList list=(LinkedList)threads.get(Thread.currentThread());
        if (list==null) {
            list=new LinkedList();
            threads.put(Thread.currentThread(),list);
        }
        list.addLast(trans);
        return trans;
    }
    
    static synchronized void closeCache() throws IOException {
        if (fileCache==null) {
            return;
        }
        
        Iterator iter=fileCache.keySet().iterator();
        while (iter.hasNext()) {
            SafeFile f=(SafeFile)iter.next();
            RandomAccessFile raf=(RandomAccessFile)fileCache.get(f);
            // Synced before closing so written data reaches the disk before the commit log is
            // deleted.
            raf.getFD().sync();
            raf.close();
        }
        fileCache = new HashMap();
    }
    
    /**
     * Release a random access file and remove it from the cache.
     * The file is only released if it exists in the cache
     */
    static synchronized void closeFile(SafeFile f) throws IOException {
        RandomAccessFile raf=(RandomAccessFile)fileCache.get(f);
        if (raf==null) {
            return;
        }
        fileCache.remove(f);
        raf.getFD().sync();
        raf.close();
    }
    
    /**
     * This method should be used by users of the transactions API.
     * A nested transaction will not be committed unless and until the outermost
     * enclosing transaction is committed.
     */
    static synchronized void commit(Transaction trans) throws IOException,RecoveryRequiredException {
        boolean needRecovery=false;
        // Same rule as abort: the top is popped whether or not it matches.
        if (popTransaction()!=trans) {
            throw new TransactionException("Incorrect nesting of transactions");
        }

        // A nested transaction writes no log and realises nothing here.
        if (trans.isNested()) { // nested transaction - trans has already been popped from the stack,
            return;           // so currentTransaction is the parent transaction.
        }
        // Starts redo with an empty cache, so closeCache below syncs and closes only handles
        // opened while realising.
        fileCache = new HashMap();
        
        try {
                
            /*
             * persist trans to temporary file
             */
        
            File tempLogFile=new File(logFile+".tmp");
            FileOutputStream fos=new FileOutputStream(tempLogFile);
            BufferedOutputStream bos=new BufferedOutputStream(fos);
            ObjectOutputStream oos=new ObjectOutputStream(bos);
    
            oos.writeObject(trans);
            oos.flush();
            // The flush above pushes the buffered bytes into fos, so this sync covers the whole
            // serialized transaction before the rename can make it visible.
            fos.getFD().sync();
            oos.close();
            
            /*
             * rename temporary file to committed file - the transaction is
             * defined as committed at this point.
             */
            File commitLogFile=new File(logFile+".cmt");
            // The rename is the commit point. A crash before it leaves only the ".tmp" file, which
            // init deletes; a crash after it leaves ".cmt", which init must recover from.
            if (!tempLogFile.renameTo(commitLogFile)) {
                throw new TransactionException("renameTo "+tempLogFile+"=>"+commitLogFile+" failed");
            }
            // From here a failure can no longer back out cleanly, so the catch below sets
            // recoveryRequired and every later beginTransaction is refused.
            needRecovery=true;
            
            /*
             * "Realise" the transaction. If this fails, the transaction is committed so the
             * Transactions module needs to go off-line until recovery takes place.
             */
            trans.redo();
            
            closeCache();
        
            trans.cleanup();
            
            // Deleting the log is the last step. If anything before it throws, ".cmt" stays and
            // the next init replays it.
            commitLogFile.delete();
        }
        catch (Throwable e) {
            if (needRecovery) {
                e.printStackTrace();
                recoveryRequired=true;
                throw new RecoveryRequiredException("Transaction failed after commit point");
            } else {
                e.printStackTrace();
                throw new TransactionException("An exception occurred before commit point");
            }
        }
    }

    /**
     * Return the transaction associated with the current thread
     */

    public static synchronized Transaction currentTransaction() {
        LinkedList list=(LinkedList)threads.get(Thread.currentThread());
        if ((list==null) || (list.size()==0)) {
            throw new TransactionException("No current transaction");
        } else {
            return (Transaction)list.getLast();
        }
    }

    /**
     * Delete a file in the context of a transaction
     */
    static synchronized void deleteFile(SafeFile file) throws IOException {
        file.reallyDelete();
    }
    
    /**
     * Return {@code true} if {@code file} exists after application of all outstanding
     * operations in the current transaction
     */
    static synchronized boolean exists(SafeFile file) {
        return currentTransaction().getShadow().exists(file);
    }
    
    static synchronized RandomAccessFile getOpenFile(SafeFile file)
            throws IOException {
        RandomAccessFile f=(RandomAccessFile)fileCache.get(file);
        if (f==null) {
            // Mode "rw" creates the file if it is absent. The handle stays cached until closeFile,
            // closeCache or moveFile releases it.
            f=new RandomAccessFile(file,"rw");
            fileCache.put(file,f);
        }
        return f;
    }
    
    public static synchronized boolean hasTransaction() {
        LinkedList list=(LinkedList)threads.get(Thread.currentThread());
        if ((list==null) || (list.size()<=0)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Init may throw a recovery required exception if the system was not closed cleanly.
     * @param allowRecovery If false, a RecoveryRequiredException will always be thrown
     * @param realise If true, any outstanding transaction will be moved to completion.
     * If false, any outstanding transaction will be backed out
     */
    public static synchronized void init(boolean allowRecovery, boolean realise) throws RecoveryRequiredException, ClassNotFoundException, IOException {
        File commitFile=new File(logFile+".cmt");
        // Only a ".cmt" file triggers recovery; a ".tmp" alone means the commit point was never
        // reached.
        if (commitFile.exists()) {
            if (allowRecovery) {
                attemptRecovery(realise);
            } else {
                throw new RecoveryRequiredException();
            }
        }
        recoveryRequired=false;
        File tempLogFile=new File(logFile+".tmp");
        if (tempLogFile.exists()) {
            tempLogFile.delete();
        }
        
        /*
         * Delete leftover temporary files, numbered from 0, until one is missing.
         */
        int i=0;
        boolean foundOne=true;
        while (foundOne) {
            // These names are relative to the working directory, while tempName puts temp files
            // beside the original. The scan stops at the first missing number, so with 0, 1 and 3
            // present, 3 is left behind.
            SafeFile f=new SafeFile(tmpPrefix+(i++)+tmpSuffix);
            if (f.reallyExists()) {
                foundOne=true;
                releaseTemp(f);
            } else {
                foundOne=false;
            }
        }
    }
    
    static synchronized void involveFile(SafeRandomAccessFile raf) throws IOException {
        Transaction trans=currentTransaction();
        trans.involveFile(raf);
    }
    
    /**
     * Return the length of {@code file} as seen by the current transaction
     */
    static synchronized long length(SafeFile file) {
        return currentTransaction().getShadow().length(file);
    }

    /**
     * Make sure that we go to the actual file with operations carried out on its "mapped" name.
     */
    static synchronized SafeFile map(SafeFile file) {
        return currentTransaction().getShadow().map(file);
    }
    
    static synchronized void mapFile(SafeFile orig, SafeFile mapped) {
        currentTransaction().getShadow().mapFile(orig,mapped);
    }
    
    /**
     * Move a file in the context of a transaction
     */
    static synchronized void moveFile(SafeFile source,SafeFile dest) throws IOException {
        // The cached handle is synced and closed before the rename; otherwise the cache would keep
        // a handle keyed by the old name.
        RandomAccessFile raf=(RandomAccessFile)fileCache.get(source);
        if (raf!=null) {
            raf.getFD().sync();
            raf.close();
            fileCache.remove(source);
        }
        
        //a recovery meets moves that the failed run had made already, or had not yet made
        if (recoveryRequired && !source.reallyExists() && dest.reallyExists()) {
            return;
        }
        
        if (!source.reallyRenameTo(dest)) {
            throw new TransactionException("renameTo "+source+"=>"+dest+" failed");
        }
    }

    /**
     * Pop out a single transaction from the current threads' transaction stack
     */
    static synchronized Transaction popTransaction() {
        LinkedList list=(LinkedList)threads.get(Thread.currentThread());
        if ((list==null) || (list.size()==0)) {
            throw new TransactionException("No current transaction");
        } else {
            Transaction trans=(Transaction)list.getLast();
            list.removeLast();
            return trans;
        }
    }
    
    /**
     * Returns true if the operation succeeded, in which case, the operation will be carried out on commit.
     */
    static synchronized boolean queueOperation(FileOperation operation) throws IOException {
        Transaction trans=currentTransaction();
        // The operation is queued only if the shadow accepts it; a rejected operation is cleaned
        // up at once.
        boolean ok=operation.updateShadow(trans.getShadow());
        
        if (ok) {
            trans.queueOperation(operation);
        } else {
            operation.cleanup();
        }
        return ok;
    }
    
    /**
     * Delete a backup file
     */
    static synchronized void releaseBackup(SafeFile file) throws IOException {
        file.reallyDelete();
    }

    /**
     * Delete a temporary file
     */
    static synchronized void releaseTemp(SafeFile f) throws IOException {
        f.reallyDelete();
    }
    
    /**
     * Set the length of a file, using the cached handle if there is one
     */
    static synchronized void setLength(File file,long length)
            throws IOException {
        // A cached handle is reused so the length change goes through the same descriptor as
        // pending writes; otherwise a short-lived handle is opened and closed.
        RandomAccessFile raf=(RandomAccessFile)fileCache.get(file);
        if (raf==null) {
            RandomAccessFile rafTmp=new RandomAccessFile(file,"rw");
            rafTmp.setLength(length);
            rafTmp.close();
        } else {
            raf.setLength(length);
        }
    }
    
    /**
     * Create a temporary file for {@code orig} and register it with the current transaction.
     * Returns the new file.
     */
    static synchronized SafeFile tempFile(SafeFile orig) throws IOException {
        /*
         * The temporary file is placed in the same directory as the original file.
         */
        SafeFile temp=new SafeFile(tempName(tmpPrefix,tmpSuffix,orig));
        currentTransaction().addTemp(temp);
        return temp;
    }

    /**
     * @see #tempFile
     */
    static synchronized String tempName(String prefix,String suffix,File orig) {
        // Example: orig "/data/a.db", prefix "wrk__", suffix ".txf", counter 7 gives
        // "/data/wrk__7.txf". One counter serves both temp and backup names and grows on every
        // call.
        String parent=new File(orig.getAbsolutePath()).getParent();
        return parent+
                System.getProperty("file.separator")+
                prefix+
                (counter++)+
                suffix;
    }
    
    /**
     * Write a buffer to a file in the context of the transaction.
     *
     * @see FileOperation
     */
    static synchronized void writeData(SafeFile file,long orig,byte[] buffer)
            throws IOException {
        RandomAccessFile raf=getOpenFile(file);
        // Seeks only when needed, so consecutive writes at increasing offsets skip the seek.
        if (raf.getFilePointer()!=orig) {
            raf.seek(orig);
        }
        raf.write(buffer);
    }
}
