/*
 * Takes a file path and one or more words from the command line, appends each word and a newline
 * to the file in one committed transaction, then copies the file's bytes to standard output in a
 * second transaction.
 */
import ie.selvirio.transactions.SafeFile;
import ie.selvirio.transactions.SafeFileInputStream;
import ie.selvirio.transactions.SafeFileOutputStream;
import ie.selvirio.transactions.Transaction;
import ie.selvirio.transactions.Transactions;

/** Appends each word given as a line to a file in one transaction, then reads the file back in another. */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -cp target/classes example/Example.java FILE WORD...");
            System.exit(1);
        }
        // Must come before any transaction; with these arguments, RecoveryTest shows start-up
        // applies a commit left in the log instead of refusing.
        Transactions.init(true, true);
        SafeFile file = new SafeFile(args[0]);

        Transaction trans = Transactions.beginTransaction();
        SafeFileOutputStream out = new SafeFileOutputStream(file, true);
        for (int i = 1; i < args.length; i++) {
            out.write((args[i] + "\n").getBytes("UTF-8"));
        }
        // Closed before commit, the order every test keeps.
        out.close();
        trans.commit();

        // Even reading goes through a transaction, since SafeFile calls outside one throw
        // TransactionException.
        trans = Transactions.beginTransaction();
        SafeFileInputStream in = new SafeFileInputStream(file);
        int c;
        while ((c = in.read()) != -1) {
            System.out.write(c);
        }
        System.out.flush();
        in.close();
        trans.commit();
    }
}
