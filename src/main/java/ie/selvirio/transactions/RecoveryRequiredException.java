/*
 * Checked exception signalling that a transaction left at its commit point needs recovery.
 */
package ie.selvirio.transactions;

public class RecoveryRequiredException extends Exception
{
	RecoveryRequiredException ()
	{
		super ("a transaction remains at commit point, and may be redone");
	}
	
	RecoveryRequiredException (String msg)
	{
		super (msg);
	}
}
