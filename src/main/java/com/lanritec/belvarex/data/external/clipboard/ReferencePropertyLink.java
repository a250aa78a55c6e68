package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.ref.WeakReference;

/**
 * Holds the shared loggers and the link contract. The private constructor means the class only
 * groups these statics.
 */
public class ReferencePropertyLink
{
  private static final String VERSION = ModuleVersion.register("$Id: ReferencePropertyLink.java 207693 2016-08-11 23:17:59Z AveryCole $");

	// .com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink
	public static final IndentedLogger oLog = new IndentedLogger(ReferencePropertyLink.class);

	// .com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink.Dereference
	public static final LogHelper oDereferenceLog = new LogHelper(ReferencePropertyLink.class.getName()+".Dereference");

	// .com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink.WeakReference
	public static final IndentedLogger oWeakReferenceLog = new IndentedLogger(ReferencePropertyLink.class.getName()+".WeakReference");

	// .com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink.CopyOperations
	public static final IndentedLogger oCopyOperationsLog = new IndentedLogger(ReferencePropertyLink.class.getName()+".CopyOperations");

	// .com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink.SerializeOperations
	public static final IndentedLogger oSerializeOperationsLog = new IndentedLogger(ReferencePropertyLink.class.getName()+".SerializeOperations");

	// static class
	private ReferencePropertyLink() {}

	public interface I
	{
		/** Constant specifying that the last level in the source should be used as the "level" in the reference list **/
		public static final int USE_NAMED = -2;

		/** Constant specifying that the level of the property in the source page is unknown **/
		public static final int OTHER_LEVEL_UNKNOWN = -3;

		/** Constant specifying that the top level of the source should be used as the "level" in the reference list **/
		public static final int DEPRECATED_USE_TOP = -1;

		/** .pzLinkedViaTopLevelPage for context (ie. when used in a param page, declarative ref prop, etc.) */
		public static final String LINKED_VIA_TOPLEVELPAGE = "pzLinkedViaTopLevelPage";

		/** .pzLinkedViaCommonParent for context (ie. when used in a param page, declarative ref prop, etc.) */
		public static final String LINKED_VIA_COMMONPARENT = "pzLinkedViaCommonParent";

		// Methods used in conjunction with packed ReferencePropertyLink's

		/**
		  <p>Return the StringMap of Keys that should used from the SOURCE page's property to find the primary source page</p>
		  <p> If the source page property is on a top-level page, the map consists of a single { PROPERTY_REFERENCE, propname }</p>
		  <p> If the source page itself is "inside" another page, the map consists of { CLASSGROUP, ...}</p>
		 */
		public StringMap getKeysForSourcePage();

		/**
		  <p>Return the StringMap of Keys that should used to from the REFERENCE property page to find the primary source page</p>
		  <p> If the source page property is on a top-level page, the map consists of a single { PROPERTY_REFERENCE, propname }</p>
		  <p> If the source page itself is "inside" another page, the map consists of { PROPERTY_REFERENCE, CLASSGROUP }</p>
		 */
		public StringMap getKeysForReferencePage();

		/**
		 * Returns true if all of the keys for the source page are present in aOtherPage
		 *
		 * @param aOtherPage the other page to be checked
		 * @param aCheckCloneSourcePageList whether to check the aOtherPage=>pzSourcePageList for primary root linked page
		 *
		 * @return true if the corresponding key exists in aOtherPage
		 */
		public boolean  checkKeysForSourcePage(ClipboardPage aOtherPage, boolean aCheckCloneSourcePageList);

		/**
		 * Return JUST the property that is pointed to by this property reference (bypassing any INTERMEDIATE page references)
		 *
		 * @param aReferenceProp
		 * @param aIfPresent - whether to return null if not found
		 * @param aReturnOnlyForLinkedPage - in case of multiple lookups, return only for linked page
		 *
		 * @return the property to which the aReferenceProp points
		 */
		public ClipboardProperty getSourceProperty(ClipboardProperty aReferenceProp, boolean aIfPresent, boolean aReturnOnlyForLinkedPage);

		// /////////////////////////////////////////////////////////////////////////////////////////////
		// Methods used for all ReferencePropertyLink's
		// /////////////////////////////////////////////////////////////////////////////////////////////

		/**
		 * <P> Return the ClipboardPage that is identified by this property reference (By navigating up via ReferencePropertyLinks to the "top" of the chain). This method
		 * can return null.</P>
		 *
		 * @param aReferenceProp
		 */
		public ClipboardObject getSource(ClipboardProperty aReferenceProp, boolean aIfPresent, boolean aReturnOnlyForLinkedPage);

		/**
		 * Checks for the source page without fetching it.
		 */
		boolean sourcePageExists(IPRThread aPRThread, ClipboardProperty aReferenceProp);

		/**
		 * Return JUST the property that is pointed to by this property reference (bypassing any INTERMEDIATE page references)
		 *
		 * @param aReferenceProp
		 * @return the property to which the aReferenceProp points
		 */
		public ClipboardProperty getReferenceProperty(ClipboardProperty aReferenceProp);

		/** Given the PARENT page that "hosts" the link property, return it */
		public ClipboardProperty getReferenceProperty(ClipboardPage aParentPage);

		/**
		 * Return the number of levels (starting from this property) to find the common parent
		 */
		public int getNumLevelsFromRefPropToParent();

		/**
		 * Return the number of levels (starting from the source page) to find the common parent
		 */
		public int getNumLevelsFromSourcePropToParent();

		public String getSourcePropertyReference();

		public String getSourcePageName();

		public String getReferencePropertyReference();

		public String getReferencePageName();

		public long getNumberOfRedirections();

		/**
		 * Return the weakly-referenced property for quick access
		 * @return - WeakReference
		 */
		public WeakReference<ClipboardProperty> getWeakReferenceOfFixedProperty();

		/**
		 * Return a boolean indicating if the link is referring to a top level page
		 */
		public boolean isReferringATopLevelPage();

		/**
		 * Return a boolean indicating if the link is a new gen auto populate target link
		 */
		public boolean isThisNewGenAutoPopulateLink();

		public void setLastRedirection(long aLastRedirection);

		public boolean isInitialized();

		/**
		 *  Return boolean indicating if source property is from an autopage clipboard page
		 */
		boolean isSourceOnAnAP(ClipboardProperty aReferenceProp, IPRThread aPRThread);
	}

	/**
	 * A logger that prefixes each message with one tab per nesting level. The level is a plain int
	 * with no synchronization, so sharing one instance across threads can interleave the
	 * indentation.
	 */
	public static class IndentedLogger
	{
		private final LogHelper oLog;

		private int level = 0;

		IndentedLogger(Class logClass)
		{
			oLog = new LogHelper(logClass);
		}

		IndentedLogger(String str)
		{
			oLog = new LogHelper(str);
		}

		public boolean isDebugEnabled()
		{
			return oLog.isDebugEnabled();
		}

		public boolean isWarnEnabled()
		{
			return oLog.isWarnEnabled();
		}

		public void debug(String str)
		{
			oLog.debug(getIndent() + str);
		}

		public void warn(String str)
		{
			oLog.warn(getIndent() + str);
		}

		public void warn(String str, Throwable t)
		{
			oLog.warn(getIndent() + str, t);
		}

		/**
		 * Writes at debug level, not info, so it is silent unless debug logging is enabled.
		 */
		public void info(String str)
		{
			oLog.debug(getIndent() + str);
		}
		public void error(String str) {
			oLog.error(getIndent() + str);
		}
    public void error(String str, Throwable t) {
			oLog.error(getIndent() + str, t);
		}
		/**
		 * Logs s, if it is not null, at the current indent and then deepens the level. Each push
		 * needs a matching pop to keep the indentation correct.
		 */
		public void push(String s)
		{
			if (s != null)
			{
				debug(s);
			}

			level++;
		}

		public void pop()
		{
			// Nothing stops level from going below zero. A negative level produces no indent,
			// since the loop in getIndent does not run.
			level--;
		}

		/**
		 * Restores indentation after unbalanced push/pop calls, for example following an
		 * exception.
		 */
		public void reset()
		{
			level = 0;
		}

		private String getIndent()
		{
			// The capacity is the level, so at level 3 the result is three tabs. A negative level
			// here would make the StringBuilder constructor throw NegativeArraySizeException.
			StringBuilder s = new StringBuilder(level);

			for (int i = 0; i < level; i++)
			{
				s.append('\t'); // append a single tab 
			}

			return s.toString();
		}
	}
}
