/*
 * Holds the settings of one Rule-Obj-Property definition and builds them in two ways:
 * createFromDefinition reads a clipboard definition page, and createFromSerializedContent rebuilds
 * the same state from a flat list of objects. Both factories gather every value into locals and
 * hand them to the one large constructor, which also replaces class names with their class-map
 * names and records feature bits. collectFieldsForSerialization writes the datum-specific values
 * in a fixed order. createFromSerializedContent must read them back in exactly that order, after
 * the five common rule fields (handle, ruleset, availability, tenant hash, applies-to class),
 * which collectFieldsForSerialization does not add itself. Apart from the feature bits, state is
 * set only in the constructor and exposed through plain getters.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoDatum;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.exec.external.basic.conclusions.AbstractClassResolvableDatum;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.DatabaseContainer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PropertyInfoDatumImpl extends AbstractClassResolvableDatum implements
  PropertyInfoDatum {
  /**
   * Registers this class's identification string with ModuleVersion as soon as the class is
   * initialized.
   */
  private static final String VERSION = ModuleVersion
      .register("$Id: PropertyInfoDatumImpl.java 182112 2016-03-16 14:15:05Z jdoe $");
  private String mAssocDeclareTemplate;
  /**
   * createFromDefinition sets this to the negation of pyAssocUseAdvancedOptions. The reference key
   * and key lists are filled only when this ends up false.
   */
  private boolean mAssocUseKeyAtRuntime;
  private boolean mAssocUseReferenceKey;
  private String mAssocReferenceKey;
  /**
   * Key values from pyAssocReferenceOneKeyList. Filled only for a mode 'S' association with
   * advanced options on and a reference-key setting other than InstanceHandle; otherwise null.
   */
  private String[] mAssocReferenceOneKeyList;
  /**
   * Key values from pyAssocReferenceManyKeyList. Filled only for a mode 'L' association with
   * advanced options on; otherwise null.
   */
  private String[] mAssocReferenceManyKeyList;
  private String mComparator;
  /**
   * Data object parameter names mapped to values. When built from a definition it is either null
   * or non-empty, because the map is created only on the first kept entry.
   */
  private Map<String, String> mDataObjectParamsIfAny;
  private Map<String, String> mDataObjectKeysIfAny;
  private String mDataObjectUsedIfAny;
  private String mDataTransformUsedIfAny;
  private String mEditValidate;
  private String mExpectedSize;
  private String mFieldName;
  private String mGatewayClass;
  /**
   * Target property mapped to source property, in sorted target order, as built by
   * prepareGatewayMap.
   */
  private Map<String, String> mGatewayPropertyMap;
  private Map<String, String> mHTMLPropertyParams;
  private String mLabel;
  /**
   * Values of pyTableList when the table option starts with 'L'; otherwise null.
   */
  private String[] mLocalList;
  private String mMaxLength;
  private String mOnInput;
  private String mOnObjChange;
  /**
   * Rows of standard value and localized value from pyPromptTableList when the table option starts
   * with 'P'; otherwise null.
   */
  private String[][] mPromptList;
  private ImmutablePropertyInfo mPropertyInfo;
  private String mPropertyName;
  /**
   * Qualifier names mapped to their string values, or null when the definition has none.
   * matchesQualifiers does not consult it.
   */
  private Map<String, String> mQualifiers;
  private String mStreamName;
  /**
   * Seven slots: 0 entry code, 1 table option, 2 field name, 3 field class, 4 table selector, 5
   * localization flag as the text true or false, 6 table class. createFromDefinition never leaves
   * a slot null.
   */
  private String[] mTableEditInfo;
  private String mTableOption;
  /**
   * Raw Map of data transform parameter names to values, filled under the same rules as the data
   * object parameters.
   */
  private Map mTransformParamsIfAny;
  private String mUpdateDateTime;
  private boolean mUseForLocalization;
  private String mXSDName;
  private boolean mIsXSDAttribute;
  private boolean mIsAssociation;
  private boolean mIsLightweight;
  private boolean mIsReference;
  private boolean mIsTransientProperty;
  private boolean mSerializeJavaObject;
  private boolean mIsDefinedAsRetrieveEachPageSeperately;
  private boolean mSkipLocalization;
  /**
   * Bit set of the features applicable to this property.
   */
  private int mFeaturesApplicable = 0;
  private String mMethodStatus;
  /**
   * Set only when a page or page-list definition has a .pyDefaultExpression.pyWhenChange entry. It
   * is the last value serialized.
   */
  private boolean mHasWhenChanges = false;

  /**
   * Sets or clears the bits of aType in mFeaturesApplicable and leaves all other bits alone.
   * Example: starting from 0, setting 2 then 1 gives 3, and clearing 2 then gives 3 & ~2 = 1. A
   * multi-bit aType changes all of its bits together.
   */
  final void setFeatureFlag( final int aType, final boolean aFlag ) {
    if (aFlag) {
      mFeaturesApplicable |= aType;
    } else {
      mFeaturesApplicable &= ~aType;
    }
  }

  /**
   * True when any bit of aType is set. The int bit set is widened to long before the AND, so bits
   * 5 tested with 4L give true.
   */
  protected final boolean getFeature( final long aType ) {
    return (mFeaturesApplicable & aType) != 0;
  }

  /**
   * @return the bit set of feature flags: 1 reference, 2 association,
   *         4 declarative source, 8 declarative target, 16 Java property
   */
  @Override
  public final int getFeaturesApplicable() {
    // Bits 1 and 2 follow the reference and association flags given to the constructor. Bits 4 and
    // 8 come from the declarative arguments, and bit 16 only from setIsAnyJavaProperty.
    return mFeaturesApplicable;
  }

  /**
   * Marks whether this property holds Java.
   */
  public final void setIsAnyJavaProperty( boolean aIsJavaProperty ) {
    // The constructor never sets bit 16, and collectFieldsForSerialization writes only bits 4 and
    // 8. A datum rebuilt from serialized content therefore starts with this bit off until this
    // method is called.
    setFeatureFlag(16, aIsJavaProperty);
  }

  /**
   * Reads a definition page into a new datum. The two declarative flags are not read from the
   * page; they only become feature bits 4 and 8. Throws PRRuntimeException when the page's ruleset
   * and version do not resolve to a RuleSetSpecification.
   */
  public static PropertyInfoDatumImpl createFromDefinition(
    EngineDatabase aDatabase, ClipboardPage aDefinition, boolean aIsAnyDeclarativeSource,
      boolean aIsAnyDeclarativeTarget ) {
    // Saves the thread's conclusion-cache-lookup setting, then disables lookup for every read
    // below. The finally block restores the saved value even when an exception escapes.
    boolean bAdvSetting = aDatabase.getThread().getDisableConclusionCacheLookup();
    aDatabase.getThread().setDisableConclusionCacheLookup(true);
    try {
      /* Rule Properties Common to All Rule Types */
      String sInsKey = aDefinition.getString("pzInsKey");
      RuleSetSpecification rssForDef = null;
      try {
        // Resolves the ruleset name and version through the shared cache. A BadRulesetException is
        // rethrown unchecked, with the ruleset, version and instance key in the message.
        rssForDef =
          PREngineProvider.getExec().getRuleSetSpecificationCache()
            .getInstance(
              aDefinition.getString("pyRuleSet"),
              aDefinition.getString("pyRuleSetVersion"));
      } catch (BadRulesetException brsEx) {
        throw new PRRuntimeException("Detected Bad RuleSet ("
          + aDefinition.getString("pyRuleSet") + ":"
          + aDefinition.getString("pyRuleSetVersion")
          + ") from a Definition of: "
          + aDefinition.getString("pzInsKey"), brsEx);
      }
      String sRuleAvail = aDefinition.getString("pyRuleAvailable");
      // The cast requires the definition to be a ClipboardPageAPI. A null tenant falls back to the
      // default shared tenant hash, as on deserialization.
      String sTenantID = ((ClipboardPageAPI) aDefinition).getTenantId();
      if (sTenantID == null) {
        sTenantID = TenantIdentifier.oDefaultShared.getTenantHash();
      }
      String sAppliesTo = aDefinition.getString("pyClassName");
      /* Rule Properties Specific in Definition Rules*/
      String sPropertyName = aDefinition.getString("pyPropertyName");
      // Set the entry code on the definition if it has none yet
      String sEntryCode = aDefinition.getString("pzEntryCode");
      // An empty entry code is computed and set on the page itself, then read again, so the
      // property info lookup below uses the computed code rather than an empty one.
      if (sEntryCode.length() == 0) {
        ClassInfoImpl.setEntryCodeWithoutSideEffects(aDefinition);
      }
      sEntryCode = aDefinition.getString("pzEntryCode");
      // The cached property info supplies the mode and embedded page class that decide whether
      // association settings are read. Its entry code is also what serialization stores in place
      // of this object.
      PropertyInfoImpl piiForDef =
        DictionaryCacheImpl.getPropertyInfo(sEntryCode);
      String sLabel = aDefinition.getString("pyLabel");
      String sUpdateDateTime = aDefinition.getString("pxUpdateDateTime");
      String sEditValidate =
        aDefinition.getStringIfPresent("pyEditValidate");
      // An empty edit-validate name is stored as null, so callers only need a null check.
      if ("".equals(sEditValidate)) {
        sEditValidate = null;
      }
      String sTableOption =
        aDefinition.getStringIfPresent("pyTableOption");
      String sGatewayClass =
        aDefinition.getStringIfPresent("pyGatewayClass");
      ClipboardProperty propGatewayMap =
        aDefinition.getProperty("pyGatewayPropertyMap");
      // Turned into a sorted target-to-source map; prepareGatewayMap drops rows with an empty
      // side.
      Map<String, String> mapGatewayMappings =
        prepareGatewayMap(propGatewayMap);
      // Flags are stored as text on the page and turned into booleans with
      // StringUtils.interpretBoolean.
      boolean bIsTransient =
        StringUtils.interpretBoolean(aDefinition.getStringIfPresent("pyIsTransient"));
      String sFieldName =
        aDefinition.getStringIfPresent("pyFieldName");
      String sFieldClass =
        aDefinition.getStringIfPresent("pyFieldClass");
      boolean bSerializeJavaObject =
        StringUtils.interpretBoolean(aDefinition.getString("pySerializeJavaObject"));
      String sTableClass =
        aDefinition.getStringIfPresent("pyTableClass");
      String sTableSelector =
        aDefinition.getStringIfPresent("pyTableSelector");
      String sStreamName =
        aDefinition.getStringIfPresent("pyStreamName");
      String sOnInput =
        aDefinition.getStringIfPresent("pyOnInput");
      String sOnObjChange =
        aDefinition.getStringIfPresent("pyOnObjChange");
      String sComparator =
        aDefinition.getStringIfPresent("pyComparator");
      String sExpectedSize =
        aDefinition.getStringIfPresent("pyExpectedSize");
      String sMaxLength =
        aDefinition.getStringIfPresent("pyMaxLength");
      String sXSDName =
        aDefinition.getStringIfPresent("pyXSDName");
      boolean bIsXSDAttribute =
        StringUtils.interpretBoolean(aDefinition.getString("pyIsXSDAttribute"));
      boolean bIsDefinedAsRetrieveEachPageSeperately =
        StringUtils.interpretBoolean(aDefinition.getString("pyIsRetrieveEachPageSeparately"));
      boolean bSkipLocalization =
        StringUtils.interpretBoolean(aDefinition.getStringIfPresent("pySkipLocalization"));
      // Method status is kept as raw text with no conversion.
      String aMethodStatus = aDefinition.getString("pyMethodStatus");
      ClipboardProperty propQualifierGroup = aDefinition.getIfPresent("pyQualifier");
      Map<String, String> mapQualifiers = null;
      // Qualifiers are copied only when the group exists and has entries, so an empty group leaves
      // the map null. Each entry's name becomes the key and its string value the value.
      if (propQualifierGroup != null && propQualifierGroup.size() > 0) {
        Iterator iterQualifierPairs =
          propQualifierGroup.iterator();
        mapQualifiers = new HashMap<>(propQualifierGroup.size());
        while (iterQualifierPairs.hasNext()) {
          ClipboardProperty prop = (ClipboardProperty) iterQualifierPairs.next();
          mapQualifiers
            .put(prop.getName(), prop.getStringValue());
        }
      }
      ClipboardProperty propStreamParams =
        aDefinition.getIfPresent("pyHTMLPropertyParams");
      Map<String, String> mapHTMLPropParams = null;
      if (propStreamParams != null
        && propStreamParams.size() > 0) {
        Iterator paramsGroupIter = propStreamParams.iterator();
        // The map is created before the loop, so a group holding only the placeholder entry yields
        // an empty map rather than null.
        mapHTMLPropParams = new HashMap<>(propStreamParams.size());
        while (paramsGroupIter.hasNext()) {
          ClipboardProperty prop = (ClipboardProperty) paramsGroupIter.next();
          String propName = prop.getName();
          // The pyTempPlaceHolder entry is skipped, compared ignoring case, so only real
          // parameters are kept.
          if (!"pyTempPlaceHolder".equalsIgnoreCase(propName)) {
            mapHTMLPropParams.put(propName, prop.getStringValue());
          }
        }
      }
      boolean bIsLightweightList =
        StringUtils.interpretBoolean(aDefinition.getString("pyIsLightweight"));
      boolean bIsReference =
        StringUtils.interpretBoolean(aDefinition.getString("pyIsReference"));
      // Mode of the cached property info. 'S' and 'L' are the only modes for which the block below
      // reads association settings.
      char cMode = piiForDef.getMode();
      boolean bIsAssociation = false;
      String sAssocDeclareTemplate = null;
      String sDataObjectUsedIfAny = null;
      Map<String, String> mapDataObjectParamsIfAny = null;
      Map<String, String> mapDataObjectKeysIfAny = null;
      String sTransformName = null;
      Map<String, String> mapTransformParamsIfAny = null;
      boolean bAssocUseKeyAtRuntime = false;
      boolean bAssocUseReferenceKey = false;
      String sAssocReferenceKey = null;
      String[] sAssocReferenceOneKeyList = null;
      String[] sAssocReferenceManyKeyList = null;
      String sIsAssoc = null;
      // Stays false unless the page or page-list block below finds a when-change default
      // expression.
      boolean sHasWhenChanges = false;
      // Only page and page list properties with a defined page class
      if ((cMode == 'S' || cMode == 'L') && piiForDef.getEmbeddedPageClass().length() > 0) {
        if (aDefinition.getIfPresent(".pyDefaultExpression.pyWhenChange") != null) {
          sHasWhenChanges = true;
        }
        sIsAssoc = aDefinition.getStringIfPresent("pyIsAssociation");
        // A missing pyIsAssociation leaves the property non-associative, and no further
        // association fields are read.
        if (sIsAssoc != null) {
          bIsAssociation = StringUtils.interpretBoolean(sIsAssoc);
          if (bIsAssociation) {
            boolean bAssocUseDeclareTemplate =
              StringUtils.interpretBoolean(aDefinition.getString("pyAssocUseDeclareTemplate"));
            // The declare template name is kept only when pyAssocUseDeclareTemplate is true;
            // otherwise it stays null even if a name is on the page.
            if (bAssocUseDeclareTemplate) {
              sAssocDeclareTemplate =
                aDefinition.getString("pyAssocDeclareTemplate");
            }
            sDataObjectUsedIfAny =
              aDefinition.getStringIfPresent("pyDataObject");
            // Data object parameters and keys are read only when a data object is named. Entries
            // with a missing or blank pyName are dropped, and a later entry with the same name
            // replaces an earlier one.
            if (sDataObjectUsedIfAny != null) {
              ClipboardProperty propDOParams =
                aDefinition.getIfPresent("pyDOParamList");
              if (propDOParams != null) {
                Iterator iterParams = propDOParams.iterator();
                while (iterParams.hasNext()) {
                  ClipboardProperty propParam =
                    (ClipboardProperty) iterParams.next();
                  ClipboardPage cpParamPage =
                    propParam.getPageValue();
                  String sParamName =
                    cpParamPage.getStringIfPresent("pyName");
                  String sParamValue =
                    cpParamPage.getStringIfPresent("pyValue");
                  // Because of trim(), a name made only of spaces counts as blank. The map is
                  // created on the first kept entry, so an all-blank list leaves it null.
                  if (sParamName != null && sParamName.trim().length() > 0) {
                    if (mapDataObjectParamsIfAny == null) {
                      mapDataObjectParamsIfAny = new HashMap<>();
                    }
                    mapDataObjectParamsIfAny.put(sParamName, sParamValue);
                  }
                }
              }
              ClipboardProperty propDOKeys = aDefinition.getIfPresent("pyDOKeyList");
              if (propDOKeys != null) {
                Iterator iterKeys = propDOKeys.iterator();
                while (iterKeys.hasNext()) {
                  ClipboardProperty propKeyValue = (ClipboardProperty) iterKeys.next();
                  ClipboardPage cpKeyValuePage = propKeyValue.getPageValue();
                  String sKeyName = cpKeyValuePage.getStringIfPresent("pyName");
                  String sKeyValue = cpKeyValuePage.getStringIfPresent("pyValue");
                  if (sKeyName != null && sKeyName.trim().length() > 0) {
                    if (mapDataObjectKeysIfAny == null) {
                      mapDataObjectKeysIfAny = new HashMap<>();
                    }
                    mapDataObjectKeysIfAny.put(sKeyName, sKeyValue);
                  }
                }
              }
            }
            sTransformName =
              aDefinition.getStringIfPresent("pyDTName");
            // Transform parameters follow the same rules as the data object parameters: read only
            // when pyDTName is present, blank names dropped, map created lazily.
            if (sTransformName != null) {
              ClipboardProperty propTransformParamList =
                aDefinition.getIfPresent("pyDTParamList");
              if (propTransformParamList != null) {
                Iterator iterTransformParams =
                  propTransformParamList.iterator();
                while (iterTransformParams.hasNext()) {
                  ClipboardPage cpTransformParamPair =
                    ((ClipboardProperty) iterTransformParams.next())
                      .getPageValue();
                  String sParamName =
                    cpTransformParamPair.getStringIfPresent("pyName");
                  String sParamValue =
                    cpTransformParamPair.getStringIfPresent("pyValue");
                  if (sParamName != null && sParamName.trim().length() > 0) {
                    if (mapTransformParamsIfAny == null) {
                      mapTransformParamsIfAny = new HashMap<>();
                    }
                    mapTransformParamsIfAny.put(sParamName, sParamValue);
                  }
                }
              }
            }
            // Resolving the key at runtime is the default. The mode-specific key configuration
            // below is read only when advanced options are on.
            bAssocUseKeyAtRuntime =
              !StringUtils.interpretBoolean(aDefinition
                .getString(".pyAssocUseAdvancedOptions"));
            if (!bAssocUseKeyAtRuntime) {
              ClipboardProperty propManyKeyConfig;
              // The outer check lets only modes 'S' and 'L' reach this switch.
              switch (cMode) {
                case 'S':
                  String sUseReferenceKey = aDefinition.getStringIfPresent("pyAssocUseReferenceKey");
                  bAssocUseReferenceKey = false;
                  // Only the text InstanceHandle, in any letter case, selects the single reference
                  // key. Any other value, or no value, uses the one-key list.
                  if (sUseReferenceKey != null
                    && sUseReferenceKey.equalsIgnoreCase("InstanceHandle")) {
                    bAssocUseReferenceKey = true;
                  }
                  if (bAssocUseReferenceKey) {
                    sAssocReferenceKey =
                      aDefinition.getStringIfPresent("pyAssocReferenceKey");
                  } else {
                    ClipboardProperty propOneKeyConfig =
                      aDefinition.getIfPresent("pyAssocReferenceOneKeyList");
                    if (propOneKeyConfig != null) {
                      int nSize = propOneKeyConfig.size();
                      sAssocReferenceOneKeyList = new String[nSize];
                      // Clipboard list entries are numbered from 1, so slot i gets page i + 1. For
                      // a list of size 3, slots 0 to 2 hold pages 1 to 3.
                      for (int i = 0; i < nSize; i++) {
                        sAssocReferenceOneKeyList[i] =
                          propOneKeyConfig
                            .getPageValue(i + 1)
                            .getStringIfPresent("pyKeyValue");
                      }
                    }
                  }
                  break;
                case 'L':
                  // Page-list associations never read the reference-key setting; they use only the
                  // many-key list.
                  propManyKeyConfig =
                    aDefinition
                      .getIfPresent("pyAssocReferenceManyKeyList");
                  if (propManyKeyConfig != null) {
                    int nSize = propManyKeyConfig.size();
                    sAssocReferenceManyKeyList = new String[nSize];
                    // Same 1-based read as the one-key list above.
                    for (int i = 0; i < nSize; i++) {
                      sAssocReferenceManyKeyList[i] =
                        propManyKeyConfig
                          .getPageValue(i + 1)
                          .getStringIfPresent("pyKeyValue");
                    }
                  }
                  break;
              }
            }
          }
        }
      }
      boolean bUseForLocalization =
        StringUtils.interpretBoolean(aDefinition.getString("pyUseForLocalization"));
      String[] sLocalList = null;
      String[][] sPromptList = null;
      // Only the first character of the table option is checked. 'L' fills the local list and 'P'
      // the prompt list; any other option, or an empty one, leaves both null.
      if (sTableOption != null && sTableOption.length() > 0) {
        ClipboardProperty propLocalList;
        switch (sTableOption.charAt(0)) {
          case 'L' :
            propLocalList =
              aDefinition.getIfPresent("pyTableList");
            if (propLocalList != null
              && propLocalList.size() > 0) {
              // Read with 1-based indexes, so a list of 4 values fills slots 0 to 3.
              sLocalList = new String[propLocalList.size()];
              for (int i = 0; i < propLocalList
                .size(); i++) {
                sLocalList[i] =
                  propLocalList.getStringValue(i + 1);
              }
            }
            break;
          case 'P' :
            ClipboardProperty propPromptList =
              aDefinition.getIfPresent("pyPromptTableList");
            if (propPromptList != null
              && propPromptList.size() > 0) {
              // Each row holds the standard value in column 0 and the localized value in column 1,
              // both read with getString.
              sPromptList =
                new String[propPromptList.size()][2];
              ClipboardPage listEntry;
              for (int i = 0; i < propPromptList
                .size(); i++) {
                listEntry =
                  propPromptList.getPageValue(i + 1);
                sPromptList[i][0] =
                  listEntry.getString("pyStandardValue");
                sPromptList[i][1] =
                  listEntry.getString("pyLocalizedValue");
              }
            }
            break;
        }
      }
      // Slots are filled out of index order, but the layout is fixed. The constructor keeps this
      // array itself and rewrites slot 3 in place with the class-map name.
      String[] sTableEditInfo = new String[7];
      sTableEditInfo[0] = (sEntryCode != null) ? sEntryCode : "";
      sTableEditInfo[1] = (sTableOption != null) ? sTableOption : "";
      sTableEditInfo[2] = (sFieldName != null) ? sFieldName : "";
      sTableEditInfo[3] = (sFieldClass != null) ? sFieldClass : "";
      sTableEditInfo[6] = (sTableClass != null) ? sTableClass : "";
      sTableEditInfo[4] = (sTableSelector != null) ? sTableSelector : "";
      // Slot 5 holds the localization flag as the text true or false.
      sTableEditInfo[5] = Boolean.toString(bUseForLocalization);
      // Argument order must match the constructor. The declarative flags pass straight through to
      // become feature bits.
      return new PropertyInfoDatumImpl(sInsKey, rssForDef, sRuleAvail, sTenantID,
        sAppliesTo, sAssocDeclareTemplate, bAssocUseKeyAtRuntime,
        bAssocUseReferenceKey, sAssocReferenceKey, sAssocReferenceOneKeyList,
        sAssocReferenceManyKeyList, sComparator,
        mapDataObjectParamsIfAny, mapDataObjectKeysIfAny, sDataObjectUsedIfAny, sTransformName,
        sEditValidate, sExpectedSize, sFieldName, sGatewayClass,
        mapGatewayMappings, mapHTMLPropParams, sLabel, sLocalList, sMaxLength,
        sOnInput, sOnObjChange, sPromptList, piiForDef, sPropertyName,
        mapQualifiers, sStreamName, sTableEditInfo, sTableOption, mapTransformParamsIfAny,
        sUpdateDateTime, bUseForLocalization, sXSDName, bIsXSDAttribute,
        bIsAssociation, bIsLightweightList, bIsReference, bIsTransient,
        bSerializeJavaObject, bIsDefinedAsRetrieveEachPageSeperately, bSkipLocalization,
        aMethodStatus,
          aIsAnyDeclarativeSource, aIsAnyDeclarativeTarget, sHasWhenChanges);
    } finally {
      aDatabase.getThread().setDisableConclusionCacheLookup(bAdvSetting);
    }
  }

  /**
   * Rebuilds a datum from serialized content.
   *
   * Must consume the entries in the order collectFieldsForSerialization
   * produced them, after the common rule fields.
   */
  public static PropertyInfoDatumImpl createFromSerializedContent(List<Object> aSource) {
    // Each read advances i, so every entry's position depends on all the reads before it. Adding
    // or removing a read here without the matching change in collectFieldsForSerialization shifts
    // every later value, and the casts below then fail.
    int i = 0;

    /* Rule Properties Common to All Rule Types */

    String sInsKey = (String) aSource.get(i++);
    RuleSetSpecification rssForDef = null;
    try {
      Database database = getDatabase();
      // The serialized ruleset is a single string, unlike the name-and-version pair on a
      // definition page. Its lookup needs a database, which getDatabase supplies.
      rssForDef = PREngineProvider.getExec().getRuleSetSpecificationCache()
                  .getInstance(database, (String) aSource.get(i++));
    }
    catch (BadRulesetException brsEx) {
      // aSource.get(1) is the ruleset string, because the instance key sits at position 0.
      throw new PRRuntimeException("Detected Bad RuleSet ("
          + aSource.get(1) + ") from a Serialized Definition of: " + sInsKey, brsEx);
    }
    catch (ConfigurationException e) {
      // A ConfigurationException from getDatabase is also rethrown unchecked.
      throw new PRRuntimeException("Acquiring a RuleSetSpecification requires a database object", e);
    }
    String sRuleAvail = (String) aSource.get(i++);
    String sTenantID = (String) aSource.get(i++);
    if (sTenantID == null) {
      sTenantID = TenantIdentifier.oDefaultShared.getTenantHash();
    }
    String sAppliesTo = (String) aSource.get(i++);

    /* Rule Properties Specific to this Datum */

    String sAssocDeclareTemplate = (String) aSource.get(i++);
    // Boolean entries are unboxed directly, so a null at a boolean position throws
    // NullPointerException.
    boolean bAssocUseKeyAtRuntime = ((Boolean) aSource.get(i++)).booleanValue();
    boolean bAssocUseReferenceKey = ((Boolean) aSource.get(i++)).booleanValue();
    String sAssocReferenceKey = (String) aSource.get(i++);
    String[] sAssocReferenceOneKeyList = (String[]) aSource.get(i++);
    String[] sAssocReferenceManyKeyList = (String[]) aSource.get(i++);
    String sComparator = (String) aSource.get(i++);
    // Maps are read through raw casts; their key and value types are not checked here.
    Map<String, String> mapDataObjectParamsIfAny = (Map) aSource.get(i++);
    String sDataObjectUsedIfAny = (String) aSource.get(i++);
    String sTransformName = (String) aSource.get(i++);
    String sEditValidate = (String) aSource.get(i++);
    String sExpectedSize = (String) aSource.get(i++);
    String sFieldName = (String) aSource.get(i++);
    String sGatewayClass = (String) aSource.get(i++);
    Map<String, String> mapGatewayMappings = (Map) aSource.get(i++);
    Map<String, String> mapHTMLPropParams = (Map) aSource.get(i++);
    String sLabel = (String) aSource.get(i++);
    String[] sLocalList = (String[]) aSource.get(i++);
    String sMaxLength = (String) aSource.get(i++);
    String sOnInput = (String) aSource.get(i++);
    String sOnObjChange = (String) aSource.get(i++);
    String[][] sPromptList = (String[][]) aSource.get(i++);
    // Only the entry code is serialized for the property info, and the live property info is
    // looked up again from the dictionary cache.
    String sEntryCode = (String) aSource.get(i++);
    PropertyInfoImpl piiForDef =
      DictionaryCacheImpl.getPropertyInfo(sEntryCode);
    String sPropertyName = (String) aSource.get(i++);
    Map<String, String> mapQualifiers = (Map) aSource.get(i++);
    String sStreamName = (String) aSource.get(i++);
    String[] sTableEditInfo = (String[]) aSource.get(i++);
    String sTableOption = (String) aSource.get(i++);
    Map<String, String> mapTransformParamsIfAny = (Map) aSource.get(i++);
    String sUpdateDateTime = (String) aSource.get(i++);
    boolean bUseForLocalization =
      ((Boolean) aSource.get(i++)).booleanValue();
    String sXSDName = (String) aSource.get(i++);
    boolean bIsAssociation = ((Boolean) aSource.get(i++)).booleanValue();
    boolean bIsLightweightList = ((Boolean) aSource.get(i++)).booleanValue();
    boolean bIsReference = ((Boolean) aSource.get(i++)).booleanValue();
    boolean bIsTransient = ((Boolean) aSource.get(i++)).booleanValue();
    boolean bSerializeJavaObject =
      ((Boolean) aSource.get(i++)).booleanValue();
    boolean bIsDefinedAsRetrieveEachPageSeperately =
    	((Boolean) aSource.get(i++)).booleanValue();
    boolean bSkipLocalization =
      ((Boolean) aSource.get(i++)).booleanValue();
    // The data-object keys and the XSD-attribute flag come late in the list, after the
    // localization flags. This matches where collectFieldsForSerialization writes them, not where
    // related fields sit.
    Map<String, String> mapDataObjectKeysIfAny = (Map) aSource.get(i++);
    boolean bIsXSDAttribute = ((Boolean) aSource.get(i++)).booleanValue();
    String sMethodStatus = (String) aSource.get( i++ );
    // The two declarative flags are read from their own entries. The reference and association
    // bits are rebuilt by the constructor from the booleans above.
    boolean bIsAnyDeclarativeSource = ((Boolean) aSource.get(i++)).booleanValue();
    boolean bIsAnyDeclarativeTarget = ((Boolean) aSource.get(i++)).booleanValue();
    boolean bHasWhenChanges = ((Boolean) aSource.get(i++)).booleanValue();
    return new PropertyInfoDatumImpl(sInsKey, rssForDef, sRuleAvail, sTenantID,
        sAppliesTo, sAssocDeclareTemplate, bAssocUseKeyAtRuntime,
        bAssocUseReferenceKey, sAssocReferenceKey, sAssocReferenceOneKeyList,
        sAssocReferenceManyKeyList, sComparator,
        mapDataObjectParamsIfAny, mapDataObjectKeysIfAny, sDataObjectUsedIfAny, sTransformName,
        sEditValidate, sExpectedSize, sFieldName, sGatewayClass,
        mapGatewayMappings, mapHTMLPropParams, sLabel, sLocalList, sMaxLength,
        sOnInput, sOnObjChange, sPromptList, piiForDef, sPropertyName,
        mapQualifiers, sStreamName, sTableEditInfo, sTableOption, mapTransformParamsIfAny,
        sUpdateDateTime, bUseForLocalization, sXSDName, bIsXSDAttribute,
        bIsAssociation, bIsLightweightList, bIsReference, bIsTransient,
        bSerializeJavaObject, bIsDefinedAsRetrieveEachPageSeperately, bSkipLocalization,
        sMethodStatus,
        bIsAnyDeclarativeSource, bIsAnyDeclarativeTarget, bHasWhenChanges);
  }

  /**
   * Prefers the database of the PRThread bound to the current thread; with no thread bound, it
   * falls back to DatabaseContainer.
   */
  private static Database getDatabase() throws ConfigurationException {
    PRThread thread = ThreadContainer.get();
    return (thread != null) ? thread.getDatabase() : DatabaseContainer.get();
  }

  /**
   * Stores every value as given, without copying arrays or maps. The gateway class and the field
   * class in table-edit slot 3 are the exceptions: each is replaced by the class map's name when
   * the map has a definition for it. Slot 3 is changed in place, so the array must have at least
   * four slots.
   */
  public PropertyInfoDatumImpl(String aInsKey,
    RuleSetSpecification aRuleSetIdent, String aAvailability,
    String aTenantHash, String aAppliesTo,
    String aAssocDeclareTemplate, boolean aAssocUseKeyAtRuntime,
    boolean aAssocUseReferenceKey, String aAssocReferenceKey,
    String[] aAssocReferenceOneKeyList, String[] aAssocReferenceManyKeyList,
    String aComparator,
    Map aDataObjectParamsIfAny, Map aDataObjectKeysIfAny, String aDataObjectUsedIfAny, String aDataTransformUsedIfAny,
    String aEditValidate,
    String aExpectedSize, String aFieldName, String aGatewayClass,
    Map aGatewayPropertyMap, Map<String, String> aHTMLPropertyParams, String aLabel,
    String[] aLocalList, String aMaxLength, String aOnInput,
    String aOnObjChange, String[][] aPromptList,
    ImmutablePropertyInfo aPropertyInfo, String aPropertyName, Map aQualifiers,
    String aStreamName, String[] aTableEditInfo, String aTableOption, Map aTransformParamsIfAny, String aUpdateDateTime,
    boolean aUseForLocalization,
    String aXSDName, boolean aIsXSDAttribute, boolean aIsAssociation,
    boolean aIsLightweight, boolean aIsReference,
    boolean aIsTransientProperty, boolean aSerializeJavaObject,
    boolean aIsDefinedAsRetrieveEachPageSeperately,
    boolean aSkipLocalization,
    String aMethodStatus,
    boolean aIsAnyDeclarativeSource, boolean aIsAnyDeclarativeTarget, boolean aHasWhenChanges
    ) {
    // The common rule fields go to the superclass with the fixed rule type Rule-Obj-Property.
    super(aInsKey, aRuleSetIdent, aAvailability, aTenantHash, aAppliesTo,
      "Rule-Obj-Property");
    ClassMap classMap = DataProviderBridge.get().getClassMap();
    /* Rule Properties Specific to this Datum */
    mAssocDeclareTemplate = aAssocDeclareTemplate;
    mAssocUseKeyAtRuntime = aAssocUseKeyAtRuntime;
    mAssocUseReferenceKey = aAssocUseReferenceKey;
    mAssocReferenceKey = aAssocReferenceKey;
    mAssocReferenceOneKeyList = aAssocReferenceOneKeyList;
    mAssocReferenceManyKeyList = aAssocReferenceManyKeyList;
    mComparator = aComparator;
    mDataObjectParamsIfAny = aDataObjectParamsIfAny;
    mDataObjectKeysIfAny = aDataObjectKeysIfAny;
    mDataObjectUsedIfAny = aDataObjectUsedIfAny;
    mDataTransformUsedIfAny = aDataTransformUsedIfAny;
    mEditValidate = aEditValidate;
    mExpectedSize = aExpectedSize;
    mFieldName = aFieldName;
    // When the class map has no definition for the gateway class, the raw value is kept, including
    // null or empty, and isLinkProperty treats those as no link.
    EngineClassDefinition.I classDefinition = classMap.getDefOrNull(aGatewayClass);
    if (classDefinition != null) {
        mGatewayClass = classDefinition.getName();
    } else {
        mGatewayClass = aGatewayClass;
    }

    mGatewayPropertyMap = aGatewayPropertyMap;
    mHTMLPropertyParams = aHTMLPropertyParams;
    mLabel = aLabel;
    mLocalList = aLocalList;
    mMaxLength = aMaxLength;
    mOnInput = aOnInput;
    mOnObjChange = aOnObjChange;
    mPromptList = aPromptList;
    mPropertyInfo = aPropertyInfo;
    mPropertyName = aPropertyName;
    mQualifiers = aQualifiers;
    mStreamName = aStreamName;
    mTableEditInfo = aTableEditInfo;
    // Slot 3 holds the field class; this writes into the array the caller passed in.
    classDefinition = classMap.getDefOrNull(mTableEditInfo[3]);
    if (classDefinition != null) {
        mTableEditInfo[3] = classDefinition.getName();
    }
    mTableOption = aTableOption;
    mTransformParamsIfAny = aTransformParamsIfAny;
    mUpdateDateTime = aUpdateDateTime;
    mUseForLocalization = aUseForLocalization;
    mXSDName = aXSDName;
    mIsXSDAttribute = aIsXSDAttribute;
    mIsAssociation = aIsAssociation;
    mIsLightweight = aIsLightweight;
    mIsReference = aIsReference;
    mIsTransientProperty = aIsTransientProperty;
    mSerializeJavaObject = aSerializeJavaObject;
    mIsDefinedAsRetrieveEachPageSeperately = aIsDefinedAsRetrieveEachPageSeperately;
    mSkipLocalization = aSkipLocalization;
    mMethodStatus = aMethodStatus;
    mHasWhenChanges = aHasWhenChanges;
    // Record the feature bits: 2 association, 1 reference, 4 declarative source, 8 declarative target
    setFeatureFlag( 2, mIsAssociation );
    setFeatureFlag( 1, mIsReference );
    setFeatureFlag( 4, aIsAnyDeclarativeSource);
    setFeatureFlag( 8, aIsAnyDeclarativeTarget);
  }

  /**
   * Multi-line diagnostic description of this datum.
   */
  @Override
  public String toString() {
    // The header line names the applies-to class, field name and ruleset, and each following line
    // is a tab-indented name = value pair. The entry code is read through mPropertyInfo, so that
    // must be non-null.
    StringBuilder sbDiagDef = new StringBuilder();
    sbDiagDef.append("PropertyInfoDatum ").append(getAppliesToClass()).append(".").append(mFieldName).append(" (")
        .append(getRuleset().toString()).append(")" + '\n');
    sbDiagDef.append("\tTenant Hash = ").append(getTenantIDHash()).append('\n');
    sbDiagDef.append("\tpzInsKey = ").append(getHandle()).append('\n');
    sbDiagDef.append("\tAvailability = ").append(getAvailability()).append('\n');
    sbDiagDef.append("\tAssocDeclareTemplate = ").append(mAssocDeclareTemplate).append('\n');
    sbDiagDef.append("\tAssocKeyAtRuntime = ").append(mAssocUseKeyAtRuntime).append('\n');
    sbDiagDef.append("\tAssocUseReferenceKey = ").append(mAssocUseReferenceKey).append('\n');
    sbDiagDef.append("\tAssocReferenceKey = ").append(mAssocReferenceKey).append('\n');
    sbDiagDef.append("\tAssocReferenceOneKeyList = ").append(mAssocReferenceOneKeyList).append('\n');
    sbDiagDef.append("\tAssocReferenceManyKeyList = ").append(mAssocReferenceManyKeyList).append('\n');
    sbDiagDef.append("\tComparator = ").append(mComparator).append('\n');
    sbDiagDef.append("\tDataObjectParamsIfAny = ").append(mDataObjectParamsIfAny).append('\n');
    sbDiagDef.append("\tDataObjectUsedIfAny = ").append(mDataObjectUsedIfAny).append('\n');
    sbDiagDef.append("\tDataTransformUsedIfAny = ").append(mDataTransformUsedIfAny).append('\n');
    sbDiagDef.append("\tEditValidate = ").append(mEditValidate).append('\n');
    sbDiagDef.append("\tExpectedSize = ").append(mExpectedSize).append('\n');
    sbDiagDef.append("\tFieldName = ").append(mFieldName).append('\n');
    sbDiagDef.append("\tGatewayClass = ").append(mGatewayClass).append('\n');
    sbDiagDef.append("\tGatewayPropertyMap = ").append(mGatewayPropertyMap).append('\n');
    sbDiagDef.append("\tHTMLPropertyParams = ").append(mHTMLPropertyParams).append('\n');
    sbDiagDef.append("\tLabel = ").append(mLabel).append('\n');
    sbDiagDef.append("\tLocalList = ").append(mLocalList).append('\n');
    sbDiagDef.append("\tMaxLength = ").append(mMaxLength).append('\n');
    sbDiagDef.append("\tOnInput = ").append(mOnInput).append('\n');
    sbDiagDef.append("\tOnObjChange = ").append(mOnObjChange).append('\n');
    sbDiagDef.append("\tPromptList = ").append(mPromptList).append('\n');
    sbDiagDef.append("\tEntryCode = ").append(mPropertyInfo.getEntryCode()).append('\n');
    sbDiagDef.append("\tPropertyName = ").append(mPropertyName).append('\n');
    sbDiagDef.append("\tQualifiers = ").append(mQualifiers).append('\n');
    sbDiagDef.append("\tStreamName = ").append(mStreamName).append('\n');
    sbDiagDef.append("\tTableEditInfo = ").append(mTableEditInfo).append('\n');
    sbDiagDef.append("\tTableOption = ").append(mTableOption).append('\n');
    sbDiagDef.append("\tTransformParamsIfAny = ").append(mTransformParamsIfAny).append('\n');
    sbDiagDef.append("\tUpdateDateTime = ").append(mUpdateDateTime).append('\n');
    sbDiagDef.append("\tUseForLocalization = ").append(mUseForLocalization).append('\n');
    sbDiagDef.append("\tXSDName = ").append(mXSDName).append('\n');
    sbDiagDef.append("\tIsXSDAttribute = ").append(mIsXSDAttribute).append('\n');
    sbDiagDef.append("\tIsAssociation = ").append(mIsAssociation).append('\n');
    sbDiagDef.append("\tIsLightweight = ").append(mIsLightweight).append('\n');
    sbDiagDef.append("\tIsReference = ").append(mIsReference).append('\n');
    sbDiagDef.append("\tIsTransientProperty = ").append(mIsTransientProperty).append('\n');
    sbDiagDef.append("\tSerializeJavaObject = ").append(mSerializeJavaObject).append('\n');
    sbDiagDef.append("\tbIsDefinedAsRetrieveEachPageSeperately = ").append(mIsDefinedAsRetrieveEachPageSeperately).append('\n');
    sbDiagDef.append("\tSkipLocalization = ").append(mSkipLocalization).append('\n');
    sbDiagDef.append("\tMethodStatus = ").append(mMethodStatus).append('\n');
    sbDiagDef.append("\tFeaturesApplicable = ").append(mFeaturesApplicable).append('\n');
    return (sbDiagDef.toString());
  }

  /**
   * Appends the fields specific to this datum to aTarget.
   */
  @Override
  public void dumpExtensions(StringBuilder aTarget) {
    // Every value is preceded by a comma and a space, so this output continues a line the caller
    // has already started. The local and prompt lists appear only as true or false for whether
    // they exist.
    aTarget.append(", ");
    aTarget.append(mPropertyName);
    aTarget.append(", ");
    aTarget.append(mPropertyInfo.getEntryCode());
    aTarget.append(", ");
    aTarget.append(mEditValidate);
    aTarget.append(", ");
    aTarget.append(mIsLightweight);
    aTarget.append(", ");
    aTarget.append(mStreamName);
    aTarget.append(", ");
    aTarget.append(mTableOption);
    aTarget.append(", ");
    aTarget.append(mGatewayClass);
    aTarget.append(", ");
    aTarget.append(mFieldName);
    aTarget.append(", ");
    aTarget.append(mIsReference);
    aTarget.append(", ");
    aTarget.append(mIsAssociation);
    aTarget.append(", ");
    aTarget.append(mAssocUseKeyAtRuntime);
    aTarget.append(", ");
    aTarget.append(mAssocDeclareTemplate);
    aTarget.append(", ");
    aTarget.append(mAssocReferenceKey);
    aTarget.append(", ");
    aTarget.append(mUseForLocalization);
    aTarget.append(", ");
    aTarget.append(mLocalList != null);
    aTarget.append(", ");
    aTarget.append(mPromptList != null);
    aTarget.append(", ");
    aTarget.append(mOnInput);
    aTarget.append(", ");
    aTarget.append(mOnObjChange);
    aTarget.append(", ");
    aTarget.append(mComparator);
    aTarget.append(", ");
    aTarget.append(mExpectedSize);
    aTarget.append(", ");
    aTarget.append(mSerializeJavaObject);
    aTarget.append(", ");
    aTarget.append(mIsDefinedAsRetrieveEachPageSeperately);
    aTarget.append(", ");
    aTarget.append(mSkipLocalization);
    aTarget.append(", ");
    aTarget.append(mMaxLength);
    aTarget.append(", ");
    aTarget.append(mMethodStatus);
    aTarget.append(", ");
    aTarget.append(mFeaturesApplicable);
  }

  /**
   * Property data always match the qualifiers.
   *
   * @param aArgs
   * @return matches qualifiers
   */
  @Override
  public boolean matchesQualifiers(String[] aArgs) {
    // Returns true for any argument, including null or an empty array, without reading
    // mQualifiers.
    return true;
  }

  /**
   * Method Descritption: This method retrieves datum fields to be serialized.
   */
  @Override
  public void collectFieldsForSerialization(List<Object> aTarget) {
    /* Rule Properties Specific to the Datum */
    aTarget.add(mAssocDeclareTemplate);
    // The order of these adds is the order createFromSerializedContent reads them in. A new field
    // must go in at the same position in both.
    aTarget.add(new Boolean(mAssocUseKeyAtRuntime));
    aTarget.add(new Boolean(mAssocUseReferenceKey));
    aTarget.add(mAssocReferenceKey);
    aTarget.add(mAssocReferenceOneKeyList);
    aTarget.add(mAssocReferenceManyKeyList);
    aTarget.add(mComparator);
    aTarget.add(mDataObjectParamsIfAny);
    aTarget.add(mDataObjectUsedIfAny);
    aTarget.add(mDataTransformUsedIfAny);
    aTarget.add(mEditValidate);
    aTarget.add(mExpectedSize);
    aTarget.add(mFieldName);
    aTarget.add(mGatewayClass);
    aTarget.add(mGatewayPropertyMap);
    aTarget.add(mHTMLPropertyParams);
    aTarget.add(mLabel);
    aTarget.add(mLocalList);
    aTarget.add(mMaxLength);
    aTarget.add(mOnInput);
    aTarget.add(mOnObjChange);
    aTarget.add(mPromptList);
    // Only the entry code stands in for the property info; the reader looks it up again from the
    // dictionary cache.
    aTarget.add(mPropertyInfo.getEntryCode());
    aTarget.add(mPropertyName);
    aTarget.add(mQualifiers);
    aTarget.add(mStreamName);
    aTarget.add(mTableEditInfo);
    aTarget.add(mTableOption);
    aTarget.add(mTransformParamsIfAny);
    aTarget.add(mUpdateDateTime);
    aTarget.add(Boolean.valueOf(mUseForLocalization));
    aTarget.add(mXSDName);
    aTarget.add(Boolean.valueOf(mIsAssociation));
    aTarget.add(Boolean.valueOf(mIsLightweight));
    aTarget.add(Boolean.valueOf(mIsReference));
    aTarget.add(Boolean.valueOf(mIsTransientProperty));
    aTarget.add(Boolean.valueOf(mSerializeJavaObject));
    aTarget.add(Boolean.valueOf(mIsDefinedAsRetrieveEachPageSeperately));
    aTarget.add(Boolean.valueOf(mSkipLocalization));
    aTarget.add(mDataObjectKeysIfAny);
    aTarget.add(Boolean.valueOf(mIsXSDAttribute));
    aTarget.add(mMethodStatus);
    // Only declarative bits 4 and 8 are written. Bits 1 and 2 are recomputed from the reference
    // and association flags when the constructor runs.
    aTarget.add(Boolean.valueOf(getFeature(4L)));
    aTarget.add(Boolean.valueOf(getFeature(8L)));
    // Written last, so it is the last entry the reader consumes.
    aTarget.add(Boolean.valueOf(mHasWhenChanges));
  }

  public String getAssocDeclareTemplate() {
    return mAssocDeclareTemplate;
  }

  public boolean getAssocUseKeyAtRuntime() {
    return mAssocUseKeyAtRuntime;
  }

  public boolean getAssocUseReferenceKey() {
    return mAssocUseReferenceKey;
  }

  public String getAssocReferenceKey() {
    return mAssocReferenceKey;
  }

  public String[] getAssocReferenceOneKeyList() {
    // Returns the stored array itself, so a caller's changes show up in this datum.
    return (mAssocReferenceOneKeyList);
  }

  public String[] getAssocReferenceManyKeyList() {
    return (mAssocReferenceManyKeyList);
  }

  public String getComparator() {
    return mComparator;
  }

  public Map<String, String> getDataObjectParamsIfAny() {
    // Null when the definition named no data object or had no non-blank parameter names.
    return mDataObjectParamsIfAny;
  }

  public Map<String, String> getDataObjectKeysIfAny() {
    return mDataObjectKeysIfAny;
  }

  public String getDataObjectUsedIfAny() {
    return mDataObjectUsedIfAny;
  }

  public String getDataTransformUsedIfAny() {
    return mDataTransformUsedIfAny;
  }

  public String getEditValidate() {
    return mEditValidate;
  }

  public String getExpectedSize() {
    return mExpectedSize;
  }

  public String getFieldName() {
    return mFieldName;
  }

  public String getGatewayClass() {
    // The class map's name for the class when the map knows it; otherwise the raw value from the
    // definition.
    return mGatewayClass;
  }

  public Map<String, String> getGatewayPropertyMap() {
    return mGatewayPropertyMap;
  }

  public Map<String, String> getHTMLPropertyParams() {
    return mHTMLPropertyParams;
  }

  public String getLabel() {
    return mLabel;
  }

  public String[] getLocalList() {
    return mLocalList;
  }

  public String getMaxLength() {
    return mMaxLength;
  }

  public String getOnInput() {
    return mOnInput;
  }

  public String getOnObjChange() {
    return mOnObjChange;

  }

  public String[][] getPromptList() {
    // Each row holds the standard value at index 0 and the localized value at index 1, or the
    // whole result is null.
    return mPromptList;
  }

  @Override
  public ImmutablePropertyInfo getPropertyInfo() {
    return mPropertyInfo;
  }

  public String getPropertyName() {
    return mPropertyName;
  }

  public Map<String, String> getQualifiers() {
    return mQualifiers;
  }

  public String getStreamName() {
    return mStreamName;
  }

  public String[] getTableEditInfo() {
    // Returns the stored seven-slot array itself, not a copy.
    return mTableEditInfo;
  }

  public String getTableOption() {
    return mTableOption;
  }

  /**
   * Raw Map whose entries are the transform parameter names and values.
   */
  public Map getTransformParamsIfAny() {
    return mTransformParamsIfAny;
  }

  public String getUpdateDateTime() {
    return mUpdateDateTime;
  }

  public boolean getUseForLocalization() {
    return mUseForLocalization;
  }

  public String getXSDName() {
    return mXSDName;
  }

  public boolean isXSDAttribute() {
    return mIsXSDAttribute;
  }

  public boolean isAssociation() {
    return mIsAssociation;
  }

  public boolean isLightweight() {
    return mIsLightweight;
  }

  public boolean isReference() {
    return mIsReference;
  }

  @Override
  public boolean isTransientProperty() {
    return mIsTransientProperty;
  }

  public boolean serializeJavaObject() {
    return mSerializeJavaObject;
  }

  public boolean isDefinedAsRetrieveEachPageSeperately() {
    return mIsDefinedAsRetrieveEachPageSeperately;
  }

  public boolean skipLocalization() {
    return mSkipLocalization;
  }

  /**
   * @return MethodStatus
   */
  public String getMethodStatus() {
    return mMethodStatus;
  }

  public boolean hasWhenChanges() {
    return mHasWhenChanges;
  }

  /**
   * Builds a TreeMap keyed by target property, so iteration follows sorted target order. Null
   * rows, and rows whose source or target text is empty, are skipped. A later row with the same
   * target replaces the earlier source: rows .A to .X and .B to .X give {.X=.B}.
   */
  private static Map<String, String> prepareGatewayMap(ClipboardProperty gatewayMap ) {
    Map<String, String> gwMap = new TreeMap<>();
    Iterator iter = gatewayMap.iterator();
    while (iter.hasNext()) {
      ClipboardProperty propRow = (ClipboardProperty) iter.next();
      if (propRow != null) {
        String sourceProperty = propRow.getPageValue().getString(".pySourceProperty");
        String targetProperty = propRow.getPageValue().getString(".pyTargetProperty");
        if (sourceProperty.length() > 0 && targetProperty.length() > 0) {
          gwMap.put(targetProperty, sourceProperty);
        }
      }
    }
    return gwMap;
  }

  @Override
  public boolean isLinkProperty() {
    // True only for a non-null, non-empty gateway class, so a value of "" counts as no link.
    return mGatewayClass != null && mGatewayClass.length() > 0;
  }
}
