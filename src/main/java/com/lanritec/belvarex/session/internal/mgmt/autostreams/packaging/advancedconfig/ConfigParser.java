/*
 * Every list getter reduces to rows(listName), which subclasses override, so only the source of
 * the text differs while row parsing stays here. The two constructor flags govern the delta-sync
 * black list: a forced full sync never reads it, and it counts as available only on a delta sync.
 * Data page white-list rows are parsed twice: once into DataPageConfig entries, and once into
 * LargeDataPageDefinition entries for the rows marked LDP. Nothing is cached, so each getter call
 * reads its list afresh.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.advancedconfig;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.packaging.IBaseConfigParser;
import com.lanritec.belvarex.priv.runtime.packaging.IDataPageConfig;
import com.lanritec.belvarex.priv.runtime.packaging.ILargeDataPageDefinition;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.LargeDataPageDefinition;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.PackageRuntime;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The offline configuration of an application without a custom template or channel: each list is
 * an HTML rule of @baseclass whose lines are the rows ("Class!Name" for rules, a data page name,
 * "D_Page!LDP" for a large data page, "D_Page!LDP!index1,index2" with the properties it is indexed
 * by). Subclasses read the same rows from elsewhere.
 */
public class ConfigParser implements IBaseConfigParser
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  protected static final LogHelper oLog = new LogHelper(ConfigParser.class);

  /**
   * These names serve as HTML rule stream names here, and as configuration page property names in
   * AdvancedConfigParser.
   */
  protected static final String LOCALES = "pyOfflineLocaleWhiteList";
  protected static final String FONTS = "pyOfflineFonts";
  protected static final String IMAGES = "pyOfflineImages";
  protected static final String DATAPAGE_WHITELIST = "pyOfflineDataPageWhiteList";
  protected static final String DATAPAGE_BLACKLIST = "pyOfflineDataPageBlackList";
  protected static final String DATAPAGE_DELTA_BLACKLIST = "pyOfflineDataPageDeltaSyncBlackList";
  protected static final String FIELDVALUE_WHITELIST = "pyOfflineFieldValueWhiteList";
  protected static final String DECISIONTREE_WHITELIST = "pyOfflineDecisionTreeWhiteList";
  protected static final String DECISIONTABLE_WHITELIST = "pyOfflineDecisionTableWhiteList";
  protected static final String VALIDATE_WHITELIST = "pyOfflineValidateWhiteList";
  protected static final String WHEN_WHITELIST = "pyOfflineWhenWhiteList";
  protected static final String DATATRANSFORM_WHITELIST = "pyOfflineDataTransformWhiteList";
  private static final String LDP_MARK = "LDP";

  protected final PegaAPI tools;
  /**
   * isForcedFullSync only empties getDataPageBlackListDeltaSync, and isDeltaSync only gates
   * isDeltaSyncBlackListAvailable.
   */
  private final boolean isForcedFullSync;
  private final boolean isDeltaSync;

  public ConfigParser(PegaAPI tools, boolean isForcedFullSync, boolean isDeltaSync)
  {
    this.tools = tools;
    this.isForcedFullSync = isForcedFullSync;
    this.isDeltaSync = isDeltaSync;
  }

  /**
   * The rows of one list, blank rows dropped and the rest trimmed.
   */
  protected String[] rows(String listName)
  {
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Obj-HTML");
    keys.putString("pyClassName", "@baseclass");
    keys.putString("pyStreamName", listName);
    // getStream is given a primary page; without one on the thread, a temporary @baseclass page is
    // created and removed from the clipboard once the stream is read.
    ClipboardPage primary = tools.getPrimaryPage();
    boolean temporary = primary == null;
    if (temporary)
    {
      primary = tools.createPage("@baseclass", "");
    }
    String stream = tools.getStream(keys, primary);
    if (temporary)
    {
      primary.removeFromClipboard();
    }
    if (stream == null)
    {
      // A list with no rule stream yields no rows.
      return new String[0];
    }
    return PackageRuntime.htmlRuleRowStream(stream.split("\\r?\\n")).toArray(String[]::new);
  }

  private Set<String> rowSet(String listName)
  {
    // Keeps the first occurrence of each row in list order and drops repeats.
    Set<String> set = new LinkedHashSet<>();
    for (String row : rows(listName))
    {
      set.add(row);
    }
    return set;
  }

  @Override
  public String[] getLocaleWhitelist()
  {
    return rows(LOCALES);
  }

  @Override
  public String[] getFonts()
  {
    return rows(FONTS);
  }

  @Override
  public String[] getImages()
  {
    return rows(IMAGES);
  }

  /**
   * Used only by a delta sync; a forced full sync has none.
   */
  @Override
  public Set<String> getDataPageBlackListDeltaSync()
  {
    // A forced full sync gets a new empty set without reading the rule.
    return isForcedFullSync ? new LinkedHashSet<>() : rowSet(DATAPAGE_DELTA_BLACKLIST);
  }

  @Override
  public String[] getFieldValueWhiteList()
  {
    return rows(FIELDVALUE_WHITELIST);
  }

  @Override
  public String[] getDecisionTreeWhiteList()
  {
    return rows(DECISIONTREE_WHITELIST);
  }

  @Override
  public Set<IDataPageConfig> getDataPageWhiteList()
  {
    Set<IDataPageConfig> set = new LinkedHashSet<>();
    for (String row : rows(DATAPAGE_WHITELIST))
    {
      String[] parts = row.split(PackageRuntime.EXCLAMATION);
      // Only the second part decides largeness, compared case-insensitively: "D_Orders" gives
      // (D_Orders, false), and "D_Orders!ldp!id" gives (D_Orders, true). Because equality includes
      // the flag, both rows survive in the set.
      set.add(new DataPageConfig(parts[0].trim(), parts.length > 1 && LDP_MARK.equalsIgnoreCase(parts[1].trim())));
    }
    return set;
  }

  /**
   * The large pages of the data page white list, with the properties they are indexed by.
   */
  @Override
  public Set<ILargeDataPageDefinition> getWhiteListLargeDataPages()
  {
    Set<ILargeDataPageDefinition> set = new LinkedHashSet<>();
    for (String row : rows(DATAPAGE_WHITELIST))
    {
      String[] parts = row.split(PackageRuntime.EXCLAMATION);
      if (parts.length > 1 && LDP_MARK.equalsIgnoreCase(parts[1].trim()))
      {
        // The third part is the index list, kept as one trimmed string: "D_Orders!LDP!id,date"
        // gives name D_Orders with indices "id,date". A second LDP row for D_Orders with other
        // indices equals the first by name and is dropped.
        set.add(new LargeDataPageDefinition(parts[0].trim(), parts.length > 2 ? parts[2].trim() : ""));
      }
    }
    return set;
  }

  @Override
  public String[] getValidateRuleWhiteList()
  {
    return rows(VALIDATE_WHITELIST);
  }

  @Override
  public String[] getWhenRuleWhiteList()
  {
    return rows(WHEN_WHITELIST);
  }

  @Override
  public String[] getDecisionTablesWhiteList()
  {
    return rows(DECISIONTABLE_WHITELIST);
  }

  @Override
  public String[] getDataTransformWhiteList()
  {
    return rows(DATATRANSFORM_WHITELIST);
  }

  @Override
  public Set<String> getDataPageBlackListFullSync()
  {
    return rowSet(DATAPAGE_BLACKLIST);
  }

  @Override
  public boolean isDeltaSyncBlackListAvailable()
  {
    // False on a full sync whatever the list holds; on a delta sync, true only when the list has
    // at least one row, which means reading the whole list.
    return isDeltaSync && rows(DATAPAGE_DELTA_BLACKLIST).length > 0;
  }

  @Override
  public boolean isAdvancedConfig()
  {
    return false;
  }

  /**
   * A white-listed data page and whether it is large.
   */
  protected static class DataPageConfig implements IDataPageConfig
  {
    private final String name;
    private final boolean ldp;

    protected DataPageConfig(String name, boolean ldp)
    {
      this.name = name;
      this.ldp = ldp;
    }

    @Override
    public String getName()
    {
      return name;
    }

    @Override
    public boolean isLDP()
    {
      return ldp;
    }

    @Override
    public boolean equals(Object o)
    {
      // Name and large flag both count, matching hashCode.
      return o instanceof DataPageConfig && Objects.equals(name, ((DataPageConfig) o).name) && ldp == ((DataPageConfig) o).ldp;
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(name, ldp);
    }

    @Override
    public String toString()
    {
      // Prints a large page as name!LDP, the row form it was parsed from, minus any indices.
      return ldp ? name + "!" + LDP_MARK : name;
    }
  }
}
