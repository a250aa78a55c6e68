/*
 * Registers clipboard property references with the stream change tracker of the current request
 * and rewrites references for repeated rendering. The tracker comes from the auto-stream runtime,
 * keyed by the AJAXTrackID request parameter; without that parameter every tracking call does
 * nothing. The changeTrackProperties overloads build row references in the form
 * context(index)property for ranges or lists of rows. The reference-based entry points act only
 * while a template is rendering: with pzRepeatProperties set, the reference gets a {-{iN}-}
 * placeholder for each repeat property it contains and may be tracked, and otherwise it is tracked
 * unchanged. All runtime access goes through the PublicAPI in the current thread's
 * ThreadContainer.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IStreamChangeTracker;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class deals with the Change Tracking initiation, configuration with application specific needs.
 *
 * Callers can use this class to change track their properties at runtime.
 *
 */

public class UIComponentPropertyCT {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(UIComponentPropertyCT.class);
    /**
     * Created lazily and holds no per-request state; every method reads the current thread's API
     * at call time.
     */
    private static UIComponentPropertyCT uiComponentPropertyCT = null;

    private UIComponentPropertyCT() {

    }

    public static UIComponentPropertyCT getUIComponentPropertyCT() {
        if (uiComponentPropertyCT == null) {
            synchronized (UIComponentPropertyCT.class) {
                if (uiComponentPropertyCT == null) {
                    uiComponentPropertyCT = new UIComponentPropertyCT();
                }
            }
        }
        return uiComponentPropertyCT;
    }

    /**
     * Rewrites the reference in the same way but never registers it with the tracker, because
     * skipCT is true. A blank reference is returned unchanged.
     */
    public String getRepeatingReference(String reference, String type, Boolean onlyIndex) {
        if (StringUtils.isBlank(reference)) {
            return reference;
        }
        return getRepeatingIndexCT(reference, type, onlyIndex, true);
    }

    /**
     * Same rewrite as getRepeatingReference, but the property is also registered for tracking.
     */
    public String changeTrackProperty(String reference, String type, Boolean onlyIndex) {
        if (StringUtils.isBlank(reference)) {
            return reference;
        }
        return getRepeatingIndexCT(reference, type, onlyIndex, false);
    }

    public void changeTrackProperties(String contextPath, int startIndex, int endIndex, List<String> properties) {
        if (StringUtils.isBlank(contextPath)) {
            return;
        }
        IStreamChangeTracker changeTracker = getChangeTracker();
        if (changeTracker != null) {
            // The range is inclusive: startIndex 2 and endIndex 4 track rows 2, 3 and 4.
            for (int i = startIndex; i <= endIndex; i++) {
                changeTrackProperties(contextPath, i, properties, changeTracker);
            }
        }
    }

    public void changeTrackProperties(String contextPath, String[] indices, List<String> properties) {
        if (StringUtils.isBlank(contextPath)) {
            return;
        }
        IStreamChangeTracker changeTracker = getChangeTracker();
        if (changeTracker != null) {
            for (int i = 0; i < indices.length; i++) {
                // Each string index goes through the private helper, which parses it with
                // Integer.parseInt, so a non-numeric entry throws NumberFormatException partway
                // through the loop.
                changeTrackProperties(contextPath, indices[i], properties, changeTracker);
            }
        }
    }

    public void changeTrackProperties(String contextPath, int[] indices, List<String> properties) {
        if (StringUtils.isBlank(contextPath)) {
            return;
        }
        IStreamChangeTracker changeTracker = getChangeTracker();
        if (changeTracker != null) {
            for (int i = 0; i < indices.length; i++) {
                changeTrackProperties(contextPath, indices[i], properties, changeTracker);
            }
        }
    }

    public void changeTrackProperties(String contextPath, List<String> properties) {
        if (StringUtils.isBlank(contextPath)) {
            return;
        }
        IStreamChangeTracker changeTracker = getChangeTracker();
        if (changeTracker != null) {
            for (String property: properties) {
                StringBuilder sb = StringBuilderFactory.acquire();
                // Context "X" and property "Y" give "X()Y", an empty index. A List-typed argument
                // binds to this overload rather than the Collection one, because List is the more
                // specific type.
                sb.append(contextPath).append("()").append(property);
                changeTracker.trackValueChanges(sb.toString(), -1);
                StringBuilderFactory.release(sb);
            }
        }
    }

    public void changeTrackProperties(String contextPath, Collection<String> properties) {
        if (StringUtils.isBlank(contextPath)) {
            return;
        }
        IStreamChangeTracker changeTracker = getChangeTracker();
        if (changeTracker != null) {
            for (String property : properties) {
                StringBuilder sb = StringBuilderFactory.acquire();
                // Here the property is appended straight onto the context with no index marker, so
                // the caller's strings must already form the full reference.
                sb.append(contextPath).append(property);
                changeTracker.trackValueChanges(sb.toString(), -1);
                StringBuilderFactory.release(sb);
            }
        }

    }

    public void changeTrackProperties(String contextPath, int index, List<String> properties) {
        if (StringUtils.isBlank(contextPath)) {
            return;
        }
        IStreamChangeTracker changeTracker = getChangeTracker();
        if (changeTracker != null) {
            changeTrackProperties(contextPath, index, properties, changeTracker);
        }
    }

    public void changeTrackProperty(String aFullPropertyPath) {
        if (StringUtils.isBlank(aFullPropertyPath)) {
            return;
        }
        IStreamChangeTracker changeTracker = getChangeTracker();
        if (changeTracker != null) {
            changeTracker.trackValueChanges(aFullPropertyPath, -1);
        }
    }

    public IStreamChangeTracker getChangeTracker() {

        PublicAPI tools = getPublicAPI();
        IAutoStreamRuntime pzAuto = getAutoStreamRuntime();

        IStreamChangeTracker changeTracker = null;
        // The tracker is returned only when AJAXTrackID is non-blank; otherwise null comes back
        // and the public callers skip tracking.
        String ajaxTrackId = tools.getParamValue("AJAXTrackID");

        if (!StringUtils.isBlank(ajaxTrackId)) {
            changeTracker = pzAuto.getChangeTracker(ajaxTrackId);
        }

        return changeTracker;

    }

    private void changeTrackProperties(String contextPath, int index, List<String> properties, IStreamChangeTracker changeTracker) {
        for (String property : properties) {
            StringBuilder sb = StringBuilderFactory.acquire();
            // Context "A", index 3 and property "B" give "A(3)B".
            sb.append(contextPath).append("(").append(index).append(")").append(property);
            changeTracker.trackValueChanges(sb.toString(), -1);
            StringBuilderFactory.release(sb);
        }
    }

    private void changeTrackProperties(String contextPath, String index, List<String> properties, IStreamChangeTracker changeTracker) {
        // The passed tracker is not used here; the public int overload looks it up again.
        changeTrackProperties(contextPath, Integer.parseInt(index), properties);
    }

    private String getRepeatingIndexCT(String reference, String type, Boolean onlyIndex, boolean skipCT) {

        // Outside template rendering the reference is returned unchanged and nothing is tracked.
        if (this.getAutoStreamRuntime().getUIComponentRuntime().isTemplateRendering()) {
            Map<String , String> repeatMap = (Map<String, String>) this.getPublicAPI().getParameterPage().getParameterValue("pzRepeatProperties");
            if (repeatMap != null && repeatMap.size() > 0) {
                reference = markRSPropertyForCT(reference, type, onlyIndex, skipCT);
            } else {
                // Non RS change tracking
                if (!skipCT) {
                    changeTrackNonRSProperty(reference, type);
                }
            }
        }
        return reference;

    }

    /*
     * Registers a property outside of repeat rendering with the change tracker,
     * converting an entry handle to a reference first if needed.
     */
    private void changeTrackNonRSProperty(String reference, String type) {

        PublicAPI tools = getPublicAPI();
        IStreamChangeTracker changeTracker = getChangeTracker();
        if (changeTracker != null) {
            try {
                // Entry handles are turned into references before tracking. Any exception is
                // logged and swallowed.
                String trackReference = !"entryHandle".equals(type) ? reference : tools.entryHandle2Reference(reference);
                changeTracker.trackValueChanges(trackReference, -1);
            } catch (Exception e) {
                oLog.error("Problem registering with change tracker " + reference);
            }
        }

    }

    /*
     * Logic to mark and track the change in page value.
     *
     * 1. Marks the property with index string {-{i0}-} using pzRepeatProperties.
     * 2. If current property reference is a child property of if any of pzRepeatProperties, then index string gets attached to that.
     * 3. Add this to change tracker
     * 4. Return {-{i0}-} or formatted reference
     */

    private String markRSPropertyForCT(String reference, String type, Boolean onlyIndex, boolean skipCT) {

        IAutoStreamRuntime pzAuto = getAutoStreamRuntime();
        String newReference = reference;

        Map<String, String> repeatMap = null;

        PublicAPI tools = getPublicAPI();
        boolean isTemplatizedGrid = tools.getParamAsBoolean('s', "isTemplatizedGrid");
        // This starting value is what onlyIndex returns when no repeat property matches the
        // reference.
        String indexValue = tools.getParamValue("pega_RLindex");

        if ("entryHandle".equals(type)) {
            newReference = tools.entryHandle2Reference(newReference);
        }

        repeatMap = (Map) tools.getParameterPage().getParameterValue("pzRepeatProperties");
        int lRefIndex;

        // The keys are sorted so they are applied in a fixed order; each later key works on the
        // reference already rewritten by the earlier ones.
        Object[] keys = repeatMap.keySet().toArray();
        Arrays.sort(keys);

        boolean isOfflineTemplate = pzAuto.isOffline();

        // Removed with replaceFirst, so only the first match in a string is stripped.
        String regexp = "_pa[0-9 | a-z]+pz";

        for (Object prop : keys) {

            String instanceID = repeatMap.get(prop);
            String dummyName = "";

            // A map value such as "2:.Temp" is split into instance ID "2" and dummy name ".Temp".
            // Each occurrence of the dummy is then replaced by the property plus "(1)". A colon at
            // position 0 is not split.
            if (instanceID.indexOf(":") > 0) {
                dummyName = instanceID.substring(instanceID.indexOf(":") + 1);
                instanceID = instanceID.substring(0, instanceID.indexOf(":"));
            }
            if ("".equals(dummyName) != true) {
                newReference = newReference.replace(dummyName, (String) prop + "(1)");
            }

            if (isTemplatizedGrid) {
                // In templatized grids and offline templates the "_pa...pz" token is stripped from
                // both sides before matching, so the found index refers to the stripped string;
                // both branches then strip newReference too so the later substring offsets
                // line up.
                lRefIndex = newReference.replaceFirst(regexp, "").indexOf(((String) prop).replaceFirst(regexp, "") + "(");
            } else if (isOfflineTemplate) {
                lRefIndex = newReference.replaceFirst(regexp, "").indexOf((String) prop + "(");
            } else {
                lRefIndex = newReference.indexOf((String) prop + "(");
            }

            if (lRefIndex >= 0) {

                // Tell the runtime we have an additional property we need for this thread.
                ((PegaThread) tools.getThread()).noteInputProperty(reference.replace("(1)", "(<APPEND>)"));

                if (isTemplatizedGrid || isOfflineTemplate) {
                    newReference = newReference.replaceFirst(regexp, "");
                    prop = ((String) prop).replaceFirst(regexp, "");
                }

                // Example: newReference ".List(1).Name", prop ".List", instanceID "0": lRefIndex
                // is 0, lRef is ".List(", and rRefIndex is 7, so the result is
                // ".List({-{i0}-}).Name".
                String lRef = newReference.substring(0, lRefIndex + ((String) prop).length() + 1);
                int rRefIndex = newReference.indexOf(")", lRefIndex + ((String) prop).length());
                indexValue = "{-{i" + instanceID + "}-}";
                newReference = lRef + indexValue + newReference.substring(rRefIndex);
            }
        }


        if (!skipCT) {
            try {
                // Strips digit-only placeholders, so ".List({-{i0}-}).Name" becomes ".List().Name"
                // before tracking.
                String propertyToBeTracked = newReference.replaceAll("\\{-\\{i\\d+\\}-\\}", "");

                boolean bIsPageListProperty = false;
                // The page-list lookup runs only when there is no "()". References that end in
                // "()" and page-list properties are not tracked.
                if (propertyToBeTracked.indexOf("()") < 0
                    && (tools.getProperty(propertyToBeTracked).getMode() == 'L')) {
                    bIsPageListProperty = true;
                }
                if ((propertyToBeTracked.endsWith("()") == false) && (bIsPageListProperty == false)) {

                    // With server-side when conditions enabled, the property is registered
                    // directly. Otherwise it is made relative to the step page; if the step page
                    // reference does not appear in it, the _pa…pz token is stripped instead.
                    if (pzAuto.getUIComponentRuntime().isServerWhenEnabled()) {
                        registerRSPropertyWithCT(propertyToBeTracked);
                    } else {
                        // Collect the property and register it with the auto stream runtime.

                        propertyToBeTracked = reference.replace(tools.getStepPage().getReference(),"");
                        if(propertyToBeTracked.equals(reference)==true){
                            propertyToBeTracked = propertyToBeTracked.replaceAll(regexp, "");
                        }

                        oLog.debug("Property to be tracked is: "+ propertyToBeTracked);
                        pzAuto.getUIComponentRuntime().addProperty(propertyToBeTracked);

                    }

                }
            } catch (Exception e) {
                // Failures only stop the tracking; the rewritten reference is still returned
                // below.
                oLog.error("Problem registering with change tracker " + newReference);
            }
        }

        // Returns the placeholder of the last matching repeat property, or the pega_RLindex value
        // if none matched. Because onlyIndex is unboxed here, null throws NullPointerException.
        if (onlyIndex) {
            newReference = indexValue;
        } else {
            if ("entryHandle".equals(type)) {
                newReference = getEntryHandleReference(newReference);
            }
        }

        return newReference;

    }

    private void registerRSPropertyWithCT(String reference) {

        PublicAPI tools = getPublicAPI();
        // A reference with at most one "()" is tracked directly, since indexOf and lastIndexOf are
        // both -1 or both equal. With more than one, it recurses over each element of the first
        // list: ".A().B().C" becomes each element's reference plus ".B().C".
        if (reference.indexOf("()") == reference.lastIndexOf("()")) {

            // Tell the runtime we have an additional property we need for this thread.
            ((PegaThread) tools.getThread()).noteInputProperty(reference.replace("()", "(<APPEND>)"));
            changeTrackProperty(reference);

        } else { // We are doing it for inner and inner nested grids

            String strlistProp = reference.substring(0, reference.indexOf("()"));
            String propToTrack = reference.substring(reference.indexOf("()") + 2);

            ClipboardProperty listProp = tools.getProperty(strlistProp);
            for (Iterator<ClipboardProperty> iterator = listProp.iterator(); iterator.hasNext();) {
                ClipboardProperty cpProp = iterator.next();
                registerRSPropertyWithCT(cpProp.getReference() + propToTrack);
            }
        }

    }

    /*
     * Convert to entry handle ref, called for each property inside flag
     */
    private String getEntryHandleReference(String reference) {

        String str = "";
        // Example: "Page.A(2).B" becomes "$PPage$pA$l2$pB". A segment whose "(" is at position 0
        // is treated as a plain property.
        String[] ar1 = reference.split("\\.");

        StringBuilder sEH = StringBuilderFactory.acquire();
        sEH.append("$P").append(ar1[0]);

        for (int i = 1; i < ar1.length; i++) {

            String sSeg = ar1[i];
            if (sSeg.indexOf("(") > 0) {
                String[] ar2 = sSeg.split("\\(");
                sEH.append("$p").append(ar2[0]);

                String sSub = ar2[1].substring(0, ar2[1].length() - 1);
                sEH.append("$l").append(sSub);

            } else {
                sEH.append("$p").append(sSeg);
            }
        }
        str = sEH.toString();
        StringBuilderFactory.release(sEH);
        return str;

    }

    public IAutoStreamRuntime getAutoStreamRuntime() {
        // Casts the thread's PublicAPI to the implementation types; any other implementation
        // throws ClassCastException.
        PegaAPI aContext = (PegaAPI)this.getPublicAPI();
        PegaStreamAPI pega = (PegaStreamAPI)aContext;
        return pega.getAutoStreamRuntime();
    }

    public PublicAPI getPublicAPI() {
        return ThreadContainer.get().getPublicAPI();
    }

}
