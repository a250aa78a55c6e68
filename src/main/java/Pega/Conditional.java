package Pega;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.WhenBlock;

//-----  PRPC Java Source File : Conditional  ---------------------------

/**
 * Base class for conditional blocks.
 */
public abstract class Conditional extends Activity implements WhenBlock {
	// ----- Constants ----------------------------------------------------
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion
			.register("$Id: Conditional.java,v 1.4 2006/04/26 21:06:28 jdoe Exp $");

	// ----- Methods -----------------------------------------------------

	// make conditional block.
	public Conditional(Activity aSameFlow) {
		super(aSameFlow);
	}

	/**
	 * Not supported for conditional blocks; use evaluate() instead.
	 */
	public final void perform() {
		// Conditional blocks are driven through evaluate(); the no-argument perform() is final so
		// subclasses cannot supply a step body.
		throw new UnsupportedOperationException("Conditional.perform()");
	}

	/**
	 * Subclasses return whether the condition holds.
	 */
	public abstract boolean evaluate();

} // end of Conditional class declaration
