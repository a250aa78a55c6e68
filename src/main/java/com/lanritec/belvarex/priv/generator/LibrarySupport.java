/*
 * Exposes static entry points that send library runtime operations to the PegaAPI bound to the
 * calling thread, and holds fixed tables of the type names used in generated library helpers.
 * Every method fetches the thread's public API from ThreadContainer, casts it to PegaAPI and
 * delegates to either invokeLibraryRuntime or invokeLibraryRuntimeMethod, with a
 * LibraryRuntimeMethod constant choosing the operation. The calling thread must therefore have a
 * container whose public API is a PegaAPI, or the cast throws ClassCastException. The static
 * blocks build six read-only lookup maps that key the type constants to source-text names, to
 * descriptor arrays, or to the names themselves.
 */
package com.lanritec.belvarex.priv.generator;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that is used to supporting the library runtime and dynamic loading
 * support.
 *
 */
public class LibrarySupport
{
  /**
   * Assigned while the class initializes, so the ModuleVersion registration happens as a side
   * effect of first use of LibrarySupport.
   */
  private static final String VERSION=ModuleVersion.register("$Id: LibrarySupport.java 192387 2016-05-11 22:14:40Z ExampleAuthor $");
    /**
     * Library package name to look at when matching method name.
     */
    public static final String LIBRARY_PACKAGE = "com/belvarex/generated";

    /**
     * Tells invokeLibraryRuntimeMethod which operation to perform; each static wrapper below
     * passes the constant whose name matches the wrapper, followed by that operation's own
     * arguments.
     */
    public enum LibraryRuntimeMethod
    {
      /**
       * Shared by setLibraryStaticFieldSamePackage and setLibraryStaticFieldDiffPackage, which
       * differ only in the trailing boolean, true for the first and false for the second.
       */
      setLibraryStaticField,
      /**
       * Used in the same way as setLibraryStaticField: the SamePackage getter passes true and the
       * DiffPackage getter passes false.
       */
      getLibraryStaticField,
      /**
       * Passed with no further arguments; the result is cast to List<String> by
       * getListOfStandardImport.
       */
      getListOfStandardImport,
      /**
       * Passed with the delegate class loader as its only argument; the result is cast to
       * ClassLoader.
       */
      getFilteringTypeResolver,
    };

    /**
     * Looks up the decorated function name on the named library class and calls it with the given
     * arguments through the thread's PegaAPI. Whatever invokeLibraryRuntime throws reaches the
     * caller as is, including any FunctionInvocationException wrapper, unlike the WithException
     * variant below.
     */
    public static Object resolveAndInvokeFunctionViaReflection(String aLibraryClassName, String aDecoratedFunctionName, Object[] aActualArgs)
      throws LibraryFunctionNotFoundException
    {
      // The cast needs the thread's public API to be a PegaAPI implementation, since
      // invokeLibraryRuntime is declared on PegaAPI.
      PegaAPI myAPI = (PegaAPI)ThreadContainer.get().getPublicAPI();
      return myAPI.invokeLibraryRuntime(aLibraryClassName, aDecoratedFunctionName, aActualArgs);
    }

    /**
     * Makes the same call as resolveAndInvokeFunctionViaReflection but removes one layer of
     * FunctionInvocationException. The caller then sees the throwable that the library function
     * itself raised.
     */
    public static Object resolveAndInvokeFunctionViaReflectionWithException(String aLibraryClassName,
                                                                            String aDecoratedFunctionName,
                                                                            Object[] aActualArgs) throws Throwable
    {
      try
      {
        PegaAPI myAPI = (PegaAPI)ThreadContainer.get().getPublicAPI();
        return myAPI.invokeLibraryRuntime(aLibraryClassName, aDecoratedFunctionName, aActualArgs);
      }
      catch(FunctionInvocationException e)
      {
        // Rethrows the wrapped cause. Exceptions of other types pass through untouched. If the
        // wrapper has no cause, throw null raises a NullPointerException.
        throw e.getCause();
      }
    }

    /**
     * Registers a library by reusing invokeLibraryRuntime with the metadata object as the first
     * argument and null for the function name and arguments. Any value the call returns is
     * discarded.
     */
    public static void registerLibrary(LibraryMetadata aMetadata)
    {
      PegaAPI myAPI = (PegaAPI)ThreadContainer.get().getPublicAPI();
      myAPI.invokeLibraryRuntime(aMetadata, null, null);
    }


    /*
     * Set the static variable for a given Library & Package name.
     */
    public static void setLibraryStaticFieldSamePackage(String aLibraryClassName, String aFieldName, Object aValue)
    {
      // The true argument picks the same-package form of setLibraryStaticField; the DiffPackage
      // method below is identical apart from passing false.
      PegaAPI myAPI = (PegaAPI)ThreadContainer.get().getPublicAPI();
      myAPI.invokeLibraryRuntimeMethod(LibraryRuntimeMethod.setLibraryStaticField, aLibraryClassName, aFieldName, aValue, true);
    }

    /**
     * Same call as setLibraryStaticFieldSamePackage, with false as the last argument to select the
     * different-package form.
     */
    public static void setLibraryStaticFieldDiffPackage(String aLibraryClassName, String aFieldName, Object aValue)
    {
      PegaAPI myAPI = (PegaAPI)ThreadContainer.get().getPublicAPI();
      myAPI.invokeLibraryRuntimeMethod(LibraryRuntimeMethod.setLibraryStaticField, aLibraryClassName, aFieldName, aValue, false);
    }

    /*
     * Get the static variable for a given Library & Package name.
     */
    public static Object getLibraryStaticFieldSamePackage(String aLibraryClassName, String aFieldName)
    {
      // Reads the field value through the getLibraryStaticField operation with the same-package
      // flag set to true, and returns whatever the runtime yields.
      PegaAPI myAPI = (PegaAPI)ThreadContainer.get().getPublicAPI();
      return myAPI.invokeLibraryRuntimeMethod(LibraryRuntimeMethod.getLibraryStaticField, aLibraryClassName, aFieldName, true);
    }

    /**
     * Same as getLibraryStaticFieldSamePackage except that the package flag passed is false.
     */
    public static Object getLibraryStaticFieldDiffPackage(String aLibraryClassName, String aFieldName)
    {
      PegaAPI myAPI = (PegaAPI)ThreadContainer.get().getPublicAPI();
      return myAPI.invokeLibraryRuntimeMethod(LibraryRuntimeMethod.getLibraryStaticField, aLibraryClassName, aFieldName, false);
    }

    /**
     * Generics are erased, so the unchecked cast is not verified against element types. A
     * non-String element only fails with ClassCastException when a caller reads it as a String.
     */
    @SuppressWarnings({"unchecked", "unused"})
    public static List<String> getListOfStandardImport(){
      PegaAPI myAPI = (PegaAPI)ThreadContainer.get().getPublicAPI();
      return (List<String>)myAPI.invokeLibraryRuntimeMethod(LibraryRuntimeMethod.getListOfStandardImport);
    }

    /**
     * Hands the delegate loader to the runtime, which returns the ClassLoader that callers should
     * use in its place; the cast fails if the runtime returns another type.
     */
    public static ClassLoader getFilteringTypeResolver(ClassLoader aDelegate){
      PegaAPI myAPI = (PegaAPI)ThreadContainer.get().getPublicAPI();
      return (ClassLoader)myAPI.invokeLibraryRuntimeMethod(LibraryRuntimeMethod.getFilteringTypeResolver, aDelegate);
    }


    //Java types used in the generated library helpers
    public static final String intType = "int";
    /**
     * Each type constant is a key in the Java mapping tables below, and the maps use these same
     * string objects as keys, so a renamed value changes the keys of every table at once.
     */
    public static final String byteType = "byte";
    public static final String charType = "char";
    public static final String longType = "long";
    public static final String voidType = "void";
    /**
     * Date, DateTime and TimeOfDay have the same text as pegaDateType, pegaDateTimeType and
     * pegaTimeOfDayType, but the Java and pega constants sit in separate maps, so the keys never
     * collide.
     */
    public static final String dateType = "Date";
    public static final String pageType = "Page";
    public static final String shortType = "short";
    public static final String floatType = "float";
    public static final String doubleType = "double";
    public static final String stringType = "String";
    public static final String booleanType = "boolean";
    public static final String datetimeType = "DateTime";
    public static final String propertyType = "Property";
    public static final String activityType = "Activity";
    public static final String timeofdayType = "TimeOfDay";
    public static final String publicapiType = "PublicAPI";
    public static final String buildstreamType = "BuildStream";
    public static final String stringbufferType = "StringBuffer";
    public static final String clipboardpageType = "ClipboardPage";
    public static final String clipboardpropertyType = "ClipboardProperty";
    public static final String clipboardpropertyCollectionType = "ClipboardPropertyCollection";
    public static final String streambuildertoolkitType = "StreamBuilderToolKit";

    //Descriptors of the Java types that are used in the generated library helpers
    public static final String[] gJavaDescriptor_int = {intType, "Unknown", " ", "?"};
    /**
     * Every descriptor has the same shape: the type name at index 0 followed by the same three
     * literals, so descriptors differ only in their first element. final fixes only the array
     * reference, and gJavaDescriptorMappingObj stores these same array objects, so any element
     * write shows through both the field and the map.
     */
    public static final String[] gJavaDescriptor_byte = {byteType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_char = {charType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_long = {longType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_void = {voidType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_Date = {dateType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_Page = {pageType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_short = {shortType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_float = {floatType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_double = {doubleType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_String = {stringType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_boolean = {booleanType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_DateTime = {datetimeType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_Property = {propertyType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_Activity = {activityType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_TimeOfDay = {timeofdayType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_PublicAPI = {publicapiType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_BuildStream = {buildstreamType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_StringBuffer = {stringbufferType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_ClipboardPage = {clipboardpageType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_ClipboardProperty = {clipboardpropertyType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_ClipboardPropertyCollection = {clipboardpropertyCollectionType, "Unknown", " ", "?"};
    public static final String[] gJavaDescriptor_StreamBuilderToolKit = {streambuildertoolkitType, "Unknown", " ", "?"};

    //Function arguments pega types used in the generated library helpers
    public static final String pegaTextType = "Text";
    /**
     * The ten pega type names are the keys of gPegaTypeMapping and gPegaTypeMappingObj and nothing
     * else; they are kept apart from the Java type constants above.
     */
    public static final String pegaIdentifierType = "Identifier";
    public static final String pegaPasswordType = "Password";
    public static final String pegaDateTimeType = "DateTime";
    public static final String pegaDateType = "Date";
    public static final String pegaTimeOfDayType = "TimeOfDay";
    public static final String pegaTrueOrFalseType = "TrueOrFalse";
    public static final String pegaNumberType = "Number";
    public static final String pegaDecimalType = "Decimal";
    public static final String pegaAmountType = "Amount";

    /**
     * Maps each Java type to the source name of its descriptor field.
     */
    public final static Map gJavaDescriptorMapping;
    /**
     * Values are text that names a descriptor field, not the array itself; for example key "int"
     * maps to the string "LibrarySupport.gJavaDescriptor_int". Use gJavaDescriptorMappingObj to
     * get the arrays.
     */
    static
    {
      // A raw local HashMap that nothing else references, so once it is wrapped below its contents
      // cannot change. All 23 keys are distinct, so no put overwrites another.
      Map basicTypeDescriptor = new HashMap();
      basicTypeDescriptor.put(intType, "LibrarySupport.gJavaDescriptor_int");
      basicTypeDescriptor.put(byteType, "LibrarySupport.gJavaDescriptor_byte");
      basicTypeDescriptor.put(charType, "LibrarySupport.gJavaDescriptor_char");
      basicTypeDescriptor.put(longType, "LibrarySupport.gJavaDescriptor_long");
      basicTypeDescriptor.put(voidType, "LibrarySupport.gJavaDescriptor_void");
      basicTypeDescriptor.put(dateType, "LibrarySupport.gJavaDescriptor_Date");
      basicTypeDescriptor.put(pageType, "LibrarySupport.gJavaDescriptor_Page");
      basicTypeDescriptor.put(shortType, "LibrarySupport.gJavaDescriptor_short");
      basicTypeDescriptor.put(floatType, "LibrarySupport.gJavaDescriptor_float");
      basicTypeDescriptor.put(doubleType, "LibrarySupport.gJavaDescriptor_double");
      basicTypeDescriptor.put(stringType, "LibrarySupport.gJavaDescriptor_String");
      basicTypeDescriptor.put(booleanType, "LibrarySupport.gJavaDescriptor_boolean");
      basicTypeDescriptor.put(datetimeType, "LibrarySupport.gJavaDescriptor_DateTime");
      basicTypeDescriptor.put(propertyType, "LibrarySupport.gJavaDescriptor_Property");
      basicTypeDescriptor.put(activityType, "LibrarySupport.gJavaDescriptor_Activity");
      basicTypeDescriptor.put(timeofdayType, "LibrarySupport.gJavaDescriptor_TimeOfDay");
      basicTypeDescriptor.put(publicapiType, "LibrarySupport.gJavaDescriptor_PublicAPI");
      basicTypeDescriptor.put(buildstreamType, "LibrarySupport.gJavaDescriptor_BuildStream");
      basicTypeDescriptor.put(stringbufferType, "LibrarySupport.gJavaDescriptor_StringBuffer");
      basicTypeDescriptor.put(clipboardpageType, "LibrarySupport.gJavaDescriptor_ClipboardPage");
      basicTypeDescriptor.put(clipboardpropertyType, "LibrarySupport.gJavaDescriptor_ClipboardProperty");
      basicTypeDescriptor.put(clipboardpropertyCollectionType, "LibrarySupport.gJavaDescriptor_ClipboardPropertyCollection");
      basicTypeDescriptor.put(streambuildertoolkitType, "LibrarySupport.gJavaDescriptor_StreamBuilderToolKit");
      // The wrapper comes from the backport Collections imported at the top, not from
      // java.util.Collections; put or remove on the result throws UnsupportedOperationException.
      gJavaDescriptorMapping = Collections.unmodifiableMap(basicTypeDescriptor);
    }

    /**
     * Maps each Java type to its descriptor array.
     */
    public final static Map<String, String[]> gJavaDescriptorMappingObj;
    /**
     * Static initializers run in textual order, so the gJavaDescriptor arrays declared above are
     * already assigned here; moving this block above them would store null values.
     */
    static
    {
      // Raw types let the arrays go in without checks; the unmodifiable result is assigned to
      // Map<String, String[]> through an unchecked conversion, so any mismatched value would only
      // fail when read.
      Map basicTypeDescriptor = new HashMap();
      basicTypeDescriptor.put(intType, gJavaDescriptor_int);
      basicTypeDescriptor.put(byteType, gJavaDescriptor_byte);
      basicTypeDescriptor.put(charType, gJavaDescriptor_char);
      basicTypeDescriptor.put(longType, gJavaDescriptor_long);
      basicTypeDescriptor.put(voidType, gJavaDescriptor_void);
      basicTypeDescriptor.put(dateType, gJavaDescriptor_Date);
      basicTypeDescriptor.put(pageType, gJavaDescriptor_Page);
      basicTypeDescriptor.put(shortType, gJavaDescriptor_short);
      basicTypeDescriptor.put(floatType, gJavaDescriptor_float);
      basicTypeDescriptor.put(doubleType, gJavaDescriptor_double);
      basicTypeDescriptor.put(stringType, gJavaDescriptor_String);
      basicTypeDescriptor.put(booleanType, gJavaDescriptor_boolean);
      basicTypeDescriptor.put(datetimeType, gJavaDescriptor_DateTime);
      basicTypeDescriptor.put(propertyType, gJavaDescriptor_Property);
      basicTypeDescriptor.put(activityType, gJavaDescriptor_Activity);
      basicTypeDescriptor.put(timeofdayType, gJavaDescriptor_TimeOfDay);
      basicTypeDescriptor.put(publicapiType, gJavaDescriptor_PublicAPI);
      basicTypeDescriptor.put(buildstreamType, gJavaDescriptor_BuildStream);
      basicTypeDescriptor.put(stringbufferType, gJavaDescriptor_StringBuffer);
      basicTypeDescriptor.put(clipboardpageType, gJavaDescriptor_ClipboardPage);
      basicTypeDescriptor.put(clipboardpropertyType, gJavaDescriptor_ClipboardProperty);
      basicTypeDescriptor.put(clipboardpropertyCollectionType, gJavaDescriptor_ClipboardPropertyCollection);
      basicTypeDescriptor.put(streambuildertoolkitType, gJavaDescriptor_StreamBuilderToolKit);
      gJavaDescriptorMappingObj = Collections.unmodifiableMap(basicTypeDescriptor);
    }

    /**
     * Maps each Java type to the source name of its type constant.
     */
    public final static Map gJavaTypeMapping;
    /**
     * Values are text naming the type constant; for example "Page" maps to
     * "LibrarySupport.pageType", so a caller gets a field reference rather than the literal
     * "Page".
     */
    static
    {
      Map basicTypeDescriptor = new HashMap();
      basicTypeDescriptor.put(intType, "LibrarySupport.intType");
      basicTypeDescriptor.put(byteType, "LibrarySupport.byteType");
      basicTypeDescriptor.put(charType, "LibrarySupport.charType");
      basicTypeDescriptor.put(longType, "LibrarySupport.longType");
      basicTypeDescriptor.put(voidType, "LibrarySupport.voidType");
      basicTypeDescriptor.put(dateType, "LibrarySupport.dateType");
      basicTypeDescriptor.put(pageType, "LibrarySupport.pageType");
      basicTypeDescriptor.put(shortType, "LibrarySupport.shortType");
      basicTypeDescriptor.put(floatType, "LibrarySupport.floatType");
      basicTypeDescriptor.put(doubleType, "LibrarySupport.doubleType");
      basicTypeDescriptor.put(stringType, "LibrarySupport.stringType");
      basicTypeDescriptor.put(booleanType, "LibrarySupport.booleanType");
      basicTypeDescriptor.put(datetimeType, "LibrarySupport.datetimeType");
      basicTypeDescriptor.put(propertyType, "LibrarySupport.propertyType");
      basicTypeDescriptor.put(activityType, "LibrarySupport.activityType");
      basicTypeDescriptor.put(timeofdayType, "LibrarySupport.timeofdayType");
      basicTypeDescriptor.put(publicapiType, "LibrarySupport.publicapiType");
      basicTypeDescriptor.put(buildstreamType, "LibrarySupport.buildstreamType");
      basicTypeDescriptor.put(stringbufferType, "LibrarySupport.stringbufferType");
      basicTypeDescriptor.put(clipboardpageType, "LibrarySupport.clipboardpageType");
      basicTypeDescriptor.put(clipboardpropertyType, "LibrarySupport.clipboardpropertyType");
      basicTypeDescriptor.put(clipboardpropertyCollectionType, "LibrarySupport.clipboardpropertyCollectionType");
      basicTypeDescriptor.put(streambuildertoolkitType, "LibrarySupport.streambuildertoolkitType");
      gJavaTypeMapping = Collections.unmodifiableMap(basicTypeDescriptor);
    }

    /**
     * Maps each Java type to its type name.
     */
    public final static Map<String,String> gJavaTypeMappingObj;
    /**
     * An identity map in which each key maps to the same string. get("int") returns the constant
     * "int", and a name that is not listed returns null, so the map also serves as a membership
     * test for supported Java types.
     */
    static
    {
      Map basicTypeDescriptor = new HashMap();
      basicTypeDescriptor.put(intType, intType);
      basicTypeDescriptor.put(byteType, byteType);
      basicTypeDescriptor.put(charType, charType);
      basicTypeDescriptor.put(longType, longType);
      basicTypeDescriptor.put(voidType, voidType);
      basicTypeDescriptor.put(dateType, dateType);
      basicTypeDescriptor.put(pageType, pageType);
      basicTypeDescriptor.put(shortType, shortType);
      basicTypeDescriptor.put(floatType, floatType);
      basicTypeDescriptor.put(doubleType, doubleType);
      basicTypeDescriptor.put(stringType, stringType);
      basicTypeDescriptor.put(booleanType, booleanType);
      basicTypeDescriptor.put(datetimeType, datetimeType);
      basicTypeDescriptor.put(propertyType, propertyType);
      basicTypeDescriptor.put(activityType, activityType);
      basicTypeDescriptor.put(timeofdayType, timeofdayType);
      basicTypeDescriptor.put(publicapiType, publicapiType);
      basicTypeDescriptor.put(buildstreamType, buildstreamType);
      basicTypeDescriptor.put(stringbufferType, stringbufferType);
      basicTypeDescriptor.put(clipboardpageType, clipboardpageType);
      basicTypeDescriptor.put(clipboardpropertyType, clipboardpropertyType);
      basicTypeDescriptor.put(clipboardpropertyCollectionType, clipboardpropertyCollectionType);
      basicTypeDescriptor.put(streambuildertoolkitType, streambuildertoolkitType);
      gJavaTypeMappingObj = Collections.unmodifiableMap(basicTypeDescriptor);
    }

    /**
     * Maps each pega type to the source name of its type constant.
     */
    public final static Map gPegaTypeMapping;
    /**
     * Covers only the ten pega type constants; for example "Text" maps to
     * "LibrarySupport.pegaTextType". Java type names such as "int" are absent and return null.
     */
    static
    {
      Map basicTypeDescriptor = new HashMap();
      basicTypeDescriptor.put(pegaTextType, "LibrarySupport.pegaTextType");
      basicTypeDescriptor.put(pegaIdentifierType, "LibrarySupport.pegaIdentifierType");
      basicTypeDescriptor.put(pegaPasswordType, "LibrarySupport.pegaPasswordType");
      basicTypeDescriptor.put(pegaDateTimeType, "LibrarySupport.pegaDateTimeType");
      basicTypeDescriptor.put(pegaDateType, "LibrarySupport.pegaDateType");
      basicTypeDescriptor.put(pegaTimeOfDayType, "LibrarySupport.pegaTimeOfDayType");
      basicTypeDescriptor.put(pegaTrueOrFalseType, "LibrarySupport.pegaTrueOrFalseType");
      basicTypeDescriptor.put(pegaNumberType, "LibrarySupport.pegaNumberType");
      basicTypeDescriptor.put(pegaDecimalType, "LibrarySupport.pegaDecimalType");
      basicTypeDescriptor.put(pegaAmountType, "LibrarySupport.pegaAmountType");
      gPegaTypeMapping = Collections.unmodifiableMap(basicTypeDescriptor);
    }

    /**
     * Maps each pega type to its type name.
     */
    public final static Map<String,String> gPegaTypeMappingObj;
    /**
     * Identity map for the pega types, like gJavaTypeMappingObj; "Number" returns "Number", and
     * any name not among the ten returns null.
     */
    static
    {
      Map basicTypeDescriptor = new HashMap();
      basicTypeDescriptor.put(pegaTextType, pegaTextType);
      basicTypeDescriptor.put(pegaIdentifierType, pegaIdentifierType);
      basicTypeDescriptor.put(pegaPasswordType, pegaPasswordType);
      basicTypeDescriptor.put(pegaDateTimeType, pegaDateTimeType);
      basicTypeDescriptor.put(pegaDateType, pegaDateType);
      basicTypeDescriptor.put(pegaTimeOfDayType, pegaTimeOfDayType);
      basicTypeDescriptor.put(pegaTrueOrFalseType, pegaTrueOrFalseType);
      basicTypeDescriptor.put(pegaNumberType, pegaNumberType);
      basicTypeDescriptor.put(pegaDecimalType, pegaDecimalType);
      basicTypeDescriptor.put(pegaAmountType, pegaAmountType);
      gPegaTypeMappingObj = Collections.unmodifiableMap(basicTypeDescriptor);
    }
}
