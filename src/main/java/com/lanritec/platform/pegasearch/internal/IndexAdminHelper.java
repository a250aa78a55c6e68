package com.lanritec.platform.pegasearch.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.search.nextgen.ConflictingPropertyInfo;
import com.lanritec.belvarex.priv.search.nextgen.ConflictingPropertyType;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.Field;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.indexer.internal.CachedEntry;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * IndexAdminHelper serves typically the methods needed for administering search.
 *
 */
public class IndexAdminHelper
{
  /** The Constant VERSION */
  private static final String  VERSION = ModuleVersion.register("$Id:$");                                                                         //$NON-NLS-1$

  /** The o log. */
  private static final LogHelper oLog  = new LogHelper(IndexAdminHelper.class);

  /** The data provider. */
  private PRDataProviderForModules      dataProvider;

  /** The data model cache. */
  private FTSDataModelCacheImpl        dataModelCache;

  /** The fts settings. */
  private FTSSettings ftsSettings;

  /** The Constant EMBEDDEDPAGE. */
  private static final String          EMBEDDEDPAGE               = "PAGE";                          //$NON-NLS-1$

  /** The Constant EMBEDDEDPAGELIST. */
  private static final String          EMBEDDEDPAGELIST           = "PAGELIST";                      //$NON-NLS-1$

  /** The Constant EMBEDDEDPAGEGROUP. */
  private static final String          EMBEDDEDPAGEGROUP          = "PAGEGROUP";                     //$NON-NLS-1$

  /**
   * Page classes too generic to compare the embedded properties by
   */
  private static final List<String>    GENERICPAGECLASSTYPES      = Arrays.asList("$ANY", "$CLASS","$NONE");

  /** The Constant EMBEDDEDLISTPROPERTIES. */
  private static final List<String>    EMBEDDEDLISTPROPERTIES     = Arrays.asList(EMBEDDEDPAGELIST, EMBEDDEDPAGEGROUP);

  /** Supported value list property modes */
  private static final List<String>    SCALARLIST                 = Arrays.asList("STRINGLIST", "STRINGGROUP");

  /** The Constant EMBEDDED_PROPERTY_MODES. */
  private static final List<String>    EMBEDDED_PROPERTY_MODES    = Arrays.asList(EMBEDDEDPAGE, EMBEDDEDPAGELIST, EMBEDDEDPAGEGROUP);


  /** The Constant VALUELIST. */
  private static final String          VALUELIST                  = "StringList";                    //$NON-NLS-1$

  /** The Constant VALUEGROUP. */
  private static final String          VALUEGROUP                 = "StringGroup";                   //$NON-NLS-1$

  /** The py fts index properties. */
  private static final String PY_FTS_INDEX_PROPERTIES    = "pyFTSIndexProperties";               //$NON-NLS-1$

  /** The Constant PY_DISABLE_DATA_TYPE. */
  private static final String          PY_DISABLE_DATA_TYPE       = "pyDisableDataType";             //$NON-NLS-1$

  /** The Constant PY_PROPERTY_NAME. */
  private static final String          PY_PROPERTY_NAME           = "pyPropertyName";                //$NON-NLS-1$

  /**
   * IndexAdminHelper constructor.
   *
   * @param dataProvider the data provider
   * @param dataModelCache the data model cache
   * @param ftsSettings the fts settings
   */
  @Inject
  public IndexAdminHelper(PRDataProviderForModules dataProvider, FTSDataModelCacheImpl dataModelCache, FTSSettings ftsSettings)
  {
    this.dataProvider = dataProvider;
    this.dataModelCache = dataModelCache;
    this.ftsSettings = ftsSettings;
  }

  /**
   * Removes the from conflicts map if typeless.
   *
   * @param conflicts the conflicts
   */
  private void removeFromConflictsMapIfTypeless(Multimap<String,ConflictingPropertyInfo> conflicts)
  {
    // The loop iterates over a copy because removeAll on the live multimap while walking its
    // entries would break the iteration.
    Multimap<String,ConflictingPropertyInfo> copyToMap = ArrayListMultimap.create(conflicts);
    for(Map.Entry<String,ConflictingPropertyInfo> prop:copyToMap.entries())
    {
      // The cast relies on ArrayListMultimap returning a List view from get.
      List<ConflictingPropertyInfo> properties = (List<ConflictingPropertyInfo>) conflicts.get(prop.getKey());

      if(isScalarConflictAndTypeless(properties))
      {
        // A key may come up again in the copy after it has been removed; get then returns an empty
        // list, for which isScalarConflictAndTypeless returns false.
        conflicts.removeAll(prop.getKey());
      }
    }
  }

  /**
   * Check if the all the fields in List <Conflicting> have only Scalar fields.If no, then immediately return false
   *
   * @param properties  the properties
   * @return true, if is scalar conflict and typeless
   */
  private boolean isScalarConflictAndTypeless(List<ConflictingPropertyInfo> properties)
  {

    // The loop does not return early once a typeless property is found, because a single
    // non-scalar entry still has to force false.
    boolean isTypeless = false;
    for(ConflictingPropertyInfo prop : properties)
    {
      //check if any property is typeless, set the flag
      if(prop.isTypeLess())
      {
        isTypeless = true;
      }

      if(ConflictingPropertyType.SCALAR != IndexAdminUtils.getConflictingPropertyType(prop.getPropertyMode()))
      {
        return false;
      }
    }
    //return true if
    // a) any of the properties are typeless
    // b) all properties are scalar
    return isTypeless;
  }


  /**
   * Method to detect if there are any conflicting properties across duplicating classes at SDO level.
   *
   * @param className the class name
   * @return the list of conflicting properties in system
   */
  public Multimap <String, ConflictingPropertyInfo> getListOfConflictingPropertiesInSystem(String className)
  {
    PRThread prThread = getThread();
    if (StringUtils.isBlank(className) || null == prThread.getDatabase().getClassDef(className))
    {
      throw new IllegalArgumentException(String.format("Unable to identify the class provided: %s", className));
    }
    try
    {
        // Classes that have their own dedicated index, and everything below them, are left out, so
        // only classes sharing the parent's index are compared.
        Collection<String> candidateClasses = getListOfDescendantClassesWithoutDedicatedIndexes(className, prThread);
        List<StringMap> results = fetchlistOfDuplicates(candidateClasses, prThread);

        Multimap <String, ConflictingPropertyInfo> conflicts = ArrayListMultimap.create();
        Multimap <String, ConflictingPropertyInfo> tempMap = ArrayListMultimap.create();

        List<String> propertiesList = ftsSettings.getPropertiesToSkipForConflicts();
        // Rows come back sorted by property name, so every property name's rows are processed
        // together and tempMap only holds earlier rows for the same name.
        for(StringMap map: results)
        {
          String propertyName = map.getString("pyPropertyName");

          String propertyMode = map.getString("pyPropertyMode");

          String pageClass = map.getString("pyPageClass");

          String stringType = map.getString("pyStringType");

          String appliesToClass = map.getString("pyClassName");

          if(propertiesList.contains(propertyName))
          {
            continue;
          }

          ConflictingPropertyInfo currentPropInfo = new ConflictingPropertyInfo(propertyName, stringType, propertyMode,
              pageClass, appliesToClass);
          // The typeless flag has to be set before the entry is compared and stored, because
          // removeFromConflictsMapIfTypeless reads it later.
          makeThisPropertyTypelessIfApplicable(currentPropInfo,className,prThread);

          List<ConflictingPropertyInfo> existingEntries =  (List<ConflictingPropertyInfo>) tempMap.get(propertyName);

          if(isPropertyConflicting(currentPropInfo, existingEntries))
          {
            // On the first conflict for a name, every earlier entry is copied in so the result
            // shows both sides; after that, only the new entry is added.
            if(!conflicts.containsKey(propertyName))
            {
              conflicts.putAll(propertyName, tempMap.get(propertyName));
            }

            conflicts.put(propertyName, currentPropInfo);
          }

          // Every row is recorded, conflicting or not, so later rows are compared against all
          // earlier ones.
          tempMap.put(propertyName, currentPropInfo);

        }
        removeFromConflictsMapIfTypeless(conflicts);                                                                                                   //remove the typeless if applicable
        return conflicts;
    }
    catch (Exception e)
    {
      throw new PRRuntimeException("Exception while finding conflicting properties on a given class ", e);
    }

  }

  /**
   * Fetchlist of duplicates method gets the list of all the properties defined more than once with the same property name. *
   *
   * select b.pyClassName, b.pyPropertyName, b.pyStringType, b.pyPropertyMode, b.pyPageClass from rule-obj-property b where b.pyPropertyName in
   *  (select pyPropertyname from (select a.pyClassName, a.pyPropertyName, a.pyStringType, a.pyPropertyMode, a.pyPageClass from rule-obj-property a
   *  where a.pyClassName in ( "A","B","C") AND a.pyPropertyMode in ('String','StringList','StringGroup','Page','PageList','PageGroup') group
   *  by a.pyPropertyName having count(a.pyPropertyName) > 1)) and b.pyPropertyMode in ('String','StringList','StringGroup','Page','PageList','PageGroup')
   *  and b.pyClassName in ( "A","B","C") order by b.pyPropertyName;
   *
   * @param candidateClasses the class name
   * @param thread the thread
   * @return the collection
   */
  @VisibleForTesting
  List<StringMap> fetchlistOfDuplicates(Collection<String> candidateClasses, PRThread thread)
  {
    String finalFilterLogic = getFilterLogic(candidateClasses.size());
    // The inner query keeps only property names that occur more than once among the candidate
    // classes. It uses the same A/B/C labels and the same filter logic as the outer query.
    final INativeSQLBuilder subqueryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
        .setSecurityEnabled(false)
        .select(NativeSQL.aggregateField(AggregateType.COUNT, "ROP", "pyPropertyName", "pySummaryCount(1)"),
                        NativeSQL.field("ROP", "pyPropertyName", "pyPropertyName"))
        .from("Rule-Obj-Property", "ROP") //$NON-NLS-1$
        .where(
    		  NativeSQL.filter("A", "ROP.pxObjClass", OperatorType.EQ, "Rule-Obj-Property", true),
                                        NativeSQL.filter("B", "ROP.pyPropertyMode", OperatorType.IN, new String[]
                                            { "String", VALUELIST, VALUEGROUP, "Page", "PageList", "PageGroup" }))
        .where( getFilters("C", "ROP.pyClassName", OperatorType.IN, candidateClasses))
        .filterLogic(finalFilterLogic)
        .having(NativeSQL.havingFilter("Z", "ROP.pyPropertyName", OperatorType.GT, "1", AggregateType.COUNT, true))
        .havingFilterLogic("Z")
        .setMaxRecords(0L);


    // This wrapper selects the distinct names from the grouped subquery so they can be used in an
    // IN filter under the alias SQB.
    final INativeSQLBuilder subQueryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
        .select(NativeSQL.field("SQB", "pyPropertyName", "pyPropertyName")).distinct()
        .from(subqueryBuilder, "SQB")
        .setMaxRecords(0L);

    INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
        .select(NativeSQL.field("a", "pyClassName", "pyClassName"), NativeSQL.field("a", "pyPropertyName", "pyPropertyName"), NativeSQL.field("a", "pyStringType", "pyStringType"),
            NativeSQL.field("a", "pyPropertyMode", "pyPropertyMode"), NativeSQL.field("a", "pyPageClass", "pyPageClass")).distinct()
        .from("Rule-Obj-Property", "a") //$NON-NLS-1$
        .where(NativeSQL.subQueryFilter("A", "a.pyPropertyName", OperatorType.IN, "SQB"),
                  NativeSQL.filter("B", "a.pyPropertyMode", OperatorType.IN, new String[] { "String", VALUELIST, VALUEGROUP, "Page", "PageList", "PageGroup" }))
        .where( getFilters("C", "a.pyClassName", OperatorType.IN, candidateClasses))
        .addSubQuery(subQueryBuilder)
        .filterLogic(finalFilterLogic)
        .orderBy(new SortType[]
        { SortType.ASC }, 2).setMaxRecords(0L);
    return dataProvider.executeNativeSQL(queryBuilder, getThread());

  }

  /**
   * Gets the filters.
   *
   * @param label the label
   * @param filterName the filter name
   * @param operatorType the operator type
   * @param candidateClasses the candidate classes
   * @return the filters
   */
  private Filter[] getFilters(String label, String filterName, OperatorType operatorType, Collection<String> candidateClasses)
  {
    List<Filter> filters = new ArrayList<Filter>();

    String[] classList = candidateClasses.toArray(new String[0]);

    // Each filter holds at most 1000 class names, so 2500 candidates give C1 [0,1000), C2
    // [1000,2000) and C3 [2000,2500); labels start at 1 to match the names that getFilterLogic
    // emits.
    for(int index=0; index*1000<candidateClasses.size(); index++)
    {
      int startingIndex = index*1000;
      int endingIndex =   (index+1)*1000;
      if(endingIndex > candidateClasses.size())
      {
        endingIndex = (candidateClasses.size());
      }
      filters.add(NativeSQL.filter(label+(index+1), filterName, operatorType, Arrays.copyOfRange(classList, startingIndex, endingIndex)));
    }

    return filters.toArray(new Filter[filters.size()]);
  }

  /**
   * Gets the filter logic.
   *
   * @param aLength the length
   * @return the filter logic
   */
  private String getFilterLogic(int aLength)
  {
    StringBuilder filterLogic = new StringBuilder(128);
    if (aLength > 1000)
    {
      filterLogic.append("A AND B AND ").append("(C1");
      int currentindex = 1;
      // This must produce the same number of C labels as getFilters: for 2500 classes the loop
      // appends C2 and C3, giving "A AND B AND (C1 OR C2 OR C3)". A count of exactly 1000 stays in
      // the single-label branch.
      while (currentindex * 1000 < aLength)
      {
        filterLogic.append(" OR ").append("C").append(++currentindex);
      }
      filterLogic.append(")");
    }
    else
    {
      // An empty candidate list still refers to C1, although getFilters then returns no filters.
      filterLogic.append("A AND B AND C1");
    }
    return filterLogic.toString();
  }

  /**
   * Gets the list of descendant classes without dedicated indexes method gets the list of all descendants of a class and their children
   * till the point where we find a class having its own dedicated index and exclude that class & its descendants from the list.
   *
   * @param parentClass the class name
   * @param prThread the thread
   * @return the list of descendant classes without dedicated indexes
   */
  public Collection<String> getListOfDescendantClassesWithoutDedicatedIndexes (String parentClass, PRThread prThread)
  {
    Set<String> classesWithoutDedicatedIndexes = new HashSet<String>();
    Set<String> excludeList = new HashSet<String>();
    String className = parentClass;

    classesWithoutDedicatedIndexes.add(className);
    ClassDefinition thisClassDef = prThread.getDatabase().getClassDef(className);
    // A descendant is skipped once it is in excludeList. Exclusion only applies if the
    // dedicated-index class comes before its own descendants in this iteration; otherwise the
    // final removeAll handles it.
    Iterator<ClassDefinition> itrClassChildren = thisClassDef.getDescendantIter();
    while(itrClassChildren.hasNext())
    {
      thisClassDef = itrClassChildren.next();
      className = thisClassDef.getName();
      if(!excludeList.contains(className))
      {
        if(hasOwnDedicatedIndex(prThread,className))
        {
          excludeList.addAll(getAllDescendantsForParentClass(prThread,className, true));
        }
        else
        {
          classesWithoutDedicatedIndexes.add(className);
        }
      }
    }

    // This also removes classes that were added before their dedicated-index ancestor was seen.
    classesWithoutDedicatedIndexes.removeAll(excludeList);                                                                                              //Finally we remove the exclude list from Classes list

    if (oLog.isDebugEnabled())
    {
      oLog.debug("List of classes that are ignored for conflict detection : " + excludeList);
    }
    return classesWithoutDedicatedIndexes;
  }

  /**
   * Checks for own dedicated index.
   *
   * @param prThread the thread
   * @param className the class name
   * @return true, if successful
   */
  private boolean hasOwnDedicatedIndex(PRThread prThread, String className)
  {
    ClipboardPage modelPage = IndexAdminUtils.getCustomSearchPropertiesInstanceForClass(className, prThread, dataModelCache,
                                  null, false, ftsSettings);
    // This is true only when pyDedicatedIndex is "true" and pyEnableDedicatedIndex is exactly
    // "false".
    return ((null != modelPage) && Boolean.TRUE.toString().equals(modelPage.getString("pyDedicatedIndex")) &&
            Boolean.FALSE.toString().equals(modelPage.getString("pyEnableDedicatedIndex")));
  }

  /**
   * Gets all descendants for the class method gets all the descendants for a given class name.
   *
   * @param thread the thread
   * @param parentClass the class name
   * @param includeParentClass true if you need to include the parent class also in the list
   * @return the all descendants for parent class
   */
  private static Set<String> getAllDescendantsForParentClass(PRThread thread, String parentClass, boolean includeParentClass)
  {
    Set<String> allDescendantClassSet = new HashSet<String>();

    // add root
    if(includeParentClass) {
      allDescendantClassSet.add(parentClass);
    }

    ClassDefinition thisClassDef = thread.getDatabase().getClassDef(parentClass);
    Iterator<ClassDefinition> itrClassChildren = thisClassDef.getDescendantIter();
    while(itrClassChildren.hasNext())
    {
      thisClassDef = itrClassChildren.next();
      allDescendantClassSet.add(thisClassDef.getName());
    }
    return allDescendantClassSet;
  }

  PRThread getThread() {
    return ThreadContainer.get();
  }

  /**
   * Checks if is property conflicting.
   *
   * @param newPropertyInfo the new property info
   * @param oldPropertiesInfo the existing properties info
   * @return true, if is property conflicting
   */
  private boolean isPropertyConflicting(ConflictingPropertyInfo newPropertyInfo , List<ConflictingPropertyInfo> oldPropertiesInfo)
  {

    boolean isConflicting = false;

    for(ConflictingPropertyInfo oldPropertyInfo : oldPropertiesInfo)
    {
        String newPropertyModeUC = newPropertyInfo.getPropertyMode().toUpperCase();
        String oldPropertyModeUC = oldPropertyInfo.getPropertyMode().toUpperCase();
        // Page classes are compared without regard to case. A null page class or mode here would
        // throw.
        String oldPropertyPageClassUC = oldPropertyInfo.getPageClass().toUpperCase();
        String newPropertyPageClassUC = newPropertyInfo.getPageClass().toUpperCase();

        if(EMBEDDED_PROPERTY_MODES.contains(newPropertyModeUC))                                                                                    //Check if the new property mode is embedded
        {
          switch (newPropertyModeUC)
          {
            case EMBEDDEDPAGE:
              // When nested support is enabled, a Page conflicts with every mode other than Page,
              // including PageList and PageGroup.
              if(ftsSettings.isNestedSupportEnabled() && !EMBEDDEDPAGE.equals(oldPropertyModeUC))                                                   //with nested support a page conflicts with any other mode
              {
                isConflicting = true;
                break;
              }
              else if(!ftsSettings.isNestedSupportEnabled() && !EMBEDDED_PROPERTY_MODES.contains(oldPropertyModeUC))
              {
                isConflicting = true;
                break;
              }
              else if(GENERICPAGECLASSTYPES.contains(newPropertyPageClassUC) || GENERICPAGECLASSTYPES.contains(oldPropertyPageClassUC))
              {
                isConflicting = true;
                break;
              }
              else
              {
                if(newPropertyPageClassUC.equals(oldPropertyPageClassUC))
                {
                  isConflicting = false;
                  break;
                }

                // Each path starts with the applies-to class as a key with a blank value; getPath
                // skips blank values, so the class does not appear in the reported path.
                Map<String, String> propertyPath1 = new LinkedHashMap<>();
                Map<String, String> propertyPath2 = new LinkedHashMap<>();
                propertyPath1.put(newPropertyInfo.getAppliesToClass(),"");
                propertyPath2.put(oldPropertyInfo.getAppliesToClass(),"");
                isConflicting = isPageConflict(newPropertyInfo, oldPropertyInfo, propertyPath1, propertyPath2,getThread());
                break;
              }

            case EMBEDDEDPAGELIST:
            case EMBEDDEDPAGEGROUP:
              // When nested support is enabled, a list conflicts with a Page but is compared
              // against another list through its page class.
              if(ftsSettings.isNestedSupportEnabled() && !EMBEDDEDLISTPROPERTIES.contains(oldPropertyModeUC))                                       //with nested support PageList and PageGroup conflict with any non-list mode
              {
                isConflicting = true;
                break;
              }
              else if(!ftsSettings.isNestedSupportEnabled() && EMBEDDEDLISTPROPERTIES.contains(oldPropertyModeUC))
              {
                isConflicting = false;
                break;
              }
              else if(!ftsSettings.isNestedSupportEnabled() && !EMBEDDED_PROPERTY_MODES.contains(oldPropertyModeUC))
              {
                isConflicting = true;
                break;
              }
              else if(GENERICPAGECLASSTYPES.contains(oldPropertyPageClassUC) || GENERICPAGECLASSTYPES.contains(newPropertyPageClassUC))
              {
                isConflicting = true;
                break;
              }
              else
              {
                if(newPropertyPageClassUC.equals(oldPropertyPageClassUC))
                {
                  isConflicting = false;
                  break;
                }

                Map<String, String> propertyPath1 = new LinkedHashMap<>();
                Map<String, String> propertyPath2 = new LinkedHashMap<>();
                propertyPath1.put(newPropertyInfo.getAppliesToClass(),"");
                propertyPath2.put(oldPropertyInfo.getAppliesToClass(),"");
                isConflicting = isPageConflict(newPropertyInfo, oldPropertyInfo, propertyPath1, propertyPath2,getThread());
                break;
              }
          }
        }
        else
        {
          if (IndexAdminUtils.getConflictingPropertyType(oldPropertyModeUC) == ConflictingPropertyType.SCALAR)
          {
            Field.Type oldPropertyType = IndexAdminUtils.getMatchingESFieldType(oldPropertyInfo.getPropertyType());
            Field.Type newPropertyType = IndexAdminUtils.getMatchingESFieldType(newPropertyInfo.getPropertyType());
            // Two value lists never conflict, whatever their string types are.
            if (SCALARLIST.contains(oldPropertyModeUC) && SCALARLIST.contains(newPropertyModeUC))
            {
              isConflicting = false;
            }
            // A value list is compatible only with a text field
             else if (SCALARLIST.contains(newPropertyModeUC))
             {
                 isConflicting = !(oldPropertyType == Field.Type.STRING);
             }
              else if (SCALARLIST.contains(oldPropertyModeUC))
             {
                 isConflicting = !(newPropertyType == Field.Type.STRING);
             }
             else
             {
                  isConflicting = !(oldPropertyType == newPropertyType);
             }

          }
          else
          {
            isConflicting = true;
          }
        }

      // This returns on the first existing entry that conflicts; the remaining ones are not
      // checked.
      if(isConflicting)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Make this property typeless if applicable.
   *
   * @param property the property
   * @param className the class name
   * @param prThread the Pega thread
   */
  @SuppressWarnings("unchecked")
  private void makeThisPropertyTypelessIfApplicable(ConflictingPropertyInfo property, String className, PRThread prThread)
  {
    if(IndexAdminUtils.getConflictingPropertyType(property.getPropertyMode()) != ConflictingPropertyType.SCALAR)
    {
      return;                                                                                                                                   //only scalar properties can be typeless
    }
    else
    {
      String clazz = className;
      // If the property's class is not an ancestor of the requested class, the model of the
      // property's own class is used instead.
      if(!prThread.getDatabase().getClassDef(property.getAppliesToClass()).isAncestorOf(clazz))
      {
        clazz = property.getAppliesToClass();
      }

      CachedEntry cacheEntry = dataModelCache.get(clazz, null, prThread, ftsSettings.useDataInstances());
      if(null != cacheEntry && null != cacheEntry.getModelPage())
      {
        ClipboardPage modelPage = cacheEntry.getModelPage();
        ClipboardProperty indexProperties = modelPage.getProperty(PY_FTS_INDEX_PROPERTIES);
        Iterator pageIter = indexProperties.iterator();
        while (pageIter.hasNext())
        {
          ClipboardPage propPage = ((ClipboardProperty)pageIter.next()).getPageValue();
          String propName = propPage.getProperty(PY_PROPERTY_NAME).getStringValue();
          // Index property names may be stored with a leading dot, which is stripped before
          // comparing.
          propName = propName.startsWith(".") ? propName.substring(1) : propName;
          if (propName.equalsIgnoreCase(property.getPropertyName()) && StringUtils.interpretBoolean(propPage.getProperty(PY_DISABLE_DATA_TYPE).getStringValue()))
          {
            property.setTypeLess(true);
            return;
          }
        }
      }
    }
  }


  /**
   * Checks whether two embedded properties conflict by comparing the properties of their page classes.
   *
   * @param property1 the property1
   * @param property2 the property2
   * @param propertyPath1 the property path1
   * @param propertyPath2 the property path2
   * @param thread the thread
   * @return true, if is page conflict
   */
  private boolean isPageConflict(ConflictingPropertyInfo property1, ConflictingPropertyInfo property2, Map<String, String> propertyPath1, Map<String, String> propertyPath2, PRThread thread)
  {
    /**
     * Check if the list and group have a embedded modes if not then the list and group will be traversed to find the conflict.
     */
    if(EMBEDDED_PROPERTY_MODES.contains(property1.getPropertyMode().toUpperCase()) && EMBEDDED_PROPERTY_MODES.contains(property2.getPropertyMode().toUpperCase()))
    {
      // If a page class is already on the path it is not visited again, which stops recursion
      // through cyclic page-class references; that case is reported as no conflict.
      if(!propertyPath1.containsKey(property1.getPageClass()) && !propertyPath2.containsKey(property2.getPageClass()))
      {
        /**
         * Record the page class in each property path
         */
        propertyPath1.put(property1.getPageClass(), property1.getPropertyName());
        propertyPath2.put(property2.getPageClass(), property2.getPropertyName());

        /**
         * Get the list of all the properties from one set of property
         */
        List<StringMap> propList1 = getPageProperties(property1.getPageClass(), thread);
        Map< ConflictingPropertyType, List<ConflictingPropertyInfo>> propMap1 = new HashMap<>();
        /**
         *  Group only the {@link ConflictingPropertyType#SCALAR} and {@link ConflictingPropertyType#EMBEDDED}.
         *  Other property modes are supposed to be left alone.
         */
        groupPageProperties(propList1, propMap1);

        /**
         * Get the list of all the properties from other set of property.
         */
        List<StringMap> propList2 = getPageProperties(property2.getPageClass(), thread);
        Map< ConflictingPropertyType, List<ConflictingPropertyInfo>> propMap2 = new HashMap<>();
        groupPageProperties(propList2, propMap2);

        /**
         * Next step to do here is to compare the scalar types among the two pages.
         */
        if(isScalarConflict(propMap1.get(ConflictingPropertyType.SCALAR), propMap2.get(ConflictingPropertyType.SCALAR), propertyPath1, propertyPath2, thread))
        {
          /**
           * returning the field path of the leaf scalar field.
           */
          property1.setPropertyPath(getPath(propertyPath1));
          property2.setPropertyPath(getPath(propertyPath2));
          return true;
        }
        else if(isCompositeConflict(propMap1.get(ConflictingPropertyType.SCALAR), propMap2.get(ConflictingPropertyType.EMBEDDED), propertyPath1, propertyPath2) ||
            isCompositeConflict(propMap2.get(ConflictingPropertyType.SCALAR), propMap1.get(ConflictingPropertyType.EMBEDDED), propertyPath1, propertyPath2))          //this is to handle conditions of scalar pages of one set map the pages of other set.
        {
          property1.setPropertyPath(getPath(propertyPath1));
          property2.setPropertyPath(getPath(propertyPath2));
          return true;
        }
        else if(processPageConflicts(propMap1.get(ConflictingPropertyType.EMBEDDED), propMap2.get(ConflictingPropertyType.EMBEDDED), propertyPath1, propertyPath2, thread))
        {
          property1.setPropertyPath(getPath(propertyPath1));
          property2.setPropertyPath(getPath(propertyPath2));
          return true;
        }
        else
        {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Embedded types are conflicting.
   *
   * @param property1 the property one
   * @param property2 the property two
   * @return true, if successful
   */
  private boolean embeddedTypesAreConflicting(ConflictingPropertyInfo property1, ConflictingPropertyInfo property2)
  {
    if(!ftsSettings.isNestedSupportEnabled())
    {
      return false;
    }
    else
    {
      if(EMBEDDEDPAGE.equalsIgnoreCase(property1.getPropertyMode().toUpperCase()))
      {
        if(EMBEDDEDLISTPROPERTIES.contains(property2.getPropertyMode().toUpperCase()))                         //since either of them is EMBEDDEDPAGE we need to check only one and the other is EMBEDDED.
        {
          return true;
        }
      }
      else
      {
        if(EMBEDDEDPAGE.equalsIgnoreCase(property2.getPropertyMode().toUpperCase()))
        {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Checks if is composite scalar conflict for one of the set has both pages and scalars which conflicts with the other set which contains no scalar but only pages.
   *
   * @param list1 the list1
   * @param list2 the list2
   * @param propertyPath1 the property path1
   * @param propertyPath2 the property path2
   * @return true, if is composite conflict
   */
  private boolean isCompositeConflict(List<ConflictingPropertyInfo> list1, List<ConflictingPropertyInfo> list2, Map<String, String> propertyPath1, Map<String, String> propertyPath2)
  {
    Multimap<String, ConflictingPropertyInfo> scalarList = groupPropertiesByName(list1);
    Multimap<String, ConflictingPropertyInfo> embeddedList = groupPropertiesByName(list2);

    for(Map.Entry<String, ConflictingPropertyInfo> s: scalarList.entries())
    {
      if(embeddedList.containsKey(s.getKey()))
      {
        // only the current level of the path is recorded
        propertyPath1.put(s.getKey(), s.getValue().getPropertyName());
        propertyPath2.put(s.getKey(), s.getValue().getPropertyName());
        return true;
      }
    }
    return false;
  }

  /**
   * Groups the scalar types by name.
   *
   * @param list1 the list1
   * @return group the scalar types by name
   */
  private Multimap<String, ConflictingPropertyInfo> groupPropertiesByName(List<ConflictingPropertyInfo> list1)
  {
    Multimap<String, ConflictingPropertyInfo> map = ArrayListMultimap.create();

    for(ConflictingPropertyInfo prop: list1)
    {
      map.put(prop.getPropertyName(), prop);
    }

    return map;
  }


  /**
   * Gets the page properties.
   *
   * @param className the class name
   * @param thread the thread
   * @return the page properties
   */
  List<StringMap> getPageProperties(String className, PRThread thread)
  {
    String[] pagePropertyModes = {VALUELIST, VALUEGROUP};
    // Value-list modes are excluded, so only single scalars and embedded modes are compared inside
    // page classes.
    INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder()
    .select(NativeSQL.field("PC0", "pyClassName", "pyClassName"), NativeSQL.field("PC0", "pyPropertyName", "pyPropertyName"),
        NativeSQL.field("PC0", "pyPropertyMode", "pyPropertyMode"), NativeSQL.field("PC0", "pyStringType", "pyStringType"),
        NativeSQL.field("PC0", "pyPageClass", "pyPageClass"))
        .distinct()
        .from("Rule-Obj-Property", "PC0")
        .where(NativeSQL.filter("A", "PC0.pyClassName", OperatorType.EQ, className, true), NativeSQL.filter("B", "PC0.pxObjClass", OperatorType.EQ, "Rule-Obj-Property", true), NativeSQL.filter("C", "PC0.pyPropertyMode", OperatorType.NOTIN, pagePropertyModes))
            .filterLogic("A AND B AND C")
            .orderBy(new SortType[]
            { SortType.ASC }, 2).setMaxRecords(0L);
    return dataProvider.executeNativeSQL(queryBuilder, thread);
  }

  /**
   * Group page properties.
   *
   * @param propList the prop list
   * @param propMap the prop map
   */
  private void groupPageProperties(List<StringMap> propList,
      Map<ConflictingPropertyType, List<ConflictingPropertyInfo>> propMap)
  {
    propMap.put(ConflictingPropertyType.SCALAR, new ArrayList<ConflictingPropertyInfo>());
    propMap.put(ConflictingPropertyType.EMBEDDED, new ArrayList<ConflictingPropertyInfo>());
    for(StringMap prop: propList)
    {
      String propertyName = prop.getString("pyPropertyName");
      String propertyMode = prop.getString("pyPropertyMode");
      String pageClass = prop.getString("pyPageClass");
      String propertyType = prop.getString("pyStringType");
      String appliesToClass = prop.getString("pyClassName");
      ConflictingPropertyInfo cpi = new ConflictingPropertyInfo(propertyName, propertyType, propertyMode, pageClass, appliesToClass);
      if(EMBEDDED_PROPERTY_MODES.contains(propertyMode.toUpperCase()))
      {
        propMap.get(ConflictingPropertyType.EMBEDDED).add(cpi);
      }
      else
      {
        propMap.get(ConflictingPropertyType.SCALAR).add(cpi);
      }
    }
  }

  /**
   * Checks if is scalar conflict.
   *
   * @param scalarList1 the scalar list1
   * @param scalarList2 the scalar list2
   * @param propertyPath1 the property path1
   * @param propertyPath2 the property path2
   * @param thread the thread
   * @return true, if is scalar conflict
   */
  private boolean isScalarConflict(List<ConflictingPropertyInfo> scalarList1, List<ConflictingPropertyInfo> scalarList2, Map<String, String> propertyPath1,
      Map<String, String> propertyPath2, PRThread thread)
  {
    int listSize1 = scalarList1.size();
    int listSize2 = scalarList2.size();

    int listPointer1 = 0;
    int listPointer2 = 0;

    while(listPointer1 < listSize1 && listPointer2 < listSize2)
    {
      if(scalarList1.get(listPointer1).getPropertyName().compareTo(scalarList2.get(listPointer2).getPropertyName()) < 0)
      {
        listPointer1++;
      }
      else if(scalarList1.get(listPointer1).getPropertyName().compareTo(scalarList2.get(listPointer2).getPropertyName()) > 0)
      {
        listPointer2++;
      }
      else
      {
        // The types are compared as exact strings. A null pyStringType would throw here.
        if(!scalarList1.get(listPointer1).getPropertyType().equals(scalarList2.get(listPointer2).getPropertyType()))
        {
          propertyPath1.put(scalarList1.get(listPointer1).getPropertyName(), scalarList1.get(listPointer1).getPropertyName());
          propertyPath2.put(scalarList2.get(listPointer2).getPropertyName(), scalarList2.get(listPointer2).getPropertyName());
          // A mismatch only counts if neither side is disabled for data typing in the index model
          // of the first class on its path.
          return !isConflictingPropertyTypeless(propertyPath1, thread) && !isConflictingPropertyTypeless(propertyPath2, thread);
        }
        listPointer1++;
        listPointer2++;
      }
    }
    return false;
  }

  /**
   * Process the embedded list objects for the same property name and check for conflicts.
   *
   * @param pageList1 the page list1
   * @param pageList2 the page list2
   * @param propertyPath1 the property path1
   * @param propertyPath2 the property path2
   * @param thread the thread
   * @return true, if successful
   */
  private boolean processPageConflicts(List<ConflictingPropertyInfo> pageList1, List<ConflictingPropertyInfo> pageList2, Map<String, String> propertyPath1, Map<String, String> propertyPath2, PRThread thread)
  {
    int listSize1 = pageList1.size();
    int listSize2 = pageList2.size();

    int listPointer1 = 0;
    int listPointer2 = 0;

    while(listPointer1 < listSize1 && listPointer2 < listSize2)
    {
      if(pageList1.get(listPointer1).getPropertyName().compareTo(pageList2.get(listPointer2).getPropertyName()) < 0)
      {
        listPointer1++;
      }
      else if(pageList1.get(listPointer1).getPropertyName().compareTo(pageList2.get(listPointer2).getPropertyName()) > 0)
      {
        listPointer2++;
      }
      else
      {
        if(embeddedTypesAreConflicting(pageList1.get(listPointer1), pageList2.get(listPointer2)))
        {
          propertyPath1.put(pageList1.get(listPointer1).getPropertyName(), pageList1.get(listPointer1).getPropertyName());
          propertyPath2.put(pageList2.get(listPointer2).getPropertyName(), pageList2.get(listPointer2).getPropertyName());
          return true;
        }

        if(!pageList1.get(listPointer1).getPageClass().equals(pageList2.get(listPointer2).getPageClass()))
        {
          // A growth in path size shows that isPageConflict recorded the page classes; they are
          // removed again so the next sibling starts from the same path.
          int propertyPathSize = propertyPath1.size();
          if(isPageConflict(pageList1.get(listPointer1), pageList2.get(listPointer2), propertyPath1, propertyPath2, thread))
          {
            return true;
          }
          else if(propertyPath1.size() != propertyPathSize)
          {
            propertyPath1.remove(pageList1.get(listPointer1).getPageClass());
            propertyPath2.remove(pageList2.get(listPointer2).getPageClass());
          }
        }
        listPointer1++;
        listPointer2++;
      }
    }
    return false;
  }

  /**
   * Checks if is conflicting property typeless.
   *
   * @param propertyPath the propertyPath
   * @param thread the thread
   * @return true, if is conflicting property typeless
   */
  private boolean isConflictingPropertyTypeless(Map<String, String> propertyPath, PRThread thread)
  {
    // The first key inserted is the root applies-to class, because the path is a LinkedHashMap
    // that keeps insertion order.
    String conflictingClass = (String) propertyPath.keySet().toArray()[0];
    CachedEntry cacheEntry = dataModelCache.get(conflictingClass, null, thread, ftsSettings.useDataInstances());
    if(null != cacheEntry && null != cacheEntry.getModelPage())
    {
      ClipboardPage modelPage = cacheEntry.getModelPage();
      ClipboardProperty indexProperties = modelPage.getProperty(PY_FTS_INDEX_PROPERTIES);
      Iterator pageIter = indexProperties.iterator();
      while(pageIter.hasNext())
      {
        ClipboardPage propPage = ((ClipboardProperty) pageIter.next()).getPageValue();
        String propName = propPage.getProperty(PY_PROPERTY_NAME).getStringValue();
        propName = propName.startsWith(".") ? propName.substring(1) : propName;
        // The index notation "a.b" is rewritten to "a().b" so it matches getPath output, and a
        // doubled "()" from list names is collapsed.
        propName = propName.replace(".", "().");
        propName = propName.replace("()()", "()");
        if(propName.equalsIgnoreCase(getPath(propertyPath)) && StringUtils.interpretBoolean(propPage.getProperty(PY_DISABLE_DATA_TYPE).getStringValue()))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets the path.
   *
   * @param propertyPath the field path
   * @return the path
   */
  private String getPath(Map<String, String> propertyPath)
  {

    // With the values {"", "Addr", "City"} the result is "Addr().City". The separator is left out
    // only after the last entry, so a trailing blank would leave "()." at the end.
    StringBuilder sb = new StringBuilder();
    int index = 1;
    for(String str : propertyPath.values())
    {
      if(StringUtils.isBlank(str))
      {
        index++;
      }
      else
      {
        sb.append(str);
        if(propertyPath.size() != index)
        {
          sb.append("()").append(".");
        }
        index++;
      }
    }
    return sb.toString();
  }


  /**
   * Gets the index name for the given class
   *
   * @param className the class name
   * @return getIndexName
   */
  public String getIndexName(String className)
  {
    PRThread thread = getThread();
    // The requestor is taken from the thread that getOrCreateThread creates, so the finally
    // block returns the borrowed requestor.
    PRRequestor requestor = null;
    if(thread == null)
    {
      thread = this.getOrCreateThread(requestor);
      requestor = thread.getRequestor();
    }
    try
    {
      CachedEntry entry = dataModelCache.get(className, null, thread, true);
      return ((entry != null) && (entry.getModelPage() != null)) ? entry.getModelPage().getString("pyIndexName") : null;
    }
    finally
    {
      if(requestor != null)
      {
        PREngineProvider.getSession().returnRequestor(requestor);
      }
    }
  }

  /**
   * Gets the or create thread.
   *
   * @param requestor the requestor
   * @return the or create thread
   */
  PRThread getOrCreateThread(PRRequestor requestor)
  {
    // A batch requestor for the default shared tenant is borrowed when there is no thread on the
    // current context.
    RequestDescriptor requestDescriptor = new RequestDescriptor(PRRequestor.RequestorType.BATCH, TenantIdentifier.oDefaultShared);
    requestor = PREngineProvider.getSession().borrowRequestor(requestDescriptor);

    PRThread thread = ((IPRRequestor) requestor).getOrCreateThread("STANDARD");
    IExecutable exec = ((IPRThread) thread).retrieveContext();


    // The thread is given an initial executable if it has no context yet, so that cache lookups
    // have one to run in.
    if(exec == null)
    {
      exec = PREngineProvider.getSession().getInitialExecutable((IPRThread) thread);
    }

    ((IPRThread) thread).updateContext(exec);
    return thread;
  }

  /**
   * Does data custom properties search exist on class.
   *
   * @param className the class name
   * @param thread the thread
   * @return true, if successful
   */
  public boolean doesDataCustomPropertiesSearchExistOnClass(String className, PRThread thread)
  {
    // In a multi-tenant environment the lookup is scoped to "shared"; otherwise no scope is
    // passed.
    return dataModelCache.doesDCPSExistOnClass(className, dataProvider.isMultiTenantEnvironment() ? "shared" : null, thread, true);
  }
}
