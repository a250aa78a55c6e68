package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

//------------------------------------------------------------------------------------------------------------------
/** 
 * This class is used internally to PAR. It implements the following interfaces: Serializable & Inventory.<br>
 * It is used to hold an inventory of instances being moved from the file system into a database, or vice versa.<br><br>
 *
 * It also contains a sub-class to track the instances in the inventory: {@link InstanceInfo}, and two
 * static extensions to Comparator: {@link DbUtilComparator} & {@link RulesMoveComparator} for sorting the
 * Map that holds the information about the instances in an order congruent with the system's requirements for
 * loading text into the database (class-concurrency tables must exist before properties are inserted, etc).<br><br>
 *
 * New methods beyond the interface requirements include:
 * <ul>
 *   <li><b>getKeys</b>     - return a list of the keys, collected in an ordered list.</li>
 *   <li><b>getLibraries</b> - return a list of libraries that the imported contents include.</li>
 *   <li><b>getRuleSets</b> - return a list of rulesets that the imported contents include (no version numbers listed).</li>
 *   <li><b>getRuleSetsContained</b> - return a list of rulesets that are actually used by the imported rules (no version numbers listed).</li>
 *   <li><b>getRuleSetVersions</b> - return a list of all the rulesets (and their versions) that the imported contents include.</li>
 *   <li><b>getRuleSetVersionsContained</b> - return a list of all the rulesets (and their versions) that are actually used by the imported rules.</li>
 *   <li><b>getVersionsOfRuleSet</b> - return a list of all the versions found for a given RuleSet name.</li>
 *   <li><b>getClasses</b>  - return a list of classes included in the list, collected into a list.</li>
 *   <li><b>getPropertyParams</b> - return a ClipboardPage populated by all the property parameter pages, or a
 *                                  ClipboardPage with no parameter pages if none were contained in the export.</li>
 *   <li><b>hasOverrides</b> - indicate to the caller if any of the instances in the export include overrides or not.</li>
 *   <li><b>getOverrides</b> - return a list of all the overrides in the export.</li>
 *   <li><b>setOverwrite</b> - set whether instances should be overwritten if they exist, or not.</li>
 *   <li><b>setSaveMode</b>  - set a given Save Mode for all the objects in this inventory.</li>
 *   <li><b>hasSaveMode</b>  - test if the inventory has items set to a given Save Mode.</li>
 *   <li><b>clear</b>       - empties the contents of the inventory; calls clear on the underlying instance Map.</li>
 *   <li><b>get</b>         (String key, Properties subs)- see {@link #get get(String, Properties)}.</li>
 *   <li><b>contains</b>    (String key, Properties subs) - see {@link #contains contains(String, Properties)}.</li>
 *   <li><b>put</b>         (InstanceInfo theInfo) - see {@link #put put(InstanceInfo)}.</li>
 *   <li><b>add</b>         (ClipboardPage aPage) - see {@link #add add(ClipboardPage)}.</li>
 *   <li><b>iterator</b>    - see {@link #iterator iterator()}.</li>
 *   <li><b>size</b>        - see {@link #size size()}.</li>
 *   <li><b>dumpInstanceMap</b> - see {@link #dumpInstanceMap dumpInstanceMap(OutputStream, boolean)}.</li>
 *   <li><b>getCurrentMapOrder</b> - see {@link #getCurrentMapOrder getCurrentMapOrder()}.</li>
 *   <li><b>validateMapOrder</b> - see {@link #validateMapOrder validateMapOrder()}.</li>
 * </ul>
 **/
//------------------------------------------------------------------------------------------------------------------
public final class ParInventory implements Serializable, Inventory
{

   public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Inc.";
   public static final String VERSION = ModuleVersion.register( "$Id: ParInventory.java,v 1.10.2.2 2007/05/21 19:43:30 jdoe Exp $" );


   private static final long serialVersionUID = -3434663992603342837L;
   private static final LogHelper oLog = new LogHelper( ParInventory.class );
   private TreeMap mInstanceMap = null;


   //--------------------------------------------------------------------------------------------------------------
   /**
    *  Constructor
    *  <br><br>
    *  This class gets the proper TreeMap based on the order value passed in.
    *  
    *  @param sortOrder        int - indicator of what order to use for the resultant instance Map
    **/
   //--------------------------------------------------------------------------------------------------------------
   public ParInventory( final int sortOrder )
   {
      mInstanceMap = getMapOfOrder( sortOrder );
   }


   //--------------------------------------------------------------------------------------------------------------
   /**
    * Returns the list of keys represented in this inventory.
    * <br><br>
    * 
    * This method iterates over the instances in the inventory.  It collects the key for each.
    * <br><br>
    * 
    * @return TreeSet - a set containing the unique list of keys in the inventory
    */
   //--------------------------------------------------------------------------------------------------------------
   public TreeSet getKeys()
   {
      // Keys are collected into a natural-ordered set, so the result is sorted by String order
      // rather than the map's comparator.
      TreeSet keyList = new TreeSet();
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         final InstanceInfo info = (InstanceInfo)iter.next();
         keyList.add( info.getKey() );
      }
      return keyList;
   }

   

   //--------------------------------------------------------------------------------------------------------------
   /**
    * Returns the list of RULE-UTILITY-LIBRARY libraries contained within this inventory
    * <br><br>
    * 
    * This method iterates over the instances in the inventory.  It loads into the list the key of every rule
    * whose class is "Rule-Utility-Library" and whose key is not on the list.
    * <br><br>
    * 
    * @return TreeSet - the list of library keys represented
    */
   //--------------------------------------------------------------------------------------------------------------
   public TreeSet getLibraries()
   {
      TreeSet libList = new TreeSet();
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         final InstanceInfo info = (InstanceInfo)iter.next();
         // Class name must match exactly, case included.
         if ( info.isRule() && info.getClassName().equals( "Rule-Utility-Library" ) )
         {
            // get the library's key
            final String pageRUL = info.getKey();
   
            // add the library to the list if we haven't already done so
            if ( !libList.contains( pageRUL ))
               libList.add( pageRUL );
         }
      }
      return libList;
   }
   

  
   //--------------------------------------------------------------------------------------------------------------
   /**
    * Returns the list of RULE-RULESET-NAME rulesets contained within this inventory
    * <br><br>
    * 
    * This method iterates over the instances in the inventory.  It loads into the list every instance whose 
    * pyClass is "Rule-RuleSet-Name" and whose ruleset name is not on the list.
    * <br><br>
    * 
    * @return TreeSet - the list of rulesets represented
    */
   //--------------------------------------------------------------------------------------------------------------
   public TreeSet getRuleSets()
   {
      TreeSet rsList = new TreeSet();
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         final InstanceInfo info = (InstanceInfo)iter.next();
         if ( info.isRule() && info.getClassName().equals( "Rule-RuleSet-Name" ) )
         {
            // get the page's ruleset name
            final String rsn = info.getRuleSetName();
   
            // add the ruleset to the list if we haven't already done so
            if ( !rsList.contains( rsn ))
               rsList.add( rsn );
         }
      }
      return rsList;
   }
   

  
   //--------------------------------------------------------------------------------------------------------------
   /**
    * Returns the list of ruleset names represented by the content of this inventory
    * <br><br>
    * 
    * This method iterates over the rules in the inventory.  It loads into the list every ruleset name
    * that is not already on the list of rulesets being returned.
    * <br><br>
    * 
    * @return TreeSet - the list of ruleset names
    */
   //--------------------------------------------------------------------------------------------------------------
   public TreeSet getRuleSetsContained()
   {
      TreeSet rsList = new TreeSet();
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         final InstanceInfo info = (InstanceInfo)iter.next();
         // Every rule contributes, resolved or not; a rule with no pyRuleSet adds the empty
         // string.
         if ( info.isRule() )
         {
            // get the page's ruleset name
            final String pageRS = info.getRuleSetName();   
            // add the ruleset to the list if we haven't already done so
            if ( !rsList.contains( pageRS ) )
               rsList.add( pageRS );
         }
      }
      return rsList;
   }
   

  
   //--------------------------------------------------------------------------------------------------------------
   /**
    * Returns the list of ruleset versions represented by the content of this inventory
    * <br><br>
    * 
    * This method iterates over the instances in the inventory.  It loads into the list every instance whose 
    * pyClass is "Rule-RuleSet-Version".  The list is made of the lookup name (not the key), which is a compiled
    * ruleset name + a colon (':') + the ruleset version.
    * <br><br>
    * 
    * @return TreeSet - the list of ruleset versions
    */
   //--------------------------------------------------------------------------------------------------------------
   public TreeSet getRuleSetVersions() throws InvalidStreamError
   {
      TreeSet rsvList = new TreeSet();
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         final InstanceInfo info = (InstanceInfo)iter.next();
         if ( info.isRule () && info.getClassName().equals( "Rule-RuleSet-Version" ) )
         {
            // The version is taken as the text after the last space in the key; a key with no
            // space cannot be parsed and aborts the whole listing.
            final int splitIdx = info.getKey().lastIndexOf( " " );
            if ( -1 == splitIdx )
               throw new InvalidStreamError( "ParInventory", "getRuleSetVersions()",
                         "Failed to parse Key of RuleSetVersion: " + info.getKey() );
            
            // Entry is "<ruleset name>:<version>"; e.g. ruleset "MyRS" and key ending " 01-02-03"
            // give "MyRS:01-02-03".
            final String rsv = info.getRuleSetName() + ":" +
                  info.getKey().substring( splitIdx+1, info.getKey().length() );
            
            // add the version to the list if we haven't already done so
            if ( !rsvList.contains( rsv ))
               rsvList.add( rsv );
         }
      }
      return rsvList;
   }
   

  
   //--------------------------------------------------------------------------------------------------------------
   /**
    * Get the ACTUAL LIST of ruleset versions represented by this inventory's content.
    * <br><br>
    * 
    * This method iterates over the instances in the inventory.  It loads into the list the name of the ruleset
    * & version where each resolved rule is located - this is NOT the list of all the rulesets that are contained
    * in the inventory, but ONLY the list of the rulesets that have resolved rules in this inventory.<br><br>
    * 
    * @return TreeSet - the list of ruleset versions that actually contain rules
    */
   //--------------------------------------------------------------------------------------------------------------
   public TreeSet getRuleSetVersionsContained() throws InvalidStreamError
   {
      TreeSet rsvList = new TreeSet();
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         final InstanceInfo info = (InstanceInfo)iter.next();
         if (info.isRule () && info.isRuleResolved() )
         {
            // get the page's ruleset name
            final String pageRSV = info.getRuleSet(); 
            // add the ruleset to the list if we haven't already done so
            if ( !rsvList.contains( pageRSV ) )
               rsvList.add( pageRSV );
         }
      }
      return rsvList;
   }
   

  
   //--------------------------------------------------------------------------------------------------------------
   /**
    * This method tests each ruleset in this inventory against the supplied parameter value, and if it matches,
    * includes it in the returned list.
    * <br><br>
    * 
    * This method iterates over the first level of content and if the param value is found, then it will
    * iterate over all the contents to create the list of versions to return.
    * <br><br>
    * 
    * @return TreeSet - the list of versions for the particular ruleset, or null if the ruleset is not in
    *                   this inventory.
    **/ 
   //--------------------------------------------------------------------------------------------------------------
   public TreeSet getVersionsOfRuleSet( String rulesetname ) throws InvalidStreamError
   {
      // Only names present as Rule-RuleSet-Name instances count; a ruleset seen only through
      // versions or rules gives null, not an empty set.
      if ( !getRuleSets().contains( rulesetname ) )
         return null;
      TreeSet versionList = new TreeSet();
      Iterator iter = getRuleSetVersions().iterator();
      while ( iter.hasNext() )
      {
         final String version = (String)iter.next();
         // Prefix match on the name plus its colon, ignoring case, so a name that is a prefix of
         // another (e.g. "MyRS" and "MyRSExtra") collects only its own versions.
         if ( version.toLowerCase().startsWith( rulesetname.toLowerCase() + ":" ) )
         {
            final int split = version.indexOf( ":" );
            // every entry is built as name + ':' + version, but check anyway
            if ( -1 == split )
               throw new InvalidStreamError( "ParInventory", "getVersionsOfRuleSet(String)",
                         "Failed to parse Version of RuleSet: " + version  );
            // Keeps only the part after the first colon; e.g. "MyRS:01-02-03" gives "01-02-03".
            versionList.add( version.substring( split+1, version.length() ));
         }
      }
      return versionList;
   }



   
  
   //--------------------------------------------------------------------------------------------------------------
   /**
    * This method collects the classes for each instance in content and returns the list of unique classes from
    * the content.
    * <br><br>
    * 
    * This method iterates over all of the content and adds the pyClass if it is not on the list.
    * <br><br>
    * 
    * @return TreeSet - the unique list of classes for the content.
    **/
   //--------------------------------------------------------------------------------------------------------------
   public TreeSet getClasses()
   {
      // Each class appears once, sorted in String order.
      TreeSet classList = new TreeSet();
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         final InstanceInfo info = (InstanceInfo)iter.next();
         final String pageClass = info.getClassName();     
         // add the class to the list if we haven't already done so
         if ( !classList.contains( pageClass ) )
            classList.add( pageClass );
      }
      return classList;
   }
      

  
   //--------------------------------------------------------------------------------------------------------------
   /**
    * getPropertyParams returns a ClipboardPage with zero or more property parameter ClipboardPages.
    * <br><br>
    * 
    * If there are no parameter pages, then the resultant page holds no result pages.
    * <br><br>
    * 
    * @return ClipboardPage - ClipboardPage to store the property parameter pages
    **/ 
   //--------------------------------------------------------------------------------------------------------------
   public ClipboardPage getPropertyParams() throws InvalidStreamError
   {
      ClipboardPage propParamList = ClipboardPageFactory.acquire();
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         final InstanceInfo info = (InstanceInfo)iter.next();
         ClipboardPage propPage = info.getPropertyParameters();
         // Only Rule-Obj-Property instances built from a page carry parameters; others give null
         // and are skipped.
         if ( null != propPage )
            propParamList.getProperty( "pxResults" ).add( propPage );
      }
      // pxResultCount is written even when no pages were added, giving "0".
      propParamList.putString( "pxResultCount", String.valueOf( propParamList.size( "pxResults" ) ) );
      return propParamList;
   }

   
   
   //--------------------------------------------------------------------------------------------------------------
   /**
    * hasOverrides - test for any of the list items to indicate if they are representing an override.
    * 
    * @return boolean - true if an override is found in the content
    */
   //--------------------------------------------------------------------------------------------------------------
   public boolean hasOverrides()
   {
      // The loop runs over every entry even after a match; the result depends only on whether any
      // entry has an override.
      boolean hasOverrides = false;
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         InstanceInfo theInfo = (InstanceInfo)iter.next();
         if ( theInfo.hasOverride() )
         {
            hasOverrides = true;
         }
      }
      return hasOverrides;
   }
   
   

   //--------------------------------------------------------------------------------------------------------------
   /**
    * getOverrides - return a set of override rules; this set will be "empty" if no overrides are contained
    * in the instance list.  Any instances marked as overrides will be added to the resultant list.
    * 
    * @return TreeSet - the list of override references, ordered by key
    */
   //--------------------------------------------------------------------------------------------------------------
   public TreeSet getOverrides()
   {
      // InstanceInfo is not Comparable, so the set orders its entries by key
      TreeSet overridesList = new TreeSet( new Comparator()
      {
         public int compare( Object element1, Object element2 )
         {
            return ((InstanceInfo)element1).getKey().compareTo( ((InstanceInfo)element2).getKey() );
         }
      } );
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         InstanceInfo theInfo = (InstanceInfo)iter.next();
         if ( theInfo.hasOverride() )
         {
            overridesList.add( theInfo );
         }
      }
      return overridesList;
   }

   
   
   //--------------------------------------------------------------------------------------------------------------
   /**
    * setOverwrite sets the save mode of the selected instances based on the overwrite flag.
    *
    * @param overwrite - boolean - true for update (2), false for insert (1)
    * @param applyToRules - true if rules should be affected
    * @param applyToNonRules - true if non-rules should be affected
    * 
    * For each instance in the list:  if applyToRules is true, and the instance is a rule,
    * set the instance's save mode based upon whether overwrite is true or not;
    * Also, if applyToNonRules is true, and the instance is not a rule,
    * set the instance's save mode based the values of the overwrite flag.
    * 
    */
   //--------------------------------------------------------------------------------------------------------------
   public void setOverwrite( final boolean overwrite, final boolean applyToRules, final boolean applyToNonRules )
   {
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         InstanceInfo theInfo = (InstanceInfo)iter.next();
         // An instance is affected only when its own kind (rule or non-rule) was selected; with
         // both flags false nothing changes.
         if ( (applyToRules && theInfo.isRule()) ||
              (applyToNonRules && !theInfo.isRule() ))
         {
            // 2 is update and 1 is insert, matching the save-mode codes on InstanceInfo.
            if ( overwrite )
               theInfo.setSaveMode( 2 );
            else
               theInfo.setSaveMode( 1 );
         }
      }
   }


   //--------------------------------------------------------------------------------------------------------------
   /**
    * Sets the given save mode on every object in the inventory.
    *
    * @param saveMode - int - the value of the enumerated save mode that will be assumed for all objects in
    *                         the inventory
    * @return void
    **/
   //--------------------------------------------------------------------------------------------------------------
   public void setSaveMode( int saveMode )
   {
      // Applies to every entry with no rule or non-rule filter; any int is accepted, and values
      // outside 0 to 4 show as '?' in getSaveModeChar().
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         InstanceInfo info = (InstanceInfo)iter.next();
         info.setSaveMode( saveMode );
      }
   }

  
   //--------------------------------------------------------------------------------------------------------------
   /**
    * Tests if this inventory has any items set to the given save mode.
    *
    * @param saveMode - int - the value of the enumerated save mode that will be tested for
    *
    * @return boolean - true if at least one item has that save mode
    **/
   //--------------------------------------------------------------------------------------------------------------
   public boolean hasSaveMode( int saveMode )
   {
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         InstanceInfo info = (InstanceInfo)iter.next();
         if ( info.getSaveMode() == saveMode )
         {
            return true;
         }
      }
      return false;
   }

   
   //--------------------------------------------------------------------------------------------------------------
   /**
    * Clears out the inventory list - calls clear on mInstanceMap.
    *
    * <br><br>
    **/
   //--------------------------------------------------------------------------------------------------------------
   public void clear()
   {
      mInstanceMap.clear();
   }

   
   //--------------------------------------------------------------------------------------------------------------
   /**
    * get - returns the InstanceInfo object from inventory Map if it exists; otherwise returns null;
    *
    * <br><br>
    * 
    * This is a more direct route than containsKey(), since the next operation may be to get that object
    * upon which it can be manipulated.
    *
    * @param key  (String) the key of the object to be found in the Map (not the entry name).
    * @param subs Properties - the collection of substitution values to be applied against keys
    *             of Template pages.
    * 
    * @return InstanceInfo - the resultant object from the Map (if it is there), or null if it is not.
    */
   //--------------------------------------------------------------------------------------------------------------
   public Inventory.InventoryInstance get( final String key, final Properties subs )
   {
      InstanceInfo info = null;
      
      // if the direct lookup succeeds, no need to iterate over the inventory
      info = (InstanceInfo)mInstanceMap.get( key );
      if ( null != info )
         return info;

      // couldn't find it using it as a key; if the substitutions are non-null
      // then test all Template keys using the original lookup key;
      // if not found, then the original lookup will be returned as 'not found'
      if ( null != subs )
      {
         // The scan is linear in the inventory size and runs only when the direct lookup missed
         // and substitutions were given.
         Iterator aIt = iterator();
         while ( aIt.hasNext() )
         {
            info = (InstanceInfo)aIt.next();
            if ( info.isTemplate() )
            {
               // Substitutions are applied to each template's stored key on every call; the
               // comparison ignores case, so the uppercasing does not change the result.
               final String testKey = ParUtils.parseSubstitutions( info.getKey(), subs ).toUpperCase();
               if ( key.equalsIgnoreCase( testKey ) )
                  return info;
            }
         }
      }
      // With null subs, a miss on the exact key always returns null without scanning.
      return null;
   }
   
   
   //--------------------------------------------------------------------------------------------------------------
   /**
    * Return true if an object (InstanceInfo) exists inside the inventory list 
    * that has a key equal to the one passed in.
    *
    * <br><br>
    * 
    * This method first tests for contains directly using the key,
    * then tests for contains using the key, after parsing substitutions.
    * 
    * @return boolean - true if it is in, false if not
    */
   //--------------------------------------------------------------------------------------------------------------
   public boolean contains( final String key, final Properties subs ) throws PRException
   {
      // Same two-step match as get(): exact key first, then template keys after substitution,
      // compared ignoring case.
      if ( mInstanceMap.containsKey( key ) )
         return true;
      
      if ( null != subs )
      {
         InstanceInfo info = null;
         Iterator aIt = iterator();
         while ( aIt.hasNext() )
         {
            info = (InstanceInfo)aIt.next();
            if ( info.isTemplate() )
            {
               final String testKey = ParUtils.parseSubstitutions( info.getKey(), subs ).toUpperCase();
               if ( key.equalsIgnoreCase( testKey ) )
                  return true;
            }
         }
      }
      return false;
   }
   

   //--------------------------------------------------------------------------------------------------------------
   /**
    *  Add an instance, represented by the supplied InstanceInfo object to the Map,
    *  which is also sorted according to the rules of this class.
    *
    * <br><br>
    * 
    * @param inst InstanceInfo - the information item to be put into the Map
    * 
    **/
   //--------------------------------------------------------------------------------------------------------------
   public void put( InstanceInfo inst )
   {
      // The map is keyed by getKey(), so an instance whose key equals an existing one replaces it;
      // for templates built with substitutions that key is already the substituted, uppercased
      // form.
      mInstanceMap.put( inst.getKey(), inst );
   }
   

   //--------------------------------------------------------------------------------------------------------------
   /**
    *  Add an instance, represented by the supplied ClipboardPage to the Map,
    *  which is also sorted according to the rules of this class.  A temporary InstanceInfo object is created
    *  based on the contents of the page and then put into the map.
    *
    * <br><br>
    * 
    * @param aPage ClipboardPage with the contents to be added to the map as an InstanceInfo entry
    * 
    * @return void
    **/
   //--------------------------------------------------------------------------------------------------------------
   public void add( final ClipboardPage aPage ) throws InvalidStreamError
   {
      // Builds the InstanceInfo as a non-template with no substitutions, so the page's pzInsKey is
      // used as the key unchanged.
      InstanceInfo info = new InstanceInfo( aPage );
      put( info );
   }
   

   //--------------------------------------------------------------------------------------------------------------
   /**
    *  Get an iterator over the values of the map.
    *
    * <br><br>
    **/
   //--------------------------------------------------------------------------------------------------------------
   public Iterator iterator()
   {
      return mInstanceMap.values().iterator();
   }
   

   //--------------------------------------------------------------------------------------------------------------
   /**
    *  Get the number of elements in the map.
    *
    * <br><br>
    * 
    * @return     (int) the size of the map
    **/
   //--------------------------------------------------------------------------------------------------------------
   public int size()
   {
      return mInstanceMap.size();
   }

   //--------------------------------------------------------------------------------------------------------------
   /**
    *  Dump the Map data: either all entries, or the changed entries only (leaving out 'no change'),
    *
    *  @param os     -  OutputStream where the information will be written
    *  @param displayNoChanges  -  boolean - controls whether the display shows just
    *                                        objects needing updating (false),
    *                                        or everything (true).
    *
    * <br><br>
    **/
   //--------------------------------------------------------------------------------------------------------------
   public void dumpInstanceMap( OutputStream os, boolean displayNoChanges )
   {
      try
      {
         Iterator aIt = iterator();
   
         // show what the parameter values mean:
         os.write( ("I:Insert U:Update D:Delete N:InDBNoAction T:Template R:Rule Z:RuleResolved F:Final\n").getBytes() );
         while ( aIt.hasNext() )
         {
            InstanceInfo info = (InstanceInfo)aIt.next();
            // No-change entries (save mode 0) are written only when displayNoChanges is true; all
            // other entries are always written.
            if ( info.isNoChange() )
            {
               if ( displayNoChanges )
               {
                  os.write( (info.status() + "\n").getBytes() );
               }
            }
            else
            {
               os.write( (info.status() + "\n").getBytes() );
            }
         }
         os.flush();
      }
      catch ( IOException ioEx )
      {
         // An I/O failure is only logged; the stream may hold a partial dump.
         oLog.warnForced( "Failed to dump map: " + ioEx.getMessage() );
      }
   }


   //--------------------------------------------------------------------------------------------------------------
   /**
    *  This method is used to determine which TreeMap should be created, and return said map!
    *
    * <br><br>
    * Order 1 uses the DbUtilComparator, order 2 the RulesMoveComparator; any other value uses the
    * natural order of the keys.
    *
    * @param order   int - the order indicator of the caller, so the proper TreeMap can be generated.
    *
    * @return TreeMap - with the proper comparator incorporated.
    **/
   //--------------------------------------------------------------------------------------------------------------
   private TreeMap getMapOfOrder( int order )
   {
      if ( order == 1 )
      {
         // The synchronized wrapper is copied straight into a plain TreeMap, which keeps the
         // comparator but not the synchronization; the returned map carries the chosen comparator
         // and must not be assumed thread safe.
         return new TreeMap( Collections.synchronizedSortedMap( new TreeMap( new ParInventory.DbUtilComparator() ) ) );
      }
      else if ( order == 2 )
      {
         return new TreeMap( Collections.synchronizedSortedMap( new TreeMap( new ParInventory.RulesMoveComparator() ) ) );
      }
      
      // Any order other than 1 or 2 (including 0 or negatives) gives natural String key order.
      return new TreeMap( Collections.synchronizedSortedMap( new TreeMap() ) );
   }

   //--------------------------------------------------------------------------------------------------------------
   /**
    *  getCurrentMapOrder - This method is used obtain the order type of the internally defined inventory list.
    *  
    * @return int - 1 for DbUtilComparator, 2 for RulesMoveComparator, 0 otherwise
    **/
   //--------------------------------------------------------------------------------------------------------------
   int getCurrentMapOrder()
   {
      Comparator comp = null;
      try
      {
         // A null comparator means natural key order, reported as 0; a comparator of an unknown
         // type is also reported as 0, so 0 does not distinguish the two.
         comp = mInstanceMap.comparator();
         if ( comp == null )
            return 0;
         else if ( comp instanceof ParInventory.DbUtilComparator )
            return 1;
         else if ( comp instanceof ParInventory.RulesMoveComparator )
            return 2;
         else
            return 0;
      }
      finally
      {
         comp = null;
      }
   }
   

   //--------------------------------------------------------------------------------------------------------------
   /**
    *  This method re-orders the contents of the list into a map of the given order.
    **/
   //--------------------------------------------------------------------------------------------------------------
   public void validateMapOrder( int order )
   {
      oLog.infoForced( "Checking comparator (Type: " + getCurrentMapOrder() + ")" );
      
      // Entries are re-inserted by key under the new comparator; if two keys compare equal under
      // it, the later one replaces the earlier and the inventory shrinks.
      TreeMap  tmpMap = getMapOfOrder( order );
      
      // iterate over the content and add it to the temp map, which orders it by its own comparator
      Iterator iter = mInstanceMap.values().iterator();
      while ( iter.hasNext() )
      {
         InstanceInfo info = (InstanceInfo)iter.next();
         tmpMap.put( info.getKey(), info );
      }
     
      // The old map is cleared only after every entry has been copied, so the InstanceInfo objects
      // survive in the new map.
      mInstanceMap.clear();
      mInstanceMap = null;
      mInstanceMap = tmpMap;
   
      tmpMap = null;
      
      oLog.infoForced( "Comparator modified to Type: " + getCurrentMapOrder() );
   }
   

   
   
   /***********************************************************************************************************
    ****  InstanceInfo - tracks a single instance held in the inventory.
    **/
    public static class InstanceInfo implements Serializable, Inventory.InventoryInstance
    {

      private static final long serialVersionUID = -5590392134336591604L;
      
      private String  mKey = null;
       // this is the name of the instance as listed in its export file (pxEntryName: xxxx)
      protected String mEntryName = null; 
      private String  mClassName = null;
      private Date    mDateTime = null;
      private String  mRuleSet = "";
      private String  mPropertyParams = null;
        // flag bits: template, rule, final rule
        private int mParams = 0;
        protected String mEmbeddedJarName = "";
      

      // inuse flags for mParams
      private int IS_TEMPLATE = 0x0001;
      private int IS_RULE     = 0x0010;
      private int IS_FINALRULE = 0x0100;
      
      // save modes: 0 no change, 1 insert, 2 update, 3 delete, 4 in DB no action
      private int mSaveMode = 1;

      private boolean  mHasOverride = false;
      private String  mOverrideRuleSet = "";

      public InstanceInfo( ClipboardPage aPage, boolean isTemplate, final Properties templateSubstitutions )
              throws InvalidStreamError
      {
         if ( aPage == null )
         {
            throw new InvalidStreamError( "ParInventory", "InstanceInfo(ClipboardPage, boolean, Properties)", "Page is null" );
         }
         
         // pzInsKey and a non-empty class are required; pages without them are rejected with
         // InvalidStreamError.
         ClipboardProperty pageKey = aPage.getIfPresent("pzInsKey");
         if ( pageKey == null )
         {
            throw new InvalidStreamError( "ParInventory", "InstanceInfo(ClipboardPage, boolean, Properties)", "Page does not contain a key" );
         }
         String pageClass = aPage.getClassName();
         if ( (pageClass == null) || (pageClass.length() == 0 ) )
         {
            throw new InvalidStreamError( "ParInventory", "InstanceInfo(ClipboardPage, boolean, Properties)", "Page class is null or empty" );
         }
         
         if ( isTemplate )
         {
            mParams |= IS_TEMPLATE;
         }
         
         mKey = pageKey.getStringValue();
         // The entry name always keeps the raw key, even when the lookup key is rewritten by
         // template substitution below.
         mEntryName = mKey;
         
         if ( isTemplate() && (templateSubstitutions != null) )
         {
            // if the substitutions exist & this has a template object key,
            // create the actual key for the object where the substitutions
            // actually are applied using the supplied Properties object.
            // This will be used for all lookups directly into the inventory.
            mKey = ParUtils.parseSubstitutions( mKey, templateSubstitutions ).toUpperCase();
         }

         mClassName = aPage.getClassName();
         // templates shouldn't have pxUpdateDateTime, but we will be safe & assume they might
         if ( !isTemplate() )
         {
            final ClipboardProperty dateProp = aPage.getIfPresent( "pxUpdateDateTime" );
            if (( null == dateProp ) || dateProp.getStringValue().equals( "" ))
            {
               // A missing or empty pxUpdateDateTime gives the epoch, Date(0).
               mDateTime = new Date( 0 );
            }
            else
            {
               PRDateTimeUtils dtu = (PRDateTimeUtils)PRDateTimeUtils.getInstance();
               mDateTime = dtu.getDate( dateProp.getStringValue() );
            }
            
            // Repeats the epoch fallback for a missing or empty date after parsing, so that case
            // never keeps the parsed value.
            if (( null == dateProp ) || dateProp.getStringValue().equals( "" ))
               mDateTime = new Date( 0 );
         }
         else
         {
            mDateTime = new Date( 0 );
         }
            
         ClassDefinitionImpl classDef = ClassDefinitionImpl.getClass(mClassName);
         ClipboardProperty rsProp = aPage.getIfPresent("pyRuleSet");

         // An instance counts as a rule if its class is defined as a rule or the page has
         // pyRuleSet at all, even for a non-rule class.
         if ( (classDef != null && classDef.isRule()) || rsProp != null )
         {
            mParams |= IS_RULE;
            if ( rsProp == null )
            {
               // A rule class without pyRuleSet keeps the empty ruleset and skips the version,
               // Final and property-parameter checks.
               return;
            }
            mRuleSet = rsProp.getStringValue();
            
            ClipboardProperty aProp = aPage.getIfPresent( "pyRuleSetVersion" );
            if ((aProp != null) && (aProp.getStringValue().length() != 0) )
            {
               // Stored as "name:version"; getRuleSetName() and getRuleSetVersion() split on the
               // first colon.
               mRuleSet = mRuleSet + ":" + aProp.getStringValue();
            }
            // check for Final State
            aProp = aPage.getIfPresent( "pyRuleAvailable" );
            if ( aProp != null )
            {
               final String propStr = aProp.getStringValue();
               // Only the exact, case-sensitive value "Final" sets the final flag.
               if (( propStr != null) && (propStr.equals( "Final" )) )
               {
                  mParams |= IS_FINALRULE;
               }
            }
            
            // check for Property Parameters
            if ( mClassName.equals("Rule-Obj-Property") )
            {
               ClipboardPage propPage = ClipboardPageFactory.acquire();
               propPage.putString("pxObjClass","Rule-Obj-Property");
               // Only pyClassName and pyPropertyName are kept, serialized as XML so the entry can
               // be serialized; getPropertyParameters() rebuilds a page from it.
               propPage.put( aPage.getProperty("pyClassName") );
               propPage.put( aPage.getProperty("pyPropertyName") );
               mPropertyParams = propPage.getXML();
               propPage = null;
            }
         }
      }

      public InstanceInfo( ClipboardPage page) throws InvalidStreamError
      {
         this( page, false, null );
      }
      

      /**
       * Flags come straight from the caller's parameters bit mask, which uses the same bit values
       * as IS_TEMPLATE, IS_RULE and IS_FINALRULE; the save mode stays at insert.
       */
      public InstanceInfo( String key, String className, long date, String ruleSet, int parameters, Properties templateSubstitutions )
      {
         mKey = key;
         mClassName = className;
         mDateTime = new Date( date );
         mRuleSet = ruleSet;
         mParams = parameters;

         mEntryName = mKey;
         if ( isTemplate() && (templateSubstitutions != null) )
         {
            // if the substitutions exist & this has a template object key,
            // create the actual key for the object where the substitutions
            // actually are applied using the supplied Properties object.
            // This will be used for all lookups directly into the inventory.
            mKey = ParUtils.parseSubstitutions( mKey, templateSubstitutions ).toUpperCase();
         }
      }

      /**
       * Format: eight flag letters or "-" in legend order, then key, class, ruleset and an
       * optional override note; e.g. "I---R-Z-: KEY Rule-X MyRS:01-01-01 ".
       */
      public String status()
      {
         String infoLine = ((isInsert()) ? "I" : "-");
         infoLine += ((isUpdate()) ? "U" : "-");
         infoLine += ((isDelete()) ? "D" : "-");
         infoLine += ((isInDbNoAction()) ? "N" : "-");
         infoLine += ((isTemplate()) ? "T" : "-");
         infoLine += ((isRule()) ? "R" : "-");
         infoLine += ((isRuleResolved()) ? "Z" : "-");
         infoLine += ((isFinalRule()) ? "F" : "-");

         infoLine += ": " + getKey();
         infoLine += " " + getClassName();
         infoLine += " " + getRuleSet();
         infoLine += " " + ((hasOverride()) ? "(Override In: "+getOverrideRuleSet()+")" : "");

         return infoLine;
      }

      public String getKey()
      {
         return mKey;
      }

      public String getEntryName()
      {
        return mEntryName;
      }

      public String getClassName()
      {
         return mClassName;
      }

      public Date getDateTime()
      {
         return mDateTime;
      }

      public String getRuleSet()
      {
         return mRuleSet;
      }

      public ClipboardPage getPropertyParameters() throws InvalidStreamError
      {
         if ( mPropertyParams != null )
         {
            // Each call returns a new page parsed from the stored XML, so changes to it do not
            // affect this entry.
            ClipboardPageAPI propPage = (ClipboardPageAPI)ClipboardPageFactory.acquire();
            propPage.adoptXMLForm( mPropertyParams, true );
            return propPage;
         }
         return null;
      }
      
      public String getRuleSetName()
      {
         // With no colon the whole ruleset string is the name and the version is empty.
         final int split = getRuleSet().indexOf( ":" );
         if ( -1 == split )
            return getRuleSet();
         return getRuleSet().substring( 0, split );
      }
      
      public String getRuleSetVersion()
      {
         final int split = getRuleSet().indexOf( ":" );
         if ( -1 == split )
            return "";
         return getRuleSet().substring( split+1, getRuleSet().length() );
      }
      
      public String getParams()
      {
         // Flags are printed in octal; see the bit values above.
         return Integer.toString( mParams, 8 );
      }

      public boolean isTemplate()
      {
         return ((IS_TEMPLATE & mParams) != 0);
      }

      public boolean isRule()
      {
         return ((IS_RULE & mParams) != 0);
      }

      public boolean isFinalRule()
      {
         return ((IS_FINALRULE & mParams) != 0);
      }

        public boolean isRuleResolved()
        {
           // Non-rules and these rule classes are never resolved; they are left out of
           // getRuleSetVersionsContained().
           if ( isRule() )
           {
              if ( getClassName().equalsIgnoreCase( "Rule-Access-Role-Obj" ) )
              {
                 return false;
              }
              if ( getClassName().equalsIgnoreCase( "Rule-Access-Deny-Obj" ) )
              {
                 return false;
              }
              if ( getClassName().equalsIgnoreCase( "Rule-Application" ) )
              {
                 return false;
              }
              if ( getClassName().equalsIgnoreCase( "Rule-Connect-BPEL" ) )
              {
                 return false;
              }
              if ( getClassName().equalsIgnoreCase( "Rule-Method" ) )
              {
                 return false;
              }
              if ( getClassName().equalsIgnoreCase( "Rule-Obj-Class" ) )
              {
                 return false;
              }
              if ( getClassName().equalsIgnoreCase( "Rule-Service-BPEL" ) )
              {
                 return false;
              }
              if ( getClassName().equalsIgnoreCase( "Rule-RuleSet-Name" ) )
              {
                 return false;
              }
              if ( getClassName().equalsIgnoreCase( "Rule-RuleSet-Version" ) )
              {
                 return false;
              }
              if ( getClassName().equalsIgnoreCase( "Rule-Utility-Library" ) )
              {
                 return false;
              }
              return true;
           }
           return false;
        }
        
        public boolean isBasePage()
        {
           if ( getClassName().equalsIgnoreCase( "Rule-Obj-Class" ) )
              return true;
           
           // This prefix test is case-sensitive, unlike the Rule-Obj-Class test above.
           if ( getClassName().startsWith("Data-Admin-DB") )
              return true;
           
           return false;
        }


       // sets what should be done with this instance when it is saved
       public void setSaveMode( final int action )
       {
          mSaveMode = action;
       }

       public int getSaveMode()
       {
          return mSaveMode;
       }
       
       /**
        * Mode 4 (in database, no action) shows as 'X' here but as 'N' in status(); mode 0 shows as
        * 'N' here.
        */
       public char getSaveModeChar()
       {
          switch ( mSaveMode )
          {
         case 0:
            return 'N';
         case 1:
            return 'I';
         case 2:
            return 'U';
         case 3:
            return 'D';
         case 4:
            return 'X';
         default:
            return '?';
          }
       }
       
       public String getEmbeddedJarName()
       {
         return mEmbeddedJarName;
       }

       public boolean isInsert()
       {
          return ( mSaveMode == 1 ); 
       }

       public boolean isUpdate()
       {
          return ( mSaveMode == 2 ); 
       }

       public boolean isDelete()
       {
          return ( mSaveMode == 3 ); 
       }

       public boolean isNoChange()
       {
          return ( mSaveMode == 0 ); 
       }

       public boolean isInDbNoAction()
       {
          return ( mSaveMode == 4 ); 
       }

       public boolean hasOverride()
       {
          return mHasOverride;
       }
       
       /**
        * Once set, the override flag cannot be cleared through this class.
        */
       public void setOverride( final String overrideRuleSet )
       {
          mHasOverride = true;
          mOverrideRuleSet = overrideRuleSet;
       }
       
       public String getOverrideRuleSet()
       {
          return mOverrideRuleSet;
       }

     }

   /***********************************************************************************************************
    ****  DbUtilComparator - orders keys so classes, database tables and properties come before other rules.
    **/
    static class DbUtilComparator implements Comparator, Serializable
    {
      private static final long serialVersionUID = -6041248269054532810L;

      public int compare( Object element1, Object element2 )
       {
          String key_1 = (String)element1;
          String key_2 = (String)element2;
          // Ranking uses the lowercased key, so the class prefix at the front of the key decides
          // the group regardless of case; the key must begin with its class name for the ranking
          // to mean anything.
          int pageClassValue_1 = getValue( key_1.toLowerCase() );
          int pageClassValue_2 = getValue( key_2.toLowerCase() );

          if ( pageClassValue_1 < pageClassValue_2 )
          {
             return -1;
          }
          else if ( pageClassValue_1 > pageClassValue_2 )
          {
                return 1;
          }
          // Ties within a rank fall back to case-sensitive natural order, so two keys differing
          // only in case are distinct entries; e.g. "RULE-OBJ-CLASS A" and "Rule-Obj-Class A" both
          // rank 1 and are kept apart.
          return key_1.compareTo( key_2 );
       }


       private int getValue( String pageClass )
       {
          // Order of these tests matters: "rule-obj-class" and "rule-obj-property" must be tested
          // before the general "rule-" prefix, or they would fall into rank 4.
          if ( pageClass.startsWith( "rule-obj-class" ) )
          {
             return 1;
          }
          else if ( pageClass.startsWith( "data-admin-db-" ) )
          {
             return 2;
          }
          else if ( pageClass.startsWith( "rule-obj-property" ) )
          {
             return 3;
          }
          else if ( pageClass.startsWith( "rule-" ) )
          {
             return 4;
          }
          // Anything not starting with "rule-" (data instances other than data-admin-db-) ranks
          // last, so it is loaded after every rule.
          return 5;
       }
    }


   /***********************************************************************************************************
    ****  RulesMoveComparator - orders keys so ruleset names, versions, classes and properties come first.
    **/
    static class RulesMoveComparator implements Comparator, Serializable
    {
      private static final long serialVersionUID = -6382367493854730686L;

      public int compare( Object element1, Object element2 )
       {
          String key_1 = (String)element1;
          String key_2 = (String)element2;
          int pageClassValue_1 = getValue( key_1.toLowerCase() );
          int pageClassValue_2 = getValue( key_2.toLowerCase() );

          if ( pageClassValue_1 < pageClassValue_2 )
          {
             return -1;
          }
          else if ( pageClassValue_1 > pageClassValue_2 )
          {
                return 1;
          }
          // Equal ranks fall back to case-sensitive key order, so keys differing only in case are
          // kept as separate entries.
          return key_1.compareTo( key_2 );
       }


       private int getValue( String pageClass )
       {
          // "rule-ruleset-name" must be tested before "rule-ruleset-version"; the two prefixes
          // share no overlap, but both must precede the obj-class and obj-property tests to put
          // ruleset records first.
          if ( pageClass.startsWith( "rule-ruleset-name" ) )
          {
             return 1;
          }
          else if ( pageClass.startsWith( "rule-ruleset-version" ) )
          {
             return 2;
          }
          else if ( pageClass.startsWith( "rule-obj-class" ) )
          {
             return 3;
          }
          else if ( pageClass.startsWith( "rule-obj-property" ) )
          {
             return 4;
          }
          else if ( pageClass.startsWith( "rule-edit-validate" ) )
          {
             return 5;
          }
          // All other keys, rule or not, share rank 6 and are ordered only by the case-sensitive
          // key comparison.
          return 6;
       }
    }


}
