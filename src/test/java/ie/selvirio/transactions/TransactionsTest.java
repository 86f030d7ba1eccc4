/*
 * Has one test per operation: create, replace, overwrite, append, read, delete, rename, nesting,
 * and end. Most tests run the same work twice, aborting first and then committing, and read the
 * result with java.nio outside the library to show disk changes only on commit. The static helpers
 * are shared with RecoveryTest and RefusalsTest. Init runs once per class, and each test's open
 * transactions are aborted afterwards.
 */
package ie.selvirio.transactions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test per job, through the public API as a caller uses it, checking the bytes on disk. */
public class TransactionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void init() throws Exception {
        // Called once, since the library's state is static and survives between tests.
        Transactions.init(false, false);
    }

    /** A failed test leaves no transaction open for the next. */
    @After
    public void abortLeftovers() throws Exception {
        // Repeats until none is open, clearing nested transactions one abort at a time.
        while (Transactions.hasTransaction()) {
            Transactions.currentTransaction().abort();
        }
    }

    /**
     * Null content leaves the file absent; otherwise the bytes are written straight to disk,
     * outside any transaction.
     */
    static SafeFile file(TemporaryFolder tmp, String name, String content) throws Exception {
        SafeFile f = new SafeFile(tmp.getRoot().getPath(), name);
        if (content != null) {
            Files.write(f.toPath(), content.getBytes("UTF-8"));
        }
        return f;
    }

    /**
     * Reads through java.nio, bypassing the library, so it sees what is really on disk.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Needs an open transaction; append false replaces the content.
     */
    static void write(SafeFile f, boolean append, String text) throws Exception {
        SafeFileOutputStream out = new SafeFileOutputStream(f, append);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * File.list gives no fixed order, so the names are sorted before comparing; an empty folder
     * gives an empty array.
     */
    private String[] names() {
        String[] names = tmp.getRoot().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void createsANewFileOnlyOnCommit() throws Exception {
        SafeFile f = file(tmp, "new.txt", null);
        // Round 0 aborts the writes and round 1 commits the same writes.
        for (int i = 0; i < 2; i++) {
            Transaction trans = Transactions.beginTransaction();
            SafeFileOutputStream out = new SafeFileOutputStream(f);
            out.write("ab".getBytes("UTF-8"));
            out.write("cd".getBytes("UTF-8"));
            out.write('e');
            // Inside the transaction the file already shows 2+2+1 = 5 bytes, yet after the abort
            // the folder is empty.
            assertTrue(f.exists());
            assertEquals(5, f.length());
            out.close();
            out.close(); // a second close does nothing
            if (i == 0) {
                trans.abort();
                assertArrayEquals(new String[0], names());
            } else {
                trans.commit();
            }
        }
        // Only the target remains; nothing else is left in the folder.
        assertArrayEquals(new String[] {"new.txt"}, names());
        assertEquals("abcde", read(f));
    }

    @Test
    public void replacesAnExistingFileOnlyOnCommit() throws Exception {
        SafeFile f = file(tmp, "r.txt", "old content");
        Transaction trans = Transactions.beginTransaction();
        write(f, false, "new");
        trans.abort();
        assertEquals("old content", read(f));

        trans = Transactions.beginTransaction();
        // The second non-append write truncates, so the result is "new"; an in-place overwrite of
        // "newer" would have left "newer".
        assertTrue(f.delete());
        write(f, false, "newer");
        write(f, false, "new");
        trans.commit();
        assertEquals("new", read(f));
        assertArrayEquals(new String[] {"r.txt"}, names());
    }

    @Test
    public void overwritesInsideAFileOnlyOnCommit() throws Exception {
        SafeFile f = file(tmp, "o.txt", "abcdef");
        for (int i = 0; i < 2; i++) {
            Transaction trans = Transactions.beginTransaction();
            SafeRandomAccessFile raf = SafeRandomAccessFile.getInstance(f, "rw");
            // Seeking to 2 and writing two bytes replaces 'c' and 'd': "ab" + "XY" + "ef".
            raf.seek(2);
            raf.write("XY".getBytes("UTF-8"));
            raf.close();
            if (i == 0) {
                trans.abort();
                assertEquals("abcdef", read(f));
            } else {
                trans.commit();
            }
        }
        assertEquals("abXYef", read(f));
    }

    @Test
    public void appendsOneWriteAfterAnother() throws Exception {
        SafeFile log = file(tmp, "log.txt", "abc"), s = file(tmp, "s.txt", "abc1234");
        Transaction trans = Transactions.beginTransaction();
        SafeFileOutputStream out = new SafeFileOutputStream(log, true);
        out.write("12".getBytes("UTF-8"));
        out.write("34".getBytes("UTF-8"));
        out.write('5');
        out.write('6');
        out.close();
        SafeRandomAccessFile raf = SafeRandomAccessFile.getInstance(s, "rw");
        // Offset 5 follows "abc12"; the five bytes written run past the old 7-byte end, growing
        // the file to 10 bytes: "abc12XYZW!".
        raf.seek(5);
        raf.write("XYZW".getBytes("UTF-8"));
        raf.write("!".getBytes("UTF-8"));
        raf.close();
        trans.commit();
        // "abc" + "12" + "34" + "5" + "6": array writes and single-byte writes land in order.
        assertEquals("abc123456", read(log));
        assertEquals("abc12XYZW!", read(s));

        trans = Transactions.beginTransaction();
        write(log, true, "more");
        // The aborted append is dropped and the first commit's content stays.
        trans.abort();
        assertEquals("abc123456", read(log));
    }

    @Test
    public void readsWhereTheFilePointerIs() throws Exception {
        SafeFile g = file(tmp, "g.txt", "hello world");
        Transaction trans = Transactions.beginTransaction();
        SafeRandomAccessFile raf = SafeRandomAccessFile.getInstance(g, "rw");
        raf.seek(6);
        // Index 6 of "hello world" is 'w'; the pointer moves to 7.
        assertEquals('w', raf.read());
        assertEquals(7, raf.getFilePointer());
        byte[] buffer = new byte[3];
        raf.readFully(buffer);
        // Fills all three bytes from offset 7.
        assertEquals("orl", new String(buffer, "UTF-8"));
        raf.seek(1);
        // readChar joins two bytes high byte first: 'e' at offset 1, then 'l' at 2.
        assertEquals(('e' << 8) | 'l', raf.readChar());
        raf.close();

        // A new stream starts at offset 0, whatever the random-access pointer was.
        SafeFileInputStream in = new SafeFileInputStream(g);
        assertEquals('h', in.read());
        in.mark(10);
        assertEquals('e', in.read());
        in.read();
        // Goes back to just after 'h', so 'e' is read again.
        in.reset();
        assertEquals('e', in.read());
        // 11 bytes minus the 2 consumed leaves 9.
        assertEquals(9, in.available());
        in.close();
        trans.commit();
        // Reads alone leave the file unchanged after commit.
        assertEquals("hello world", read(g));
    }

    @Test
    public void deletesAFileOnlyOnCommit() throws Exception {
        SafeFile f = file(tmp, "d.txt", "keep");
        Transaction trans = Transactions.beginTransaction();
        // Inside the transaction the file looks deleted, but the abort restores it.
        assertTrue(f.delete());
        assertFalse(f.exists());
        trans.abort();
        assertEquals("keep", read(f));

        trans = Transactions.beginTransaction();
        assertTrue(f.delete());
        trans.commit();
        assertArrayEquals(new String[0], names());
    }

    @Test
    public void renamesOnlyOnCommit() throws Exception {
        SafeFile r1 = file(tmp, "r1.txt", "content"), r2 = file(tmp, "r2.txt", null);
        for (int i = 0; i < 2; i++) {
            Transaction trans = Transactions.beginTransaction();
            // Takes a plain File as the target; within the transaction r1 is gone and r2 exists.
            assertTrue(r1.renameTo(new File(r2.getPath())));
            assertFalse(r1.exists());
            assertTrue(r2.exists());
            if (i == 0) {
                trans.abort();
                assertArrayEquals(new String[] {"r1.txt"}, names());
                assertEquals("content", read(r1));
            } else {
                trans.commit();
            }
        }
        assertArrayEquals(new String[] {"r2.txt"}, names());
        assertEquals("content", read(r2));
    }

    @Test
    public void nestedTransactionsFoldIntoTheirParent() throws Exception {
        SafeFile a = file(tmp, "a.txt", null), b = file(tmp, "b.txt", null), c = file(tmp, "c.txt", null);
        Transaction outer = Transactions.beginTransaction();
        write(a, false, "A");
        Transaction child = Transactions.beginTransaction();
        write(b, false, "B");
        child.commit();
        // A committed child only folds into the outer transaction: b is absent on disk yet visible
        // through SafeFile below, while the aborted child drops only c.
        assertFalse(new File(b.getPath()).exists());
        child = Transactions.beginTransaction();
        write(c, false, "C");
        child.abort();
        assertTrue(b.exists());
        assertFalse(c.exists());
        outer.commit();
        assertFalse(Transactions.hasTransaction());
        assertEquals("A", read(a));
        assertEquals("B", read(b));
        // c never reaches disk, since its child was aborted.
        assertArrayEquals(new String[] {"a.txt", "b.txt"}, names());
    }

    @Test
    public void endCommitsOnlyWhenToldAndFlushesFirst() throws Exception {
        SafeFile w = file(tmp, "w.txt", null), s = file(tmp, "s.txt", null);
        Transaction trans = Transactions.beginTransaction();
        // Makes end() commit; the second transaction below omits it, and its work is dropped.
        trans.shouldCommit(true);
        Writer writer = new OutputStreamWriter(new SafeFileOutputStream(w), "UTF-8");
        // The writer is registered for flushing but never closed; end() flushes it, so the encoded
        // text reaches the file before commit.
        trans.autoFlush(writer);
        writer.write("written");
        // Eight bytes sit in the buffer's memory until the flush that end() performs.
        OutputStream stream = new BufferedOutputStream(new SafeFileOutputStream(s));
        trans.autoFlush(stream);
        stream.write("streamed".getBytes("UTF-8"));
        trans.end();
        assertEquals("written", read(w));
        assertEquals("streamed", read(s));

        trans = Transactions.beginTransaction();
        write(file(tmp, "x.txt", null), false, "never");
        trans.end();
        // Without shouldCommit, end() leaves x.txt off disk.
        assertArrayEquals(new String[] {"s.txt", "w.txt"}, names());
    }
}
