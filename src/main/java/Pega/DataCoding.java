package Pega;

import com.lanritec.belvarex.priv.ModuleVersion;

//-----  PRPC Java Source File : DataCoding  --------------------------

/**
 * Methods used for Data Coding.
 */
public class DataCoding {
	// ----- Constants -----------------------------------------------------
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion
			.register("$Id: DataCoding.java,v 1.4 2006/04/26 21:06:27 jdoe Exp $");

	// ----- Methods -------------------------------------------------------

	public static String decode(String in) {
		// Calls always throw; callers must not rely on this conversion.
		throw new UnsupportedOperationException("DataCoding.decode");
	}

	public static String encode(String in) {
		// Calls always throw, like decode.
		throw new UnsupportedOperationException("DataCoding.encode");
	}

} // end of DataCoding class declaration
