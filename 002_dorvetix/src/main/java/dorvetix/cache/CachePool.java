package dorvetix.cache;

import java.util.Hashtable;

/**
 * Caches of objects read from files, keyed by file path.
 */
public class CachePool
{
	/**
	 * Public address book: key address.xml path, value AddressList.
	 */
	public static CacheManager m_cmPublicAddrBook = new CacheManager();

	/**
	 * Domain list: key domains.xml path, value DomainList.
	 */
	public static CacheManager m_cmDomainList = new CacheManager();

	/**
	 * Each entry keeps the file time it was stored with. It stays valid as long as that time is
	 * not older than the file's modification time, so pushing the time ahead (as AddressList.save
	 * does while it rewrites the file) keeps the cached object in use.
	 */
	public static class CacheManager
	{
		/**
		 * Hashtable synchronizes each single call.
		 */
		private Hashtable m_htEntry = new Hashtable();

		private static class Entry
		{
			long m_lTime;
			Object m_obj;
		}

		/**
		 * Returns the cached object, or null when there is none or the file is newer.
		 */
		public Object getCacheObj(String key, long fileModTime)
		{
			Entry e = (Entry) m_htEntry.get(key);
			// An equal time is still a hit: stored 5000 with the file at 5000 is a hit, with the
			// file at 5001 a miss. A stale entry is not removed.
			if (e == null || e.m_lTime < fileModTime)
				return null;
			return e.m_obj;
		}

		public void setCacheObj(String key, long time, Object obj)
		{
			Entry e = new Entry();
			e.m_lTime = time;
			e.m_obj = obj;
			// Replaces any entry already stored under key.
			m_htEntry.put(key, e);
		}

		public void removeCacheObj(String key)
		{
			m_htEntry.remove(key);
		}

		/**
		 * Changes the time of an existing entry; does nothing when key is not cached.
		 */
		public void setLastTime(String key, long time)
		{
			Entry e = (Entry) m_htEntry.get(key);
			// Only an existing entry gets the new time; nothing is created.
			if (e != null)
				e.m_lTime = time;
		}
	}
}
