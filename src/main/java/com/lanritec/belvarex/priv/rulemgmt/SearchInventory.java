/*
 * Extends Inventory with searching, selecting, refactoring and replacing over the inventory's
 * instances, and nests a filter interface that narrows those operations. Results come out as a
 * clipboard page, a string, a count or an iterator, each taking a SearchInventoryFilter. The
 * filter's pass method receives an instance, a PropertyInfo and a FindInfo, and its setters fix
 * depth, flags, statuses and reference lists.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public abstract interface SearchInventory
  extends Inventory
{
  public static final String VERSION = ModuleVersion.register("$Id: SearchInventory.java 28678 2012-06-04 11:27:29Z ChrisTaylor $");
  /**
   * Each status is a power of 16, one bit in its own hex digit, so statuses can be OR-ed into one
   * int mask without overlap.
   */
  public static final int STATUS_UNKNOWN = 1;
  public static final int STATUS_GOOD = 16;
  public static final int STATUS_INVALID = 256;
  public static final int STATUS_FAIL = 4096;
  public static final int STATUS_SKIPPED = 65536;
  
  /**
   * Redeclares Inventory's get; InventoryInstance resolves to the member type inherited from
   * Inventory.
   */
  @Override
  public abstract InventoryInstance get(String key);
  
  public abstract ClipboardPage getAsResultsPage(boolean flag);
  
  public abstract ClipboardPage getAsResultsPage(boolean flag, SearchInventoryFilter filter);
  
  public abstract String getAsASV(SearchInventoryFilter filter)
    throws IOException;
  
  public abstract int getFindCount(SearchInventoryFilter filter);
  
  /**
   * Returns a raw Iterator, so elements need casting.
   */
  public abstract Iterator getPageIterator(boolean flag, SearchInventoryFilter filter);
  
  public abstract int getPagesScannedCount();
  
  public abstract int getPropertiesScannedCount();
  
  public abstract TreeSet getConcreteWorkClasses();
  
  public abstract void copy(Database database);
  
  public abstract void refactor(Database database, boolean flag);
  
  public abstract void refactor(Database database, PegaArchive archive);
  
  public abstract boolean searchPageForString(ClipboardPage page, String text)
    throws InvalidStreamError;
  
  public abstract boolean searchPageForStringList(ClipboardPage page, ArrayList texts, boolean flag)
    throws InvalidStreamError;
  
  /**
   * The key-based form returns a boolean, while the filter-based overload returns an int.
   */
  public abstract boolean setIsSelected(String first, String second, String third, boolean selected);
  
  public abstract int setIsSelected(boolean selected, SearchInventoryFilter filter);
  
  public abstract boolean searchAndReplace(ClipboardPage page, String searchText, String replaceText)
    throws InvalidStreamError;
  
  public abstract boolean searchAndReplaceList(ClipboardPage page, ArrayList searchTexts, ArrayList replaceTexts, boolean flag)
    throws InvalidStreamError;
  
  /**
   * A member interface of an interface is implicitly static.
   */
  public static abstract interface SearchInventoryFilter
  {
    /**
     * The DEPTH_ values are the ordinals 1 to 3 passed to setDepth, not bit flags.
     */
    public static final int DEPTH_FINDS = 1;
    public static final int DEPTH_PROPS = 2;
    public static final int DEPTH_PAGES = 3;
    /**
     * Equals 0x11111111, which sets the bit of every STATUS_ constant (1|16|256|4096|65536) plus
     * three higher hex-digit bits.
     */
    public static final int STATUS_ALL = 286331153;
    public static final int FLAG_NONE = 0;
    /**
     * Also 0x11111111, covering the seven FLAG_ bits from 0x1 to 0x1000000 plus 0x10000000, while
     * FLAG_NONE clears them all.
     */
    public static final int FLAG_ALL = 286331153;
    public static final int FLAG_KEYPART = 1;
    public static final int FLAG_SELECTED = 16;
    public static final int FLAG_EXACTMATCH = 256;
    public static final int FLAG_STARTSWITH = 4096;
    public static final int FLAG_BOUNDEDFORCLASS = 65536;
    public static final int FLAG_NEWKEY = 1048576;
    public static final int FLAG_OLDKEY = 16777216;
    
    /**
     * An instance of SearchInventory.InventoryInstance is the same inherited
     * Inventory.InventoryInstance type that get returns.
     */
    public abstract boolean pass(SearchInventory.InventoryInstance instance, PropertyInfo propertyInfo, FindInfo findInfo);
    
    public abstract void reset();
    
    public abstract int getDepth();
    
    public abstract void setInvert(boolean invert);
    
    public abstract void setDepth(int depth);
    
    public abstract void setFlags(int flags);
    
    public abstract void setStatuses(int statuses);
    
    public abstract void setIsSelected(boolean selected);
    
    public abstract void setIsExactMatch(boolean exactMatch);
    
    public abstract void setIsBounded(boolean bounded);
    
    public abstract void setIsKeyPart(boolean keyPart);
    
    public abstract void setIsNewKey(boolean newKey);
    
    /**
     * Takes raw ArrayLists, so their element types are not checked.
     */
    public abstract void setIncludeReferences(ArrayList references);
    
    public abstract void setExcludeReferences(ArrayList references);
  }
}
