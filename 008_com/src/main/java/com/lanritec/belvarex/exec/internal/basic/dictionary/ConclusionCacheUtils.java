/*
 * Writes conclusion summary rows in comma-separated form and builds the dependency index keys that
 * identify which cached conclusions a changed instance affects. Each key builder reads pxObjClass
 * from the instance keys and returns null when the class does not fit that kind of key. Otherwise
 * it composes a class:UPPER-CASED-PARTS string in a builder taken from StringBuilderFactory and
 * passes it through exchangeForString, which interns the result. Because of interning, equal keys
 * from different calls are the same String instance.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.OverriddenBelvaRexConclusion;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.PrintWriter;

public class ConclusionCacheUtils {  
	    private static final String VERSION = ModuleVersion.register("$Id: ConclusionCacheUtils.java 199664 2016-06-22 09:58:48Z jsmith $");
	
    static final LogHelper oLog = new LogHelper(ConclusionCacheUtils.class);
    
    /**
     * Dump a Conclusion to a comma-Delimited row
     */
    public static void dumpConclusionHeadline(Conclusion aConclusion, String aCreateDate, PrintWriter aWriter)
    {
        // Conclusion Type , Name, Version, Last Write Date
        dumpConclusionHeadline(aConclusion.getTypeName(), 
            aConclusion.getName(), 
            aConclusion.getVersion(), 
            aCreateDate, 
            aWriter);
    }
    
    /**
     * Dump a Conclusion to a comma-Delimited row
     */
    public static void dumpConclusionHeadline(String aType, String aName, String aVersion, String aCreateDate, PrintWriter aWriter)
    {
        // Conclusion Type , Name, Version, Last Write Date
        aWriter.print(aType);
        aWriter.print(",");
        aWriter.print(aName);
        aWriter.print(",");
        aWriter.print(aVersion);
        aWriter.print(",");
        // The date column is empty when no create date is given. Otherwise the engine's date
        // utilities parse the string, and the parsed date's toString form is printed instead of
        // the raw input.
        aWriter.print(aCreateDate==null?"":PREngineProvider.getExec().getDateTimeUtils().getDate(aCreateDate).toString());
        // Each row ends with a literal newline rather than println, so the separator does not
        // depend on the platform.
        aWriter.print("\n");
    }


    /**
     * Appends one row of name, last access time and load time. In a multi-tenant environment it
     * adds a tenant column, so rows in the two modes have different column counts.
     */
    public static void conclusionUsageReport(Conclusion conclusion, StringBuilder builder){

        builder.append(conclusion.getName());
        builder.append(",");
        builder.append(conclusion.getLastAccessTime());
        builder.append(",");
        builder.append(conclusion.getLoadTimeToMemory());
        if(PREngineProvider.getData().isMultiTenantEnvironment()){
            builder.append(",");
            // In a multi-tenant environment the conclusion must be a ConclusionBase, or this cast
            // throws ClassCastException.
            builder.append(((ConclusionBase) conclusion).getTenantName());
        }
        builder.append("\n");
    }

    /**
     * Derive the index key for a field-value conclusion
     * @param aKeys  Instance Keys from a changed object
     * @return the index key, or null if the changed object is not a field-value
     */
    public static final String deriveDependencyKeyForFieldValue(StringMap aKeys) {
        String objClass = aKeys.getString("pxObjClass");
        // Any other class yields null, which tells the caller that this change produces no
        // field-value key.
        if (!objClass.equals("Rule-Obj-FieldValue"))
          return null;
        StringBuilder buf = StringBuilderFactory.acquire(128);
        // For example, pxObjClass Rule-Obj-FieldValue and pyFieldValue open give the key
        // Rule-Obj-FieldValue:OPEN.
        buf.append(objClass).append(':').append(StringUtils.toUpperCase(null, aKeys.getString("pyFieldValue")));
        return exchangeForString(buf);
    }
    
    public static final String deriveDependencyKeyForOverriddenBelvaRex(StringMap aKeys) {
        int typeId = ConclusionsRegistry.getConclusionIDForName("OverriddenBelvaRex");
        // A negative id means the type is not registered yet, so the lookup is repeated once after
        // class initialization registers it.
        if (typeId < 0) {
            OverriddenBelvaRexConclusion.get(); // force conclusion class to initialize and hence register
            typeId = ConclusionsRegistry.getConclusionIDForName("OverriddenBelvaRex");
        }
        OverriddenBelvaRexConclusion.I oprConc = (OverriddenBelvaRexConclusion.I)ConclusionsRegistry.get(typeId);
        // The registered conclusion derives the key itself. Its result is interned like the other
        // keys, and a null result is returned unchanged.
        return getInstanceFromStringPool(oprConc.deriveDependencyKey(aKeys));
    }
    
    public static final String deriveDependencyKeyForCEPEventRules(StringMap aKeys) {
        String objClass = aKeys.getString("pxObjClass");
        if (!objClass.equals("PegaAccel-CEPSetup"))
          return null;
        StringBuilder buf = StringBuilderFactory.acquire(128);
        buf.append(objClass).append(':').append(StringUtils.toUpperCase(null, aKeys.getString("pyPrimaryWorkType")));
        return exchangeForString(buf);
    }
    
    public static final String deriveDependencyKeyFromRuleFileInstanceKeys(StringMap aKeys)
    {
      StringBuilder buf = null;
      String objClass = aKeys.getString("pxObjClass");
        // Bundles are keyed on bundle name and type, and the three file-like classes on file name
        // and type. Both forms are class:NAME.TYPE in upper case; for example, Rule-File-Text with
        // pyFileName app and pyFileType css gives Rule-File-Text:APP.CSS.
        if (objClass.equals("Rule-File-Bundle"))
        {
          buf = StringBuilderFactory.acquire(256);
          buf.append(objClass).append(':').append(StringUtils.toUpperCase(null, aKeys.getString("pyBundleName"))).append(".").append(StringUtils.toUpperCase(null, aKeys.getString("pyBundleType")));  
        }
        else if (objClass.equals("Rule-File-Binary") || objClass.equals("Rule-File-Text") || objClass.equals("System-Static-Content"))
        {
          buf = StringBuilderFactory.acquire(256);
          buf.append(objClass).append(':').append(StringUtils.toUpperCase(null, aKeys.getString("pyFileName"))).append(".").append(StringUtils.toUpperCase(null, aKeys.getString("pyFileType")));
        }
        else
        {
          // Any other class has no file key, so null is returned before a builder is acquired.
          return null;
        }
        return exchangeForString(buf);
    }

    /**
     * Derive the index key for an instance
     * If aAppliesToKey is true, then the instance is indexed by the name instance type and pyClass.  This is used
     * for generating dependency keys for a Field Value which are indexed by inst and pyClassName
     * Otherwise, the key is just the name instance
     * 
     * @param aKeys Instance keys from a ChangedObject
     * @return the Index key
     */
    public static final String deriveDependencyKeyFromInstanceKeys(StringMap aKeys, boolean aAppliesToKey) {

        String objClass = aKeys.getString("pxObjClass");

        StringBuilder buf = null;
        
        if (aAppliesToKey) {
            String appliesTo = aKeys.getString("pyClassName");
            // A missing or empty pyClassName leaves nothing to index by, so null is returned.
            if (appliesTo == null || appliesTo.length() == 0) {
                return null;
            }
            buf = StringBuilderFactory.acquire(1024);
            // The $APPLIESTO: prefix keeps these keys apart from plain instance keys of the same
            // class. For example, Rule-Obj-FieldValue with pyClassName Work-Item gives
            // $APPLIESTO:Rule-Obj-FieldValue:WORK-ITEM.
            buf.append("$APPLIESTO:").append(objClass).append(':').append(StringUtils.toUpperCase(null, appliesTo));
        }
        else {

            // The plain key uses the family name that the engine's instance-name service derives
            // from the class definition and the keys, and it is not upper-cased here.
            ClassDefinition thisClass = PREngineProvider.getData().getClass(objClass);
            String familyName = PREngineProvider.getData().getInstanceName().getFamilyName(thisClass, aKeys);
            buf = StringBuilderFactory.acquire(1024);
            buf.append(objClass).append(':').append(familyName);
        }
        return exchangeForString(buf);
    }
    
    public static String deriveDependencyKeyForAccessInfo(StringMap aKeys) {
        // All three keys are required, and if any of them is null no access key is formed.
        if (aKeys.getString("pxObjClass") == null
                || aKeys.getString("pyAccessRole") == null
                || aKeys.getString("pyClassName") == null)
            return null;
        String objClass = aKeys.getString("pxObjClass");
        StringBuilder buf = null;

        buf = StringBuilderFactory.acquire(128);
        // The role and class name are upper-cased and joined by the engine's instance-name
        // delimiter after the class prefix.
        buf.append(objClass).append(':').append(aKeys.getString("pyAccessRole").toUpperCase()).append(PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter()).append(aKeys.getString("pyClassName").toUpperCase());
        return exchangeForString(buf);
    }
    
        
    /**
     * Turns an acquired builder into its string through StringBuilderFactory and then interns it,
     * so every key builder above returns pooled instances.
     */
    private static final String exchangeForString(StringBuilder builder) {
    	return getInstanceFromStringPool(StringBuilderFactory.exchangeForString(builder));
    }
    
    private static final String getInstanceFromStringPool(String input) {
		// intern non-null keys so equal keys share one instance
		if (null != input) {
			return input.intern();
		}
		return input; 
    }
}
