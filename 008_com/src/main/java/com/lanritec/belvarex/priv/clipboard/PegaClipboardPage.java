package com.lanritec.belvarex.priv.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.sourceresolver.SourceResolver;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Page operations beyond ClipboardPage, including typed gets that can use a group of alternatives,
 * JSON conversion and change indicators.
 */
public interface PegaClipboardPage extends ClipboardPage
{
  public static final String VERSION = ModuleVersion.register("$Id: PegaClipboardPage.java 187581 2016-04-14 09:56:04Z DeveloperThree $");

  /**
   * Options that control how getJSON renders a page.
   */
  public static enum JsonFormatOptions {  
    Encode,                  
    PropertyReference,       
    DateTimeFormat,          
    ALLOW_EMPTY_PROPERTIES,  
    RenderNumericValues,     
    ENCODE_WITH_METADATA,
    ValueListAsIndexBasedKeys ,
    ExpandReferenceProperties
  }

  /**
   * The date-time format used for JSON output.
   */
  public static enum JsonDateTimeFormatOptions{
    PegaInternal,            
    ISO_8601             
  }


  String getString(PegaAPI aTools, String aReference, boolean aUseGroupOfAlternatives);

  int getInteger(PegaAPI aTools, String aReference, boolean aUseGroupOfAlternatives);
  public double getDouble(PegaAPI aTools, String aReference, boolean aUseGroupOfAlternatives);
  Date getDate(PegaAPI aTools, String aReference, boolean aUseGroupOfAlternatives);
  boolean getBoolean(PegaAPI aTools, String aReference, boolean aUseGroupOfAlternatives);
  BigDecimal getBigDecimal(PegaAPI aTools, String aReference, boolean aUseGroupOfAlternatives);
  public int estimateDataSize();
  public int estimateDataSize(Map aExcludedProperties);

  public boolean isGatewayPage();

  public boolean isThisAnAsyncLoadedDeclarePage();

  public void setIsThisAnAsyncLoadedDeclarePage(boolean aIsThisAnAsyncLoadedDeclarePage);
  
  public ClipboardProperty getProperty(String aReference, boolean aUseGroupOfAlternatives);

  public void setAsSpecialJavaPage(boolean b, boolean traceChange) ;

  public boolean isSpecialJavaPage() ;  
  
  public String getTenantId() ;

  public Collection values( boolean aTrackChange );

  /** Get all the values. */
  public Collection values( boolean aTrackChange, boolean aDeserialize );
  
  /**
   * idPrefix is used to build the ID that the returned indicator reports.
   */
  public IClipboardPageChangeIndicator getPageChangeIndicator(String idPrefix);
  public IClipboardPageChangeIndicator getPageChangeIndicator();

  public IClipboardPageChangeIndicator attachPageChangeIndicator();

  public void putAll(Map aProperties, byte aConflictHandling, boolean aTrackChange, PegaClipboardPage aReferencedClipboard);

  public String getJSON(StringMap aOptions);
  public String getJSON(boolean encode, StringMap aOptions);

	public String getJSONWithMetaData();
	
	/**
	 * By default the resolver is ignored and the plain metadata form is returned.
	 */
	public default String getJSONWithMetaData(SourceResolver resolver) {
		return getJSONWithMetaData();
	}

	/**
	 * By default the resolver is ignored and the call delegates to the one-argument adopt method.
	 */
	public default void adoptJSONObjectWithMetaData(String aJSON, SourceResolver sourceResolver) throws InvalidStreamError {
		adoptJSONObjectWithMetaData(aJSON);
	}
	public void adoptJSONObjectWithMetaData(String aJSON) throws InvalidStreamError;
	public void adoptJSONArrayWithMetaData(String aJSON, String aContextName) throws InvalidStreamError;
  public void convertISODateTimeToPegaInternalFormat();

  /**
   * @return The {@link ClipboardProperty} for the given reference
   * if it exists; otherwise, this method returns null.
   */
  public ClipboardProperty getIfPresent(String aReference,
  		boolean aUseGroupOfAlternatives, boolean avoidAutoChain);

  /**
   * Returns the raw messages.
   */
  public String getRawMessages();

  /** Get a JSON representation of a part of this Clipboard Page according to some References.
   * @param aComponents          The part of the clipboard to be processed.
   * @param encode               Convert property name to External representation.
   * @param outputMetaData       Generate metadata.
   * @param aResolveAllPages     All pages in clipboard will be resolved.
   *
   * @return JSON string Representation of a part of the Clipboard.
   */
  public String getJSON(String aComponents, boolean encode, boolean outputMetaData, boolean aResolveAllPages);

}
