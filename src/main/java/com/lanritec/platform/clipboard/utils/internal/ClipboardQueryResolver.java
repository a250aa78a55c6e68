/*
 * Contract for resolving clipboard query references against a base PageInternal: reading and
 * writing scalar values, fetching or creating pages, scalars and lists, looking up property info,
 * guessing a value's type through a data provider and testing feature flags. The constants name
 * the symbolic list subscripts, the Top and Parent navigation names and the prefix of code class
 * names, for use by implementations. Three defaults are provided: the two avoidListAppends
 * overloads and supportsComplexReferences, which reports false unless overridden.
 */
package com.lanritec.platform.clipboard.utils.internal;

import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.types.ValueType;

public interface ClipboardQueryResolver {
	
	public static final char ENTRY_HANDLE_INTRODUCER = '$';
	
	// symbolic list subscripts
	String sSymbolicAppend  = "<append>";
    String sSymbolicPrepend = "<prepend>";
    String sSymbolicLast    = "<last>";
    String sSymbolicInsert  = "<insert>";
    String sSymbolicCurrent  = "<current>";
    String sSymbolicDelete   = "<delete>";

    String sNavigationalTop =  "Top"; // pseudo-properties that "span multiple pages"
    String sNavigationalParent = "Parent";
    
    // Class names for SystemCodes start with this string.
    String sBaseCodeClass = "Code-";
	
	public <T> T getScalarValue(String rawQueryReference, PageInternal page);
	
	public PageInternal getPage(String qualifiedQueryReference, PageInternal page);
	
	/**
	 * The default drops avoidListAppends and calls the two-argument form, so an implementation
	 * must override this overload for the flag to have any effect.
	 */
	default public PageInternal getPage(String qualifiedQueryReference, PageInternal page, boolean avoidListAppends){
		return getPage(qualifiedQueryReference, page);
	}
	
	public <T> ScalarInternal<T> getScalar(String qualifiedQueryReference, PageInternal page);
	
	/**
	 * As with getPage, the flag is ignored here unless an implementation overrides this overload.
	 */
	default public <T> ScalarInternal<T> getScalar(String qualifiedQueryReference, PageInternal page, boolean avoidListAppends){
		return getScalar(qualifiedQueryReference, page);
	}
	
	public <T> T putScalarValue(String qualifiedQueryReference, T value, PageInternal basePage);
	
	public <T> ListInternal<Scalar<T>> getScalarList(String qualifiedQueryReference, PageInternal page);
	
	public ListInternal<Page> getPageList(String qualifiedQueryReference, PageInternal page);
	
	public ImmutablePropertyInfo getChildInfo(String qualifiedReference, PageInternal page);
	
	public PropertyReferencePool.StaticI getReferencePool();
	
	public ValueType guessTypeViaDataProvider(PageInternal basePage, String qualifiedReference);
	
	public boolean isFeaturePresent(String reference, PageInternal basePage, int aDesiredFlags);
	
	public PageInternal createPage(String fullReference, PageInternal basePage);
	
	public <T> ScalarInternal<T> createScalar(String fullReference, PageInternal basePage);
	
	public <T> ListInternal<Scalar<T>> createScalarList(String fullReference, PageInternal basePage);
	
	public ListInternal<Page> createPageList(String fullReference, PageInternal basePage);
	
	/*
	 * Whether complex references are supported.
	 * by default returns false, override if needed.
	 */
	default public boolean supportsComplexReferences(){
		return false;
	}
	
}
