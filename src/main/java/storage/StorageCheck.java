/*
 * Answers one yes/no question about the state of external storage.
 */
package storage;

import android.content.Context;
import android.os.Environment;

/**
 * Whether the shared external storage can hold osmdroid's tile cache.
 */
public class StorageCheck
{
	/**
	 * True when the shared external storage is mounted for reading and writing.
	 */
	public boolean isReady(Context ctx)
	{
		// A read-only mount, a removed card or a card shared over USB all give false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
