/*
 * Checks what the library rejects: starting a transaction before init, SafeFile calls outside a
 * transaction, making directories, changing a length, opening a directory for random access, and
 * opening a missing file. The final abort shows none of it touched the file.
 */
package ie.selvirio.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What the library refuses; in a JVM of its own, since it starts before init. */
public class RefusalsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesWhatItDoesNotSupport() throws Exception {
        // Nothing has called init yet in this JVM, so beginning a transaction is refused.
        assertThrows(RecoveryRequiredException.class, () -> Transactions.beginTransaction());
        Transactions.init(false, false);
        final SafeFile f = TransactionsTest.file(tmp, "f.txt", "abc");
        // The file is on disk, but exists() is still refused because no transaction is open.
        assertThrows(TransactionException.class, () -> f.exists());

        Transaction trans = Transactions.beginTransaction();
        // Both mkdir and mkdirs throw rather than returning false.
        assertThrows(TransactionException.class, () -> new SafeFile(tmp.getRoot().getPath(), "dir").mkdir());
        assertThrows(TransactionException.class, () -> new SafeFile(tmp.getRoot().getPath(), "dir/sub").mkdirs());
        final SafeRandomAccessFile raf = SafeRandomAccessFile.getInstance(f, "rw");
        assertThrows(TransactionException.class, () -> raf.setLength(1));
        // A directory is refused with a plain IOException whose message ends in "is a directory".
        IOException e = assertThrows(IOException.class,
                () -> SafeRandomAccessFile.getInstance(new SafeFile(tmp.getRoot().getPath()), "rw"));
        assertTrue(e.getMessage().endsWith("is a directory"));
        // A missing file gives FileNotFoundException, not TransactionException.
        assertThrows(FileNotFoundException.class, () -> new SafeFileInputStream(new SafeFile(tmp.getRoot().getPath(), "missing")));
        trans.abort();
        assertEquals("abc", TransactionsTest.read(f));
    }
}
