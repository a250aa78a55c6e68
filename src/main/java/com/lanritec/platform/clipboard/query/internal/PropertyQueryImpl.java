/*
 * Entry point for property queries: the factory wraps a PropertyQueryExecutor, and resolve returns
 * the property the executor reaches. Lookup failures are logged with the executor's message and
 * rethrown. Other throwables are wrapped in RuntimeException. The overload without an API passes
 * null, so non-atomic queries go through the executor's method-handle chain.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.PropertyQuery;

import java.util.List;

public class PropertyQueryImpl implements PropertyQuery {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	public static final LogHelper oLog = new LogHelper(PropertyQueryImpl.class);
	private final PropertyQueryExecutor executor;

	public static  PropertyQuery create(List<Operation> operations, List<Object> parameters, 
			PropertyReferencePool.StaticI referencePool, boolean allowMissingPropertyException, boolean ifPresent) {
		return new PropertyQueryImpl(operations, parameters, referencePool, allowMissingPropertyException, ifPresent);
		
	}

	private PropertyQueryImpl(List<Operation> operations, List<Object> parameters, 
			PropertyReferencePool.StaticI referencePool, boolean allowMissingPropertyException, boolean ifPresent) {
		executor = new PropertyQueryExecutor(operations, parameters, referencePool, allowMissingPropertyException, ifPresent);
	}
	
	public boolean isAtomicQuery() {
		return executor.isAtomicOperation();
	}

	@Override
	public ClipboardProperty resolve(ClipboardPage clipboardPage, Object... params) {
		// Null never matches PegaAPI inside the executor, so non-atomic queries resolve through
		// the generated chain.
		return resolve(null, clipboardPage, params);
	}

	@Override
	public ClipboardProperty resolve(PublicAPI publicAPI, ClipboardPage clipboardPage, Object... params) {
		// IndexOutOfBoundsException and MissingPropertyException keep their type for callers after
		// being logged. Every other Throwable is wrapped, since this method declares no checked
		// exceptions.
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
