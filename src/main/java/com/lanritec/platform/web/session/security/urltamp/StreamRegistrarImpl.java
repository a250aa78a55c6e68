/*
 * Records, per thread name, which stream rules were registered and later decides whether a
 * requested stream is among them, throwing TamperedRequestException when told to reject.
 * Registration adds a name, applies-to class and stream class entry to that thread's set in a
 * shared map. A lookup accepts a fixed whitelist first, then checks the current thread's set, then
 * every other thread's set. An entry matches on name and stream class when the applies-to classes
 * are equal or related by inheritance. A miss raises a security alert, and clear drops every
 * thread's entries.
 */
package com.lanritec.platform.web.session.security.urltamp;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.TamperedRequestException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StreamRegistrarImpl implements Serializable, StreamRegistrar {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final LogHelper oLog = new LogHelper("URLTampering");

    private static final long serialVersionUID = 386416995406710145L;

    /**
     * Keys are thread names and values are the sets registered under them. Only the map itself is
     * a ConcurrentHashMap; each set is a plain HashSet that is changed in place.
     */
    private Map<String, Set<StreamInfo>> mRegisteredStreams = new ConcurrentHashMap<String, Set<StreamInfo>>();

    /**
     * Extracts the stream name, stream class and applies-to class from the request
     * and checks whether that stream was registered for the requestor.
     */
    @Override
    public boolean extractStreamParamsAndValidateIfStreamRegistered(PublicAPI tools, boolean rejectTamperedRequests) {

        try {
            // Encrypted action strings skip the registration check
            if (isEncryptedRequest(tools)) {
                // Encrypted action strings are accepted before any stream values are read, so they
                // never reach the requestor check or the tamper exception.
                return true;
            }

            StreamInfo streamInfo = new StreamInfo(tools); // extract stream values from tools

            boolean isStreamRegistered = ((PegaRequestor) tools.getRequestor())
                    .isStreamRegisteredForTamperingMitigation(streamInfo.getStreamName(), streamInfo.getStreamClass(),
                            streamInfo.getAppliesToClass());

            // If rejectTamperedRequests is false, an unregistered stream only returns false. The
            // exception is thrown only when both conditions hold.
            if (!isStreamRegistered && rejectTamperedRequests) {
                oLog.info("Parameter page for tampered request while validating stream registration-->" + tools.getParameterPage());
                throw new TamperedRequestException("Request is tampered.");
            }
            return isStreamRegistered;
        } catch (TamperedRequestException ex) {
            // Rethrown so the generic catch below does not turn detected tampering into a plain
            // false.
            throw ex;
        } catch (Exception ex) {
            oLog.debug("ParameterPage::" + tools.getParameterPage());
            oLog.debug("Exception while checking isStreamRegistered" + ex.getMessage());
            // Any other failure is logged at debug level and treated as not registered.
            return false;
        }
    }

    private boolean isEncryptedRequest(PublicAPI tools) {
        return tools.getParameterPage().getAsBoolean("pzIsEncryptedActionString");
    }

    /**
     * Register Stream against the given thread <br>
     */
    @Override
    public void registerStreamForTamperingMitigation(String threadName, StringMap streamKeys) {
        if (isValidStream(streamKeys)) {
            oLog.debug("Registering stream " + streamKeys);

            // getOrDefault returns the thread's existing set or a new empty one. The put below
            // matters only for the new set, since an existing set is changed in place.
            Set<StreamInfo> streamSet = mRegisteredStreams.getOrDefault(threadName, new HashSet<StreamInfo>());
            StreamInfo streamInfo = new StreamInfo(streamKeys.getString("pyStreamName"),
                    streamKeys.getString("pyClassName"), streamKeys.getString("pxObjClass"));
            streamSet.add(streamInfo);

            mRegisteredStreams.put(threadName, streamSet);
        }
    }

    private boolean isValidStream(StringMap streamKeys) {
        // All three keys must be non-blank. An entry missing any of them is only logged, so it is
        // never registered and can never match later.
        if (!StringUtils.isBlank(streamKeys.getString("pyClassName"))
                && !StringUtils.isBlank(streamKeys.getString("pyStreamName"))
                && !StringUtils.isBlank(streamKeys.getString("pxObjClass"))) {
            return true;
        }
        oLog.debug("Unable to register " + streamKeys + " as some key properties are missing");

        return false;
    }

    /**
     * Check requested stream was registered <br>
     */
    @Override
    public boolean isStreamRegisteredForTamperingMitigation(Database db, String currentThread, String streamName,
            String streamClass, String appliesToClass) {
        if (isWhitelistedStream(streamName)) {
            return true;
        }

        // Arguments go in the same order as in registration: name, then applies-to class
        // (pyClassName there), then stream class (pxObjClass there). This way stored and requested
        // entries compare field for field.
        StreamInfo invokedStreamInfo = new StreamInfo(streamName, appliesToClass, streamClass);

        /**
         * Check within current thread
         */
        if (mRegisteredStreams.containsKey(currentThread)
                && isStreamRegisteredForTamperingMitigation(db, invokedStreamInfo, currentThread)) {
            return true;
        }

        /**
         * Check across all threads
         */
        for (String threadKey : mRegisteredStreams.keySet()) {
            // The current thread is skipped because it was already checked above, so each set is
            // scanned at most once.
            if (!threadKey.equals(currentThread)
                    && isStreamRegisteredForTamperingMitigation(db, invokedStreamInfo, threadKey)) {
                return true;
            }
        }

        /**
         * Unauthorized access to the Stream rule/Potential URl Tampering
         */
        oLog.alertSecurity(SecurityAlertCode.SECU0016,
                "Unauthorized access to the stream rule " + invokedStreamInfo.toString(), null);

        // Reached only after the whitelist, the current thread and every other thread have all
        // failed to match.
        oLog.debug("isStreamRegistered returned false for " + invokedStreamInfo.toString());
        return false;
    }

    private boolean isWhitelistedStream(String streamName) {
        List<String> whiteListedStreamList = new ArrayList<String>();
        whiteListedStreamList.add("pzRuleComparePanel");
        whiteListedStreamList.add("pzGapIdentifier_Panel");
        whiteListedStreamList.add("FASectionForSinglePageParent");

        // Because && binds tighter than ||, a stream is whitelisted when its non-blank name starts
        // with pzRunTime_ControlPanel, or when it exactly equals one of the three listed names. A
        // null name passes neither test.
        return StringUtils.isNotBlank(streamName) && streamName.startsWith("pzRunTime_ControlPanel")
                || whiteListedStreamList.contains(streamName);
    }

    /**
     * threadKey must be present in the map. If it is absent, get returns null and the loop throws
     * NullPointerException, which is why the current-thread check tests containsKey first.
     */
    private boolean isStreamRegisteredForTamperingMitigation(Database db, StreamInfo invokedStreamInfo,
            String threadKey) {
        /**
         * Traverse the set to check if invokedStream is present.
         */
        for (StreamInfo streamInfo : mRegisteredStreams.get(threadKey)) {

            // Name and stream class must match first. The applies-to classes are then compared for
            // exact equality before any class-definition lookup.
            if (streamInfo.isStreamNameAndStreamClassEquals(invokedStreamInfo)) {

                if (streamInfo.getAppliesToClass().equals(invokedStreamInfo.getAppliesToClass())) {
                    return true;
                }

                if (isAncestors(db, streamInfo, invokedStreamInfo)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isAncestors(Database db, StreamInfo streamInfo, StreamInfo invokedStreamInfo) {
        /**
         * Check if Stream rule is registered for Ancestor class name of invoking stream
         */
        ClassDefinition streamClassDef = db.getClassDef(streamInfo.getAppliesToClass());
        // Example: a stream registered for class P is accepted when requested for a class that has
        // P as an ancestor.
        if (streamClassDef.isAncestorOf(invokedStreamInfo.getAppliesToClass())) {
            oLog.debug("isStreamRegistered returned true for " + invokedStreamInfo.toString());
            return true;
        }

        /**
         * Check if invoking Stream rule is registered for Ancestor class name of stream
         */
        ClassDefinition targetStreamClassDef = db.getClassDef(invokedStreamInfo.getAppliesToClass());
        // The reverse also passes: a stream registered for a descendant class is accepted when
        // requested for one of its ancestors. An inheritance link in either direction counts.
        if (targetStreamClassDef.isAncestorOf(streamInfo.getAppliesToClass())) {
            oLog.debug("isStreamRegistered returned true for " + invokedStreamInfo.toString());
            return true;
        }
        return false;
    }

    /**
     * Clears the registered streams of all threads
     */
    @Override
    public void clear() {
        // Removes every thread's registrations, not just the current thread's.
        mRegisteredStreams.clear();
    }

    @VisibleForTesting
    Map<String, Set<StreamInfo>> getRegisteredStreams() {
        // Returns a read-only view of the live map, so tests see later changes but cannot add or
        // remove threads. The sets inside can still be changed.
        return Collections.unmodifiableMap(mRegisteredStreams);
    }
}
