package com.lanritec.belvarex.deploy.internal.inventory;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl;
import com.lanritec.belvarex.deploy.internal.util.SystemManagementUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.FilterSortConfiguration;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ParInventory implements Serializable, IParInventory
{
  /**
   * Registers this file's revision string with ModuleVersion when the class loads; the field
   * itself is never read here.
   */
  private static final String   VERSION             = ModuleVersion.register("$Id: ParInventory.java 205799 2016-07-28 14:47:31Z builduser $");
  public static final String CLASS_CODE_JAR   = "Code-ThirdParty-Jar";
  static final LogHelper        oLog                = new LogHelper(ParInventory.class);
  private static final long     serialVersionUID    = -4233037745770123863L;
  /**
   * Ordered by whichever comparator getSetOfOrder picked, so membership and duplicates depend on
   * that comparator, not on equals().
   */
  SortedSet < IInventoryInstance >   mInstanceSet = null;
  /**
   * Raw archive keys kept alongside mInstanceSet; add, addAll, clear and remove must update both
   * together.
   */
  TreeSet <String>              mKeySet         = null;
  /**
   * Transient, so it is rebuilt by readObject after deserialization. For template instances the
   * key is the substituted key, so it can differ from getKey().
   */
  private transient Map < String, IInventoryInstance > effectiveKeyMap = new HashMap < > (); // Maps the effective key to a given instance
  /**
   * Transient; readObject resets it to empty, so template substitutions must be set again through
   * setProperties after deserialization.
   */
  private transient Optional <Properties> propSubs = Optional.empty ();
  /**
   * Built lazily on first use from effectiveKeyMap and reset to null whenever the instances or
   * their effective keys change.
   */
  private Map <String, Set<InventoryInstanceAbstract>> mInsNameMap = null; // Maps a given key without create time to a set of instances
  /**
   * Static and shared by every inventory. Every read and write synchronizes on the map itself.
   */
  private static Map < String, String > gCategoryMap = new HashMap< String, String >();
  /**
   * Transient, so a deserialized inventory rebuilds the category map the first time it is
   * iterated.
   */
  private transient boolean mCausedCategoryQuery = false;
  
  boolean mHasSchemaReferences = false;
  protected boolean mHasCodeReferences = false;
  
  private final List<String> orderedTableList = new ArrayList <>();
  
  /** Various "remove" modes that can be used in getDuplicates() */
  static int REMOVE_NONE = 0;
  static int REMOVE_OLDER = 1;
  static int REMOVE_ALL = 2;
  
  private static final String RULE_MESSAGE_KEY_UPPERCASED = "Rule-Message".toUpperCase();

/**
 * A list of rulesets, to be used to filter the inventory before creating the
 * final archive set.
 **/
  private transient List <String> filterByRuleSets = new ArrayList< String >();

  /**
   * Whether this inventory was created in lightweight mode.
   */
  protected boolean isLightweight = false;
  
  /**
   * Callers may pass any code that getSetOfOrder accepts; an unknown code leaves mInstanceSet null
   * and the first add will throw.
   */
  public ParInventory(int sortOrder)
  {
    this (sortOrder,false);
  }
  
  /**
   * Runs the category query eagerly and marks it done, so iterator() and stream() do not query
   * again.
   */
  public ParInventory(int sortOrder, boolean isLightweight)
  {
    /* build a treeset that uses a custom comparator */
    mInstanceSet = getSetOfOrder(sortOrder);
    mKeySet = new TreeSet < String > ();
    
    /* build the category map up-front */
    mCausedCategoryQuery = true;
    buildCategoryMap();
    this.isLightweight = isLightweight;
  }
  
  public ParInventory ()
  {
    // -1 is not a case in getSetOfOrder, so this logs a warning and leaves mInstanceSet null.
    this (-1);
  }
  
  
  public void add (ClipboardPage page) throws InvalidStreamError
  {
    add(page, false);
  }
  
  public void add(ClipboardPage page, boolean isTemplate) throws InvalidStreamError {
    add(new InstanceInfo(page,isTemplate));
  }
  
  
  /**
   * Updates the instance set, the raw key set and the effective-key map together. A second
   * instance with the same effective key replaces the first in the map.
   */
  public void add (IInventoryInstance aInfo)
  {
    mInstanceSet.add(aInfo);
    mKeySet.add(aInfo.getKey());
    effectiveKeyMap.put(calculateEffectiveKey(aInfo), aInfo);
    mInsNameMap = null;
    // The class name must be non-null here, or equals throws a NullPointerException.
    if ( aInfo.getClassName().equals(CLASS_CODE_JAR) )
    {
      mHasCodeReferences = true;
    }
    else
    if ( aInfo.getClassName().equals("Data-Admin-DB-Table") )
    {
      mHasSchemaReferences = true;
    }
  }
  
  public void add(StringMap map) throws InvalidStreamError
  {
    add(map,false);
  }
  
  public void add(StringMap map, boolean isTemplate) throws InvalidStreamError
  {
    add(new InstanceInfo(map,isTemplate));
  }

  /**
   * Only works when aInventory is a ParInventory; any other implementation fails the cast with
   * ClassCastException.
   */
  public void addAll(IParInventory aInventory)
  {
    /* Grab the backing data structures.  The conversion will need to be changed if new */
    /* capabilities need to be exposed.  For now, we should be "good enough"            */
    ParInventory inventory = (ParInventory) aInventory;
    Iterator < IInventoryInstance > iterator = inventory.iterator();
    while (iterator.hasNext())
    {
      IInventoryInstance next = iterator.next();
      mInstanceSet.add(next);
      mKeySet.add(next.getKey());
      effectiveKeyMap.put(calculateEffectiveKey(next), next);
    }
    mInsNameMap = null;
    // These flags are copied from the source inventory, not combined, so references seen in this
    // inventory's own earlier adds can be cleared.
    mHasCodeReferences = inventory.hasCodeReferences();
    mHasSchemaReferences = inventory.hasSchemaReferences();
    // Lightweight mode is sticky: merging in a lightweight inventory turns it on, and merging a
    // full one never turns it off.
    if ( aInventory.isLightweight() )
      this.isLightweight = true;
  }

  public void clear()
  {
    mInstanceSet.clear();
    mKeySet.clear();
    effectiveKeyMap.clear();
    mInsNameMap = null;
  }

  public boolean contains (String key)
  {
    // Checks raw keys first and then effective (substituted) keys, so a template instance is found
    // under either form.
    return getKeys().contains(key) || effectiveKeyMap.containsKey(key);
  }

  /**
   * @deprecated This version exists to aid in implementing IParInventory, but
   *             fails to take Properties into account.
   **/
  @Deprecated
  public boolean contains(String key, Properties props)
  {
    // Ignores props. A non-null archive key, possibly in an older alternate format, counts as
    // present.
    return null != getArchiveKey(key);
  }

  public void dumpInstances(OutputStream os, boolean showNoChanges)
  {
    try
    {
      Iterator<IInventoryInstance> aIt = iterator();
      // The legend line is always written first, even when the inventory is empty.
      os.write("I:Insert U:Update D:Delete N:InDBNoAction B:BypassUpdate E:BypassDelete T:Template R:Rule Z:RuleResolved F:Final\n".getBytes());
      while (aIt.hasNext())
      {
        IInventoryInstance info = aIt.next();
        if (info.isNoChange())
        {
          if (showNoChanges)
            os.write ((info.status() + "\n").getBytes());
        }
        else
          os.write ((info.status() + "\n").getBytes());
      }      
      os.flush();
    }
    catch (IOException ioEx)
    {
       // Write failures are only logged, so callers cannot tell that the dump is partial.
       oLog.warnForced("Failed to dump set: " + ioEx.getMessage());
    }
  }

   
  /**
   * Retrieves the instance for the given key, or {@code null}
   * if there is no such instance.
   **/
   public Inventory.InventoryInstance get (String key)
   {
     // Looks up the effective key first. The raw-key fallback is a linear scan over every
     // instance.
     if ( effectiveKeyMap.containsKey(key) )
       return effectiveKeyMap.get(key);
      else
      {
        if ( contains(key) )
          return stream().filter(inst -> key.equals(inst.getKey())).findFirst().orElse(null);
        else
          return null;
      }
      
   }


    
   /**
    * @deprecated This has the same behavior as {@link #get(String)}.
    */
   @Deprecated
   public Inventory.InventoryInstance get (String key, Properties subs)
   {
      // Instead of using the provided properties, use the substitutions set
      // through setProperties. This maintains the expected behavior.
     return get(key);
   }
    
   /**
    * Returns "" rather than null for classes with no category, so callers can compare it without a
    * null check.
    */
   static String getCategory(String aClassName)
   {
      /*
       * Given the class name, return its Category type by doing a table lookup
       */
     String category = null;
       synchronized( gCategoryMap )
       {
           category = gCategoryMap.get(aClassName);
           return category == null ? "" : category;
       }
   }
   
  /**
   * Build Instance to Category Map.
   */
  private static void buildCategoryMap ()
  {
    synchronized ( gCategoryMap )
    {
      // Cleared before the query, so a failed query or a missing thread context leaves the map
      // empty rather than stale.
      gCategoryMap.clear();
      try
      {
           PRThread thread = ThreadContainer.get();
          // Without a PRThread there is no database, so the map stays empty and every category
          // lookup returns "".
          if ( thread != null )
        {
          StringBuilder sql = new StringBuilder();
          sql.append("SELECT pyClassName");
          // Quoted aliases keep the result property names in this exact case whatever case the
          // database returns.
          sql.append(" AS \"pyClassName\"");
          sql.append(", pyCategory");
          sql.append(" AS \"pyCategory\"");
          sql.append(" FROM {Class: Rule-Obj-Class}");
          sql.append(" WHERE pyCategory IS NOT NULL");
          
          ClipboardPage listPage = ClipboardPageFactory.acquire();
          listPage.putString("pxObjClass", "Code-Pega-List");
          listPage.putString("pyMaxRecords", "0");
            EngineDatabase db = (EngineDatabase) thread.getDatabase();
            db.executeRDB(sql.toString(), listPage);
            Iterator iter = listPage.getProperty("pxResults").iterator();
          while ( iter.hasNext() )
          {
              ClipboardPage page = ((ClipboardProperty) iter.next()).getPageValue();
              gCategoryMap.put(page.getString("pyClassName"), page.getString("pyCategory"));
          }
        }
      }
      catch (Exception e)
      {
        // Any failure is logged and swallowed; the inventory still works, with categories reading
        // as "".
        oLog.warnForced("Unable to build category map", e);
      }
    }
  }
   
  /**
   * This method generates the SQL select for querying rules in the given
   * table. The columns are renamed so the result set is normalized.
   *
   * @param aTable
   *          The rule table to be queried.
   * @return The generated SQL to query the specified rule table.
   **/
  static String generateRuleSelectSQL(DatabaseTable aTable)
  {
      // Every column gets a quoted alias, so the result pages always use these names whatever
      // table or view is queried.
      StringBuilder sql = new StringBuilder("SELECT ");
      sql.append ("pxInsName").append (" AS \"").append ("pxInsName").append("\", ");
      // The pr4_rule_vw view exposes the class as pyClass, so it is aliased to pxObjClass to keep
      // the result shape the same.
      if ("pr4_rule_vw".equals(aTable.getTableName()))
        sql.append ("pyClass").append (" AS \"").append ("pxObjClass").append("\", ");
      else
        sql.append ("pxObjClass").append (" AS \"").append ("pxObjClass").append("\", ");
      sql.append ("pxUpdateDateTime").append (" AS \"").append ("pxUpdateDateTime").append("\", ");
      sql.append ("pxUpdateOperator").append (" AS \"").append ("pxUpdateOperator").append("\", ");
      sql.append ("pyCircumstanceDate").append (" AS \"").append ("pyCircumstanceDate").append("\", ");
      sql.append ("pyCircumstanceDateProp").append (" AS \"").append ("pyCircumstanceDateProp").append("\", ");
      sql.append ("pyCircumstanceProp").append (" AS \"").append ("pyCircumstanceProp").append("\", ");
      sql.append ("pyCircumstanceType").append (" AS \"").append ("pyCircumstanceType").append("\", ");
      sql.append ("pyCircumstanceVal").append (" AS \"").append ("pyCircumstanceVal").append("\", ");
      sql.append ("pyClassName").append (" AS \"").append ("pyClassName").append("\", ");
      sql.append ("pyRuleAvailable").append (" AS \"").append ("pyRuleAvailable").append("\", ");
      sql.append ("pyRuleEnds").append (" AS \"").append ("pyRuleEnds").append("\", ");
      sql.append ("pyRuleName").append (" AS \"").append ("pyRuleName").append("\", ");
      sql.append ("pyRuleSet").append (" AS \"").append ("pyRuleSet").append("\", ");
      sql.append ("pyRuleSetVersion").append (" AS \"").append ("pyRuleSetVersion").append("\", ");
      sql.append ("pyRuleStarts").append (" AS \"").append ("pyRuleStarts").append("\", ");
      sql.append ("pzInsKey").append (" AS \"").append ("pzInsKey").append("\" ");
      // A trailing space is kept so callers can append a WHERE clause directly.
      sql.append ("FROM ").append (aTable.getFullyQualifiedTableName()).append (" ");
      
      return sql.toString();
  }
  
  

  public TreeSet getClasses ()
  {
    TreeSet classList = new TreeSet ();
    Iterator < IInventoryInstance > iter = iterator();
    while (iter.hasNext())
    {
      IInventoryInstance info = iter.next();
      String pageClass = info.getClassName();
      if (!classList.contains(pageClass))
        classList.add(pageClass);
    }
    
    return classList;
  }
  
  
 /** 
 * Returns the Archive key for the given database key.
 * 
 * <p>
 * This is typically used when the pzInsKey in the inventory does not match
 * the pzInsKey generated by the definition in the database.  e.g. Rule-Message.
 * 
 * 
 * @param aDatabaseKey
 * 			The ParInventory instance's pzInsKey
 * @return Archive key corresponding to the DatabaseKey
 */
public String getArchiveKey(String aDatabaseKey) {
    // An exact effective-key match wins before any alternate-format handling.
    if (effectiveKeyMap.containsKey(aDatabaseKey))
        return aDatabaseKey;
    // The database key is expected in upper case, so the prefix is compared against the
    // upper-cased class name.
    if (aDatabaseKey.startsWith(RULE_MESSAGE_KEY_UPPERCASED)) {
        // Old Rule-Message format, DB instance is baseclass,
        // archive instance may or may not be baseclass
        String oldFormat = aDatabaseKey.replaceFirst("(?i) @baseclass","");
        if ( contains(oldFormat))
        {
        	oLog.debug("Rule-Message Archive Key/Database Key Matched - " + oldFormat + " , "+aDatabaseKey);
            return oldFormat;
        }
    } else if (aDatabaseKey.startsWith("Rule-Service-Email".toUpperCase())) {
        // 1) pzInsKey computed for Rule-Service-Email has one space as separator
        // while it is two spaces in archive
        // 2) in DB instances pzInsKey is computed with PX_CF_SERVICE_EMAIL_CUS_PACKAGE class name
        // while during archive entry name is computed with PX_CF_SERVICE_EMAIL_CUS_TYPE class name.
        // Need to replace space after classname with " !"
        String oldFormat = aDatabaseKey.replaceFirst(" ", "  !");
        if (contains(oldFormat))
            return oldFormat;

        // Needs a thread context; with none, ThreadContainer.get() returns null and this throws
        // NullPointerException.
        PRThread thread =  ThreadContainer.get();
        EngineDatabase db = (EngineDatabase)thread.getDatabase();
        ClipboardPage rsePage = null;
        try {
            // Opens the stored rule so the archive key can be rebuilt from its pyCusPackage,
            // pyCusClass and pyCusMethod values.
            rsePage = db.open(aDatabaseKey, false);
            if (rsePage == null) {
                // This unchecked exception is not caught by the DatabaseException handler below,
                // so it reaches the caller.
                throw new PRRuntimeException("Failed to find Rule-Service-Email instance with database key-"
                         + aDatabaseKey);
            }
                // starts with "Rule-Service-Email" first
                String pyCusPackage = rsePage.getString("pyCusPackage").toUpperCase();
                // end with document type
                String pyCusClass = rsePage.getString("pyCusClass").toUpperCase();
                String pyCusMethod = rsePage.getString("pyCusMethod").toUpperCase();
                // Keeps everything from the last '#', '#' included. The key must contain '#',
                // because substring(-1) throws.
                String createTime = aDatabaseKey.substring(aDatabaseKey.lastIndexOf('#'));
                
                // Try the known archive key formats in turn
                oldFormat = "RULE-SERVICE-EMAIL " + pyCusPackage + " " + pyCusClass + "!" + pyCusMethod + " "
                        + createTime;
                if (contains(oldFormat)) {
                    oLog.debug("##### Archive Key/Database Key Matched - " + oldFormat + "," + aDatabaseKey);
                    return oldFormat;
                }
                oldFormat = "RULE-SERVICE-EMAIL " + pyCusMethod + " " + createTime;
                if (contains(oldFormat)) {
                    oLog.debug("##### Archive Key/Database Key Matched - " + oldFormat + "," + aDatabaseKey);
                    return oldFormat;
                }
                oldFormat = "RULE-SERVICE-EMAIL !" + pyCusMethod + " " + createTime;
                if (contains(oldFormat)) {
                    oLog.debug("##### Archive Key/Database Key Matched - " + oldFormat + "," + aDatabaseKey);                    
                    return oldFormat;
                }
        } catch (DatabaseException e) {
           oLog.error("Exception while opening Rule-Service-Email instance using database key - " + aDatabaseKey, e);
        }
    }
    // Null means no archive instance matches under any known key format.
    return null;
}

  /**
   * Strips the time from a pxInsName.
   */
  private String stripCreateTime(String aKey)
  {
      // The create time starts at the first '#'. For example, "RULE-X A #T" becomes "RULE-X A "
      // with the trailing space kept; a key with no '#' is returned whole.
      int endIndex = aKey.indexOf('#');
      if(endIndex < 0)
      {
        endIndex = aKey.length();
      }
      return aKey.substring(0, endIndex);
  }
  
  /**
   * Groups instances by key without create time, so instances that differ only in create time
   * share a bucket.
   */
  private Map<String, Set<InventoryInstanceAbstract>> getInsNameMap() {
    if (mInsNameMap == null)
    {
      // A sequential reduce with a mutable identity map; the merger is needed only if the stream
      // is made parallel.
      mInsNameMap = prepareInsNameStream (effectiveKeyMap.entrySet().stream())
          .reduce (new HashMap < String, Set <InventoryInstanceAbstract>> (),
          this::insNameAccumulator,
          this::insNameMerger);
    }
    return mInsNameMap;
  }

  /** Allows filtering or other transformation on the map entries prior to processing **/
  @VisibleForTesting
  Stream < Map.Entry < String, IInventoryInstance > > prepareInsNameStream (Stream < Map.Entry < String, IInventoryInstance > > stream)
  {
    return stream;
  }

private Map<String, Set<InventoryInstanceAbstract>> insNameAccumulator(Map <String, Set<InventoryInstanceAbstract> > map,
    Map.Entry <String, IInventoryInstance > entry)
{
    // Each bucket is sorted with the inventory's current comparator, so the bucket's order and
    // duplicate rule match mInstanceSet.
    Set<InventoryInstanceAbstract> instances = map.computeIfAbsent (stripCreateTime (entry.getKey()), __ -> getSetOfOrder (getCurrentSetOrder()));
    // Assumes every instance extends InventoryInstanceAbstract; any other type throws
    // ClassCastException here.
    instances.add ((InventoryInstanceAbstract) entry.getValue());
    return map;
}

private Map<String, Set<InventoryInstanceAbstract>> insNameMerger(Map <String, Set<InventoryInstanceAbstract> > map1,
        Map <String, Set<InventoryInstanceAbstract>> map2)
{
    for (Map.Entry <String, Set<InventoryInstanceAbstract>> entry : map2.entrySet())
    {
        // On a key collision, map2's set is added into map1's set, and map1 is returned.
        map1.merge (entry.getKey(), entry.getValue(), (oldValue, newValue) ->
        {
            oldValue.addAll (newValue);
            return oldValue;
        });
    }

    return map1;
}
  
  /** Determines whether an instance with a matching INSNAME+CLASSNAME+RULESET exists in the inventory. **/
  @Override
  public boolean hasSimilarInsName (String aKey)
  {
    Map <String, Set<InventoryInstanceAbstract>> insNameMap = getInsNameMap();
    if ( insNameMap.containsKey(stripCreateTime(aKey)) )
      return true;
    
    // Only Rule-Message keys get the second try without " @baseclass".
    if(aKey.startsWith(RULE_MESSAGE_KEY_UPPERCASED))
    {
        String oldFormatKey = aKey.replaceFirst("(?i) @baseclass","");
        return insNameMap.containsKey(stripCreateTime(oldFormatKey));
    }
    
    return false;
  }

  /**
   * Retrieves a set of all matching inventory instances for the provided inventory key
   *
   * @param aInsKey The inventory key to look up
   * @return The set of matching instances - will be empty if no instances are found
   */
  public Set<InventoryInstanceAbstract> getMatchingInsNames(String aInsKey)
  {
    Map <String, Set<InventoryInstanceAbstract>> insNameMap = getInsNameMap();
    String insKeyNoTime = stripCreateTime(aInsKey);
    Set<InventoryInstanceAbstract> result = insNameMap.get(insKeyNoTime);
    if (result != null) return result;

    // Same Rule-Message fallback as hasSimilarInsName. The create time is already stripped here,
    // so the result can be used directly as a map key.
    if (insKeyNoTime.startsWith(RULE_MESSAGE_KEY_UPPERCASED))
    {
      String oldFormatKey = insKeyNoTime.replaceFirst("(?i) @baseclass","");
      result = insNameMap.get(oldFormatKey);
      if (result != null) return result;
    }

    return Collections.emptySet();
  }
  
  /**
   * Returns a list of all the Classes that the instances in this collection are in  - 
   * however because this method is used by the tools to get the list of Classes to display
   * it restricts the list to non-deleted Classes
   */
  public TreeSet getClassesContained ()
  {
    TreeSet classList = new TreeSet ();
    Iterator < IInventoryInstance > iter = iterator();
    while (iter.hasNext())
    {
      IInventoryInstance info = iter.next();
      
      // if the instance is being deleted then do not process it
      if (info.isDelete() || info.isBypassDelete() )
        continue;
      
      String pageClass = info.getClassName();
      
      // Only Rule-Obj-Class instances add a name, and the name comes from getAppliesTo, not from
      // the instance's own class.
      if(pageClass.equalsIgnoreCase("Rule-Obj-Class"))
      {
        String className = info.getAppliesTo();
        if(className == null)
        {
          oLog.warnForced(info.getInsKey() + " has no pyClassName!"); 
          continue;
        }
        if (!classList.contains(className))
          classList.add(className);
      }
    }
    
    return classList;
  }
  /**
   * Returns a Collection of all the instances for a class in the inventory
   * @param aClassName
   * @return
   */
  public TreeSet getCollectionForClass(String aClassName)
  {
    HashMap<String, Set> filterMap = new HashMap<String, Set>(); 
    HashSet<String> classSet = new HashSet< String>();
    classSet.add(aClassName);
    filterMap.put("pxClassName", classSet);
    return getCollection("ALL",  0, filterMap);
  }
  
  
  /**
   * Returns a set of instances built from the given list and added to the given set, if they
   * are of the requested subset type.
   **/
  @Override
  public TreeSet getCollection(String aSubsetType, int aSortOrder) {
    return getCollection(aSubsetType, aSortOrder, null);
  }

  @Override
  public TreeSet getCollection(String aSubsetType, int aSortOrder, Map aFilterMap) {
    // Null for subset parameter means all.
    if(aSubsetType == null)
        aSubsetType = "ALL";

    if (!InventoryWrapper.isValidSubsetType(aSubsetType)) {
      oLog.warnForced("Requested subset type does not exist: " + aSubsetType);
      aSubsetType = "ALL";
    }

    InventoryWrapper wrapper = new InventoryWrapper(this);
    FilterSortConfiguration config = new FilterSortConfiguration();
    // The result set uses the comparator for aSortOrder, so an unknown order code leaves a null
    // supplier result and this throws.
    return wrapper.getAll(aSubsetType, config)
            .map(info -> (InventoryInstanceAbstract) info)
            .filter(info -> info.isMatch(aFilterMap))
            .collect(Collectors.toCollection(() -> (TreeSet<InventoryInstanceAbstract>) getSetOfOrder(aSortOrder)));
  }
  
  /**
   * Returns a set of instances built from the given list, if they
   * are of the requested subset type.
    */
  public TreeSet getCollection(String aSubsetType)
  {
    return getCollection(aSubsetType, 0);
  }

  
  
  /**
   * Maps the current comparator back to the order code getSetOfOrder accepts. Comparators with no
   * code here, and a null comparator, map to 100 (natural order).
   */
  public int getCurrentSetOrder()
  {
      Comparator comp = null;
      try
      {
          comp = (Comparator) mInstanceSet.comparator();
          if ( comp == null )
          {
              return 100;
          }
          else if ( comp instanceof DbUtilComparator )
          {
              return 200;
          }
          else if ( comp instanceof RulesMoveComparator )
          {
              return 300;
          }
          else if ( comp instanceof RuleSetSkimComparator )
          {
              return 400;
          }
          else
          {
              return 100;
          }
      }
      finally
      {
          comp = null;
      }
  }
  
  /**
   * Returns all instances that are Duplicates (save-as situations.)
   **/
  @Deprecated
  public TreeSet getDuplicates ()
  {
    // Same result as getCollection("DUPLICATED").
    return getCollection("DUPLICATED");
  }
  
  
  /**
   * Returns duplicated instances in the archive.
   * 
   * @param aRemoveMode Indicates the action to take on existing instances.
   */
  private TreeSet getDuplicates(int aRemoveMode)
  {
    // private members to aid in checking for duplicates
    EngineDatabase      aDBImpl         = null;
    DatabaseTable       aTable          = null;
    DatabaseConnection	aConnection     = null;
    DatabasePreparedStatement  aSelectStatement  = null;
    String              aSQL            = null;
    
    // Both sets use the inventory's current comparator, so the order the existing rows are added
    // back in follows that comparator.
    TreeSet duplicates = getSetOfOrder(getCurrentSetOrder()); /*Is sort order important here?*/
    TreeSet<InventoryInstanceAbstract> existings = getSetOfOrder(getCurrentSetOrder()); /*Is sort order important here?*/
    try
    {
      // get a statement
      aDBImpl     = (EngineDatabase)ThreadContainer.get().getDatabase();

      // get the data admin table for rules
      aTable      = PREngineProvider.getData().getClassMap().getTableName("Data-Rule-Summary", aDBImpl); 
      // The connection must be returned to the pool in the finally block on every path.
      aConnection = PREngineProvider.getData().getConnectionManager().getConnection(aTable.getDBName(),  aDBImpl.getThread(), true);
        
      // make a query
      aSQL  = generateRuleSelectSQL(aTable);
      // Bind order is pxInsName, pyClass, pyRuleSetVersion, pyRuleSet; getExisting must bind the
      // four parameters in that order.
      aSQL += "WHERE pxInsName = ? "; aSQL += "AND pyClass = ? "; aSQL += "AND pyCircumstanceDate IS NULL ";
      // The IS NULL conditions limit matches to base rules with no circumstance and no date range.
      aSQL += "AND pyCircumstanceDateProp IS NULL "; aSQL += "AND pyCircumstanceProp IS NULL ";
      aSQL += "AND pyCircumstanceType IS NULL "; aSQL += "AND pyCircumstanceVal IS NULL ";
      aSQL += "AND pyRuleEnds IS NULL "; aSQL += "AND pyRuleStarts IS NULL ";
      aSQL += "AND pyRuleSetVersion = ? "; aSQL += "AND pyRuleSet = ?";
      
      aSelectStatement = aConnection.prepareStatement(aSQL, "Data-Rule-Summary", "select", aTable.getTableName());
        
      // iterate through the inventory and look for duplicate rules
      Iterator < IInventoryInstance > iter = iterator();
      while (iter.hasNext())
      {
        InventoryInstanceAbstract aInfo = (InventoryInstanceAbstract)iter.next();
        
        // execute a query to see if we can find a matching rule
        InventoryInstanceAbstract aExisting = aInfo.getExisting(aSelectStatement, aConnection, aTable, aRemoveMode);
          
        // if we find something, then we have a duplicate
        if (aExisting != null)
        {
          // An instance counts as a duplicate whenever a base rule exists in the database,
          // whatever the remove mode.
          duplicates.add(aInfo);
          if ( aRemoveMode != REMOVE_NONE )
          {
            existings.add(aExisting);
          }
        }
      }
      
      // Added only after the loop ends, because calling add inside the loop would change
      // mInstanceSet while it is being iterated.
      for ( InventoryInstanceAbstract aExisting : existings )
      {
        // Add all the existing instances marked as delete
        if ( aExisting.getSaveMode() == 3 )
        {
          add(aExisting);
        }
      }
    }
    catch (Exception e)
    {
      // there was a problem trying to get the duplicated rules
      oLog.error("Unable to determine if inventory has duplicate rules.", e);
      // On error, returns the duplicates found so far and skips the add-back step. The finally
      // block still runs.
      return duplicates;
    }
    finally
    {
      // close up connections and close statements
      if (aSelectStatement != null)
      {
        try
        {
          aSelectStatement.close();
        }
        catch (SQLException e)
        {
          oLog.warn("Encountered the following issue while attempting to close statement: ",e);
        }
        
        // and drop references
        aSelectStatement = null;
      }
      
      if (aConnection != null)
      {
    	  // The connection goes back through the DatabaseImpl connection manager, even though it
    	  // was taken from the plain connection manager.
    	  PREngineProvider.getData().getDatabaseImplConnectionManager().returnConnection(aConnection);
          // and drop references
          aConnection = null;
      }

      // drop all local refs to help GC
      aTable      = null;
      aDBImpl     = null;
      aSQL        = null;
      
    }
    return duplicates;

  }
  
  
  /**
   * Returns Collection Sorted Tree Set of Keys for every instance in the
   * Collection (slower for external sort algorithms)
   */
  public TreeSet getKeys ()
  {
    // Returns the live backing set, so changes made by the caller change this inventory's key set.
    return mKeySet;
  }
  
  
  /**
   * Returns a list of all the UtilityLibraries that the instances in this 
   * collection are found in
   * <pre>
   * @return List contains non-deleted UtilityLibrary Strings
   * </pre>
   */
  public TreeSet getLibraries ()
  {
    TreeSet libList = new TreeSet ();
    Iterator iter = iterator();
    while (iter.hasNext())
    {
      IInventoryInstance info = (IInventoryInstance)iter.next();
      // Only selected rules that will be inserted or updated are counted.
      if (info.isRule() && info.isSelected() && (info.isUpdate() || info.isInsert()) )
      {
        String pageRUL = null;
        if (info.getClassName().equals("Rule-Utility-Library"))
        {
          pageRUL = info.getKey();
        }
        else if (info.getClassName().equals("Rule-Utility-Function"))
        {
          // for functions, the rulesetname follows the "Rule-Utility-Library" string
          String ruleSet = info.getRuleSetName();
          // chop off branch from ruleset
          int i = ruleSet.indexOf("_Branch_");
          if (i < 0)
            i = ruleSet.indexOf("_PROJ");
          // Removes a branch or project suffix only when it starts after the first character. For
          // example, "MyRS_Branch_B1" becomes "MyRS".
          if (i > 0)
            ruleSet = ruleSet.substring(0, i);
          // The key's second token is taken as the library name, so a function key with fewer than
          // two tokens throws here.
          String[] parsedKey = info.getKey().split(" ");
          pageRUL = "Rule-Utility-Library" + " " + parsedKey[1] + " " + ruleSet;
          // Upper-cased to match the key form of a Rule-Utility-Library instance.
          pageRUL = pageRUL.toUpperCase();
        }
        else
        {
          // skip the rule current rule - not a UL or Function type
          continue;
        }
        
        if (!libList.contains(pageRUL))
          libList.add(pageRUL);
      }
    }
    
    return libList;
  }
  
  /**
   * Returns a list of all the Integration resources that the instances in this 
   * inventory
   * 
   */
  public TreeSet getIntegrationResources()
  {
      TreeSet irList = getSetOfOrder(getCurrentSetOrder());
      Set<String> integrationResourceClasses = SystemManagementUtils.getIntegrationResourceClassNames();
      Iterator<IInventoryInstance> iter = iterator();
      while (iter.hasNext())
      {
          IInventoryInstance info = iter.next();
          // Uses the integration-resource class names from SystemManagementUtils, and only
          // instances being inserted or updated.
          if(integrationResourceClasses.contains(info.getClassName()) && (info.isInsert() || info.isUpdate()) && !irList.contains(info))
          {
              irList.add(info);
          }
      }
      return irList;
  }
  /**
   * Returns a TreeSet of Admin data instances from the collection which are to be used for 
   * running either a pre or post deploy utilities
   *
  */
  public TreeSet getDataInstances ()
  {    
    TreeSet irList = getSetOfOrder(getCurrentSetOrder());
    Iterator<IInventoryInstance> iter = iterator();
    while (iter.hasNext())
    {
      IInventoryInstance info = iter.next();
      if(info.getClassName().equalsIgnoreCase("Data-Admin-System-Settings") && !irList.contains(info))
        irList.add(info);
    }
    
    return irList;
  }

  /**
   * Without arguments, only prerequisites of instances that do not use app-based validation are
   * returned.
   */
  public List getRuleSetVersionPreRequisites()
  {
    return getRuleSetVersionPreRequisites(false,null);
  }
  
  /**
   * Returns a List of all prerequisite Rule-RuleSet-Versions that this
   * collection Instances depend on. If there is a prerequisite on multiple versions
   * of the same RuleSet, then return only the higher version. An additional
   * parameter is added to get prerequisites for ABV ruleset versions and this
   * method is either used to get prerequisities from a ruleset's rule or from
   * application context data.
   *
   * @param getPrerequisistesForABVRulesets
   * @param appContext
   * @return List Strings Rule-RuleSet-Version (&lt;name>:&lt;version>)
   **/
  public List getRuleSetVersionPreRequisites(boolean getPrerequisistesForABVRulesets, ClipboardProperty appContext) {
    // keys = ruleset names, values = rule-ruleset version
    HashMap < String, String > map = new HashMap <String, String>();
    ArrayList < String > preReqs = new ArrayList < String > ();
    Iterator < InventoryInstanceAbstract > iter = iterator();
    while (iter.hasNext()) {
      InventoryInstanceAbstract info = iter.next();
      // The XOR keeps an instance only when its app-based-validation flag equals the requested
      // mode.
      if (!(getPrerequisistesForABVRulesets ^ info.isAppBasedValidation())) {
        if (info.getClassName().equals("Rule-RuleSet-Version")) {
          List<String> versionPrereqs = new ArrayList <String>();

          if (getPrerequisistesForABVRulesets) {
            // In app-based mode every matching version instance adds the same application
            // rulesets, so repeated entries collapse in the map.
            versionPrereqs = getRequiredRulesetsForABVRulesets(appContext);
          } else {
            versionPrereqs = info.getRequiresRuleSetVersions();
          }

          for (String prereq : versionPrereqs) {
            // Entries must look like "name:version"; anything that does not split into exactly two
            // parts is skipped.
            String[] split = prereq.split(":");
            if (split.length != 2) {
              oLog.debug("Unable to process RuleSet Prerequsite: " + prereq);
              continue; // Unable to get the rule set version
            }
            String currentVersion = map.get(split[0]);
            // Versions are compared as strings, so this works only for zero-padded versions:
            // "01-10-01" is higher than "01-02-03".
            if (currentVersion == null || split[1].trim().compareTo(currentVersion) > 0) {
              oLog.debug("Adding prerequisite: " + prereq);
              map.put(split[0].trim(), split[1].trim());
            } else {
              oLog.debug("Ignoring prerequisite: " + prereq);
            }
          }

        }
      }
    }
    // The result comes from a HashMap, so its order is not defined.
    for (Map.Entry < String, String > entry : map.entrySet()) {
      preReqs.add(entry.getKey() + ":" + entry.getValue());
    }
    return preReqs;
  }
  
  /**
   * Collects every pxApplicationRulesets entry of every page in aAppContext, without repeats.
   * Clipboard list indexes start at 1.
   */
  private List<String> getRequiredRulesetsForABVRulesets(ClipboardProperty aAppContext) {
    Set <String> versionPrereqs = new HashSet <String>();

    for (int i = 1; i <= aAppContext.size(); i++) {
      ClipboardProperty appRulesets = aAppContext.getPageValue(i).getProperty("pxApplicationRulesets");

      for (int j = 1; j <= appRulesets.size(); j++) {
        String appRulesetName = appRulesets.getPropertyValue(j).toString();
        versionPrereqs.add(appRulesetName);
      }
    }
    
    // Backed by an array; the list has a fixed size.
    return Arrays.asList(versionPrereqs.toArray(new String[0]));
  }
  
  private RuleSetSpecification getRuleSetSpec(String aPreReq)
  {
    RuleSetSpecification spec = null;
    
    try
    {
      // Returns null when the spec is rejected, and the error is logged.
      spec = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aPreReq);
    }
    catch (BadRulesetException e)
    {
      oLog.error(e.getMessage(), e);
    }
    
    return spec;
  }
  
  public List getMissingPrerequisites() throws PegaArchiveException
  {
    return getMissingPrerequisites(false,null);
  }

  /**
   * Wraps a key-parse failure as PegaArchiveException so callers handle a single checked type.
   */
  public List getMissingPrerequisites(boolean getPrerequisistesForABVRulesets, ClipboardProperty appContext) throws PegaArchiveException
  {
    Set <String>versions;
    try
    {
      versions = getRuleSetVersions();
    }
    catch (InvalidStreamError e)
    {
      throw new PegaArchiveException(e);
    }

    List preReqRSVs = getRuleSetVersionPreRequisites(getPrerequisistesForABVRulesets,appContext);    
    return getMissingInstances(versions, preReqRSVs);
  }


  private List getMissingInstances(Set versions, List preReqRSVs)
  {
    List <String>missingPreReqs = new ArrayList<String>();
    Iterator preReqsIter = preReqRSVs.iterator();
    while (preReqsIter.hasNext())
    {
      String prereq = (String) preReqsIter.next();
      oLog.debug("Looing for " + prereq + " in archive and database.");
      // Empty entries can come from the prerequisite data, so they are skipped before parsing.
      if (prereq.length() == 0)
      {
          oLog.debug("Ignoring empty prerequisite.");
          continue;
      }
      
      if (!versions.contains(prereq))
      {
        // The prerequisite must contain ':', because it is split at the first colon. For example,
        // "RS:01-01-01" gives "RS" and "01-01-01".
        int index = prereq.indexOf(':');
        String rsName = prereq.substring(0, index);
        String rsVersion = prereq.substring(index + 1);
      
        
        // Check to see if a higher version is included in the archive now
        boolean higherVersionExistsInArchive = false;
        Iterator iter = versions.iterator();
        while (iter.hasNext())
        {
          String version = (String)iter.next();
          index = version.indexOf(':');
          String rulesetName = version.substring(0, index);
          String rulesetVersion = version.substring(index + 1);
          
          // Ruleset names compare without case. Versions compare as strings, so they must be
          // zero-padded for "higher" to be correct.
          if (rulesetName.equalsIgnoreCase(rsName) && rulesetVersion.compareTo(rsVersion) > 0)
          {
            // Found higher version in the inventory - this is ok
            oLog.info("Found higher version in archive: " + version + " Prerequisite looked for: " + prereq);
            higherVersionExistsInArchive = true;
            break;
          }
        }
        if (higherVersionExistsInArchive)
          continue;

        
        EngineDatabase db = (EngineDatabase)ThreadContainer.get().getDatabase();
        RuleSetSpecification prereqSpec = getRuleSetSpec(rsName);
        ClipboardPage rsvInstance = null;
        try
        {
          // Any failure counts as not found, so the prerequisite is reported missing rather than
          // raising an error.
          rsvInstance = db.getHighestRuleSetMatchingSpec(prereqSpec);
        }
        catch ( Exception e ) 
        {
          oLog.error("Error opening Rule-RuleSet-Version instance", e);
          rsvInstance = null;
        }
        
        // The contains check stops the same missing prerequisite from being reported twice.
        if ((rsvInstance == null) && !missingPreReqs.contains(prereq))
        {
          oLog.warnForced("Missing prerequisite: " + prereq);
          missingPreReqs.add(prereq);
          continue;
        }
        else if (rsvInstance != null)
        {
          String ruleset = rsvInstance.getString("pyRuleSetName");
          String version = rsvInstance.getString("pyRuleSetVersionID");
          String latest = ruleset + ":" + version;
          
          // Compares "ruleset:version" strings as whole strings. For "RS:01-02-01" against
          // "RS:01-01-05" the database version is the higher one, so it is not missing.
          if (latest.compareTo(prereq) < 0)
          {
            oLog.warnForced("Missing prerequisite: " + prereq);
            missingPreReqs.add(prereq);
            continue;
          }              

          oLog.info("Found higher version in database: " + latest + " Prerequisite looked for: " + prereq);
        }
        else
        {
          // already in the missing prereq list
          oLog.debug("Already added missing prerequisite: " + prereq);
        }
      }
      else
      {              
        oLog.info("Found prerequisite in archive: " + prereq);
      }
    }
    
    return missingPreReqs;
  }
  /**
   * Returns a list of the instances in the inventory that have an override
   * 
   */
  public TreeSet getOverrides ()
  {
    TreeSet overridesList = getSetOfOrder(getCurrentSetOrder());
    Iterator iter = iterator();
    while (iter.hasNext())
    {
        IInventoryInstance theInfo = (IInventoryInstance) iter.next();
        if ( theInfo.hasOverride() )
        {
          overridesList.add(theInfo);
        }
    }
    
    return overridesList;
  }

  @Override
  public ClipboardPage getPropertyParams () throws InvalidStreamError
  {
    /*
     * Create a clipboard consisting of a list of Rule-Obj-Property param sets.
    */
    ClipboardPage propParamList = ClipboardPageFactory.acquire();
    
    Iterator iter = iterator();
      
    while (iter.hasNext())
    {
      ClipboardPage  propPage=null;
      IInventoryInstance info = (IInventoryInstance)iter.next();
          
      propPage = info.getPropertyParameters();
      if(null != propPage)
      {
          propParamList.getProperty("pxResults").add(propPage);
      }
    }
    // pxResultCount is stored as a string holding the number of pages collected.
    propParamList.putString("pxResultCount",String.valueOf(propParamList.size("pxResults")));

    return propParamList;
  }
  
  /**
   * Returns a list of all the RuleSets that the instances in this collection are found in.
   * Used to find change in sets of instances
   */
  public TreeSet getRuleSets ()
  {
    TreeSet rsList = new TreeSet ();
    Iterator iter = iterator();
    while (iter.hasNext())
    {
      IInventoryInstance info = (IInventoryInstance)iter.next();
      if (info.isRule() && info.getClassName().equals("Rule-RuleSet-Name"))
      {
        String rsn = info.getRuleSetName();
        if (!rsList.contains(rsn))
          rsList.add(rsn);
      }
    }
    
    return rsList;
  }
  
  
  /**
   * Returns a list of all the RuleSets that the instances in this collection are found in.
   * Used for getting a list of RuleSets affected by the import BUT:
   * Since Index-Agents are automation stuff and they aren't indexed by Ruleset we want
   * all Index-Agent rules associated with a given Ruleset to be imported with all other Rules
   * <p> Since IndexJob Rules are part of import, we wouldn't want the changes to Ruleset Index-Agent rules
   * to happen without the index itself being ready.
   * @return TreeSet Strings
   */
  public TreeSet getRuleSetsContained ()
  {
    TreeSet rsList = new TreeSet ();
    Iterator iter = iterator();
    while (iter.hasNext())
    {
      IInventoryInstance info = (IInventoryInstance)iter.next();
      // Index-Agents instances are not rules, but are counted so that their ruleset is imported
      // with the rules.
      if ((info.isRule() || "Index-Agents".equals(info.getClassName())) && rsList != null)
      {
          String pageRS = info.getRuleSetName();
          if (!rsList.contains(pageRS))
              rsList.add(pageRS);
      }
    }
    return rsList;
  }

  
  /**
   * Returns a list of all the RuleSet-Versions that the instances in this collection are found in.
   * Used for determining the changes in sets of instances
   **/
  public TreeSet getRuleSetVersions() throws InvalidStreamError {
    TreeSet rsvList = new TreeSet();
    Iterator<IInventoryInstance> iter = iterator();

    while (iter.hasNext()) {
      IInventoryInstance info = iter.next();
      if (info.isRule() && info.getClassName().equals("Rule-RuleSet-Version")) {
        // The version is the last space-separated token of the key. A key with no space throws
        // InvalidStreamError.
        int splitIdx = info.getKey().lastIndexOf(" ");
        if (splitIdx == -1) {
          throw new InvalidStreamError("ParInventory", "getRuleSetVersions()",
            "Failed to parse Key of RuleSetVersion: " + info.getKey());
        }

        // For example, ruleset name "RS" and key "RULE-RULESET-VERSION RS 01-01-01" give
        // "RS:01-01-01".
        String rsv = info.getRuleSetName() + ":" + info.getKey().substring(splitIdx + 1, info.getKey().length());
        if (!rsvList.contains(rsv)) {
          rsvList.add(rsv);
        }
      }
    }

    return rsvList;
  }
  
  
    /**
   * Returns a list of all the RuleSet-Versions that the instances  contained in this collection are found in.
   * Used for determining the changes in sets of instances
   */
  public TreeSet getRuleSetVersionsContained() throws InvalidStreamError {

    TreeSet rsvList = new TreeSet();
    Iterator iter = iterator();

    while (iter.hasNext()) {
      IInventoryInstance info = (IInventoryInstance) iter.next();
      // Only rule-resolved rules contribute, and getRuleSet adds a ":" when the version is
      // missing.
      if (info.isRule() && info.isRuleResolved()) {
        String pageRSV = info.getRuleSet();
        if (!rsvList.contains(pageRSV)) {
          rsvList.add(pageRSV);
        }
      }
    }

    return rsvList;
  }
  
  /**
   * Accepted codes are 0, 2–14, 100, 200, 300 and 400; 0 and 200 both give DbUtilComparator. Any
   * other code returns null.
   */
  protected TreeSet getSetOfOrder(int comparator)
  {
    /*
     * Pick the comparator that matches the requested sort order; unknown
     * sort orders log a warning and yield null.
     */
    switch (comparator)
    {
      case 100: return new TreeSet <>(new NaturalOrderComparator());        
      case 300: return new TreeSet <>(new RulesMoveComparator());
      case 0:
      case 200:
                return new TreeSet <>(new DbUtilComparator());
      /* column-based orderings */
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13: return new TreeSet <> (new InstanceComparator(comparator));
      case 14: return new TreeSet <> (new RulesDeleteComparator());
      case 400: return new TreeSet <> (new RuleSetSkimComparator());
      default: oLog.warnForced("WARNING: Sort Order not specified in declaration of ParInventory"); break;
    }
    return null;
  }
  
  
  /**
   * Returns a set of table names contained in the collection.
   * 
   * @return SortedSet of String table names
   **/
  public Set<String> getTableNames()
  {
      Set<String> set = new TreeSet<String>();
      // Skips the scan when add never saw a table instance. The flag is set only by add and
      // addAll, never cleared by remove.
      if (mHasSchemaReferences)
      {
          Iterator < IInventoryInstance > iter = iterator();
          while (iter.hasNext())
          {
              IInventoryInstance instance = iter.next();
              if (instance.getClassName().equalsIgnoreCase("Data-Admin-DB-Table"))
              {
                  // Assumes table instances are InstanceInfo; other implementations throw
                  // ClassCastException.
                  set.add(((InstanceInfo) instance).getTableName());
              }
          }
      }
      return set;
  }

  /**
   * Returns a set of Code References contained in the collection.
   * @return SortedSet contains InstanceInfo Objects
   **/
  public Set<InstanceInfo> getCodeReferences()
  {
    Set<InstanceInfo> set = getSetOfOrder(getCurrentSetOrder());
    // Relies on the flag that add and addAll set, and that remove never clears.
    if (mHasCodeReferences)
    {
      Iterator < IInventoryInstance > iter = iterator();
      while (iter.hasNext())
      {
        IInventoryInstance instance = iter.next();
        if (instance.getClassName().equalsIgnoreCase(CLASS_CODE_JAR))
        {
          set.add( (InstanceInfo) instance);
        }
      }
    }
    return set;
  }


  public TreeSet getVersionsOfRuleSet(String rulesetname) throws InvalidStreamError
  {
  	/*
  	 * Given a ruleset name. return a Collection consisting
  	 * of a list of the versions of that ruleset in RuleSetVersions
  	 * contained in the inventory.
  	 */
  	
  	if(!getRuleSets().contains(rulesetname))
  		return null;
  	TreeSet versionList = parseVersionsOfRuleset(rulesetname, getRuleSetVersions());
    return versionList;
  }
  
  public TreeSet getVersionsOfRuleSetContained(String rulesetname) throws InvalidStreamError
  {
  	/*
  	 * Given a ruleset name. return a Collection consisting
  	 * of a list of the versions of that ruleset that are
  	 * contained in the inventory.
  	 */
  	
  	TreeSet versionList = parseVersionsOfRuleset(rulesetname, getRuleSetVersionsContained());
    return versionList;
  }

	public TreeSet getPxRuleSetNames() {
		TreeSet rsList = new TreeSet ();
		Iterator iter = iterator();
		while (iter.hasNext()) {
			IInventoryInstance info = (IInventoryInstance) iter.next();
			String pageRS = info.getPxRuleSetName();
			if (pageRS != null && !rsList.contains(pageRS)) {
				rsList.add(pageRS);
			}
		}
		return rsList;
	}

	public TreeSet getPxRuleSets() {
		TreeSet rsList = new TreeSet ();
		Iterator iter = iterator();
		while (iter.hasNext()) {
			IInventoryInstance info = (IInventoryInstance) iter.next();
			String pageRS = info.getPxRuleSet();
			if (pageRS != null && !rsList.contains(pageRS)) {
				rsList.add(pageRS);
			}
		}
		return rsList;
	}
  
	public TreeSet getPxReferencingRuleSetNames()
	{
		TreeSet rsList = new TreeSet ();
        Iterator < IInventoryInstance > iter = iterator();
    while (iter.hasNext())
    {
            IInventoryInstance info = iter.next();
      String pageRS = info.getPxReferencingRuleSetName();
      if (pageRS != null && !rsList.contains(pageRS))
            {
          rsList.add(pageRS);
            }
        }
		return rsList;
	}
	
  protected static TreeSet<String> parseVersionsOfRuleset(String rulesetname, TreeSet<String> versionsOfRuleset) throws InvalidStreamError
  {
    TreeSet<String> versionList = new TreeSet<String>();
    for ( String fullRuleSetVersion : versionsOfRuleset )
  	{
      String[] parsedVersionString = fullRuleSetVersion.split(":");
      // Each entry must be exactly "name:version". Any other shape throws InvalidStreamError, even
      // for rulesets not being asked about.
      if(parsedVersionString.length != 2)
   			throw new InvalidStreamError("ParInventory", "parseVersionsOfRuleset(String, TreesSet)", "Failed to parse Version of RuleSet: " + fullRuleSetVersion);
  		String parsedVersionName = parsedVersionString[0];
      String parsedVersionVersion = parsedVersionString[1];
      if ( parsedVersionName.equalsIgnoreCase(rulesetname) )
      {
        versionList.add(parsedVersionVersion);
      }
    }
    return versionList;
  }
  
  public boolean hasCodeReferences()
 
  {
    return mHasCodeReferences;
  }

  public boolean hasOverrides ()
  {
    boolean hasOverrides = false;
    Iterator<IInventoryInstance> iter = iterator();
    while (iter.hasNext())
    {
        IInventoryInstance theInfo = iter.next();
        if ( theInfo.hasOverride() )
        {
          hasOverrides = true;
        }
    }
    
    return hasOverrides;
  }
  
  /**
   * Checks if the inventory contains an instance with the given save mode.
   *
   * @param saveMode Save mode to check for.
   * @return true if a matching instance is found, false otherwise
   */
  public boolean hasSaveMode(int saveMode)
  {
    Iterator < IInventoryInstance > iter = iterator();
    while (iter.hasNext())
    {
      IInventoryInstance info = iter.next();
      if (info.getSaveMode() == saveMode) return true;
    }
    
    return false;
  }
  
  public boolean hasSchemaReferences()
  {
    return mHasSchemaReferences;
  }
  
  public Iterator iterator ()
  {
    // Builds the shared category map on first use after deserialization, because the constructor
    // does not run then.
    ensureCategoryMapBuilt();
    return mInstanceSet.iterator();
  }
  
  public Stream < IInventoryInstance > stream()
  {
    ensureCategoryMapBuilt();
    return mInstanceSet.stream();
  }

  private void ensureCategoryMapBuilt()
  {
    if ( ! mCausedCategoryQuery )
    {
      buildCategoryMap();
      //The first time the map was used, build it and then keep it in memory
      mCausedCategoryQuery = true;
    }
  }
  
  /**
   * Removes instance from the collection
   * @param info
   * @return
   */
  public boolean remove (IInventoryInstance info)
  {
    boolean wasRemoved = false;
    if ( info != null )
    {
      oLog.info("Attempting to remove " + info.getKey());
      // The remove uses the set's comparator to find the instance, not equals().
      if ( mInstanceSet.contains(info) )
      {
        wasRemoved = mInstanceSet.remove(info);
        oLog.debug("Removed " + info.getKey() + " from instance set.");
        if ( wasRemoved )
        {
          if ( !mKeySet.remove(info.getKey()) ) 
            oLog.warnForced("Unable to find " + info.getKey() + " in key set.");
          
          // A missing effective key means the map is out of step, so it is rebuilt from the
          // instance set.
          mInsNameMap = null;
          if ( effectiveKeyMap.remove(calculateEffectiveKey(info)) == null )
          {
            oLog.warnForced("Couldn't find effective key of " + info.getKey() + " in the cache.  "
                    + "Rebuilding cached mappings to be safe.");
            recalculateEffectiveKeys();
          }
        }
      }
    }
    
    return wasRemoved;
    
  }
  
  /**
   * Adds existing instances in the database as deletes in the collection.  
   * If running in hotfix (or reference) mode,
   * only those instances in the database that match the keys and are newer than the
   * instances in the inventory will be added as deletes.  Otherwise, all
   * existing instances will be added as deletes.
   * 
   * 
   * @param hotfixMode Whether or not running in hotfix mode.
   */
  public void addExistingInstancesInDatabaseAsDeletes(boolean hotfixMode)
  {
  	int mode = REMOVE_ALL;
  	if ( hotfixMode )
  	{
  		mode = REMOVE_OLDER;
  	}
  	// The returned duplicates are discarded. The call is made only for its side effect of adding
  	// existing instances as deletes.
  	getDuplicates(mode);
  }

  public void reorderSet(int comparator)
  {
    reorderSet(getSetOfOrder(comparator));
  }
  
  /**
   * A null set falls back to the current order. If the order code has no comparator, tmpSet stays
   * null and add throws.
   */
  protected void reorderSet( TreeSet tmpSet )
  {
    if ( tmpSet == null ) 
    {
      tmpSet = getSetOfOrder(getCurrentSetOrder());
    }
    Iterator<IInventoryInstance> setIter = iterator();
    while ( setIter.hasNext() )
    {
      IInventoryInstance info = setIter.next();
      // Instances that the new comparator treats as equal collapse into one, so the size can
      // shrink.
      tmpSet.add(info);
    }
  
    // Clears the old set before switching; the old set is not reused.
    this.mInstanceSet.clear();
    this.mInstanceSet = tmpSet;
    tmpSet = null;
  }
  
  public void setOverwrite (boolean overwrite, boolean applyToRules, boolean applyToNonRules)
  {
      Iterator<IInventoryInstance> iter = iterator();
      while (iter.hasNext())
      {
        IInventoryInstance theInfo = iter.next();
        if( (applyToRules && theInfo.isRule() ) || (applyToNonRules && !theInfo.isRule() ) )
            if(overwrite)
              theInfo.setSaveMode(2);
            else
              theInfo.setSaveMode(1);
      }
  }
  
 /**
  * Set the specified save mode for instances in the collection
  * @param saveMode - the new save mode
 */
  public void setSaveMode(int saveMode)
  {
    Iterator<IInventoryInstance> iter = iterator();
    while (iter.hasNext())
    {
      IInventoryInstance info = iter.next();
      info.setSaveMode(saveMode);
    }
  }


  
  public void setSelected (String aKey, boolean aIsSelected)
  {
    Iterator<IInventoryInstance> iter = iterator();
    while (iter.hasNext())
    {
      IInventoryInstance info =  iter.next();
      // Every instance whose raw key matches is changed; effective keys are not checked.
      if (info.getKey().equals(aKey))
      {
        info.setSelected(aIsSelected);
      }
    }
  }

  public void setSelectedAll (boolean aIsSelected)
  {
    Iterator<IInventoryInstance> iter = iterator();
    while (iter.hasNext())
    {
        IInventoryInstance info = iter.next();
        info.setSelected(aIsSelected);
    }
  }

  
  public int size ()
  {
    return mInstanceSet.size();
  }
  
  public String toString()
  {
    StringBuilder sb = new StringBuilder("[{");
   
    Iterator iter = iterator();
    while (iter.hasNext())
    {
      // Assumes every instance is InstanceInfo, so other implementations throw ClassCastException.
      sb.append(((InstanceInfo)iter.next()).toString());
      sb.append("}");
      if ( iter.hasNext() )
        sb.append(",\n {");
    }
    sb.append("]");
    
    return sb.toString();
  }
  
  /**
   * Contains all the information for an instance from the Parameterized archive
   * file.
   **/
  public static class InstanceInfo extends InventoryInstanceAbstract
      implements Serializable
  {
    private static final long serialVersionUID = 1841533564073788766L;
    protected String          mKey             = null;
    protected String          mClassName       = null;
    private Date              mDateTime        = null;
    private Date mSaveDateTime = null;
    private String            mUpdateOperator  = null;
    /**
     * Holds "name:version"; for non-rule data it may hold only the name.
     */
    private String 		mRuleSet  = ""; 	// ruleset name plus version.
    private ArrayList         mRequiresRuleSetVersions = null;
    private String            mRuleName        = null;
    private String            mAppliesTo       = null;     // applies to class
                                                           // for rule,class
                                                           // name for
                                                           // properties
    private String mInsName        = null;

    private int               mRuleAvailable   = 0;
    private Date              mRuleStarts      = null;
    private Date              mRuleEnds        = null;
    private String            mCircumstanceType   = null;
    private Date              mCircumstanceDate   = null;
    private String            mCircumstanceDateProp   = null;
    private String            mCircumstanceProp   = null;
    private String            mCircumstanceVal   = null;
    private String mTableName = null;
    private boolean           mAppBasedValidation = false;
    private String mPxRuleObjClass = null;
    private String mPxReferencingRuleSetVersion = null;
    private String mPxReferencingDescription = null;
    private String mPxRuleClassName = null;
    private String mPyLabel = null;
    private String mPyRuleName = null;
    private String mDBName = null;

    private String mPxInsIndexedClass = null;
    private int mPxIndexCount = 0;
    private String mEntryName = null;
    private String mEmbeddedJarName = "";
    private int               mParams          = 0;
    private int               mStatus          = 0;
    protected int mSaveMode        = 1;
    private boolean           mHasOverride     = false;
    private String            mOverrideRuleSet = "";
    private String            mPropertyParams =  null;     
    private String mPxRuleSetName = null;
    private String mPxReferencingRuleSetName = null;
    private String mPxRuleSet = null;

    InstanceInfo()
    {
    }

    /**
     * mEntryName keeps the unsubstituted key, so the archive entry can still be found after the
     * key is substituted.
     */
    public InstanceInfo(String key, String className, long date, String ruleSet, int parameters, Properties templateSubstitutions)
    {
      mKey       = key;
      mClassName = className;
      mDateTime  = new Date(date);
      mRuleSet   = ruleSet;
      mParams       = parameters;
      mEntryName = mKey;
      if ( isTemplate() && templateSubstitutions != null )
      {
        // Substituted keys are upper-cased to match the database key form.
        mKey = ParUtilsImpl.getInstance().parseSubstitutions(mKey, templateSubstitutions ).toUpperCase();
      }
    }

    /**
     * Constructor.
     * 
     * @param aResult
     *          DatabaseResultSet for which you want an Instance, as produced
     *          by the rule select SQL of this class. Column names are case
     *          sensitive.
     */
    public InstanceInfo(DatabaseResultSetAPI aResult) throws InvalidStreamError,
    SQLException
    {
      // Reads the current row through getResultPage; the column names must be the aliases produced
      // by generateRuleSelectSQL.
      this(getResultPage(aResult, false));
    }

    /**
     * Copy constructor.
     * 
     * @param info
     *          InstanceInfo.
     */
    public InstanceInfo(InstanceInfo info)
    {
      // Shallow copy: dates and other references are shared, and only the prerequisite list is
      // cloned.
      mEntryName           = info.mEntryName;
      mEmbeddedJarName     = info.mEmbeddedJarName;
      mStatus              = info.mStatus;
      mParams              = info.mParams;                                           
      mSaveMode               = info.mSaveMode;
      mPropertyParams      = info.mPropertyParams;
      mHasOverride         = info.mHasOverride;
      mOverrideRuleSet     = info.mOverrideRuleSet;
      
      mKey                 = info.mKey;
      mClassName           = info.mClassName;
      mDateTime            = info.mDateTime;
      mSaveDateTime = 		info.mSaveDateTime;
      mUpdateOperator      = info.mUpdateOperator;
      mRuleSet             = info.mRuleSet;
      mAppliesTo           = info.mAppliesTo;
      mRuleName            = info.mRuleName;
      mTableName           = info.mTableName;
      if (info.mRequiresRuleSetVersions != null)
      {
        mRequiresRuleSetVersions = (ArrayList) info.mRequiresRuleSetVersions
            .clone();
      }
      mAppBasedValidation	= info.mAppBasedValidation;
      mInsName             = info.mInsName;
      mRuleAvailable       = info.mRuleAvailable;
      mRuleStarts          = info.mRuleStarts;
      mRuleEnds            = info.mRuleEnds;
      mCircumstanceType    = info.mCircumstanceType; 
      mCircumstanceDate    = info.mCircumstanceDate;
      mCircumstanceDateProp= info.mCircumstanceDateProp;
      mCircumstanceProp    = info.mCircumstanceProp;
      mCircumstanceVal     = info.mCircumstanceVal;
      mPxRuleObjClass = info.mPxRuleObjClass;
      mPxRuleSetName = info.mPxRuleSetName;
      mPxReferencingRuleSetName = info.mPxReferencingRuleSetName;
      mPxRuleSet = info.mPxRuleSet;
      
      mPxReferencingRuleSetVersion = info.mPxReferencingRuleSetVersion;
      mPxReferencingDescription = info.mPxReferencingDescription;
      mPxRuleClassName = info.mPxRuleClassName;
      mPyLabel = info.mPyLabel;
      mPyRuleName = info.mPyRuleName;
      mPxInsIndexedClass = info.mPxInsIndexedClass;
      mPxIndexCount = info.mPxIndexCount;
      mDBName =  info.mDBName;
    }

    /**
     * Constructor.
     * 
     * @param page
     *          ClipboardPage for which you want an Instance. Page must contain
     *          <Key>pzInsKey</Key>.
     * @throws InvalidStreamError
     *           If the key cannot be found, or if RuleSet instance does not
     *           have a pyRuleSet property.
     */
    public InstanceInfo(ClipboardPage page) throws InvalidStreamError
    {
      this(page, false);
    }
    
    public InstanceInfo(StringMap aMap) throws InvalidStreamError
    {
      this(aMap,false);
    }
    
    public InstanceInfo(StringMap aMap, boolean isTemplate) throws InvalidStreamError
    {
      this(aMap,isTemplate,new ProviderFactory());
    }
    
    /**
     * A ClipboardPage is used directly; any other StringMap is copied into a fresh page from the
     * provider.
     */
    public InstanceInfo(StringMap aMap, boolean isTemplate, ProviderFactory provider) throws InvalidStreamError
    {
      if (aMap == null)
      {
        throw new InvalidStreamError("ParInventory",
            "InstanceInfo(ClipboardPage, boolean, Properties)",
            "Page is null");
      }
      setProvider(provider);
      ClipboardPage page = provider.getClipboardPage();
      if ( aMap instanceof ClipboardPage )
      {
        page = (ClipboardPage)aMap;
      }
      else
      {
        for ( Object entry : aMap.entrySet() )
        {
          @SuppressWarnings("unchecked")
          Map.Entry<String,String> mapEntry = (Map.Entry<String,String>) entry;
          page.putString(mapEntry.getKey(), mapEntry.getValue());
        }
      }
      // Can't do anything without a pzInsKey
      ClipboardProperty pageKey = page.getIfPresent("pzInsKey");
      
      if (pageKey == null)
      {
        throw new InvalidStreamError("ParInventory",
            "InstanceInfo(ClipboardPage, boolean, Properties)",
            "Page does not contain a key");
      }
      String pageClass = page.getClassName();
      if (pageClass == null || pageClass.length() == 0)
      {
        throw new InvalidStreamError("ParInventory",
            "InstanceInfo(ClipboardPage, boolean, Properties)",
            "Page class is null or empty");
      }

      // Initialize instance info fields from page.
      if ( isTemplate )
      {
        // IS_TEMPLATE must be set before isTemplate() is checked below.
        mParams |= IS_TEMPLATE;
      }
      mKey       = pageKey.getStringValue();
      mEntryName = mKey;
      mClassName = page.getClassName();

      // Templates skip date parsing and always get the epoch as their update time.
      if (!isTemplate())
      {
        ClipboardProperty updateProp = null;
        try
        {
          updateProp = page.getIfPresent("pxUpdateDateTime");
          if ((null != updateProp) && !updateProp.getStringValue().equals(""))
          {
            DateTimeUtils dtu = provider.getExecProvider().getDateTimeUtils();
            mDateTime = dtu.getDate(updateProp.getStringValue());
            if ( (null == updateProp) || updateProp.getStringValue().equals("") )
            {
              mDateTime = new Date(0L);
            }
          }
          else
          {
            // A missing or empty update time becomes the epoch, so date ordering still has a
            // value.
            mDateTime = new Date(0L);
          }

          updateProp = page.getIfPresent("pxUpdateOperator");
          if ((null != updateProp) && !updateProp.getStringValue().equals(""))
          {
            mUpdateOperator = updateProp.getStringValue();
          }
        }
        finally
        {
            updateProp = null;
        }
      }
      else
      {
        mDateTime = new Date(0L);
      }
      
      ClipboardProperty saveDateProp = page.getIfPresent("pxSaveDateTime");
      if (saveDateProp != null)
      {
        mSaveDateTime = parseDateHandlingTemplates(saveDateProp);
      }
      
      ClipboardProperty pxRuleSetName = page.getIfPresent("pxRuleSetName");
      ClipboardProperty pxReferencingRuleSetName = page.getIfPresent("pxReferencingRuleSetName");
      ClipboardProperty pxRuleSet = page.getIfPresent("pxRuleSet");
      if (pxRuleSetName != null)
      {
    	  mPxRuleSetName =  pxRuleSetName.getStringValue();
      }
	  if (pxReferencingRuleSetName != null)
	    {
	  	  mPxReferencingRuleSetName =  pxReferencingRuleSetName.getStringValue();
	    }
      
      
      if (pxRuleSet != null)
	    {
	  	  mPxRuleSet =  pxRuleSet.getStringValue();
	    }
      
      ClassDefinition classDef = provider.getDataProvider().getClass(mClassName);
      ClipboardProperty rsProp = page.getIfPresent("pyRuleSet");
      ClipboardProperty rsDefProp = page.getIfPresent("pyRuleSetName");
      
      if ( classDef != null )
      {
        try
        {
          mDBName = classDef.getDatabase();
        }
        catch (DatabaseException db)
        {
          oLog.warnForced("Failed to determine database for class " + classDef.getName());
        }
      }
      
      /*
      * Whether to calculate the ruleset depends on whether the instance is a rule,
      * not on whether it is persisted.
      */
      if (classDef != null && classDef.isRule() || (classDef == null && mClassName.startsWith("Rule-") && (rsProp != null && !rsProp.getStringValue().equals(""))))
      {

        // Reached only when classDef marks the class as a rule, because the other branch already
        // required pyRuleSet.
        if ( rsProp == null ) 
          throw new InvalidStreamError("ParInventory",
              "InstanceInfo(ClipboardPage, boolean, Properties)",
              "pyRuleSet is null" + pageKey.getStringValue());
       
        mParams |= IS_RULE;
        mRuleSet   = rsProp.getStringValue();
        ClipboardProperty rsvProp = page.getIfPresent("pyRuleSetVersion");
        if (rsvProp != null && rsvProp.getStringValue().length() != 0)
        {
          // The version is added only when non-empty, so getRuleSet may later add a bare ":".
          mRuleSet += ":" + rsvProp.getStringValue();
        }

        ClipboardProperty rnProp = page.getIfPresent("pyRuleName");
        if (rnProp != null)
          mRuleName = rnProp.getStringValue();

        setInsName(page.getString("pxInsName"));

        ClipboardProperty ocProp = page.getIfPresent("pyClassName");
        if (ocProp != null)
          mAppliesTo = ocProp.getStringValue();

        if (mClassName.equals("Rule-RuleSet-Version"))
        {
          ClipboardProperty requiresProp = page
              .getIfPresent("pyRequiresRuleSetVersion");
          if (requiresProp != null)
          {
            Iterator reqIter = requiresProp.iterator();
            while (reqIter.hasNext())
            {
              ClipboardProperty aPreReqProp = (ClipboardProperty) reqIter.next();
              String aPreReq = aPreReqProp.getStringValue();

              if (mRequiresRuleSetVersions == null)
              {
                mRequiresRuleSetVersions = new ArrayList < String > ();
              }
              mRequiresRuleSetVersions.add(aPreReq);
            }
          }
        }
        if (mClassName.equals("Rule-RuleSet-Version") || mClassName.equals("Rule-RuleSet-Name"))
        {
            ClipboardProperty isABV = page.getIfPresent("pyAppBasedValidation");
            if (isABV == null)
            {
                ClipboardProperty rulesetName = page.getIfPresent("pyRuleSet");
                // Without an explicit flag, the mode comes from the ruleset through
                // getRulesetValidationMode.
                setAppBasedValidation(getRulesetValidationMode(rulesetName));
            }
            else
            {
                setAppBasedValidation(Boolean.parseBoolean(isABV.getStringValue()));
            }

        }

        // Rule-resolution fields are read only when pyRuleSetVersion is non-empty.
        if (classDef == null || classDef.usesRuleResolution())
        {
          if (rsvProp != null && rsvProp.getStringValue().length() != 0)
          {
                  ClipboardProperty raProp = page.getIfPresent("pyRuleAvailable");
            if (raProp != null)
            {
              String strRuleAvailable = raProp.getStringValue();
              setRuleAvailable(strRuleAvailable);
              if (strRuleAvailable != null && strRuleAvailable.equals("Final"))
              {
                mParams |= IS_FINALRULE;
              }
            }

                  setRuleStarts(page.getString("pyRuleStarts"));
                  setRuleEnds(page.getString("pyRuleEnds"));

                  setCircumstanceType(page.getString("pyCircumstanceType"));
                  setCircumstanceDate(page.getString("pyCircumstanceDate"));
                  setCircumstanceDateProp(page.getString("pyCircumstanceDateProp"));
                  setCircumstanceProp(page.getString("pyCircumstanceProp"));
                  setCircumstanceVal(page.getString("pyCircumstanceVal"));

                  /* Begin Property Function parmas */
            if (mClassName.equals("Rule-Obj-Property"))
            {
              ClipboardPage propPage = provider.getClipboardPage();
              propPage.putString("pxObjClass", "Rule-Obj-Property");
                        propPage.putString("pyClassName", mAppliesTo);
              propPage.putString("pyPropertyName", mRuleName);
              // Stored as XML so the instance stays serializable; getPropertyParameters turns it
              // back into a page.
              mPropertyParams = propPage.getXML();
                        propPage = null;
            }
          }
        }
      }
      else if (
                (classDef != null && classDef.getBaseClass() != null
                  && "Data-".equals(classDef.getBaseClass().getName()))
                ||
                (rsDefProp != null && !"".equals(rsDefProp.getStringValue()))
              )
      {
          // Data- classes and instances with pyRuleSetName are tied to a ruleset name without a
          // version.
          mRuleSet = (rsDefProp != null ? rsDefProp.getStringValue() : "");
          oLog.info("Associated Data: " + mClassName + " Ruleset: " + mRuleSet);
      }
      else if ( mClassName.equals(CLASS_CODE_JAR) )
      {
        mRuleName = page.getString("pyRuleName");
        // A null property becomes the text "null" through string concatenation.
        mRuleSet = page.getString("pyRuleSet") + ":" + page.getString("pyRuleSetVersion");
      }
      else if ( "Index-Agents".equals(mClassName) && rsProp != null)
      {
          // Index Job rules are not indexed but we still want it imported with the rest of the stuff that belongs to a ruleset
          mRuleSet = rsProp.getStringValue();
      }

      // Table instances also keep their table name and class, whatever branch ran above.
      if ( mClassName.equals("Data-Admin-DB-Table") )
      {
        setTableName(page.getString("pyTableName"));
        mAppliesTo = page.getStringIfPresent("pyClassName");
      }
    }
    
    private Date parseDateHandlingTemplates(ClipboardProperty prop)
    {
        return parseDateHandlingTemplates(prop.getStringValue());
    }

    private Date parseDateHandlingTemplates(String propString)
    {
       /* cover case of null pyCircumstanceDate values */
      DateTimeUtils dtu = getProvider().getExecProvider().getDateTimeUtils();
      Date parsedDate = dtu.getDate(propString);

      // Null and empty values become the epoch, so the getters return 0 rather than failing.
      if (parsedDate == null || "".equals(propString))
      {
        parsedDate = new Date(0L);
      }
      return parsedDate;
    }

    @Override
    public boolean isAppBasedValidation()
    {
    	return mAppBasedValidation;
    }

    public void setAppBasedValidation(boolean aAppBasedValidation)
    {
    	mAppBasedValidation = aAppBasedValidation;
    }
    	
    @Override
    public String getAppliesTo()
    {
      return mAppliesTo;
    }

   /**
    * Returns the Category type from the Rule-Obj-Class category.
 * @see com.lanritec.belvarex.priv.rulemgmt.Inventory.InventoryInstance#getCategory()
 */
    @Override
    public String getCategory(){
      return ParInventory.getCategory(getClassName()); 
    }
    
    @Override
    public long getCircumstanceDate()
    {
      return mCircumstanceDate == null ? 0 : mCircumstanceDate.getTime();
    }

    
    @Override
	public String getCircumstanceDateProp()
    {
      return mCircumstanceDateProp == null ? "" : mCircumstanceDateProp.trim();
    }

    @Override
	public String getCircumstanceProp()
    {
      return mCircumstanceProp == null ? "" : mCircumstanceProp.trim();
    }

    @Override
	public String getCircumstanceType()
    {
      return mCircumstanceType == null ? "" : mCircumstanceType.trim();
    }
    
    @Override
	public String getCircumstanceVal()
    {
      return mCircumstanceVal == null ? "" : mCircumstanceVal.trim();
    }

    @Override
    public String getDBName()
    {
      return mDBName == null ? "" : mDBName;
    }
    
    @Override
	public String getClassName()
    {
      return mClassName;
    }

    @Override
    public Date getDateTime()
    {
      return mDateTime;
    }

    @Override
    public String getEmbeddedJarName()
	{
		return this.mEmbeddedJarName;
	}
    
    @Override
    public String getEntryName()
    {
      return mEntryName;
    }

    
    @Override
	public String getInsName()
    {
      // Without a stored pxInsName, everything after the first space of the key is used. For
      // example, "RULE-X A B" gives "A B".
      if (mInsName == null)
      {
        int index = getKey().indexOf(' ');
        if (index > 0)
          return getKey().substring(index).trim();
        else
          return "";
      }
      else
        return mInsName.trim();
    }

    @Override
    public String getKey()
    {
      return mKey;
    }

    @Override
    public String getOverrideRuleSet()
    {
      return mOverrideRuleSet;
    }

    @Override
    public String getParams()
    {
      // Flags are rendered in octal. For example, 9 gives "11".
      return Integer.toString(mParams, 8);
    }

    @Override
	public ClipboardPage getPropertyParameters() throws InvalidStreamError
    {
      /* For convenience, send back the cached page property params as a ClipboardPage */
      if ( mPropertyParams != null )
      {
        ClipboardPageAPI propPage = (ClipboardPageAPI)ClipboardPageFactory.acquire();
        propPage.adoptXMLForm(mPropertyParams,true);
        return propPage;
      }
      else
      {
        return null;
      } 
    }

    /**
     * Returns a new empty list when none was set, so changes made to that list are not kept.
     */
    public ArrayList getRequiresRuleSetVersions()
    {
      if ( mRequiresRuleSetVersions == null )
      {
        return new ArrayList();
      }
      return mRequiresRuleSetVersions;
    }

    public void setRequiresRuleSetVersions(ArrayList rsvs)
    {
      mRequiresRuleSetVersions = rsvs;
    }
    
    @Override
    public int getRuleAvailable()
    {
      return mRuleAvailable;
    }

    @Override
    public long getRuleEnds()
    {
      return mRuleEnds == null ? 0 : mRuleEnds.getTime();
    }

    @Override
    public String getRuleName()
    {
      return mRuleName;
    }

    @Override
    public String getRuleSet()
    {
    	// if we are missing, print warning and return blank version name
     	if ( isRuleResolved() && !mRuleSet.contains(":") )
     	{
     		oLog.warnForced(getKey() + " does not belong to a RuleSet Version.");
     		return mRuleSet + ":";
     	}
      return mRuleSet;  	
    }

    @Override
    public String getRuleSetName()
    {
      int split = getRuleSet().indexOf(":");
      if ( split == -1 )
      {
        return getRuleSet();
      }
      return getRuleSet().substring(0, split);
    }

    @Override
    public String getRuleSetVersion()
    {
      int split = getRuleSet().indexOf(":");
      if ( split == -1 )
      {
        return "";
      }
      
      return getRuleSet().substring(split+1,getRuleSet().length());
    }
    
    @Override
    public long getRuleStarts()
    {
      return mRuleStarts == null ? 0 : mRuleStarts.getTime();
    }

    @Override
    public int getSaveMode()
    {
      return mSaveMode;
    }
 
    @Override
    public int getStatus()
    {
      return mStatus;
    }

    public String getTableName()
    {
      return mTableName;
    }

    @Override
    public String getUpdateOperator()
    {
      return mUpdateOperator;
    }
    
    @Override
    public String getPxRuleSetName()
    {
      return mPxRuleSetName;
    }
    
    @Override
    public String getPxReferencingRuleSetName()
    {
      return mPxReferencingRuleSetName;
    }
    
    @Override
    public String getPxRuleSet()
    {
      return mPxRuleSet;
    }
    
    @Override
    public boolean hasOverride()
    {
      return mHasOverride;
    }

    private void setCircumstanceDate(String aCircumstanceDate)
    {
      mCircumstanceDate = parseDateHandlingTemplates(aCircumstanceDate);
    }

    private void setCircumstanceDateProp(String aCircumstanceDateProp)
    {
      mCircumstanceDateProp = aCircumstanceDateProp == null ? "" : aCircumstanceDateProp;
    }

    private void setCircumstanceProp(String aCircumstanceProp)
    {
      mCircumstanceProp = aCircumstanceProp == null ? "" : aCircumstanceProp;
    }

    private void setCircumstanceType(String aCircumstanceType)
    {
      mCircumstanceType = aCircumstanceType == null ? "" : aCircumstanceType;
    }

    private void setCircumstanceVal(String aCircumstanceVal)
    {
      mCircumstanceVal = aCircumstanceVal == null ? "" : aCircumstanceVal;
    }
 
    @Override
    public void setEmbeddedJarName(String aJarName)
	{
		this.mEmbeddedJarName = aJarName;
	}

    @Override
    public void setEntryName(String anEntryName)
    {
      this.mEntryName = anEntryName;
    }



    private void setInsName(String aInsName)
    {
      mInsName = aInsName;
    }

    @Override
    public void setOverride(String aOverrideRuleSet)
    {
      mOverrideRuleSet = aOverrideRuleSet;
      mHasOverride = true;
    }

    /**
     * Case-insensitive. A value not listed here leaves the previous code in place.
     */
    private void setRuleAvailable(String aRuleAvailable)
    {
      if (aRuleAvailable == null)
        mRuleAvailable = 0;
      else if (aRuleAvailable.equalsIgnoreCase("Final"))
        mRuleAvailable = 1;
      else if (aRuleAvailable.equalsIgnoreCase("Blocked"))
        mRuleAvailable = 2;
      else if (aRuleAvailable.equalsIgnoreCase("Deleted"))
        mRuleAvailable = 3;
      else if (aRuleAvailable.equalsIgnoreCase("No/Draft Mode"))
        mRuleAvailable = 4;
      else if (aRuleAvailable.equalsIgnoreCase("Yes"))
        mRuleAvailable = 5;
      else if (aRuleAvailable.equalsIgnoreCase("No"))
        mRuleAvailable = 6;
      else if (aRuleAvailable.equalsIgnoreCase("WithDrawn"))
        mRuleAvailable = 7;
    }
    
    private void setRuleEnds(String aRuleEnds)
    {
      mRuleEnds = parseDateHandlingTemplates(aRuleEnds);
    }
    
    public void setRuleSet(String aRuleSet)
    {
      mRuleSet = aRuleSet == null ? "" : aRuleSet;
    }

    public void setRuleStarts(String aRuleStarts)
    {
      mRuleStarts = parseDateHandlingTemplates(aRuleStarts);
    }

    @Override
    void setMode(int aAction)
    {
      mSaveMode = aAction;
    }

    void setFlag(int aFlag)
    {
        mParams |= aFlag;
    }

    @Override
    public void setStatus(int aStatus)
    {
      mStatus = aStatus;
    }

    private void setTableName(String aTableName) throws InvalidStreamError
    {
      if ( aTableName == null || aTableName.equals("") )
      {
        oLog.debug("Adding a Table Name instance with no pyTableName.");
      }
      else
      {
        mTableName = aTableName;
      }
      
    }
    
    @Override
    public String toString()
    {
      return status();
    }

    @Override
    int getFlags ()
    {
      return mParams;
    }

   public Date getSaveDateTime()
    {
	  return mSaveDateTime;
    }

   @Override
  public String getPxRuleObjClass()
  {
    return mPxRuleObjClass;
  }

   @Override
  public String getPxReferencingRuleSetVersion()
  {
    return this.mPxReferencingRuleSetVersion;
  }
   @Override
  public String getPxReferencingDescription()
  {
    return this.mPxReferencingDescription;
  }
   
   @Override
  public String getPxRuleClassName()
  {
    return this.mPxRuleClassName;
  }

   @Override
  public String getPyLabel()
  {
    return this.mPyLabel;
  }

   @Override
  public String getPyRuleName()
  {
    return this.mPyRuleName;
  }

   @Override
  public String getPxInsIndexedClass()
  {
    return this.mPxInsIndexedClass;
  }

  @Override
  public int getPxIndexCount()
  {
    return this.mPxIndexCount;
  }

   @Override
  public boolean IsLastIndexForClass()
  {
    return false;
  }

  @Override
  public boolean IsFirstIndexForClass()
  {
    return false;
  }

   @Override
  public Date getCircumstanceAsDate()
  {
     return this.mCircumstanceDate;
  }

   @Override
  public Date getRuleEndsAsDate()
  {
     return this.mRuleEnds;
  }

  @Override
  public Date getRuleStartsAsDate()
  {
    return this.mRuleStarts;
  }
  }
  
  /**
   * Orders instances for import through ImportOrderHelper; it is Serializable because the
   * inventory that holds it is.
   */
  public static class DbUtilComparator implements Comparator < IInventoryInstance >, Serializable
  {
    private static final long serialVersionUID = -6041248269054532810L;

    /* the compare function takes two instances, and returns an integer that *
     * indicates their current ordering (first is less than, equal to or      *
     * greater than the second)                                              */
    
    @Override
    public int compare (IInventoryInstance info1, IInventoryInstance info2)
    {
        return ImportOrderHelper.compare(info1, info2);
    }

  }

  @Override
  public boolean shouldBeRebuilt ()
  {
    Iterator iter = iterator();
    
    while ( iter.hasNext() )
    {
      IInventoryInstance info = (IInventoryInstance)iter.next();
      
      // if the instance is not a rule class BUT is flagged as a rule
      // then we need to rebuild
      if (!info.getClassName().startsWith("Rule-") && (info.isRule()))
        return true;

      // If the instance is rule resolved but does not have a ruleset version,
      // it doesn't have well formed rule sets.
      if ( info.isRuleResolved() )
      {
        if ( Strings.isNullOrEmpty(info.getRuleSetVersion()) )
        {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void addClassToOrderedTableList (String uppercasedClass)
  {
    orderedTableList.add(uppercasedClass);
  }

  @Override
  public List <String> getOrderedTableList ()
  {
    return orderedTableList;
  }

  @Override
  public boolean isEmpty ()
  {
    return mInstanceSet.isEmpty();
  }
  
  /**
   * @see IParInventory#addFilterByRuleSets(Collection)
   */
  @Override
  public void addFilterByRuleSets(Collection<String> ruleSets)
  {
    if ( ruleSets != null )
    {
      filterByRuleSets.addAll(ruleSets);
    }
  }
  
  /**
   * @see IParInventory#getFilterByRuleSets()
   */
  @Override
  public List<String> getFilterByRuleSets()
  {
    return filterByRuleSets;
  }
  
  /**
   * All rule sets in the archive and all rulesets in the filterByRuleSet
   * list.  Do not use this when processing the archive as you will get
   * stuff included in the archive that is not supposed to be.
   * @see com.lanritec.belvarex.deploy.external.inventory.IParInventory#getRuleSetsForChop()
   */
  @Override
  public Set<String> getRuleSetsForChop()
  {
    Set<String> ruleSets = getRuleSetsContained();
    // getRuleSetsContained builds a new set, so adding the filter rulesets does not change this
    // inventory.
    ruleSets.addAll(filterByRuleSets);
    return ruleSets;
  }
  
  private void readObject(ObjectInputStream in)
     throws IOException, ClassNotFoundException 
  {
      // Transient fields skip their initializers during deserialization, so they are set here
      // before the default read.
      filterByRuleSets = new ArrayList<>();
      propSubs = Optional.empty ();
      in.defaultReadObject();
      // Rebuilt without substitutions, because propSubs was just reset.
      recalculateEffectiveKeys ();
  }

  private void recalculateEffectiveKeys ()
  {
    mInsNameMap = null;
    effectiveKeyMap = stream()
      .collect (Collectors.toMap (
              this::calculateEffectiveKey,
              Function.identity(),
              (inst1, inst2) -> {throw new IllegalStateException ("found multiple instances in the archive with key " + inst1.getKey());},
              HashMap::new));
  }
  
  private String calculateEffectiveKey(IInventoryInstance info) {
      // Without substitution properties, a template falls back to its raw key.
      if (info.isTemplate()) {
          String infoKey = info.getKey();
          Optional<String> effectiveKey = propSubs.map(props -> ParUtilsImpl.getInstance().parseSubstitutions(infoKey, props).toUpperCase());
          return effectiveKey.orElse(infoKey);
      }
      else
          return info.getKey();
  }

  /** Whether this inventory was created in lightweight mode. */
    @Override
    public boolean isLightweight ()
    {
        return isLightweight;
    }

  @Override
  public void setProperties (Properties props)
  {
    // Passing null clears the substitutions; the effective keys are then rebuilt from raw keys.
    propSubs = Optional.ofNullable (props);
    /* If we've been giving new data, invalidate cached keys based on this data */
    recalculateEffectiveKeys ();
  }

}
