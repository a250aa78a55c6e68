/*
 * Keeps, for each statement text and parameter map, a list of driver paging states where index i
 * holds the state recorded when page i+1 began, so a later query can resume at a page without
 * stepping through the earlier ones. The loading cache creates an empty list on first lookup,
 * evicts keys once more than 50 are held, and drops a list 500 seconds after it was created.
 * Callers append states in page order through addPagingState and read them back by 1-based page
 * number.
 */
package com.lanritec.belvarex.data.internal.store.cassandra;

import com.datastax.driver.core.PagingState;
import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Cassandra relies on a PagingState object in order to retrieve specific result pages. This means that
 * the pages of a result set must be retrieved sequentially.
 *
 * This cache keeps the paging state for every retrieved result page, keyed by statement and parameters.
 *
 */
public class CassandraPagingCache
{
	private static final int EXPIRATION_TIME = 500;
	private static final int MAX_CACHE_SIZE = 50;

	/**
	 * Hash and equality use both the statement and the parameter map, so the same statement with
	 * different bound values gets its own list; a map must not change after it has been used in a
	 * key, or its entry can no longer be found.
	 */
	private static class PagingKey
	{
		private String stmt;
		private Map<Integer, Object> params;

		PagingKey(String stmt, Map<Integer, Object> params)
		{
			this.stmt = stmt;
			this.params = params;
		}

		public String getStatement()
		{
			return stmt;
		}

		public Map<Integer, Object> getParams()
		{
			return params;
		}

		@Override
		public int hashCode()
		{
			return Objects.hashCode(stmt, params);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == null || !(obj instanceof PagingKey))
				return false;

			PagingKey other = (PagingKey) obj;
			return stmt.equals(other.stmt) && params.equals(other.params);
		}
	}

	private static CassandraPagingCache _instance;

	public static CassandraPagingCache getInstance()
	{
		if (_instance == null)
		{
			_instance = new CassandraPagingCache();
		}

		return _instance;
	}

	private CassandraPagingCache()
	{
		// Expiry counts from when the list was loaded, not from later appends, because appends
		// change the list in place without writing to the cache.
		cache = CacheBuilder.newBuilder()
				.expireAfterWrite(EXPIRATION_TIME, TimeUnit.SECONDS)
				.maximumSize(MAX_CACHE_SIZE)
				.build(new CacheLoader<PagingKey, List<PagingState>>()
				{
					@Override
					public List<PagingState> load(PagingKey key) throws Exception
					{
						return new ArrayList<>();
					}
				});
	}

	private LoadingCache<PagingKey, List<PagingState>> cache;

	public List<PagingState> getPagingStates(String stmt, Map<Integer, Object> params)
	{
		try
		{
			return cache.get(new PagingKey(stmt, params));
		}
		catch (ExecutionException e)
		{
			return null;
		}
	}

	public PagingState getPagingState(int pageId, String stmt, Map<Integer, Object> params)
	{
		List<PagingState> pagingStates = getPagingStates(stmt, params);
		if (pagingStates == null)
		{
			return null;
		}

		// Page numbers are 1-based, so page 3 reads index 2; a page not yet recorded makes the
		// list throw IndexOutOfBoundsException.
		return pagingStates.get(pageId - 1);
	}

	public synchronized void addPagingState(int pageId, PagingState pagingState, String stmt, Map<Integer, Object> params)
	{
		List<PagingState> pagingStates = getPagingStates(stmt, params);
		// A state is appended only when it is for the next page, so the list stays gap-free: with
		// 2 states stored, pageId 3 is added, while 2 (already recorded) or 5 (a gap) is ignored.
		if (pagingStates.size() == pageId - 1)
		{
			pagingStates.add(pagingState);
		}
	}
}
