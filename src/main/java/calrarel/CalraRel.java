/*
 * Records each distinct owner name passed to it in a static list, then hands the opening and
 * deleting of record stores straight to RecordStore; classLoaded is also called directly from
 * static initializers.
 */
package calrarel;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the names of the classes that have been loaded and opens the host's record stores for
 * them.
 */
public class CalraRel
{
	private static Vector loaded = new Vector();

	public static void classLoaded(String name)
	{
		// Vector.contains compares with equals, so each name is kept once however often it is
		// reported.
		if (!loaded.contains(name))
			loaded.addElement(name);
	}

	public static RecordStore openRecordStore(String storeName, boolean create, String owner)
			throws RecordStoreException
	{
		// The owner is recorded before the store call, so it stays recorded even if opening
		// throws.
		classLoaded(owner);
		return RecordStore.openRecordStore(storeName, create);
	}

	public static void deleteRecordStore(String storeName, String owner)
			throws RecordStoreException
	{
		classLoaded(owner);
		RecordStore.deleteRecordStore(storeName);
	}
}
