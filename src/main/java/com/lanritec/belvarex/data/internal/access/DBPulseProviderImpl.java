/*
 * Adapts a DatabaseImpl to IPulseProvider so that pulse messages travel through the database.
 * broadcastMessages writes each outgoing message into the database's updates cache.
 * receiveMessages runs performSystemPulse and turns each returned ClipboardPage into a
 * PRPulseMessage. processMessages does nothing, and database errors in either direction are
 * printed rather than rethrown.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.IPulseProvider;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NotSupportedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DBPulseProviderImpl implements IPulseProvider
{
    /** the version. */
    private static final String VERSION = ModuleVersion.register("$Id: DBPulseProviderImpl.java 136454 2015-05-15 16:04:59Z builduser $");

    private DatabaseImpl mDB;

    /**
     * A null argument is rejected here; any Database that is not a DatabaseImpl fails with
     * ClassCastException at the cast below.
     */
    public DBPulseProviderImpl(Database database)
    {
        if (database == null)
        {
            throw new IllegalArgumentException("database cannot be null");
        }

        mDB = (DatabaseImpl) database;
    }

    @Override
    public void processMessages()
    {
    }

    @Override
    public void broadcastMessages(List<PRPulseMessage> oMessages)
    {
        // A null or empty list does nothing. A message whose cache update throws is printed, and
        // the loop goes on with the next message.
        if (oMessages != null && !oMessages.isEmpty())
        {
            for (PRPulseMessage msg : oMessages)
            {
                try
                {
                    mDB.addToUpdatesCache(msg.getPulseType(),
                            msg.getClassName(),
                            msg.getPzInsKey(),
                            msg.getParameters(),
                            msg.isPerformOnThisNode(),
                            msg.isPerformOnAllSystems());
                }
                catch (DatabaseException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public List<PRPulseMessage> receiveMessages()
    {
        List<PRPulseMessage> result = new ArrayList<PRPulseMessage>();
        Hashtable messages = null;
        try
        {
            // If either exception is caught, messages stays null and the method returns the
            // immutable empty list, the same as for an empty pulse. Otherwise the caller gets a
            // modifiable ArrayList.
            messages = mDB.performSystemPulse();
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
        }
        catch (NotSupportedException e)
        {
            e.printStackTrace();
        }

        if (messages == null || messages.size() == 0)
        {
            return Collections.EMPTY_LIST;
        }

        // build a pulse message from each entry
        Iterator iterPulseKeys = messages.keySet().iterator();
        // Keys serve only to fetch the entries, so the result follows the Hashtable's iteration
        // order, which is unspecified.
        while (iterPulseKeys.hasNext())
        {
            ClipboardPage cpEntry = (ClipboardPage) messages.get(iterPulseKeys.next());

            //get the required values from the page
            String className = cpEntry.getString("PZOBJCLASS");
            String insKey = cpEntry.getString("PZKEYSTRING");
            // Node and system are always passed as null in the built messages.
            String nodeName = null;
            String systemName = null;
            // The tenant ID is read with getStringIfPresent, unlike the other properties, which
            // use getString.
            String sTenantID = cpEntry.getStringIfPresent("PZTENANTID");
            String sPulseType = cpEntry.getString("PZCLEARCACHETYPE");
            String sParameters = cpEntry.getString("PZPARAMETERS");
            result.add(new PRPulseMessage(sPulseType, insKey, nodeName, systemName, className, sParameters, sTenantID));
        }
        return result;
    }

}
