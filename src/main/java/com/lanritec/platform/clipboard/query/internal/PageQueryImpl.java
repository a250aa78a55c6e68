/*
 * Entry point for page queries: the static factory wraps a PageQueryExecutor, and each resolve
 * delegates to it while handling failures. Lookup failures are logged with the executor's message
 * and rethrown; all other throwables are wrapped. The two-argument resolve passes a null API, so a
 * non-atomic query takes the executor's method-handle path.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.PageQuery;

import java.util.List;

public class PageQueryImpl implements PageQuery {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	public static final LogHelper oLog = new LogHelper(PageQueryImpl.class);
	private final PageQueryExecutor executor;

	public static  PageQuery create(List<Operation> operations, List<Object> parameters, 
			PropertyReferencePool.StaticI referencePool, boolean allowMissingPropertyException, boolean ifPresent) {
		return new PageQueryImpl(operations, parameters, referencePool, allowMissingPropertyException, ifPresent);
		
	}
	
	private PageQueryImpl(List<Operation> operations, List<Object> parameters, 
			PropertyReferencePool.StaticI referencePool, boolean allowMissingPropertyException, boolean ifPresent) {
		executor = new PageQueryExecutor(operations, parameters, referencePool, allowMissingPropertyException, ifPresent);
	}
	
	/**
	 * Reports whether the executor took the direct-lookup form, meaning a single atomic operation
	 * with no dynamic parameters.
	 */
	public boolean isAtomicQuery() {
		return executor.isAtomicOperation();
	}

	@Override
	public ClipboardPage resolve(PublicAPI publicAPI, ClipboardPage clipboardPage, Object... params) {
		// IndexOutOfBoundsException and MissingPropertyException are logged and rethrown unchanged
		// so callers can still catch them by type. Any other Throwable, checked ones included,
		// becomes a RuntimeException carrying the same message, because resolve declares no
		// checked exceptions.
		try {
			return executor.execute(publicAPI, clipboardPage, params);
		} catch (IndexOutOfBoundsException | MissingPropertyException e) {
			oLog.error(executor.getErrorMessage(clipboardPage, params), e);
		    throw e;
		} catch (Throwable throwable) {
			throw new RuntimeException(executor.getErrorMessage(clipboardPage, params), throwable);
		}
	}

	@Override
	public ClipboardPage resolve(ClipboardPage clipboardPage, Object... params) {
		// A null API never matches PegaAPI in the executor, so this overload resolves through the
		// legacy chain unless the query is atomic.
		return resolve(null, clipboardPage, params);
	}
}
