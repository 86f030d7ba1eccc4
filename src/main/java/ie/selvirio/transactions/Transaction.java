package ie.selvirio.transactions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A transaction is itself a FileOperation. A nested one is queued in its parent, so the parent's
 * redo, undo and cleanup run its operations in place.
 */
public class Transaction extends FileOperation  {
	private boolean finished, shouldCommit;
	private Transaction parent;
	private LinkedList queuedOps;
	private HashSet involvedFiles, temps;
	private ShadowFileSystem shadow; //the shadow filesystem
	private int id;
	/**
	 * Transient, so null after deserialization; flush and tidyOpenFiles then return early.
	 */
	private transient HashSet autoFlushWriters, autoFlushStreams; //all writers that must be flushed before commit or abort
	private transient HashSet openFiles; //files opened as a part of this transaction
	private transient HashSet myFiles;

	Transaction(int id, Transaction parent) {
		this.id = id;
		this.parent = parent;
		finished = false;
		shouldCommit = false;
		queuedOps = new LinkedList();
		involvedFiles = new HashSet();
		openFiles = new HashSet();
		myFiles = new HashSet();
		temps = new HashSet();
		autoFlushWriters = new HashSet();
		autoFlushStreams = new HashSet();
		if (parent != null) {
			// Nested transactions share the parent's shadow, so the parent sees their changes at
			// once.
			shadow = parent.shadow;
			parent.queueOperation(this);
			// Copies the parent's auto-flush targets. Ones added later to this child are not
			// passed up.
			autoFlushWriters.addAll(parent.autoFlushWriters);
			autoFlushStreams.addAll(parent.autoFlushStreams);
		} else {
			shadow = new ShadowFileSystem();
		}
	}



	public void abort()
		throws IOException, RecoveryRequiredException {
		//before we abort, we must flush any in-memory structures created
		//as a part of this transaction
		flush();
		// Closing open files queues their close and rename operations before the transaction is
		// marked finished.
		tidyOpenFiles();
		finished = true;
		// Reverts this transaction's shadow changes, newest first.
		restoreShadow(shadow);
		if (parent != null)
			parent.notifyAborted(this);
		Transactions.abort(this);
	}



	/**
	 * Temp files are released when the transaction cleans up.
	 *
	 * @param  f  the temp file
	 */
	void addTemp(SafeFile f) {
		temps.add(f);
	}



	/**
	 * Ensure that the given OutputStream is flushed before commit or abort
	 *
	 * @param  o  The OutputStream to be flushed.
	 */
	public synchronized void autoFlush(OutputStream o) {
		autoFlushStreams.add(o);
	}



	/**
	 * Ensure that the given Writer is flushed before commit or abort.
	 *
	 * @param  w  The Writer to be flushed.
	 */
	public synchronized void autoFlush(Writer w) {
		autoFlushWriters.add(w);
	}



	void cleanup()
		throws IOException {
		// Releases backups held by deletes and nested transactions first, then the temp files.
		Iterator itOps = queuedOps.iterator();
		while (itOps.hasNext()) {
			FileOperation op = (FileOperation) itOps.next();
			op.cleanup();
		}
		Iterator itFile = temps.iterator();
		while (itFile.hasNext()) {
			SafeFile tmpf = (SafeFile) itFile.next();
			Transactions.releaseTemp(tmpf);
		}
	}
	

	//called from SafeRandomAccessFile.close(). the file will have been closed prior
	//to this. we take it off the open files list
	void closeFile(SafeRandomAccessFile f)
	{
	  if (openFiles.contains(f))
	      openFiles.remove(f);
	}


	public void commit() throws IOException, RecoveryRequiredException {
		//before we commit, we must flush any in-memory structures created
		//as a part of this transaction
		flush();
		tidyOpenFiles();
		finished = true;
		Transactions.commit(this);
	}



	public void end()
		throws IOException, RecoveryRequiredException {
		// Aborts unless shouldCommit(true) was called.
		if (shouldCommit)
			commit();
		else
			abort();
	}


	public void flush() throws IOException {
		if (autoFlushWriters != null) {
			Iterator itWriters = autoFlushWriters.iterator();
			while (itWriters.hasNext()) {
				Writer w = (Writer) itWriters.next();
				w.flush();
			}
		} else {
			return;
		}

		// Streams are flushed after writers, so a writer over a stream has pushed its data into it
		// first.
		Iterator itStreams = autoFlushStreams.iterator();
		while (itStreams.hasNext()) {
			OutputStream o = (OutputStream) itStreams.next();
			o.flush();
		}
	}



	public int getId() {
		return id;
	}



	HashSet getInvolvedFiles() {
		return involvedFiles;
	}



	ShadowFileSystem getShadow() {
		return shadow;
	}



	void involveFile(SafeRandomAccessFile f)
		throws IOException {
		
		// Each handle is recorded once, with its state at its first write. A different handle on
		// the same file gets its own entry.
		if (!myFiles.contains(f)) {
			involvedFiles.add(new InvolvedFile(f));
			myFiles.add (f);
		}
		
			
	}



	boolean isNested() {
		if (parent == null)
			return false;
		return true;
	}



	/**
	 * If a sub-transaction aborts, we want to remove it and all its queued
	 * operations from its parent
	 *
	 * @param  t  the aborted sub-transaction
	 */
	void notifyAborted(Transaction t) {
		// Transaction does not override equals, so this removes by identity.
		queuedOps.remove(t);
	}



	/**
	 * Records a file opened as a part of this transaction.
	 */
	void openFile(SafeRandomAccessFile f) {
		openFiles.add(f);
	}



	void queueOperation(FileOperation op) {
		queuedOps.addLast(op);
	}



	void redo()
		throws IOException, RecoveryRequiredException {
		Iterator it = queuedOps.iterator();
		while (it.hasNext()) {
			FileOperation op = (FileOperation) it.next();
			op.redo();
		}
	}



	void restoreShadow(ShadowFileSystem shadowSys) {
		// Reverse order, so later changes are reverted first.
		ListIterator it = queuedOps.listIterator(queuedOps.size());
		while (it.hasPrevious()) {
			FileOperation op = (FileOperation) it.previous();
			op.restoreShadow(shadowSys);
		}
	}


	//set the properties of the transaction as to whether to commit or not.
	//default is to abort
	public void shouldCommit(boolean should) {
		shouldCommit = should;
	}



	void tidyOpenFiles()
		throws IOException {
		if (openFiles == null)
			return;
		Iterator it = openFiles.iterator();
		while (it.hasNext()) {
			SafeRandomAccessFile f = (SafeRandomAccessFile) it.next();
			// Removed before close, because close calls closeFile, which would otherwise change
			// the set during iteration.
			it.remove();
			f.close();
		}
	}



	public String toString() {
		return "[TXN ID=" + id + ": shadow=" + shadow + ",involved=" + involvedFiles + ",still open=" + openFiles + ",shouldCommit=" + shouldCommit + ",finished=" + finished + ",queuedOps=" + queuedOps + "," + (parent != null ? "parent id=" + parent.id : "") + "]";
	}



	void undo()
		throws IOException, RecoveryRequiredException {
		// Every operation is undone before lengths are restored, so overwrites are reversed before
		// files are truncated.
		ListIterator it = queuedOps.listIterator(queuedOps.size());
		while (it.hasPrevious()) {
			FileOperation op = (FileOperation) it.previous();
			op.undo();
		}
		Iterator fit = involvedFiles.iterator();
		while (fit.hasNext()) {
			InvolvedFile file = (InvolvedFile) fit.next();
			file.restore();
		}
	}



	boolean updateShadow(ShadowFileSystem shadowSys) {
		Iterator it = queuedOps.iterator();
		while (it.hasNext()) {
			FileOperation op = (FileOperation) it.next();
			// Stops at the first failure; earlier operations stay applied to the shadow.
			if (!op.updateShadow(shadowSys))
				return false;
		}
		return true;
	}
}
