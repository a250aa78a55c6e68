/*
 * Keeps a set of secure protocol names as strings, held internally as ProtocolName entries in a
 * TreeSet ordered strongest first, so the set's first element is the strongest and its last the
 * weakest. Each name is split by SSLUtils into a base and a version. Entries sort by base priority
 * from PROTOCOL_BASE, with TLS ahead of SSL, and within one base by a dotted version comparison
 * that puts higher numbers first. The Set<String> methods turn entries back into names through
 * StringIterator, so lookups and removals match exact name strings. Range queries take the
 * TreeSet's head or tail view and copy it into a new registry.
 */
package com.lanritec.belvarex.integration.engine.internal.ssl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

public class SecureProtocolRegistry implements Set<String> {

	@SuppressWarnings("compatibility:418255539409192563")
	private static final String VERSION = ModuleVersion.register ("$Id: SecureProtocolRegistry.java 152899 2015-09-09 16:07:42Z DevUser $");

	@SuppressWarnings("compatibility:1483013612202371786")
	private static final LogHelper oLog = new LogHelper(SecureProtocolRegistry.class);

	/**
	 * Ordered by ProtocolName.compareTo, so two entries with the same base and identical version
	 * strings count as one, even when their names differ.
	 */
	private NavigableSet<ProtocolName> mWrappedSet;
	
	/**
	 * Adapts any collection's iterator to strings by calling toString on each element, which is
	 * how the registry exposes its ProtocolName entries as names.
	 */
	protected static class StringIterator implements Iterator<String> {
		
		private final Iterator mWrappedIterator;
		
		private StringIterator() { mWrappedIterator = null; }

		public StringIterator (Collection aColl) {
			if (aColl == null) { throw new IllegalArgumentException("Collection argument must not be null"); }
			mWrappedIterator = aColl.iterator();
			if (mWrappedIterator == null) { throw new IllegalArgumentException("The Collection does not provide an Iterator"); }
		}

		public boolean hasNext() { return mWrappedIterator.hasNext(); }

		/**
		 * Returns null rather than throwing once the wrapped iterator is exhausted; a null element
		 * makes toString fail, and that is rethrown as IllegalArgumentException.
		 */
		public String next() {
			if (! hasNext()) { return null; }
			try { return mWrappedIterator.next().toString(); }
			catch (Exception e) { throw new IllegalArgumentException("The Collection contained a null item or toString() failed.", e); }
		}

		/**
		 * Removal goes straight to the wrapped iterator, so iterating the registry and removing
		 * deletes from the backing TreeSet.
		 */
		public void remove() { mWrappedIterator.remove(); }
	}

	protected static class ProtocolName implements Comparable {
		
		@SuppressWarnings("compatibility:375188319658781703")
		private static final LogHelper oLog = new LogHelper(SecureProtocolRegistry.class);
		
		final String mName;
		final String mVersion;
		final String mBase;

		protected static enum PROTOCOL_BASE { TLS, SSL }
		
		private ProtocolName() { mName = mBase = null; mVersion="0"; }
		
		/**
		 * Base and version come from SSLUtils and are fixed at construction; blank names are
		 * rejected here, while the registry's add filters them out first and returns false.
		 */
		public ProtocolName(String aName) { 
			if (aName == null || aName.trim().length() == 0) { 
				throw new IllegalArgumentException("Name must not be null nor empty"); 
			}
			mName = aName;
			mBase = SSLUtils.getBaseProtocol(mName);
			mVersion = SSLUtils.getVersionOfProtocol(mName);
		}

		/**
		 * Hashing and equality use only the name, whereas TreeSet ordering also depends on base
		 * and version.
		 */
		public int hashCode() { return getName().hashCode(); }
		public boolean equals(Object aObj) { 
			if (! (aObj instanceof ProtocolName)) { return false; }
			return ((ProtocolName) aObj).getName().equals(getName());
		}
		
		public String getName() { return mName; }
		public String getVersion() { return mVersion; }
		public String getBaseProtocol() { return mBase; }
		

		public String toString() { return getName(); }

		public int compareTo(Object aOther) {
			ProtocolName other = null;
			if (! (aOther instanceof ProtocolName)) {
				return Integer.MIN_VALUE;
			}
			other = (ProtocolName) aOther;

			return (new ProtocolNamePriorityComparator()).compare( this, other );
		}

		/**
		 * Orders entries strongest first: null last, equal names as zero, same base by version,
		 * otherwise by base priority, and as a last step by name in reverse string order.
		 */
		protected static class ProtocolNamePriorityComparator implements Comparator<ProtocolName> {

			/**
			 * The enum's declaration order is the priority order, so index 0 (TLS) is the highest
			 * priority.
			 */
			protected static List<String> getBasesAsList() { 
				List<String> results = new ArrayList<String> ();
				for ( PROTOCOL_BASE pb : PROTOCOL_BASE.values() ) {
					results.add(pb.toString());
				}
				return results; 
			}
			
			/**
			 * Nulls sort first. A base missing from the enum has index -1 and so sorts ahead of
			 * TLS and SSL; two unknown bases compare in reverse string order.
			 */
			protected static class ProtocolBasePriorityComparator implements Comparator<String> {

				public ProtocolBasePriorityComparator() { }
				public int compare(String aLeft, String aRight) {
					if (aLeft == null) {
						if (aRight == null) { return 0; }
						return -1;
					}
					if (aRight == null) { return 1; }

					List<String> bases = getBasesAsList();
					int indexLeft = bases.indexOf(aLeft);
					int indexRight = bases.indexOf(aRight);
					if ( indexLeft < 0 && indexRight < 0 ) { 
						return aRight.compareTo(aLeft);
					}
					if ( indexLeft < indexRight ) { return -1; }
					else return 1;
				}
			}
			
			public ProtocolNamePriorityComparator() { }

			public int compare(ProtocolName aLeft, ProtocolName aRight) { 
				ProtocolName left = aLeft;
				ProtocolName right = aRight;
				if (left == null) { 
					if (right == null) { return 0; }
					else { return 1; }
				}

				if (right == null) { return -1; }

				if (  left.toString().equals( right.toString() )  ) { return 0; }
					
				// Bases are matched case-insensitively here, but the priority lookup below uses
				// indexOf, which is case-sensitive.
				if (  right.mBase.equalsIgnoreCase( left.mBase )  ) { 
					@SuppressWarnings("compatibility:2853587933711413701")
					VersionPriorityComparator vc = new VersionPriorityComparator();
					
					int compVersions = vc.compare(left.mVersion, right.mVersion);
					return compVersions;
				}
				
				@SuppressWarnings("compatibility:-2180228660299320647")
				ProtocolBasePriorityComparator bc = new ProtocolBasePriorityComparator();
				int baseCompare = bc.compare(left.mBase, right.mBase);
				if ( baseCompare != 0 ) { return baseCompare; }

				// Just sort the strings if the base comparison can't tell us anything.
				int compStrings = right.toString().compareTo(left.toString());
				return compStrings;
			}
		}
		

		/**
		 * Compares dotted version strings part by part so that the higher version sorts first, for
		 * example 1.2 before 1.0, and 1.2.1 before 1.2.
		 */
		protected static class VersionPriorityComparator implements Comparator<String> {

			@SuppressWarnings("compatibility:3328661596857034224")
			private static final LogHelper oLog = new LogHelper(VersionPriorityComparator.class);

			public VersionPriorityComparator() { }
			
			/**
			 * Parses and strips the leading run of digits, for example 2a gives 2 and leaves a in
			 * the builder. It returns null when the part starts with a non-digit, and the finally
			 * block strips the digits even if parseInt throws because the run is too long for an
			 * int.
			 */
			private static Integer removeLeadingInteger(StringBuilder aBuilder) {
				StringBuilder builder = aBuilder;
				int j = 0;
				int origLen = aBuilder.length();
				if (builder == null) { return null; }
				while ( j < origLen && Character.isDigit( builder.charAt(j) ) ) { j++; };
				try {
					if (j == 0) { return null; }
					return Integer.parseInt ( builder.substring(0,j) );
				}
				finally {
					if ( j <= origLen ) {
						builder.replace(0,j, "");
					}
				}
			}
			
			/**
			 * Higher leading numbers sort first: for 2 against 0 it returns a negative value, and
			 * for 0 against 2 it returns 1. A part with no leading number sorts ahead of one that
			 * has a number, and a null part sorts after a non-null part.
			 */
			private int partCompare(String aLeft, String aRight) {
				Integer numLeft = null;
				Integer numRight = null;
				String restLeft = "";
				String restRight = "";

				if (aLeft == aRight) { return 0; }
				if (aLeft == null) { return  1; }
				if (aRight == null) { return -1; }
					
				if ( aLeft.equals(aRight) ) { return 0; }

				StringBuilder leftBuilder = new StringBuilder(aLeft);

				StringBuilder rightBuilder = new StringBuilder(aRight);

				numLeft = removeLeadingInteger(leftBuilder);
				restLeft = leftBuilder.toString();

				numRight = removeLeadingInteger(rightBuilder);
				restRight = rightBuilder.toString();
				
				// Reached when both leading numbers are absent, or match as the same Integer; the
				// remainders then decide, in reverse string order.
				if ( numLeft == numRight ) {
					if ( restLeft.equals(restRight) ) { return 0; }
					else { 
						return restRight.compareTo(restLeft);
					}
				}
				if ( numLeft == null ) { return -1; }
				if ( numRight != null && numLeft.intValue() < numRight.intValue() ) { return 1; }

				return -11;
			}

			/**
			 * The early equals check is the only way this returns zero. Parts that all compare
			 * equal still end in a nonzero result, so differently written versions with the same
			 * value do not collapse into one entry.
			 */
			public int compare(String aLeft, String aRight) {
				String left = aLeft;
				String right = aRight;
				int cmp = 0;
				if (left == right) { return 0; }
				if (left == null) { return  1; }
				if (right == null) { return -1; }
					
				if ( left.equals(right) ) { return 0; }

				String[] partsLeft = left.split("\\.");
				String[] partsRight = right.split("\\.");

				int i = 0;
				while ( i < partsLeft.length && i < partsRight.length ) {
					cmp = partCompare( partsLeft[i], partsRight[i] );
					if (cmp != 0) { return cmp; }
					i++;
				}
				
				// Once the shared parts tie, the version with more parts sorts first: for 1.2.1
				// against 1.2 the left has parts left over and gets -1.
				if (i < partsLeft.length) { return -1; }

				return 1;
			}
		}
	}

	public SecureProtocolRegistry() { 
		mWrappedSet = new TreeSet<ProtocolName> ();
	}

	/**
	 * Accepts elements of any type and adds each one's toString; blank results are skipped by add,
	 * and a null element makes StringIterator throw.
	 */
	public SecureProtocolRegistry(Collection<?> aInitialValues) { 
		this(); 
		if (aInitialValues == null) { return; }
		Iterator<String> it = new StringIterator(aInitialValues);
		while ( it.hasNext() ) {
			add(it.next());
		}
	}
	
	/**
	 * With the strongest-first ordering, first() is the strongest entry and last() the weakest; an
	 * empty registry gives null.
	 */
	public String getStrongestProtocol() {
		if ( size() == 0 ) { return null; }
		return mWrappedSet.first().toString();
	}

	public String getWeakestProtocol() {
		if ( size() == 0 ) { return null; }
		return mWrappedSet.last().toString();
	}

	public String toString() { return mWrappedSet.toString(); }

	/**
	 * Returns false for null or blank names, and also when an entry that compares equal is already
	 * held.
	 */
	public boolean add(String aName) {
		if ( aName == null ) { return false; }
		if ( aName.trim().length() == 0 ) { return false; }
		return mWrappedSet.add( new ProtocolName(aName) );
	}

	/**
	 * Removes every protocol that sorts after aProtocol and returns them; aProtocol itself stays
	 * if present, and it need not be held for the cut to work.
	 */
	public Set<String> setWeakestProtocol(String aProtocol) {
		if (aProtocol == null || aProtocol.trim().length() == 0) {
			return new TreeSet<String> ();
		}
		Set<String> removed = getProtocolsWeakerThan( aProtocol );
		removeAll(removed);
		return removed;
	}
		
	/**
	 * Walks the iterator recursively until an entry's base matches case-insensitively, so the call
	 * depth grows with the number of entries skipped; it returns null if none match.
	 */
	private String findFirstProtocolWithBase( Iterator<ProtocolName> aIter, String aProtocolBase) {
		
		if (aIter == null || (! aIter.hasNext()) ) { return null; }
		ProtocolName pn = aIter.next();
		if ( pn.getBaseProtocol().equalsIgnoreCase(aProtocolBase) ) {
			return pn.toString();
		}
		return findFirstProtocolWithBase(aIter, aProtocolBase);
	}
	
	/**
	 * The descending iterator starts from the weakest entry, so the first match is the weakest
	 * version of that base.
	 */
	public String getWeakestVersionOfProtocol(String aProtocolBase) {
		return findFirstProtocolWithBase(mWrappedSet.descendingIterator(), aProtocolBase);
	}
	
	public String getStrongestVersionOfProtocol(String aProtocolBase) {
		return findFirstProtocolWithBase(mWrappedSet.iterator(), aProtocolBase);
	}

	/** Return a subset of this containing all of the protocols that are weaker
	 * than aProtocol.
	 * 
	 * @param aProtocol the name of the protocol for which to look for weaker protocols
	 *
	 * @return a new instance of SecureProtocolRegistry containing the weaker protocol names.
	 */
	public Set<String> getProtocolsWeakerThan(String aProtocol) {
		if (aProtocol == null || aProtocol.trim().length() == 0) {
			return new TreeSet<String>();
		}
		ProtocolName spec = new ProtocolName(aProtocol);
		// The exclusive tail view holds the entries that sort after spec, which are the weaker
		// ones; it is copied into a new registry, so later changes to either registry do not
		// affect the other.
		return new SecureProtocolRegistry( mWrappedSet.tailSet(spec, false) );
	}
	
	/** Return a subset of this containing all of the protocols that are stronger
	 * than aProtocol.
	 * 
	 * @param aProtocol the name of the protocol for which to look for stronger protocols
	 *
	 * @return a new instance of SecureProtocolRegistry containing the stronger protocol names.
	 */
	public Set<String> getProtocolsStrongerThan(String aProtocol) {
		if (aProtocol == null || aProtocol.trim().length() == 0) {
			return new TreeSet<String>();
		}
		ProtocolName spec = new ProtocolName(aProtocol);
		// The exclusive head view holds the entries that sort before spec, which are the stronger
		// ones.
		return new SecureProtocolRegistry( mWrappedSet.headSet(spec, false) );
	}

	public boolean addAll(Collection<? extends String> aProtocols) {
		boolean changed = false;
		if ( aProtocols == null ) { return false; }
		for ( String s : aProtocols ) {
			// add is called first so that every element is added even after changed becomes true.
			changed = add( s ) || changed;
		}
		return changed;
	}

	public int size() { return mWrappedSet.size(); }
	public boolean isEmpty() { return mWrappedSet.isEmpty(); }

	/**
	 * Scans linearly, comparing names as strings, so only a String argument that equals a stored
	 * name can match.
	 */
	public boolean contains(Object aOther) {
		if ( aOther == null ) { return false; }
		for ( String s : this ) {
			if ( aOther.equals(s) ) { return true; }
		}
		return false;
	}

	public Iterator<String> iterator() { return createNameIterator(); }

	protected Iterator<String> createNameIterator() { return new StringIterator(mWrappedSet); }

	public Object[] toArray() {
		return toArray( new String[this.size()] );
	}

	/**
	 * Fills a String array: it reuses the given one if it is large enough and allocates otherwise,
	 * and a null argument also gets a new array. Slots past the last name are set to null, and an
	 * array of any other type is rejected.
	 */
	public <T> T[] toArray(T[] aArr) {
		String[] arr = null;
		int i = 0;
		if (aArr instanceof String[]) { 
			if (aArr.length < size()) { 
				arr = new String[size()];
			}
			else 
				arr = (String[]) aArr;
		}
		else if (aArr == null) { arr = new String[size()]; }
		else { throw new IllegalArgumentException("Cannot populate a non-String array with Strings"); }

		Iterator<String> iter = iterator();
		if (iter == null) { 
			oLog.error("Could not iterate over this registry");
			return (T[]) arr;
		}
		boolean adding = iter.hasNext();
		for (i=0; i < arr.length && adding; i++) {
			arr[i] = iter.next();
			adding = iter.hasNext();
		}
		while (i < arr.length) {
			arr[i] = null;
			i++;
		}
		return (T[]) arr;
	}

	/**
	 * Deletes through the iterator, which removes from the backing TreeSet; the match must equal a
	 * stored name exactly.
	 */
	public boolean remove(Object aProtocol) {
		if ( aProtocol == null ) { return false; }
		Iterator<String> iter = iterator();
		if (iter == null) { 
			oLog.error("Could not iterate over this registry");
			return false; 
		}
		String name;
		while ( iter.hasNext() ) {
			name = iter.next();
			if ( name.equals(aProtocol) ) {
				iter.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * Elements are compared through toString, and repeated strings are checked only once; a null
	 * element fails in toString.
	 */
	public boolean containsAll(Collection<?> aColl) {
		if ( aColl == null ) { return false; }
		Set<String> alreadySeen = new HashSet<String> ();
		String v;
		for ( Object thing : aColl ) {
			v = thing.toString();
			if ( alreadySeen.contains(v) ) { continue; }
			if ( ! contains(v) ) { return false; }
			alreadySeen.add(v);
		}
		return true;
	}

	/**
	 * Membership is tested with aColl.contains on the name strings, so aColl must hold Strings to
	 * match.
	 */
	public boolean removeAll(Collection<?> aColl) {
		boolean changed = false;
		if ( aColl == null ) { return false; }
		Iterator<String> iter = iterator();
		if (iter == null) { 
			oLog.error("Could not iterate over this registry");
			return false;
		}
		while ( iter.hasNext() ) {
			if ( aColl.contains(iter.next()) ) {
				iter.remove();
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Keeps only the names aColl reports as contained, which means a collection of ProtocolName
	 * objects would empty the registry.
	 */
	public boolean retainAll(Collection<?> aColl) {
		if ( aColl == null ) { return false; }
		boolean changed = false;
		Iterator<String> iter = iterator();
		if (iter == null) { 
			oLog.error("Could not iterate over this registry");
			return false;
		}
		while ( iter.hasNext() ) {
			if ( ! aColl.contains(iter.next()) ) {
				iter.remove();
				changed = true;
			}
		}
		return changed;
	}

	public void clear() { mWrappedSet.clear(); }
}
