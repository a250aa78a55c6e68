package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The static part delegates to the StaticI that the provider supplies.
 */
public class PropertyReference extends BasicReference
{
	private static final String VERSION = ModuleVersion.register("$Id: PropertyReference.java 153025 2015-09-10 09:19:32Z MorganHale $");

	public static boolean isCheckForPropertyWithReservedNameEnabled() {return si.isCheckForPropertyWithReservedNameEnabled();}

	public interface I extends BasicReference.I
	{
			/**
			 * Navigation returns a two-slot array. Slot NAVIGATE_NEW_BASEPAGE (0) holds the new
			 * base page and slot NAVIGATE_NEW_REFERENCE (1) holds the new reference, so the size
			 * must stay 2 while both indexes are in use.
			 */
			public static final int NAVIGATE_RETURN_ARRAY_SIZE = 2;

			public static final int NAVIGATE_NEW_BASEPAGE = 0;

			public static final int NAVIGATE_NEW_REFERENCE = 1;

		/**
			Write the property described by this property reference.

			@param aPage  the clipboard page on which to assign the property described by this reference

			@param aValue
							The value to be assigned to the property. If aValue is null, then the last property in the namespace within which the assigned
							property exists, will be removed.  
		*/
		public void put(ClipboardPage aPage, Object aValue);

			public void put(PageDirectory aPage, Object aValue);

		/**
		 * Indicate whether the property described by this property reference is currently defined.
		 *
		 * @param aPage  the clipboard page whose data set is to be queried
		 *
		 * @return true if the property is currently defined within the relevant data set
		 */
		public boolean exists(ClipboardPage aPage);

			public boolean exists(PageDirectory aPage);
			
			public Object remove(ClipboardPage aPage);

			public Object remove(PageDirectory aPage);

			public ClipboardProperty get(ClipboardPage aPage);

			public ClipboardProperty get(ClipboardPage aPage, boolean aIncludeTransients);

			public ClipboardProperty get(PageDirectory aPage);

			public ClipboardProperty get(ClipboardPage aPage, PageDirectory aPageDirectory);

			public ClipboardProperty get(ClipboardPage aPage, PageDirectory aPageDirectory, ParameterPage aRequester);

			public String getString(ClipboardPage aPage);

			public String getString(ClipboardPage aPage, boolean aIncludeTransients);

			public String getString(ClipboardPage aPage, PageDirectory aPageDirectory);

			public String getStringIfPresent(ClipboardPage aPage);

			/**
			 * aNumSubscripts is an out-parameter holder that the implementation can update while
			 * it resolves the string.
			 */
			public String getStringIfPresent(ClipboardPage aPage, boolean aIncludeTransients, AtomicInteger aNumSubscripts);

			public ClipboardPage getParentPage(ClipboardPage aPage);

			public ClipboardProperty getIfPresent(ClipboardPage aPage);

			public ClipboardProperty getIfPresent(PageDirectory aPage);

			public ClipboardProperty getIfPresent(ClipboardPage aPage, PageDirectory aPageDirectory);

			public ClipboardProperty getIfPresent(ClipboardPage aPage, PageDirectory aPageDirectory, ParameterPage aRequester);

		/**
		 * aIgnorePropWithGetterOnly lets callers skip properties that only have a getter during
		 * the lookup.
		 */
		public ClipboardProperty getIfPresent(ClipboardPage aPage, boolean aIncludePageDirectory, boolean aIgnorePropWithGetterOnly);

			public ClipboardProperty getIfPresent(PageDirectory aPage, boolean aIncludePageDirectory, boolean aIgnorePropWithGetterOnly);
			
			public ClipboardProperty getIfPresent(ClipboardPage aPage, PageDirectory aPageDirectory, boolean aIncludePageDirectory, boolean aIgnorePropWithGetterOnly);

			public ClipboardProperty getIfPresent(ClipboardPage aPage, PageDirectory aPageDirectory, ParameterPage aRequester, boolean aIncludePageDirectory, boolean aIgnorePropWithGetterOnly);


			public ClipboardPropertyCollection filter(ClipboardPage aPage);

			public ClipboardPropertyCollection filter(ClipboardPage aPage, boolean aIgnorePropWithGetterOnly);

			public ListOfObject filterInternal(ClipboardPage aPage);

			/**
			 * aOrder is a character code that selects the order in which the filtered collection
			 * is returned.
			 */
			public ClipboardPropertyCollection filter(ClipboardPage aPage, char aOrder);

		/**
		 * Indicate whether this reference's name matches that of any property in the given page's property collection
		 *
		 * @return true if this reference's name matches  that of any property in the given page's property collection
		 */
		public boolean containsPropertyNamed(String aPage);

		/**
		 * Indicate whether this reference's contains an wildcards
		 *
		 * @return true if this reference's contains an wildcard
		 */
		boolean containsWildcards();

		/**
		 * Indicate whether this reference's contains symbolic subscripts
		 *
		 * @return true if this reference's contains symbolic subscripts
		 */
		public boolean containsSymbolicSubscripts();

			public boolean matches(ClipboardProperty aProperty);

		// remove the last property of the reference
			public PropertyReference.I removeLastProperty();
		/**
		 * remove the last subscript
		 * @return The propertyreference after removal of the last subscript
		 */
		public PropertyReference.I removeSubscript();

		/**
		 * returns true if the property reference has a symbolic subscript
		 * e.g. Primary.Urls($primary.PrimaryUrls)(1).Detail.StreetAddress
		 * returns false for references like
		 * Primary.Urls(["Home"])(0).Detail.StreetAddress
		 * 
		 * @return	boolean
		 */
		public boolean hasSymbolicSubscript();

			/**
			 * References may be shared through PropertyReferencePool, so take a writable copy
			 * before changing one instead of mutating a shared instance.
			 */
			public PropertyReference.I createWritableCopy();

			/**
			 * Overloads that replace the subscript at one element, using either a numeric or a
			 * string value.
			 */
			public abstract PropertyReference.I replaceSubscript(final int aSubscriptIndex, final int aAffectedReferenceIndex);

			public abstract PropertyReference.I replaceSubscript(final int aSubscriptIndex, final String aAffectedReferenceIndex);

			public String toString();

			public int hashCode();

			public String toString(final int aFirstElement);

			/**
			 * Renders only the elements from aFromIndex to aToIndex. The index bounds are defined
			 * by the implementation.
			 */
			public String toString(int aFromIndex, int aToIndex);

			public int size();

			public String getEntryHandle();

			public String rightOf(int aLastReferenceElementToInclude);

			public abstract String leftOf();

			public String getTopLevelPageName();

			public boolean startsWith(final PropertyReference.I aReference);

			public boolean equals(Object aOther);

			public PropertyReference.I subReference(int aStartIndex, int aEndIndex);

			public String getNodeName(int aLevel);

			public boolean hasSubscript(final int aElementIndex);

			public boolean hasSubscripts();

			public Object getSubscript(int aElementIndex);

			public String getRelativeTo(String aBaseName);

			public String getLastProperty();

			public String getLastProperty(final boolean aIncludeSubscripts, final boolean aShowNotationStartCharacter);

			public String getLastSubscript();

			public int getSubscriptInt(int aElementIndex);

			public String getSubscriptString(int aElementIndex);

		/**
		 * If this PropertyReference is not in use in the PropertyReferencePool,
		 * remove it from the pool.
		 *
		 * @return true if removal was successful
		 */
		public boolean dropEntry();

		/**
		 * Access and load times support pool bookkeeping together with dropEntry.
		 */
		public long getAccessedTime();

		public void touch();

		public long getLoadTimeToMemory();

		public void setLoadTimeToMemory();

		public boolean endsWith(PropertyReference.I aEndOfReference, boolean aCaseInsensitive);
		
		public int estimateSize();
	}

  /**
   * Exposes the bound static caller directly, for callers that need the interface rather than the
   * static wrapper.
   */
  public static StaticI getInstance() {return si;}
  
  public interface StaticI 
  {
  	boolean isCheckForPropertyWithReservedNameEnabled(); 
  }
  
  /**
   * Declared after its users; static methods read it only after class initialization has run this
   * initializer.
   */
  private static StaticI si = PREngineProvider.getData().getPropertyReferenceStaticCaller();
  
}
