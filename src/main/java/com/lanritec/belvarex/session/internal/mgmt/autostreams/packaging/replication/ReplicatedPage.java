/*
 * Keeps a list data page's pxResults rows in a form that can be handed to offline clients either
 * whole or as a delta. initialize reads the rows and key properties, each update shifts the
 * current rows and timestamp into the previous slot before reading the new ones, and getData
 * chooses between nothing new, a delta against the previous refresh, or all rows based on the
 * refresh id the client sends. Only one earlier refresh is kept, so a client two refreshes behind
 * gets a full set. Rows are JSON-parsed maps keyed by their key property values.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.replication;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtils;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtilsProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication.IReplicatedPage;
import com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication.IReplicatedPageData;

import org.json.simple.JSONValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A list data page replicated to offline clients of one requestor. Its rows (pxResults) are kept
 * by their key properties; at each refresh the rows of the refresh before are kept as well, so a
 * client that holds that refresh (its negotiated id) gets only the rows added or changed and the
 * keys removed, a client that holds the current one gets nothing new, and any other client gets
 * all rows. For the assignment list only assignments of offline-enabled case types are handed out.
 */
public class ReplicatedPage implements IReplicatedPage
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final String PX_RESULTS = "pxResults";

  private final IOfflineUtilsProvider offlineUtilsProvider;
  /**
   * Name of the page last initialized, used only to decide whether the assignment-list filter
   * applies.
   */
  private String pageName;
  private List<String> keys = Collections.emptyList();
  /**
   * Null means not initialized; initialize sets it, clear resets it, and update and getData throw
   * while it is null.
   */
  private Map<String, Map<String, Object>> rows;
  /**
   * The rows of the refresh before the current one; empty until the first update.
   */
  private Map<String, Map<String, Object>> previousRows = Collections.emptyMap();
  private long refreshTimestamp;
  /**
   * Zero means there is no previous refresh to compute a delta against.
   */
  private long previousRefreshTimestamp;

  public ReplicatedPage(IOfflineUtilsProvider offlineUtilsProvider)
  {
    this.offlineUtilsProvider = offlineUtilsProvider;
  }

  @Override
  public boolean isInitialized()
  {
    return rows != null;
  }

  @Override
  public DeclarativePageConstantsAPI.Scope getScope()
  {
    return DeclarativePageConstantsAPI.Scope.requestor;
  }

  @Override
  public long getRefreshTimestamp()
  {
    return refreshTimestamp;
  }

  @Override
  public long getPreviousRefreshTimestamp()
  {
    return previousRefreshTimestamp;
  }

  @Override
  public void initialize(ClipboardPage pageWithData, long refreshTimestamp, List<String> keys)
  {
    this.pageName = pageWithData.getName();
    // The keys are copied, so later changes to the caller's list do not change how rows are keyed.
    this.keys = new ArrayList<>(keys);
    this.rows = readRows(pageWithData);
    // Reinitializing drops any earlier refresh, so the next getData can only answer with nothing
    // new or a full set.
    this.previousRows = Collections.emptyMap();
    this.previousRefreshTimestamp = 0L;
    this.refreshTimestamp = refreshTimestamp;
  }

  @Override
  public void clear()
  {
    // pageName and keys are left as they were; only the row data and timestamps are reset.
    rows = null;
    previousRows = Collections.emptyMap();
    refreshTimestamp = 0L;
    previousRefreshTimestamp = 0L;
  }

  /**
   * Takes a new refresh of the page; the current rows become the previous ones.
   */
  @Override
  public void update(ClipboardPage pageWithData, long refreshTimestamp)
  {
    if (!isInitialized())
    {
      throw new IllegalStateException("Replicated page is not initialized");
    }
    // The old rows must be saved before readRows replaces them; e.g. initialized at T1 and updated
    // at T2, previous becomes T1, so a client at T1 gets a delta and a client at anything else but
    // T2 gets all rows.
    previousRows = rows;
    previousRefreshTimestamp = this.refreshTimestamp;
    rows = readRows(pageWithData);
    this.refreshTimestamp = refreshTimestamp;
  }

  @Override
  public IReplicatedPageData getData()
  {
    return getData(null, null);
  }

  @Override
  public IReplicatedPageData getData(Long negotiatedId)
  {
    return getData(negotiatedId, null);
  }

  @Override
  public IReplicatedPageData getData(Long negotiatedId, String[] propertyNames)
  {
    if (!isInitialized())
    {
      throw new IllegalStateException("Replicated page is not initialized");
    }
    Map<String, Map<String, Object>> current = visibleRows(rows);
    // The Long is unboxed and compared as a number; a client already at the current refresh gets
    // an empty, non-full result.
    if (negotiatedId != null && negotiatedId == refreshTimestamp)
    {
      return new ReplicatedPageData(refreshTimestamp, false, Collections.<Map<String, Object>>emptyList(), Collections.<String>emptyList());
    }
    // The zero check stops an id of 0 from matching the "no previous refresh" state, which would
    // otherwise send a delta against empty rows instead of a full set.
    if (negotiatedId != null && previousRefreshTimestamp != 0L && negotiatedId == previousRefreshTimestamp)
    {
      Map<String, Map<String, Object>> before = visibleRows(previousRows);
      List<Map<String, Object>> changed = new ArrayList<>();
      for (Map.Entry<String, Map<String, Object>> row : current.entrySet())
      {
        // Rows are compared as whole maps; a key missing before gives null, so new rows count as
        // changed, and a row that is equal in both is left out.
        if (!Objects.equals(before.get(row.getKey()), row.getValue()))
        {
          // Properties are selected after the comparison, so a change in a property not asked for
          // still sends the row.
          changed.add(select(row.getValue(), propertyNames));
        }
      }
      List<String> removed = new ArrayList<>();
      for (String key : before.keySet())
      {
        // Both sides are filtered by the same visibility rule, so a row whose case type is no
        // longer offline-enabled is reported as removed.
        if (!current.containsKey(key))
        {
          removed.add(key);
        }
      }
      return new ReplicatedPageData(refreshTimestamp, false, changed, removed);
    }
    List<Map<String, Object>> all = new ArrayList<>();
    for (Map<String, Object> row : current.values())
    {
      all.add(select(row, propertyNames));
    }
    // A full result lists every visible row and never any removed keys.
    return new ReplicatedPageData(refreshTimestamp, true, all, Collections.<String>emptyList());
  }

  private Map<String, Map<String, Object>> visibleRows(Map<String, Map<String, Object>> source)
  {
    IOfflineUtils offlineUtils = offlineUtilsProvider.provide();
    // Pages other than the assignment list are returned as the same map, unfiltered.
    if (pageName == null || !offlineUtils.isAssignmentList(pageName))
    {
      return source;
    }
    Map<String, Map<String, Object>> visible = new LinkedHashMap<>();
    for (Map.Entry<String, Map<String, Object>> row : source.entrySet())
    {
      Object workClass = row.getValue().get("pxRefObjectClass");
      // Rows without a pxRefObjectClass value are dropped from the assignment list.
      if (workClass != null && offlineUtils.isOfflineEnabled(workClass.toString()))
      {
        visible.put(row.getKey(), row.getValue());
      }
    }
    return visible;
  }

  private static Map<String, Object> select(Map<String, Object> row, String[] propertyNames)
  {
    if (propertyNames == null)
    {
      // With no property names the row map itself is returned, not a copy.
      return row;
    }
    Map<String, Object> selected = new LinkedHashMap<>();
    for (String name : propertyNames)
    {
      // Names the row lacks are left out rather than added as null.
      if (row.containsKey(name))
      {
        selected.put(name, row.get(name));
      }
    }
    return selected;
  }

  /**
   * The rows of the page by key: the values of the key properties joined with "!", or the row's
   * position when the page has no keys.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Map<String, Object>> readRows(ClipboardPage pageWithData)
  {
    Map<String, Map<String, Object>> read = new LinkedHashMap<>();
    ClipboardProperty results = pageWithData.getIfPresent(PX_RESULTS);
    if (results == null)
    {
      return read;
    }
    // Positions start at 1, so a keyless page gives keys "1", "2", "3" in row order.
    int position = 0;
    for (Iterator it = results.iterator(); it.hasNext();)
    {
      position++;
      ClipboardPage rowPage = ((ClipboardProperty) it.next()).getPageValue();
      // Each row is stored as its parsed JSON map, which makes later comparisons value by value.
      Map<String, Object> row = (Map<String, Object>) JSONValue.parse(rowPage.getJSON(false));
      StringBuilder key = new StringBuilder();
      for (String keyName : keys)
      {
        if (key.length() > 0)
        {
          key.append('!');
        }
        key.append(rowPage.getStringIfPresent(keyName));
      }
      // Keys [pyID, pyLabel] with values "A1" and "X" give "A1!X"; when two rows share a key the
      // later row replaces the earlier while the map keeps the first position.
      read.put(keys.isEmpty() ? String.valueOf(position) : key.toString(), row);
    }
    return read;
  }
}
