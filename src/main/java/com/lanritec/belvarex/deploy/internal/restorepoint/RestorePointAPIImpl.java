/*
 * Stores, finds and deletes restore points as Data-RestorePoint instances, and builds the
 * inventory of what changed since one. A new point records the requesting user as creator and is
 * committed at once. Lookup lists every point newest first and matches on name or label, and
 * delete uses the same lookup. toPage and fromPage map a RestorePoint to and from its stored page;
 * the inventory takes each instance's first history snapshot since the point's timestamp.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.inventory.ParInventory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.restorepoint.RestorePointAPI;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.restorepoint.RestorePoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Restore points, stored as Data-RestorePoint instances (name, label, creator and time). The
 * inventory of a restore point lists the instances changed since it, as the history snapshots
 * taken since then record them.
 */
public class RestorePointAPIImpl implements RestorePointAPI
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(RestorePointAPIImpl.class);

    static final String RESTORE_POINT_CLASS = "Data-RestorePoint";

    private Database getDatabase()
    {
        // Fetched on every call instead of being held, so the instance always works on the calling
        // thread's database.
        return ThreadContainer.get().getDatabase();
    }

    @Override
    public RestorePoint addRestorePoint() throws DatabaseException
    {
        // Passes a null name on to addRestorePoint(String).
        return addRestorePoint(null);
    }

    @Override
    public RestorePoint addRestorePoint(String aPointName) throws DatabaseException
    {
        PRThread thread = ThreadContainer.get();
        RestorePoint point = new RestorePoint(aPointName, thread.getRequestorPage().getString("pyUserIdentifier"));
        Database db = thread.getDatabase();
        // Committed right away, so the point stays stored even if later work on the thread is
        // rolled back.
        db.save(toPage(point), false, false);
        db.commit();
        return point;
    }

    @Override
    public RestorePoint getRestorePoint(String aPointName) throws DatabaseException
    {
        // A linear scan in which a match on either the name or the label counts. Because the list
        // is newest first, the newest match is returned.
        for (RestorePoint point : getRestorePoints())
            if (point.getName().equals(aPointName) || point.getLabel().equals(aPointName))
                return point;
        return null;
    }

    /** The restore points, the newest first. */
    @Override
    public List<RestorePoint> getRestorePoints() throws DatabaseException
    {
        ClipboardPage list = ClipboardPageFactory.acquire();
        list.putString("pxObjClass", "Code-Pega-List");
        list.putString("pyObjClass", RESTORE_POINT_CLASS);
        list.putString("pyMaxRecords", "0");
        ClipboardPage orderBy = ClipboardPageFactory.acquire();
        orderBy.putString("pxObjClass", "Embed-OrderBy");
        orderBy.putString("pyColumnName", "pxRestorePointTimeStamp");
        orderBy.putString("pyDirection", "descending");
        // Sorted descending on the timestamp column, so the first element is the most recent
        // point.
        list.getProperty("pyOrderBy").add(orderBy);
        getDatabase().list(list, true);
        List<RestorePoint> points = new ArrayList<RestorePoint>();
        // Without pxResults there are no points, and the empty list is returned.
        ClipboardProperty results = list.getIfPresent("pxResults");
        if (results != null)
        {
            Iterator iter = results.iterator();
            while (iter.hasNext())
                points.add(fromPage(((ClipboardProperty) iter.next()).getPageValue()));
        }
        return points;
    }

    @Override
    public void deleteRestorePoint(String aPointName) throws DatabaseException
    {
        RestorePoint point = getRestorePoint(aPointName);
        if (point == null)
            throw new DatabaseException("No restore point " + aPointName);
        Database db = getDatabase();
        // Deleted through a page rebuilt from the found point, because the lookup returns a
        // RestorePoint, not the stored page.
        db.delete(toPage(point), false);
        db.commit();
    }

    /** The instances changed since the restore point, each as it stood before its first change. */
    @Override
    public Inventory getRestorePointInventory(String aRestorePoint) throws PRException
    {
        RestorePoint point = getRestorePoint(aRestorePoint);
        if (point == null)
            throw new PRException("No restore point " + aRestorePoint);
        ParInventory inventory = new ParInventory(Inventory.MAPORDER_NATURAL);
        // A null filter takes every qualifying record, unlike the rollbacks, which narrow by user
        // or application.
        for (ClipboardPage history : new HistoryRecords(getDatabase()).firstChangesSince(point.getTimestamp(), null))
        {
            ClipboardProperty snapshot = history.getIfPresent("pxRuleData");
            // Only snapshot pages with a non-empty pzInsKey are added. An instance created since
            // the point, whose record has no snapshot, is not listed.
            if (snapshot != null && snapshot.getPageValue() != null && snapshot.getPageValue().getString("pzInsKey").length() > 0)
                inventory.add(snapshot.getPageValue());
        }
        return inventory;
    }

    static ClipboardPage toPage(RestorePoint aPoint)
    {
        ClipboardPage page = ClipboardPageFactory.acquire();
        page.putString("pxObjClass", RESTORE_POINT_CLASS);
        page.putString("pxRestorePointName", aPoint.getName());
        page.putString("pyLabel", aPoint.getLabel());
        page.putString("pxCreateOperator", aPoint.getCreateOperator());
        page.getProperty("pxRestorePointTimeStamp").setValue(aPoint.getTimestamp());
        return page;
    }

    static RestorePoint fromPage(ClipboardPage aPage)
    {
        RestorePoint point = new RestorePoint(aPage.getString("pyLabel"), aPage.getString("pxCreateOperator"),
                aPage.getDate("pxRestorePointTimeStamp"));
        // The stored name is set after construction, so a point read back keeps the name it was
        // saved with.
        point.setName(aPage.getString("pxRestorePointName"));
        return point;
    }
}
