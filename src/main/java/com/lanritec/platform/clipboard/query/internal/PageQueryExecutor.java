/*
 * Resolves a chain of clipboard operations against a page and returns the page value of the
 * property it reaches. The constructor fixes one lambda for the executor's lifetime. When the
 * reference is atomic and missing-property exceptions are not allowed, the lambda looks the
 * property up directly by a reference computed once. Otherwise it builds the reference per call
 * when the caller's API is a PegaAPI, and falls back to a lazily generated method-handle chain for
 * any other API. The ifPresent flag switches every path between getIfPresent and getProperty.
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

public class PageQueryExecutor extends AbstractQueryExecutor {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private QueryBiFunction<ClipboardPage, Object[], ClipboardPage> legacyFunction;
	private final QueryTriFunction<PublicAPI, ClipboardPage, Object[], ClipboardPage> func;

	public PageQueryExecutor(List<Operation> operations, List<Object> parameters, 
			PropertyReferencePool.StaticI referencePool, boolean allowMissingPropertyException, boolean ifPresent) {
		super(operations, parameters, referencePool, allowMissingPropertyException, ifPresent, "Page");
		if (isAtomicOperation() && !allowMissingPropertyException) {
			// Drops the leading delimiter once at construction, so a reference such as ".Name"
			// becomes "Name", the form the direct getProperty(true, ...) lookup takes.
			String reference = getReference().substring(PropertyReferenceProvider.DELIMITER.length());
			func = (pega, pg, p) -> {
						if (ifPresent())
							return getAsPage(((ClipboardPageAPI)pg).getIfPresent(true, reference));
						else
							return getAsPage(((ClipboardPageAPI)pg).getProperty(true, reference));
					};
		}
		else {
			func = (pega, pg, p) -> {
						// A null API, as passed by the two-argument resolve, fails this check and
						// goes to the method-handle chain.
						if (pega instanceof PegaAPI) {
							if(ifPresent())
								return getAsPage(pg.getIfPresent(getReference(p)));
							else
								return getAsPage(pg.getProperty((PegaAPI)pega, getReference(p)));
						}
						else
							return getLegacyFunction().apply(pg, getParameters(p));
					};
		}
	}
	
	/**
	 * A null property yields null instead of calling getPageValue, so a lookup that finds nothing
	 * returns no page rather than failing here.
	 */
	private static ClipboardPage getAsPage(ClipboardProperty prop) {
		if (prop == null)
			return null;
		else
			return prop.getPageValue();
	}
	
	public ClipboardPage execute(PublicAPI pega, ClipboardPage page, Object... params) throws Throwable {
		return func.apply(pega, page, params);
	}
	
	/**
	 * Built on first call and then reused; in ifPresent mode the operations are first swapped for
	 * their if-present variants, and the stored parameter count sizes the generated function.
	 */
	private QueryBiFunction<ClipboardPage, Object[], ClipboardPage> getLegacyFunction() {
		if(legacyFunction == null) {
			final List<Operation> ops = ifPresent()?ifPresentOperation(getOperations()):getOperations();
			legacyFunction = QueryFunctionGenerator.getQueryFunction(ops,
					Operation::getLegacyMethodHandle, getParameters().length);
		}
		return legacyFunction;
	}
}
