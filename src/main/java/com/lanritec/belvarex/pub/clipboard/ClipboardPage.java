package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Data model: Page (this) -> Properties (ClipboardProperty)
 * <p>
 * 
 * Covers most things you can do thru Rule-Utility-Page, PageMessages,
 * PageAttributes, ReadPage, PagePropertyList, ReadPropertyValue stuff
 * <p>
 * 
 * Mimics StringMap
 */
public interface ClipboardPage extends StringMap
{
    /**
     * The interface constant registers the revision string once when the interface is initialised.
     */
    public final static String VERSION = ModuleVersion.register("$Id: ClipboardPage.java 203696 2016-07-15 09:03:40Z devuser3 $"); //$NON-NLS-1$

    // modes for transfering all properties to another page
    public final static byte PUTALL_KEEPOLD = 0;
    /**
     * The PUTALL_ values are the accepted byte modes for putAll(Map, byte); they are compared as
     * raw bytes, so existing numbers must not be renumbered.
     */
    public final static byte PUTALL_KEEPNEW = 1;
    public final static byte PUTALL_MODEL = 2;
    public final static byte PUTALL_MERGE = 3;

    // output styles for writeXML() and getXML()
    public final static byte XML_STANDARD = '*';
    /**
     * XML_STANDARD is the character '*' as a byte (42), so it cannot collide with the small
     * numeric codes 1 and 3 used for the other styles.
     */
    public final static byte XML_CPAXDTD = 1;
    public final static byte XML_JSON = 3;

    // value for unknown parameter name
    public final static String DP_PARAMETER_NAME_NOT_AVAILABLE = "DP_PARAMETER_NAME_NOT_AVAILABLE_GET_IT_FROM_DEF____";
    
    /**
     * This returns the entry handle for a property reference relative to this page.
     */
    public String getEntryHandle(String sPropertyReference);

    public java.util.Map getMessagesMap();

    /**
     * The flag selects whether all messages are included rather than only this page's own.
     */
    public java.util.Map getMessagesMap(boolean bAll);

    public java.util.Map getMessagesMapByEntryHandle();

    public boolean addMessage(String sValue);

    public boolean addMessages(ClipboardPage pageValue);

    /**
     * This older form overrides the first message instead of adding another, as the trailing note
     * says.
     */
    public boolean addMessage(String sOverrideValue, String sTag); // obsolete
                                                                   // messaging,
                                                                   // overrides
                                                                   // 1st
                                                                   // message

    @Deprecated
    public boolean addMessage(String messageValue,
            String qualifierName, String qualifierValue);


    public boolean addLocalizedMessage(String sOverrideValue, String sName);

    public boolean addMessageWithKey(String messageKey, String messageText);

    @Deprecated
    public boolean addMessageWithKey(String messageKey, String messageText,
            String qualifierName, String qualifierValue);

    /**
     * Adds Localized version of the MessageWithKey to the specified property
     * 
     * @param messageKey
     *            the i18n message key
     * @param sOverrideValue
     *            the message text, used if the i18n key is not found
     * @param propertyName
     *            the name of the property that the message is being added to
     */
    public boolean addLocalizedMessageWithKey(String messageKey,
            String sOverrideValue, String propertyName);


    /**
     * The flag chooses the textified form of the JSON output.
     */
    public String getJSON(boolean bJSONtextified);

    public String getJSON(String bSubscript, boolean bAll);

    public String getJSON(String bSubscript, boolean bAll, boolean bPageList);

    /**
     * Converts the provided JSON string into values used to populate this page.
     * 
     * When the JSON object has properties not present in this page, those
     * properties are created on the page.
     * 
     * When this page has properties not present in the JSON object, those
     * properties remain on the page. (This call does not remove properties.)
     * 
     * When a property in the JSON element has a rule defined for it, that rule
     * is used to decode the property
     * 
     * When there is no property defined for a JSON key name the property type
     * and encoding methodology is inferred based on encoding of each property
     * present.
     * 
     * @param sJSON -
     *            a JSON object {} encoding
     * @throws InvalidStreamError
     *             - when the provided input does not represent a JSON object.
     */
    public void adoptJSONObject(String sJSON) throws InvalidStreamError;

    /**
     * Converts the provided JSON string into values used to populate a property
     * on this page.
     * 
     * When the JSON array has elements not present in the property, those
     * elements are created.
     * 
     * When the page has elements not present in the JSON array, those elements
     * remain. (This call does not remove elements.)
     * 
     * When the property has a rule defined for it, that rule is used to decode
     * the elements
     * 
     * When there is no rule defined for the property the element type and
     * encoding methodology is inferred based on encoding of each element
     * present.
     * 
     * @param sName -
     *            the name of a property on this page
     * @param bJSON -
     *            a JSON array [] encoding
     * @throws InvalidStreamError
     *             - when the provided input does not represent a JSON array
     */
    public void adoptJSONArray(String sName, String bJSON)
            throws InvalidStreamError;

    /**
     * The XML adopt overloads differ only in input form: String, byte array, InputStream or
     * Reader. All of them report unparseable input as the checked InvalidStreamError.
     */
    public void adoptXMLForm(String bXML) throws InvalidStreamError; // adopts
                                                                     // pageName,
                                                                     // tryToConnect
                                                                     // attrs,
                                                                     // messages,
                                                                     // recurses
                                                                     // embeds

    public void adoptXMLForm(byte[] bXML) throws InvalidStreamError; // adopts
                                                                     // pageName,
                                                                     // tryToConnect
                                                                     // attrs,
                                                                     // messages,
                                                                     // recurses
                                                                     // embeds

    public void adoptXMLForm(InputStream inXML)
            throws InvalidStreamError;

    public void adoptXMLForm(Reader rXML) throws InvalidStreamError;

    public String getReference();

    public void clear();

    public void clearValue(String refName);

    public ClipboardPage copy();

    /**
     * The flags allow the copy to leave out non-value entries and empty entries.
     */
    public ClipboardPage copy(boolean bWithoutNonValues, boolean bWithoutEmpty);

    public void clearMessages(); // erase all

    /**
     * Only messages matching the given marker are cleared, unlike the no-argument form, which
     * erases all of them.
     */
    public void clearMessages(String sMarker); // selective

    public boolean containsKey(Object key);

    public boolean containsValue(Object value);

    public void copyParameterValues(ParameterPage oParm);

    public java.util.Set entrySet();

    public Object get(Object key);

    public ClipboardPage getPage(String refName);

    public ClipboardProperty getProperty(String refName);

    public ClipboardProperty getLightweightListProperty(String sListName, String sClass);
    
    public ClipboardProperty getProperty(PegaAPI pega, String sReference);

	public Object getObject(String refName);

    public String getString(String refName);
    
    /**
     * The boolean controls whether a severity check is applied when reading the value.
     */
    public String getString(String refName, boolean bSeveritycheck);
    
    /**
     * The IfPresent variants differ from getString/getProperty in that they look up an existing
     * property rather than creating one; the caller should expect a missing result.
     */
    public String getStringIfPresent(String refName,boolean bSeveritycheck);
    
    public ClipboardProperty getIfPresent(String refName,boolean bSeveritycheck);
    
    /**
     * uselenient selects lenient conversion of the stored value to int.
     */
    public int getInteger(String refName, boolean uselenient);

    public boolean getBoolean(String refName, boolean uselenient);
    
    public String getString(PegaAPI pega, String refName);
    
    public String getStringIfPresent(String refName);

    public String getSubscript();

    public String getClassName();

    public ClipboardProperty getIfPresent(String sProperty);

    public String getMessages(String sCat);

    public String getMessagesAll();

    public String getMessagesObject();

    public int getMessageCountAll();

    public String getName();
    
    public ClipboardPage getParentPage();

    public ClipboardProperty getParentProperty();
    
    public PageDirectory getDirectory();

    public void writeXML(OutputStream out) throws IOException; // default format

    /**
     * The byte argument takes one of the XML_ style constants above.
     */
    public void writeXML(OutputStream out, byte bXML) throws IOException;

    public String getXML();

    /**
     * PROPERTYLIST, MESSAGELIST and MESSAGEOBJECT are handled as fast shortcuts; any other format
     * string falls back to XML-type output.
     */
    public String getXML(String sFormat);// :: shortcuts for
                                          // PROPERTYLIST/MESSAGELIST/MESSAGEOBJECT
                                          // (fast), else XML-type (compat)

    public String getXML(byte bXML);

    public String getXML(byte bSubscript, boolean bPageList);

    public boolean hasMessages();

    public boolean hasMessages(String sCat);

    /**
     * True only when a connection name points at this page, meaning it hangs under a parent.
     */
    public boolean isEmbedded(); // true if it has a connectName (deliberately
                           // a connection is pointing at this page)

    public boolean isEmpty();

    public boolean isEmpty(String sProp);

    public boolean isReadOnly();

    /**
     * Valid means the page carries no error messages.
     */
    public boolean isValid(); // true if no errormessages

    public boolean needsValidation();

    public Set keySet();

    public Object put(Object key, Object value);

    public void put(ClipboardProperty clipProp);

    public void putString(String refName, String value);

    public void putString(String refName, String value, boolean munge);

    public void putObject(String refName, Object value);

    public void putPage(String refName, ClipboardPage pageVal);

    public void putAll(Map map);

    /**
     * bPutAll must be one of PUTALL_KEEPOLD, PUTALL_KEEPNEW, PUTALL_MODEL or PUTALL_MERGE.
     */
    public void putAll(Map map, byte bPutAll); // PUTALL_MERGE |
                                                // PUTALL_MODEL |
                                                // PUTALL_KEEPNEW |
                                                // PUTALL_KEEPOLD

    public Object remove(Object key);

    public boolean removeFromClipboard();

    public boolean rename(String newName);

    public boolean replace(ClipboardPage pageVal);

    /**
     * With bReplaceMessages false, messages already on this page survive the replace. Bridging
     * forms depend on this because they carry no messages of their own.
     */
    public boolean replace(ClipboardPage pageVal, boolean bReplaceMessages); // in
                                                                     // bridging
                                                                     // forms,
                                                                     // they
                                                                     // don't
                                                                     // have
                                                                     // messages
                                                                     // so
                                                                     // don't
                                                                     // wipe
                                                                     // what's
                                                                     // already
                                                                     // in
                                                                     // pagemessages

    public boolean retainAll(Collection c);

    public int size();

    public int size(String sCat);

    public Collection values();

    public ClipboardPage getTopLevelPage();

    /**
     * This attaches a wrapped Java object to the page; getAttachedJavaObject reads it back.
     */
    public boolean attachJavaObject(PRObjectWrapper objectWrapper);

    public PRObjectWrapper getAttachedJavaObject();
    
    /**
     * bSeverityCheck chooses whether a missing attachment is checked against severity, while the
     * IfPresent form tolerates absence.
     */
    public PRObjectWrapper getAttachedJavaObject(boolean bSeverityCheck);
            
    public PRObjectWrapper getAttachedJavaObjectIfPresent();
    
    public int getInteger(String sProp);
    
    public int getInteger(PegaAPI pega, String sProp);
    
    public double getDouble(String sProp);
    
    public double getDouble(PegaAPI pega, String sProp);

    public java.util.Date getDate(String sProp);
    
    
    public java.util.Date getDate(PegaAPI pega, String sProp);

    public boolean getBoolean(String sProp);
    
    public boolean getBoolean(PegaAPI pega, String sProp);

    public BigDecimal getBigDecimal(String sProp);
    
    public BigDecimal getBigDecimal(PegaAPI pega, String sProp);
    
    /**
     * This returns the mode character of the named property, as ClipboardProperty.getMode does.
     */
    public char getMode(String sProp);

    public char getType(String sProp);

    public void move(String sProp, ClipboardProperty childValue);

    public void move(ClipboardProperty clipboardPropertyToBeMoved);

    public void movePage(String sProp, ClipboardPage childPage);

    public boolean isJavaPage();
    
    public boolean isLoadOnly();
    
    public double getDouble(String refName, boolean uselenient);
    
    public Date getDate(String refName, boolean uselenient);

    public BigDecimal getBigDecimal(String refName, boolean uselenient);
    
    
    /**
     * Expands the entries of type string that have messages by changing entry's value to a message that can be localized depending on the client locale.<br>
     * NOTE: This will only run on a top level page. If called on an embedded page, it will find its top level page and execute from there. </br> 
     * 
     */
    public void expandPropertiesWithMessages();

}
