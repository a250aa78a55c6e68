package Pega;

import com.lanritec.belvarex.priv.ModuleVersion;

//-----  PRPC Java Source File : EditInput  -------------------------------

/**
 * EditInput Method.
 */
public abstract class EditInput extends Activity {
	// ----- Constants ----------------------------------------------------
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion
			.register("$Id: EditInput.java,v 1.4 2006/04/26 21:06:29 jdoe Exp $");

	// ----- Methods ----------------------------------------------------------

	// make edit input block.
	public EditInput(Activity aSameFlow) {
		super(aSameFlow);
	}

	/**
	 * EditInput block.
	 * perform(aValue, aType) is implemented in subclass.
	 */
	public final void perform() {
		// Edit input blocks run via DoEditInput with a value and type; this form always fails.
		throw new ZeusError(2, "Pega.EditInput.perform");
	}

	/**
	 * Performs the input edit.
	 *
	 * @param aValue
	 *            The edited input value
	 * @param aType
	 *            The input type
	 * @return The new input value
	 */
	public abstract String perform(String aValue, char aType);

	/**
	 * Calls prolog, perform(), epilog.
	 */
	final String DoEditInput(String aValue, char aType) {
		// Set up a string containing the current activity java class name
		String javaClassName = this.getClass().getName();
		//
		// Record a prolog of the activity just started
		//
		inputEditProlog(javaClassName);
		// If perform throws, inputEditEpilog is skipped, so prolog and epilog are not guaranteed
		// to pair.
		String result = perform(aValue, aType);
		inputEditEpilog(javaClassName);
		return result;
	}

} // end of EditInput class declaration
