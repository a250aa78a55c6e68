package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.collect.Multimap;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.search.indexer.IndexExecutor;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RuleDocument extends AbstractDocument implements Document
{
  private static final String VERSION = ModuleVersion.register("$Id: RuleDocument.java 207693 2016-08-11 23:17:59Z jsmith $");

  // stored fields
  public static final String RULESET_FIELD = "pyRuleSet";
  public static final String RULESET_VERSION_FIELD = "pyRuleSetVersion";
  public static final String RULENAME_FIELD = "pyRuleName";
  public static final String CLASSNAME_FIELD = "pyClassName";
  public static final String RULE_AVAILABLE_FIELD = "pyRuleAvailable";
  public static final String INSTANCE_LOCKEDBY_FIELD = "pxInstanceLockedBy";

  /**
   * Fields that isStandardField reports as standard in addition to those of the superclass;
   * unmodifiable, so it is fixed once class loading ends.
   */
  private static final Set<String> STANDARD_FIELDS;
  static
  {
    Set<String> fields = new HashSet<>();

    fields.add(RULESET_FIELD);
    fields.add(RULESET_VERSION_FIELD);
    fields.add(RULENAME_FIELD);
    fields.add(CLASSNAME_FIELD);
    fields.add(RULE_AVAILABLE_FIELD);
    fields.add(INSTANCE_LOCKEDBY_FIELD);

    STANDARD_FIELDS = Collections.unmodifiableSet(fields);
  }

  /**
   * Rule Document Constructor class
   *
   * @param isContentFieldPresent
   *          - is indexing required for document attachments/content
   * @param indexer
   *          - generic interface for indexing.
   */
  public RuleDocument(FTSSettings ftssettings, PRDateTimeUtils dateTimeUtils,
      FTSDataModelCacheImpl dataModelCache, FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache,
      IndexExecutor indexer, IndexMetadataCache indexMetadataCache, boolean isContentFieldPresent)
  {
    // The second-last argument is always false for rule documents, whatever the caller's settings.
    super(ftssettings, dateTimeUtils, dataModelCache, relevantRecordsCache, indexer, indexMetadataCache, false, isContentFieldPresent);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void processSpecialFields(ClipboardPage instancePage, Multimap<String, Object> jsonMap, PRThread thread) throws DatabaseException, IOException
  {
    super.processSpecialFields(instancePage, jsonMap, thread);
    // Rule documents are always marked as not external.
    jsonMap.put("_isexternal", String.valueOf(false));
    jsonMap.put("_instancename", getName(instancePage));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void processDummyFields(Multimap<String, Object> jsonMap) throws IOException
  {
    super.processDummyFields(jsonMap);

    // Fixed pxInsName used to index the dummy document for rules
    jsonMap.put("pxInsName", "dummyindexasqwertyuiopasdf");
  }

  /**
   * Extracts name out of pyRuleName, for some rule the pyRuleName contains name
   * appended to the class name For example pyRuleName field contains
   *
   * For Rule-Declare-Expressions: Org-Customer .Last Name Contains "Doe"
   *
   * For Rule-Declare-Expressions: Last Name Contains "Doe"
   *
   * @param instancePage rule instance page
   * @return rule name without the applies to class prefix
   */
  private String getName(ClipboardPage instancePage)
  {
    String name = instancePage.getString(RULENAME_FIELD);
    String instanceClass = instancePage.getString("pxObjClass");
    // if the rule appliesto class and instance class are not same i.e.
    // instance class is rule-declareexpressions whereas appliesto class is
    // customer then both
    String appliesToClass;

    // Empty string, so with no applies-to class the prefix check below only strips a leading
    // space.
    String itemClass = new StringBuilder().toString();
    // Rule-Obj-Class instances keep the empty prefix even when pyClassName is present, so their
    // names are never stripped.
    if ((appliesToClass = instancePage.getStringIfPresent(CLASSNAME_FIELD)) != null && !instanceClass.equals("Rule-Obj-Class"))
    {
      itemClass = appliesToClass;
    }

    // Check if the start of the rule name is the applies to class with an extra
    // space at the end or not.
    if (name.startsWith(itemClass + " "))
    {
      name = name.substring(itemClass.length()).trim();
    } // if
    return name;
  }

  @Override
  public boolean isStandardField(String field)
  {
    return STANDARD_FIELDS.contains(field) || super.isStandardField(field);
  }
}
