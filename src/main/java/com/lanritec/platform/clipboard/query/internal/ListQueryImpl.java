/*
 * Holds a PropertyQueryExecutor built from the operations and parameters and hands the clipboard
 * page to it on each resolve. One class serves both scalar-list and page-list queries, and the two
 * factories differ only in the query type text given to the executor. Index errors and missing
 * properties are logged with the executor's message and thrown again unchanged. Any other
 * Throwable, Errors included, is wrapped in a RuntimeException carrying that message and is not
 * logged here.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.PageListQuery;
import com.lanritec.platform.clipboard.query.ScalarListQuery;

import java.util.List;

/**
 * Public list query (a scalar list or a page list): the query's last step is the list property
 * itself, which it resolves to; index and missing-property failures are logged and rethrown, all
 * other failures wrapped, as PropertyQueryImpl does.
 */
public class ListQueryImpl implements ScalarListQuery, PageListQuery {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	public static final LogHelper oLog = new LogHelper(ListQueryImpl.class);

	private final PropertyQueryExecutor executor;

	/**
	 * The constructor is private, so these factories are the only way to create instances; each
	 * returns the instance typed as the interface asked for.
	 */
	public static ScalarListQuery createScalarList(List<Operation> operations, List<Object> parameters,
			PropertyReferencePool.StaticI referencePool, boolean allowMissingPropertyException, boolean ifPresent) {
		return new ListQueryImpl(operations, parameters, referencePool, allowMissingPropertyException, ifPresent, "ScalarList");
	}

	public static PageListQuery createPageList(List<Operation> operations, List<Object> parameters,
			PropertyReferencePool.StaticI referencePool, boolean allowMissingPropertyException, boolean ifPresent) {
		return new ListQueryImpl(operations, parameters, referencePool, allowMissingPropertyException, ifPresent, "PageList");
	}

	private ListQueryImpl(List<Operation> operations, List<Object> parameters,
			PropertyReferencePool.StaticI referencePool, boolean allowMissingPropertyException, boolean ifPresent,
			String queryType) {
		executor = new PropertyQueryExecutor(operations, parameters, referencePool, allowMissingPropertyException, ifPresent, queryType);
	}

	/**
	 * Returns whatever the executor reports for its operations; this class adds nothing.
	 */
	public boolean isAtomicQuery() {
		return executor.isAtomicOperation();
	}

	/**
	 * The public API is passed on to the executor as null.
	 */
	@Override
	public ClipboardProperty resolve(ClipboardPage clipboardPage, Object... params) {
		return resolve(null, clipboardPage, params);
	}

	@Override
	public ClipboardProperty resolve(PublicAPI publicAPI, ClipboardPage clipboardPage, Object... params) {
		try {
			return executor.execute(publicAPI, clipboardPage, params);
		} catch (IndexOutOfBoundsException | MissingPropertyException e) {
			oLog.error(executor.getErrorMessage(clipboardPage, params), e);
			throw e;
		} catch (Throwable throwable) {
			throw new RuntimeException(executor.getErrorMessage(clipboardPage, params), throwable);
		}
	}
}
