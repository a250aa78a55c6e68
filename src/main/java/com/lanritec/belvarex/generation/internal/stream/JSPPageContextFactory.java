package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.generation.internal.stream.runtime.jsp.InternalPageContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * <p>This is a factory class for InternalPageContexts. These objects are pooled
 * and the factory allows acquisition and releasing of the objects.</p>
 */
public class JSPPageContextFactory extends AbstractObjectFactory {
	private static final String VERSION = ModuleVersion
			.register("$Id: JSPPageContextFactory.java 596 2009-10-05 15:57:42Z devuser3 $");

	/**
	 * The logger
	 */
	private static final LogHelper oLog = new LogHelper(
			JSPPageContextFactory.class);

	/**
	 * Maximum number of pooled contexts
	 */
	private static final int PAGE_CONTEXT_MAX = 50;

	/**
	 * The instance of the factory for the JVM
	 */
	private static final JSPPageContextFactory gContextFactory = new JSPPageContextFactory();

	/**
	 * The constructor
	 */
	private JSPPageContextFactory() {
		// The pool is named "JSPPageContextRequest" and holds at most 50 contexts, as limited by
		// PAGE_CONTEXT_MAX.
		super("JSPPageContextRequest", PAGE_CONTEXT_MAX, oLog);
	}

	/**
	 * Acquires the next instance of the object from the queue
	 * 
	 * @return The object
	 */
	static public InternalPageContext acquire() {
		// The cast holds because newProduct only ever creates InternalPageContext objects.
		return (InternalPageContext) gContextFactory.acquireObject();
	}

	/**
	 * releases the object back to the queue and also calls the reset method on
	 * the object.
	 */
	static public void release(InternalPageContext aContext) {
		// Passing a context that did not come from acquire() will fail in clearObject's cast when
		// the pool clears it.
		gContextFactory.releaseObject(aContext);
	}

	/**
	 * @return a new instance of the provided object
	 */
	@Override
	protected Object newProduct() {
		// Called by the base factory when the pool has no free context to hand out.
		return new InternalPageContext();
	}

	/**
	 * @see com.lanritec.belvarex.priv.factory.AbstractObjectFactory#clearObject(Object)
	 */
	@Override
	protected void clearObject(Object aContext) {
		((InternalPageContext) aContext).release();
	}

}
