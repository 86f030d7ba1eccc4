/*
 * Exercises start-up and the commit log. A commit that fails after some of its changes reached
 * disk leaves the log in the working directory. Init then refuses to start until recovery is
 * requested, and recovery either applies or undoes the logged transaction. The test also checks
 * that commit is refused when the log cannot be written, and that init deletes stray temp files.
 */
package ie.selvirio.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Start-up: the log and leftover temp files live in the working directory (target/test-run). */
public class RecoveryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A relative path, so it resolves against the working directory where the library keeps its
     * log.
     */
    private final File log = new File("_txn_.cmt");

    /** A failed test leaves no log to stop the next. */
    @After
    public void removeLog() {
        // Does not throw when there is no log, so it is harmless after a passing test.
        log.delete();
    }

    @Test
    public void recoversACommitThatFailedPastItsCommitPoint() throws Exception {
        Transactions.init(false, false);
        // Runs the same failure twice: round true recovers by applying the logged changes, round
        // false by undoing them.
        for (boolean realise : new boolean[] {true, false}) {
            // Recreated each round, so the second round starts again from "abcdef" and "D".
            SafeFile c = TransactionsTest.file(tmp, "c.txt", "abcdef"), d = TransactionsTest.file(tmp, "d.txt", "D");
            SafeFile before = TransactionsTest.file(tmp, realise + "-before.txt", null), after = TransactionsTest.file(tmp, realise + "-after.txt", null);
            Transaction trans = Transactions.beginTransaction();
            TransactionsTest.write(before, false, "B");
            SafeRandomAccessFile raf = SafeRandomAccessFile.getInstance(c, "rw");
            raf.seek(2);
            raf.write("XY".getBytes("UTF-8"));
            raf.close();
            TransactionsTest.write(d, true, "more");
            TransactionsTest.write(after, false, "A");
            // Swapping d for a directory makes the append to d fail during commit, after c's
            // overwrite is already on disk (asserted below).
            Files.delete(d.toPath());
            Files.createDirectory(d.toPath());
            // Fails with RecoveryRequiredException rather than TransactionException, and the log
            // stays behind.
            assertThrows(RecoveryRequiredException.class, () -> trans.commit());
            assertTrue(log.exists());
            assertEquals("abXYef", TransactionsTest.read(c));
            // Restores d as a plain file so recovery can reach it.
            Files.delete(d.toPath());
            Files.write(d.toPath(), "D".getBytes("UTF-8"));

            // With the log present, init without recovery refuses to start.
            assertThrows(RecoveryRequiredException.class, () -> Transactions.init(false, false));
            // Recovery is all or nothing: applying gives "abXYef", "Dmore" and both new files;
            // undoing gives "abcdef", "D" and neither new file, even though c had already changed
            // on disk.
            Transactions.init(true, realise);
            assertEquals(realise ? "abXYef" : "abcdef", TransactionsTest.read(c));
            assertEquals(realise ? "Dmore" : "D", TransactionsTest.read(d));
            assertEquals(realise, before.reallyExists());
            assertEquals(realise, after.reallyExists());
            assertFalse(log.exists());
            assertFalse(Transactions.hasTransaction());
        }
        // A directory at the log path stops the log from being written, so commit fails with a
        // plain TransactionException and c keeps "abcdef".
        Files.createDirectory(log.toPath());
        SafeFile c = TransactionsTest.file(tmp, "c.txt", "abcdef");
        Transaction refused = Transactions.beginTransaction();
        TransactionsTest.write(c, true, "!");
        assertThrows(TransactionException.class, () -> refused.commit());
        assertEquals("abcdef", TransactionsTest.read(c));
        // Clears the path so the commit below can write its log.
        Files.delete(log.toPath());

        // Shows that transactions work again after the refused commit.
        SafeFile after = TransactionsTest.file(tmp, "after.txt", null);
        Transaction trans = Transactions.beginTransaction();
        TransactionsTest.write(after, false, "after");
        trans.commit();
        assertEquals("after", TransactionsTest.read(after));
    }

    @Test
    public void removesTempFilesLeftByARunThatDied() throws Exception {
        // Files with these names in the working directory are ones init deletes as leftovers.
        File[] leftovers = {new File("wrk__0.txf"), new File("wrk__1.txf")};
        for (File leftover : leftovers) {
            Files.write(leftover.toPath(), "stale stale stale".getBytes("UTF-8"));
        }
        Transactions.init(false, false);
        for (File leftover : leftovers) {
            assertFalse(leftover.exists());
        }
    }
}
