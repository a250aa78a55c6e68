package Pega;

import com.lanritec.belvarex.priv.ModuleVersion;

//-----  PRPC Java Source File : Indexer  -------------------------------

/**
 * Defines indexing for macro language.
 */
public final class Indexer {
	// ----- Constants ----------------------------------------------------
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion
			.register("$Id: Indexer.java,v 1.5 2006/04/26 21:06:27 jdoe Exp $");

	// definitions for index types
	public static final char INDEX_UNDEFINED = ' ';
	/**
	 * Index type codes are single characters; INDEX_UNDEFINED is a space.
	 */
	public static final char INDEX_ALL = 'A';
	public static final char INDEX_SET = 'S';
	public static final char INDEX_INSTANCE = 'I';
	public static final char INDEX_LIST = 'L';
	public static final char INDEX_GROUP = 'G';
	public static final char INDEX_ELEMENT = 'E';
	public static final char INDEX_MODEL = 'M';

	// ----- Methods -----------------------------------------------------

	/**
	 * @param aIndexRef
	 *            The index reference to the index holder
	 * @return an index holder of index type
	 */
	public final Indexer getIndexer(String aIndexRef) {
		// The reference is ignored; each call returns a fresh Indexer.
		return new Indexer();
	}

	/**
	 * @param aIndexRef
	 *            The index reference to the index holder
	 * @return an index holder of index type
	 */
	public final Indexer getModel(String aIndexRef) {
		// Same as getIndexer: the argument has no effect.
		return new Indexer();
	}

	/**
	 * @param aIndexRef
	 *            The index reference to the index holder
	 * @return an index holder of index type
	 */
	public final Indexer getNewIndex(String aIndexRef) {
		// The argument is ignored here too.
		return new Indexer();
	}

	/**
	 * @return the status of the indexer
	 */
	public final char getStatus() {
		// Always throws, so callers cannot query status.
		throw new UnsupportedOperationException("Indexer.getStatus");
	}

	/**
	 * @return true if the indexer is defined
	 */
	public final boolean isDefined() {
		// Always throws.
		throw new UnsupportedOperationException("Indexer.isDefined");
	}

	/**
	 * @param aReference
	 *            The reference to the index
	 * @param aValue
	 *            a value for the indexer
	 * @return always true
	 */
	public final boolean setScalarSpecial(String aReference, String aValue) {
		// Stores nothing and always reports success regardless of input.
		return true;
	}

} // end of Indexer class declaration
