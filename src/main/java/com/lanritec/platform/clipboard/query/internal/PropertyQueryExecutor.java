/*
 * Resolves a chain of clipboard operations against a page and returns the property itself. The
 * constructor fixes one lambda. An atomic reference with missing-property exceptions disallowed is
 * looked up directly on the page. Otherwise the lambda builds the reference per call when the API
 * is a PegaAPI, and for any other API, null included, uses a lazily generated method-handle chain.
 * The ifPresent flag selects getIfPresent or getProperty on each path, and the second constructor
 * lets callers supply their own query-type label instead of "Property".
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

public class PropertyQueryExecutor extends AbstractQueryExecutor {

	private static final String VERSION = ModuleVersion.register("$Id $");
	private QueryBiFunction<ClipboardPage, Object[], ClipboardProperty> legacyFunction;
	private final QueryTriFunction<PublicAPI, ClipboardPage, Object[], ClipboardProperty> func;

	public PropertyQueryExecutor(List<Operation> operations, List<Object> parameters, 
			PropertyReferencePool.StaticI referencePool, boolean allowMissingPropertyException, boolean ifPresent) {
		// Passes the default label "Property" up to the shared base constructor.
		this(operations, parameters, referencePool, allowMissingPropertyException, ifPresent, "Property");
	}
	
	public PropertyQueryExecutor(List<Operation> operations, List<Object> parameters, 
			PropertyReferencePool.StaticI referencePool, boolean allowMissingPropertyException, boolean ifPresent, String queryType) {
		super(operations, parameters, referencePool, allowMissingPropertyException, ifPresent, queryType);
		if (isAtomicOperation() && !allowMissingPropertyException()) {
			// Strips the leading delimiter once, e.g. ".Name" to "Name", and the choice between
			// getIfPresent and getProperty is made here as well, so the direct lambdas do no
			// per-call branching.
			String reference = getReference().substring(PropertyReferenceProvider.DELIMITER.length());
			if(ifPresent())
				func = (pega, page, p) -> ((ClipboardPageAPI)page).getIfPresent(true, reference);
			else
				func = (pega, page, p) -> ((ClipboardPageAPI)page).getProperty(true, reference);
		}		
		else {
			func = (pega, page, p) -> {
				// Reference strings are rebuilt from the call parameters on every call here,
				// unlike the atomic path above.
				if (pega instanceof PegaAPI) {
					if(ifPresent())
						return page.getIfPresent(getReference(p));
					else
						return page.getProperty((PegaAPI)pega, getReference(p));
				}
				else
					return getLegacyFunction().apply(page, getParameters(p));
			};
		}
	}

	public ClipboardProperty execute(PublicAPI pega, ClipboardPage page, Object... params) throws Throwable {
		return func.apply(pega, page, params);
	}

	/**
	 * Generated once on first use. In ifPresent mode each operation is replaced by its if-present
	 * variant before the chain is built.
	 */
	private QueryBiFunction<ClipboardPage, Object[], ClipboardProperty> getLegacyFunction() {
		if(legacyFunction == null) {
			final List<Operation> ops = ifPresent()?ifPresentOperation(getOperations()):getOperations();
			legacyFunction = QueryFunctionGenerator.getQueryFunction(ops,
					Operation::getLegacyMethodHandle, getParameters().length);
		}
		return legacyFunction;
	}

}
