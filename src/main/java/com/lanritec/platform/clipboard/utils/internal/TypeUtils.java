/*
 * Converts scalar values between native Java classes and the string form handled by
 * PRStringFormat, and checks a property's mode against its dictionary entry. getPropertyInfo reads
 * the entry from a design-time feature tree and expectModes uses it to decide whether to throw
 * WrongModeException. The getTypeSpecificValue variants first ask compatibleValueWithType whether
 * the value already has the Java class the type code needs. If it does not, they reduce the value
 * to a string through nativeToPega and convert it with PRStringFormat.pegaToAny. Type codes are
 * single chars, and '?' means the dictionary gave no type.
 */
package com.lanritec.platform.clipboard.utils.internal;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.clipboard.NativeDataHolder;
import com.lanritec.belvarex.data.internal.dictionary.PropertyModeNameResolver;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.factories.internal.ImmutableInfos;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageDictionaryFeature;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

import java.util.Date;

public class TypeUtils
{
  private static final LogHelper oLog = new LogHelper(TypeUtils.class);
  
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Returns the dictionary entry stored on the node of the given design-time tree; when there is
   * none it logs a warning and returns ImmutableInfos.UNKNOWNINFO instead of null.
   */
  public static ImmutablePropertyInfo getPropertyInfo(String aReference, PageInternal page, FeatureDataTree aDesigntimeFeatureTree) 
  {
    FeatureDataTree.FeatureData featureTree  = aDesigntimeFeatureTree.getNodeInfo();
    ImmutablePropertyInfo oInfo = (ImmutablePropertyInfo)featureTree.getFeatureData(Feature.DICTIONARY);
    if (oInfo != null) {
      return oInfo;
    }

    // The message needs the parent page's class and a page acquired from its data provider, so
    // these lookups run only when a warning would actually be logged.
    if(oLog.isWarnEnabled()) {
      String objClass = "UNKNOWN";
      ImmutablePropertyInfo infoClass = (ImmutablePropertyInfo)page.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
      if (infoClass != null) {
        objClass = infoClass.getEmbeddedPageClass();
      }
      oLog.warnForced("Could not resolve - " + aReference + " in parent page of class " + objClass + ". However real class was " + Values.acquirePageWithProvider(page.getDataProvider(), page.getFeatureFactory()).getScalarValue("pxObjClass"));
    }
    return ImmutableInfos.UNKNOWNINFO;
  }

  /**
   * Checks the mode of the property against the mode expected by the checker.
   * @throws WrongModeException if the property's mode is known and incompatible
   */
  public static void expectModes(String aReference, PageInternal page, PageDictionaryFeature.ModeChecker aChecker, FeatureDataTree aDesigntimeFeatureTree)  {
    ImmutablePropertyInfo aInfo = getPropertyInfo( aReference, page, aDesigntimeFeatureTree );
    expectModes(aReference, aInfo, aChecker);
  }

  public static void expectModes(String aReference, ImmutablePropertyInfo aInfo, PageDictionaryFeature.ModeChecker aChecker) {
    // An unknown mode never throws, even if the checker calls it incompatible; only a known,
    // incompatible mode is reported, naming both the actual and the expected mode.
    if (aChecker.incompatibleMode(aInfo) && !aInfo.isModeUnknown()) {
      throw new WrongModeException(aReference,
          PropertyModeNameResolver.getModeName(aInfo.getMode()),
          "the method on stack ",
          "",
          PropertyModeNameResolver.getModeName(aChecker.expectedMode()));

    }
  }

  /**
   * Display names for the single-char type codes; any code not listed, including '?', gives
   * "Unknown".
   */
  public static final String getTypeName(char aType){
    switch(aType){
      case '|': return "Top-Level Page";
      case '!':return "Distinct Page";
      case '*':return "Included Page";
      case 'r':return "Java Property";
      case 'j': return "Java Object";
      case 'B':return "YesOrNo (depricated)";
      case 'S':return "True-False";
      case 'T':return "Text";
      case 'I':return "Identifier";
      case 'P':return "Password";
      case 'H':return "TextEncrypted";
      case 'i': return "Id String";
      case 'N':return "Integer";
      case 'R':return "Decimal";
      case 'E':return "Double";
      case  'C':return "TimeOfDay";
      case  'D':return "Date";
      case  'M':return "Date Time";
      case  ' ':return "Free Form";
      case  'A':return "Amount";
    }
    return "Unknown";
  }

  /**
   * When setting, a value whose pega form is null (blank string or null native value)
   * stays null instead of being converted by PRStringFormat.pegaToAny.
   */
  public static <T> T getTypeSpecificValueForSet(char aExpectedType, T aValue, char aCurrentType){
    // Setting passes aForSet true and returnDefaultIfEmpty false, so a null or blank input yields
    // null rather than a converted empty value.
    return getTypeSpecificValue(aExpectedType, aValue, aCurrentType, true, false);
  }
  
  public static <T> T getTypeSpecificValueForGet(char aExpectedType, T aValue, char aCurrentType){
    return getTypeSpecificValue(aExpectedType, aValue, aCurrentType, false, false);
  }
  
  /**
   * Same as the getter variant except that returnDefaultIfEmpty is true, letting pegaToAny supply
   * its default for an empty value.
   */
  public static <T> T getTypeSpecificValue(char aExpectedType, T aValue, char aCurrentType){
    return getTypeSpecificValue(aExpectedType, aValue, aCurrentType, false, true);
  }

  @SuppressWarnings("unchecked")
  private static <T> T getTypeSpecificValue(char aExpectedType, T aValue, char aCurrentType, boolean aForSet, boolean returnDefaultIfEmpty){
    char expectedType = aExpectedType;
    boolean isString = String.class.isInstance(aValue); 
    if (compatibleValueWithType(expectedType, aValue, isString)) {
      return aValue;
    }

    String pegaValue = null;
    if (isString) {
      // Blank strings are treated like null so that every variant sees one empty form.
      pegaValue = StringUtils.isBlank((String) aValue) ? null : (String)aValue;
    } else {
      pegaValue = nativeToPega(aCurrentType, aValue);
    }
    
    if (aForSet)
      return pegaValue != null ? (T) PRStringFormat.pegaToAny(aCurrentType, pegaValue, "", expectedType, returnDefaultIfEmpty) : null;

    return (T) PRStringFormat.pegaToAny(aCurrentType, pegaValue, "", expectedType, returnDefaultIfEmpty);
  }

  /**
   * Strings pass through unchanged; for text-mapped types any other object uses toString, and only
   * non-text types go through the class-specific formatting in nativeToPega.
   */
  public static String anyToPega(char aExpectedType, Object aValue){
    if(String.class.isInstance(aValue)){
      return aValue.toString();
    }
    if(isMappedToTextType(aExpectedType))
      return aValue.toString();
    return nativeToPega(aExpectedType, aValue);
  }

  /**
   * Dispatches on the runtime class of the value, each branch formatting for the given type code;
   * a NativeDataHolder is unwrapped and handled recursively, and any unlisted class falls back to
   * toString.
   */
  private static String nativeToPega(char aExpectedType, Object aScalarValue){
    if(aScalarValue == null)
      return null;
    if(String.class.isInstance(aScalarValue) ){
      return aScalarValue.toString();
    }
    if(Date.class.isInstance(aScalarValue) ){
      return PRStringFormat.dateToPega(aExpectedType, (Date)aScalarValue);
    }
    if(Integer.class.isInstance(aScalarValue) ){
      return PRStringFormat.intToPega(aExpectedType, (Integer)aScalarValue);
    }
    if(Boolean.class.isInstance(aScalarValue) ){
      return PRStringFormat.booleanToPega(aExpectedType, (Boolean)aScalarValue);
    }
    if( BigDecimal.class.isInstance(aScalarValue) ){
      return PRStringFormat.bigDecimalToPega(aExpectedType, (BigDecimal)aScalarValue);
    }
    if(Double.class.isInstance(aScalarValue) ){
      return PRStringFormat.doubleToPega(aExpectedType, (Double)aScalarValue);
    }
    if(NativeDataHolder.class.isInstance(aScalarValue) ){
      return nativeToPega(aExpectedType,((NativeDataHolder)aScalarValue).getNativeValue());
    }
    return aScalarValue.toString();
  }

  /**
   * Text-mapped types accept only strings; 'R', 'D'/'M', 'S', 'N' and 'E'/'C' each require one
   * Java class; every other code, such as '|', 'j' or '?', accepts any value, so no conversion is
   * attempted for it.
   */
  public static boolean compatibleValueWithType(char aExpectedType, Object aValue, boolean aIsString) {
    if(TypeUtils.isMappedToTextType(aExpectedType)) {
      return aIsString;
    }
    switch(aExpectedType) {
      case 'R' :
        return BigDecimal.class.isInstance(aValue);
      case 'D' :
      case 'M' :
        return Date.class.isInstance(aValue);
      case 'S' :
        return Boolean.class.isInstance(aValue);
      case 'N' :
        return Integer.class.isInstance(aValue);
      case 'E' :
      case 'C' :
        return Double.class.isInstance(aValue);
    }
    return true;
  }
  
  /**
   * Text-mapped codes are 'T', 'I', ' ', 'i', 'P', 'H' and 'A'; '?' is rejected first, so an
   * unknown type is never treated as text.
   */
  public static boolean isMappedToTextType(char expectedType) {
    if(expectedType == '?')
      return false;
    return expectedType == 'T'
      || expectedType == 'I'
      || expectedType == ' '
      || expectedType == 'i'
      || expectedType == 'P'
      || expectedType == 'H'
      || expectedType == 'A';
  }

  @SuppressWarnings("unchecked")
  public static <T> char getType(ScalarInternal<T> aValue) {
    ImmutablePropertyInfo info = (ImmutablePropertyInfo) 
    aValue
    .getDesignTimeTree()
    .getNodeInfo()
    .getFeatureData(Feature.DICTIONARY);
    return info != null ? info.getType() : '?';
  }

  /**
   * Only static helpers, so the class is not meant to be instantiated.
   */
  private TypeUtils(){
  }
}
