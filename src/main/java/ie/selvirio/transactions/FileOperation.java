/*
 * Common contract for queued transaction steps: redo and undo act on disk, updateShadow and
 * restoreShadow act on the shadow view, and cleanup releases held resources.
 */
package ie.selvirio.transactions;

import java.io.IOException;
import java.io.Serializable;

abstract class FileOperation implements Serializable
{
	abstract void cleanup () throws IOException;
	abstract void redo () throws IOException, RecoveryRequiredException;
	abstract void restoreShadow (ShadowFileSystem shadowSys);
	abstract void undo () throws IOException, RecoveryRequiredException;
	abstract boolean updateShadow (ShadowFileSystem shadowSys);
}
