/*
 * Facade that forwards clipboard helper calls (string-list text and equality, message-list
 * formatting, JSON and XML rendering, thread-family support and late initialization) to one
 * StaticI fetched from PREngineProvider.getData(). The static methods and the two instance methods
 * all use the same static field, so an instance of this class carries no state of its own. StaticI
 * also declares acquireLegacyPage, create, encode, isAutochainDisabled and isAutopopulateDisabled,
 * which this class does not wrap.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.Writer;
import java.util.Collection;
import java.util.List;

public class ClipboardUtilities {
  private static final String VERSION = ModuleVersion.register("$Id: ClipboardUtilities.java 105705 2014-09-19 07:00:19Z SamJordan $");

  public static String stringListToString(ClipboardProperty aStringList) {
    return si.stringListToString(aStringList);
  }

  public static boolean stringListsAreEqual(ClipboardProperty aStringList1, ClipboardProperty aStringList2) {
    return si.stringListsAreEqual(aStringList1, aStringList2);
  }


  public static void finishInit() {
    si.finishInit();
  }

  public static String messageListToString(List aSpecMessageList,
      boolean aReplacemessagevars) {
    return si.messageListToString(aSpecMessageList, aReplacemessagevars);
  }

  /**
   * An instance method although it only uses the static si; callers need an object, which the
   * default public constructor provides.
   */
  public String getJson(ClipboardPage aPage, boolean isJsonRef,
      StringMap aJsonOptions) {
    return si.getJson(aPage, isJsonRef, aJsonOptions);
  }

  public String getXML(ClipboardPageAPI aPage, String aOptions) {
    return si.getXML(aPage, aOptions);
  }
  
  /**
   * 
   * @param aPage Page to write out
   * @param aSaveopts Save options as XML, BIX etc
   */
  public String getXML(ClipboardPageAPI aPage, byte aSaveopts,
      boolean aSortProperties, boolean aSerializeJavaProperties,
      boolean aExpand, boolean aInlcudeRootElement,
      Collection<String> aRetainProperties, Writer aWriter,
      boolean aProcessRulePages, boolean aSerializableOnly) {
    // Forwards all ten arguments unchanged and in the same order, so the caller's Writer and
    // retained-property collection reach the engine directly.
    return si.getXML(aPage, aSaveopts, aSortProperties,
        aSerializeJavaProperties, aExpand, aInlcudeRootElement,
        aRetainProperties, aWriter, aProcessRulePages, aSerializableOnly);
  }
    
  public static boolean enableThreadFamilySupport() {
    return si.enableThreadFamilySupport();
  }
  
  /**
   * Declared after the methods, but class initialization sets it before any static or instance
   * method here can run; a failure in getData() makes the whole class unusable.
   */
  private static StaticI si = PREngineProvider.getData().getClipboardUtilitiesStaticCaller();

  
  /**
   * Contract supplied by getClipboardUtilitiesStaticCaller; its methods are a superset of what the
   * facade above exposes.
   */
  public static interface StaticI
  {
    public String stringListToString(ClipboardProperty aStringList);

    public ClipboardPage acquireLegacyPage();
   
    public boolean stringListsAreEqual(ClipboardProperty aStringList1, ClipboardProperty aStringList2);
    
    public void finishInit();
    
    public boolean enableThreadFamilySupport();
    
    public String messageListToString(List aSpecMessageList,boolean aReplacemessagevars);
    
    public String getJson(ClipboardPage aPage, boolean isJsonRef, StringMap aJsonOptions);
    
    public String getXML(ClipboardPageAPI aPage, String aOptions);
    
    public String getXML(ClipboardPageAPI aPage, byte aSaveopts,
        boolean aSortProperties, boolean aSerializeJavaProperties,
        boolean aExpand, boolean aInlcudeRootElement,
        Collection<String> aRetainProperties, Writer aWriter,
        boolean aProcessRulePages, boolean aSerializableOnly);
    
    public StorageStream create(byte[] aStream, boolean aReadOnly, IPRThread aThread) throws InvalidStreamError ;

    public byte[] encode(ClipboardPage aClipboardPage, char aVsn, boolean aShowPvl, PageEncodeParameters aEncodeParams);

    public boolean isAutochainDisabled();

    public boolean isAutopopulateDisabled();          
  }
}
