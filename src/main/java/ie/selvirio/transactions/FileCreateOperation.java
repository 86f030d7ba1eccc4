/*
 * Marks a new file as existing in the shadow view. Undo deletes the real file, restoreShadow marks
 * it deleted again, and redo does nothing.
 */
package ie.selvirio.transactions;

import java.io.IOException;

class FileCreateOperation extends FileOperation  {
	private SafeFile f;
	
	FileCreateOperation(SafeFile f) {
		this.f = f;
	}



	void cleanup() {
	}



	void redo() {
	}



	void restoreShadow(ShadowFileSystem shadowSys) {
		shadowSys.uncreateFile(f);
	}



	public String toString() {
		return new StringBuffer("[CREATE:").append(f).append("]").toString();
	}



	void undo() throws IOException {
		Transactions.deleteFile(f);
	}



	boolean updateShadow(ShadowFileSystem shadowSys) {
		return shadowSys.createFile(f);
	}
}
