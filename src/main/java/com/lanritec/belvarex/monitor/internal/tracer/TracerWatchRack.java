package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * TracerWatchRack holds the tracer's watches on clipboard properties and parameters, keyed by watch key.
 * 
 * <p/>
 * A watch names a page and a property. The page may be a clipboard page, or "parameter"/"param" for the current
 * parameter page; the property may be "$MSGCOUNT" to watch the page's message count. After an event has run, the
 * watched values are compared with the current clipboard to find the modified ones.
 * <p/>
 */
public class TracerWatchRack {
    public final static String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
    public final static String VERSION = ModuleVersion.register("$Id: TracerWatchRack.java,v 1.8 2006/04/26 21:10:37 devuser Exp $");

    private final static String MSGCOUNT = "$MSGCOUNT"; // page message count

    private final static LogHelper oLog = new LogHelper(TracerWatchRack.class);

    private HashMap theRack = new HashMap();

    /**
     * Returns a string containing the keys of all stored TraceWatches, each enclosed in brackets.
     * 
     * @return String bracketed watch keys
     */

    public synchronized String watchKeys() {
        // The buffer comes from a shared factory and is released after copying, so it must not be
        // used after the release below.
        StringBuffer keys = StringBufferFactory.acquire(256);
        Iterator it = theRack.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            keys.append("[").append((String) entry.getKey()).append("]");
        }

        // Copies the contents out before the buffer goes back to the factory; with no watches the
        // result is an empty string.
        String value = keys.substring(0, keys.length());
        StringBufferFactory.release(keys);

        return value;
    }

    /**
     * Add watch, unless a watch with the same key already exists.
     * 
     * @param aWatch TraceWatch
     */
    public synchronized void addWatch(TraceWatch aWatch) {
        String key = aWatch.getKey();
        // The first watch added under a key wins; a later watch with the same key is dropped, not
        // replaced.
        if (theRack.containsKey(key) == false) {
            theRack.put(key, aWatch);
        } else {
            if (oLog.isDebugEnabled()) {
                oLog.debug("watch already exists [" + key + "]");
            }
        }
    }

    public synchronized void addWatches(Collection<TraceWatch> aWatches) {
        for (TraceWatch watch : aWatches) {
            addWatch(watch);
        }
    }

    /**
     * Remove the TraceWatch stored under the given key.
     * 
     * @param key String
     * @return TraceWatch the removed watch, or null if there was none
     */
    public synchronized TraceWatch removeWatch(String key) {
        // A key with no watch leaves the rack unchanged.
        return (TraceWatch) theRack.remove(key);
    }

    /**
     * Compare watch values with current clipboard.
     * 
     * @param aExec
     * @return Vector Modified watches
     */
    public synchronized Vector checkStateChanges(IExecutable aExec) {
        // Watches are checked in hash order, so the returned order is not the order in which they
        // were added.
        Vector watchList = new Vector();
        Iterator it = theRack.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();

            TraceWatch watch = (TraceWatch) me.getValue();
            String pName = watch.getPageName();
            String propName = watch.getProperyName();

            // Either spelling, in any case, means the current parameter page rather than a
            // clipboard page.
            if (pName.equalsIgnoreCase("parameter") || pName.equalsIgnoreCase("param")) {
                StringMap paramMap = aExec.getStackFrame().getParameterPage();
                Object value = paramMap.get(propName);
                // A parameter that is missing or not a String is never reported, whatever its old
                // value.
                if (value instanceof String) {
                    String newValue = (String) value;
                    if (watch.isModified(newValue)) {
                        watchList.add(watch);
                    }
                }
            } else {
                ClipboardPage page = aExec.findPage(pName);
                // A page that cannot be found is skipped, so its watches are not reported while it
                // is absent.
                if (page != null) {
                    // The match on the message count name is case sensitive, unlike the page name
                    // match above.
                    if (propName.equals(MSGCOUNT)) {
                        int msgcount = page.getMessageCountAll();
                        if (watch.isModified(msgcount)) {
                            watchList.add(watch);
                        }
                    } else {
                        ClipboardProperty prop = page.getProperty(propName);
                        if (prop != null) {
                            try {
                                String newValue = prop.getStringValue();
                                if (watch.isModified(newValue)) {
                                    watchList.add(watch);
                                }
                            } catch (WrongModeException e) {
                                oLog.debug("ignoring wrong mode on watch property", e);
                            }
                        }
                    }
                }
            }
        }
        return watchList;
    }
}
