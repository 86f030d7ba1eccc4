/*
 * Unchecked error for unsupported operations and internal failures in transactional file handling.
 */
package ie.selvirio.transactions;

public class TransactionException extends RuntimeException
{
	TransactionException (String msg)
	{
		super (msg);
	}
}
