package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.OverriddenBelvaRexConclusion;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.PrintWriter;

/**
 * A set of static utility functions related to Conclusions and the ConclusionCache.
 */
public class ConclusionCacheUtils {

  public static final String VERSION = ModuleVersion.register("$Id: ConclusionCacheUtils.java 0 2019-10-10 14:58:58Z - $");

  /**
   * Appends one usage line for a conclusion: name, last access time, load time to memory and, in a
   * multi-tenant environment, the tenant name.
   */
  public static void conclusionUsageReport(Conclusion conclusion, StringBuilder builder)
  {
    builder.append(conclusion.getName());
    builder.append(",");
    builder.append(conclusion.getLastAccessTime());
    builder.append(",");
    builder.append(conclusion.getLoadTimeToMemory());
    if (PREngineProvider.getData().isMultiTenantEnvironment())
    {
      builder.append(",");
      // The cast assumes every conclusion reported here extends ConclusionBase; any other
      // implementation would throw ClassCastException in multi-tenant mode.
      builder.append(((ConclusionBase) conclusion).getTenantName());
    }
    builder.append("\n");
  }

  /**
   * Dumps conclusion status for a conclusion
   */
  public static void dumpConclusionHeadline(Conclusion aConclusion, String aCreateDate, PrintWriter aWriter)
  {
    // Lines have the form type,name,version,date; a null create date leaves the last field empty.
    dumpConclusionHeadline(aConclusion.getTypeName(),aConclusion.getName(),aConclusion.getVersion(),aCreateDate,aWriter);
  }

  /**
   * Dumps conclusion status for a conclusion
   */
  public static void dumpConclusionHeadline(String aType, String aName, String aVersion, String aCreateDate, PrintWriter aWriter)
  {
    aWriter.print(aType);
    aWriter.print(",");
    aWriter.print(aName);
    aWriter.print(",");
    aWriter.print(aVersion);
    aWriter.print(",");
    // The create date is converted to a date before printing; null prints as an empty field.
    aWriter.print(aCreateDate == null ? "" : PREngineProvider.getExec().getDateTimeUtils().getDate(aCreateDate).toString());
    aWriter.print("\n");
  }

  /**
   * Computes the dependency key for FieldValue conclusions. The key is the
   * class name followed by the uppercased field value.
   * 
   * @param aKeys Record
   * @return key or null if aKeys does not reference a field value rule
   */
  public static final String deriveDependencyKeyForFieldValue(StringMap aKeys)
  {
    // pxObjClass must be present; a null value throws here instead of returning null.
    String objClass = aKeys.getString("pxObjClass");

    // is it a field value rule?
    if (!objClass.equals("Rule-Obj-FieldValue"))
    {
      return null;
    }

    StringBuilder buf = StringBuilderFactory.acquire(128);
    // Example: field value "abc" gives "Rule-Obj-FieldValue:ABC".
    buf.append(objClass).append(':').append(
      StringUtils.toUpperCase(null, aKeys.getString("pyFieldValue")));

    return exchangeForString(buf);
  }
  /**
   * Computes the dependency key for OverriddenBelvaRex conclusions by
   * delegating to the registered OverriddenBelvaRex conclusion type.
   * 
   * @param aKeys Record
   * @return key or null if aKeys does not reference an OverriddenBelvaRex rule
   */
  public static final String deriveDependencyKeyForOverriddenBelvaRex(StringMap aKeys)
  {
    // A negative ID means the type is not registered yet. Calling get() registers it before
    // looking it up again.
    int typeId = ConclusionsRegistry.getConclusionIDForName("OverriddenBelvaRex");
    if (typeId < 0)
    {
      // Register it if not already registered,
      OverriddenBelvaRexConclusion.get();
      typeId = ConclusionsRegistry.getConclusionIDForName("OverriddenBelvaRex");
    }
    OverriddenBelvaRexConclusion.I oprConc = (OverriddenBelvaRexConclusion.I)ConclusionsRegistry.get(typeId);      

    // The delegate may return null, which passes through the pool unchanged.
    return getInstanceFromStringPool(oprConc.deriveDependencyKey(aKeys));
  }

  /**
   * Computes the dependency key for CEPEventRules conclusions. 
   * The key is the class name followed by the PrimaryWorkType converted to uppercase.
   * 
   * @param aKeys Record
   * @return key or null if aKeys does not reference an CEPEvent rule
   */
  public static final String deriveDependencyKeyForCEPEventRules(StringMap aKeys)
  {
    String objClass = aKeys.getString("pxObjClass");

    // is it a CEP setup instance?
    if (!objClass.equals("PegaAccel-CEPSetup"))
    {
      return null;
    }

    StringBuilder buf = StringBuilderFactory.acquire(128);

    // Example: "PegaAccel-CEPSetup:MYWORK" for primary work type "MyWork".
    buf.append(objClass).append(':').append(
      StringUtils.toUpperCase(null, aKeys.getString("pyPrimaryWorkType")));

    return exchangeForString(buf);
  }

  /**
   * Derives a dependency key from file instance keys. The key is 
   * CLASSNAME:NAME.TYPE, using the bundle name and type for bundles and the
   * file name and type otherwise, both uppercased.
   * Derivations for instances can pass this key directly to the 
   * ConclusionRegistry for the Dependency Type to do conclusion clearing.
   * 
   * @param aKeys Record
   * @return key or null if aKeys does not reference a relevant rule
   */
  public static final String deriveDependencyKeyFromRuleFileInstanceKeys(StringMap aKeys)
  {
    StringBuilder buf = null;
    String objClass = aKeys.getString("pxObjClass");

    if (objClass.equals("Rule-File-Bundle")) 
    {
      buf = StringBuilderFactory.acquire(256);
      // Example: bundle "x" of type "css" gives "Rule-File-Bundle:X.CSS".
      buf.append(objClass).append(':').
          append(StringUtils.toUpperCase(null, aKeys.getString("pyBundleName"))).append(".").
          append(StringUtils.toUpperCase(null, aKeys.getString("pyBundleType")));
    } else if (objClass.equals("Rule-File-Binary") ||
               objClass.equals("Rule-File-Text") ||
               objClass.equals("System-Static-Content")) 
    {
      buf = StringBuilderFactory.acquire(256);
      buf.append(objClass).append(':').
          append(StringUtils.toUpperCase(null, aKeys.getString("pyFileName"))).append(".").
          append(StringUtils.toUpperCase(null, aKeys.getString("pyFileType")));
    } else
    {
      return null;
    }

    return exchangeForString(buf);
  }

  /**
   * Derives a dependency key from particular instance keys. The key is 
   * $APPLIESTO:CLASSNAME:APPLIESTOCLASS when aAppliesToKey is set, and
   * CLASSNAME:FAMILYNAME otherwise.
   * Derivations for instances can pass this key directly to the 
   * ConclusionRegistry for the Dependency Type to do conclusion clearing.
   * 
   * @param aKeys Record
   * @param aAppliesToKey
   * @return key or null if aKeys does not reference a relevant rule
   */
  public static final String deriveDependencyKeyFromInstanceKeys(StringMap aKeys, boolean aAppliesToKey)
  {
    String objClass = aKeys.getString("pxObjClass");
    StringBuilder buf = null;
    if (aAppliesToKey)
    {
      String appliesTo = aKeys.getString("pyClassName");
      // With aAppliesToKey set, a null or empty pyClassName yields no key at all.
      if ( appliesTo == null || appliesTo.length() == 0 )
      {
        return null;
      }

      // Build the key prefix
      buf = StringBuilderFactory.acquire(1024);
      // Example: "$APPLIESTO:Rule-Obj-Activity:WORK-" for pyClassName "Work-".
      buf.append("$APPLIESTO:").
          append(objClass).append(':').append(StringUtils.toUpperCase(null, appliesTo));
    }
    else
    {
      // this depends on each type of instance class
      // family key is created based on each type of family name

      ClassDefinition thisClass  = PREngineProvider.getData().getClass(objClass);
      String familyName = PREngineProvider.getData().getInstanceName().getFamilyName(thisClass, aKeys);

      buf = StringBuilderFactory.acquire(1024);
      // The family name comes from the class's instance-name rules and is not uppercased here.
      buf.append(objClass).append(':').append(familyName);
    }

    return exchangeForString(buf);
  }

  public static String deriveDependencyKeyForAccessInfo(StringMap aKeys)
  {
    // All three keys are required; if any is missing, no dependency key is produced.
    if (aKeys.getString("pxObjClass") == null || aKeys.getString("pyAccessRole") == null || aKeys.getString("pyClassName") == null)
    {
      return null;
    }

    String objClass = aKeys.getString("pxObjClass");

    StringBuilder buf = null;

    buf = StringBuilderFactory.acquire(128);
    // Role and class are uppercased with String.toUpperCase and joined by the platform's instance
    // name delimiter.
    buf.append(objClass).append(':').append(aKeys.getString("pyAccessRole").toUpperCase()).append(
      PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter()).append(
      aKeys.getString("pyClassName").toUpperCase());

    return exchangeForString(buf);
  }

  /**
   * Releases the pooled builder and interns the result, so equal keys share one String instance.
   */
  private static final String exchangeForString(StringBuilder builder)
  {
    return getInstanceFromStringPool(StringBuilderFactory.exchangeForString(builder));
  }

  private static final String getInstanceFromStringPool(String input)
  {
    if (null != input)
    {
      // Interning lets callers compare keys by reference and cuts duplicate strings in memory.
      return input.intern();
    }
    else
    {
      return input;
    }
  }
}
