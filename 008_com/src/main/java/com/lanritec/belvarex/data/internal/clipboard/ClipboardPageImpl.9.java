package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClipboardPageImpl extends ClipboardPageBase implements ClipboardPageAPI, ClipboardPage {
    private static final LogHelper oLog = new LogHelper(ClipboardPageImpl.class);

    HashMap mContent;
    protected String mObjectClass;

    /** The active StorageStream providing access to page properties
     **/
    StorageStream mActivePropertyStream;

    /**
     * This is read once when the class is initialized. Later changes to the setting do not affect
     * running code.
     */
    protected static final boolean gDisableReferencePropertyChangeTracking =
            PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/DisableReferencePropertyChangeTracking", false);

    public int estimateDataSize(Map aMetaData, int aCurLevel) {
        // The critical area is entered before any property lookup and always left in the finally
        // block, so the former state is restored even if an estimate throws.
        int formerState = PREngineProvider.getExec().getDeclarativeCommon().beginCriticalArea(null);
        try {

            // Keys named TopLevel... are written only while measuring the top-level page. The
            // counters below are incremented at every level, because child pages receive the same
            // map through the recursion.
            boolean collectMetaData = ((aMetaData!=null) && (getTopLevelPage()==this));
            //  Fixed overhead of the page object itself
            int totalSize = 72;

            //  If we have a name, then add in the string
            if (mName!=null) {
                totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mName, true);
            }

            ClipboardPropertyAPI pxResults = (ClipboardPropertyAPI)getIfPresent("pxResults");
            if (mObjectClass!=null) {
                totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mObjectClass, true);
                if (collectMetaData) {
                    if (mObjectClass.equals("Code-Pega-List")) {
                        aMetaData.put("TopLevelPageType","List");
                        // if .pxResults is virtual, it is a RowSet, otherwise it is a ResultSet
                        if (pxResults!=null) {
                            if (pxResults.isVirtualProperty()) {
                                aMetaData.put("ListType","RowSet");
                            } else {
                                aMetaData.put("ListType","ResultSet");
                            }
                        }
                    } else {
                        aMetaData.put("TopLevelPageType","Page");
                    }
                }
            }

            //  Add in the storage stream size if we have a stream
            if (mActivePropertyStream!=null) {
                if (aMetaData!=null)
                    PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "TotalPageStreamProperties", mActivePropertyStream.size());

                // The stream type is matched by its simple class name. A subclass or a renamed
                // class falls into neither counter, yet it is still reported as
                // TopLevelStreamType.
                String type = mActivePropertyStream.getClass().getSimpleName();
                if (collectMetaData) aMetaData.put("TopLevelStreamType",type);

                if (type.equals("DirectStreamContainer")) {
                    if (aMetaData!=null)
                        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "DirectStreamCount",1);
                } else if (type.equals("PropertyStream")) {
                    if (aMetaData!=null)
                        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "PropertyStreamCount",1);
                }

                // We try and optimize the size of the contents in some cases
                boolean includeStream = true;
                PRThread t = ThreadContainer.get();
                String key = getStringIfPresent("pzInsKey");

                // Only pages that carry a pzInsKey, have a thread and have an object class are
                // counted as database instances. Only those pages can have their stream excluded.
                if (key!=null && t!=null && mObjectClass!=null) {
                    //  Count the instances opened out of the database
                    if (aMetaData!=null)
                        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "DatabaseInstanceCount",1);

                    ClassDefinition cd = t.getDatabase().getClassDef(mObjectClass);
                    if (cd!=null) {
                        //  Exclude the stream of pages that are cached elsewhere
                        boolean inCache = isStreamInRuleCache();
                        // The stream of a page held in the rule cache, or of a page named
                        // AccessGroup or Application, is measured with includeStream false. Its
                        // contents are not charged to this page.
                        if (inCache) {
                            if (collectMetaData) aMetaData.put("TopLevelCacheType","RuleCache");
                            if (aMetaData!=null)
                                PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "CachedPages",1);
                            includeStream = false;
                        } else if (mName!=null && (mName.equals("AccessGroup") || mName.equals("Application"))) {
                            if (collectMetaData) aMetaData.put("TopLevelCacheType","Authorization");
                            if (aMetaData!=null)
                                PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "CachedPages",1);
                            includeStream = false;
                        }
                    }
                }

                int ps = mActivePropertyStream.estimateDataSize2(includeStream, null);
                if (aMetaData!=null)
                    PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "TotalPageStreamSize",ps);

                totalSize += ps;

            } else {
                if (collectMetaData) aMetaData.put("TopLevelStreamType","FullyExpanded");
                if (aMetaData!=null)
                    PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "FullExpandedPages",1);

            }

            //  Keep count of the DB opened
            if (aMetaData!=null && mDBOpenTime!=null)
                PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "TotalOpenedFromDatabase",1);


            //  Keep count of the total number of expanded properties which we will track vs the total
            if (aMetaData!=null)
                PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "TotalExpandedProperties",mContent.size());

            //  Figure out the size of the messages
            List messages = getMessages();
            if (messages!=null) {
                // Java chars are two bytes each, so a message list whose text form is 40
                // characters long adds 80.
                totalSize += (messages.toString().length())*2;
            }

            //  Add in the size of any associated Java object
            PRObjectWrapper wrapper = getAttachedJavaObject(false);
            if (wrapper!=null) {
                Object o = wrapper.prGetWrappedObject();
                int joSize = PREngineProvider.getExec().getMemoryEstimator().estimateJavaObjectSize(o);
                totalSize += joSize;
                if (aMetaData!=null)
                    PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "JavaObjectCount",1);
                if (aMetaData!=null)
                    PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "TotalJavaObjectSize",joSize);
            }

            // The map size is the map overhead plus, for each property, entry overhead plus its
            // name plus its own estimate at the next level. For example, an overhead of 40, one
            // entry overhead of 32, a name of 24 and a property of 100 give 196.
            int mapSize = PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            Iterator i = mContent.values().iterator();
            while (i.hasNext()) {
                ClipboardPropertyImpl cp = (ClipboardPropertyImpl)i.next();

                //  Overhead of an individual HashMap Entry
                int elementSize =
                        PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead()+
                        PREngineProvider.getExec().getMemoryEstimator().estimateString(cp.getName(), true)+
                        cp.estimateDataSize(aMetaData, aCurLevel+1);

                mapSize += elementSize;

            }

            //  Max Recursion depth
            if (aMetaData!=null) {
                // The map keeps the deepest level reached by any page in the tree. The first page
                // measured sets the starting value.
                Integer level = (Integer)aMetaData.get("MaximumPageDepth");
                if (level==null) {
                    aMetaData.put("MaximumPageDepth",aCurLevel);
                } else {
                    if (aCurLevel>level.intValue())
                        aMetaData.put("MaximumPageDepth",aCurLevel);
                }
            }

            totalSize += mapSize;

            //  Add in the size of the change lists
            int cplSize = 4;
            ChangedPropertyLists cpl = getChangeLists();
            if (cpl!=null) {
                // Change lists are read at indexes 0 to 2. A null map at an index is skipped and
                // adds nothing.
                for (int cplIdx = 0; cplIdx<3; cplIdx++) {
                    Map m = cpl.get(cplIdx);
                    if (m!=null) {
                        if (aMetaData!=null)
                            PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "TrackedProperties",m.size());

                        cplSize += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                        Iterator<VariableChange> cplValIter = m.values().iterator();
                        while (cplValIter.hasNext()) {
                            cplSize += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                            VariableChange vc = cplValIter.next();

                            //  Using this as a proxy for the actual change lists
                            cplSize += (vc.toString().length())*2;

                        }
                    }
                }
            }
            totalSize += cplSize;

            // When the map contains a Debug key, each page prints a comma-separated line with its
            // reference and size to standard output.
            if (aMetaData!=null && (aMetaData.get("Debug")!=null)) {
                System.out.println("Page,"+getReference()+","+totalSize);
            }

            return totalSize;
        } finally {
            PREngineProvider.getExec().getDeclarativeCommon().endCriticalArea(null, formerState);
        }
    }

    /** Estimate the data size of this page and all child properties, taking into account
     * the virtual size of a list's results
     *<br><br>
     *@return an estimation of the serialized size of this page
     **/
    @Override
    public int estimateDataSizeWithExpansion() {
        // The buffer is returned to the factory in the finally block on every path, including when
        // an exception is thrown. 98304 is only the initial capacity requested.
        StringBuilder sbTarget = StringBuilderFactory.acquire(98304);

        int estimatedSize = 0;

        try {
            try {
                Writer wTarget = (Writer) PREngineProvider.getExec().ctorStringBuilderWriter(sbTarget);
                WorkbenchXMLStream xmlStream = new WorkbenchXMLStream(this, null, false, false, false, true, wTarget);
                estimatedSize = xmlStream.estimateSize();

                // For lists, add the size of a virtual .pxResults that is not part of the stream
                if ((mObjectClass!=null) && (mObjectClass.equals("Code-Pega-List"))) {
                    ClipboardPropertyAPI resultProp = (ClipboardPropertyAPI) this.getIfPresent(".pxResults");
                    if (resultProp!=null && (resultProp.isVirtualProperty())) {
                        estimatedSize += resultProp.getEstimatedVirtualSize();
                    }
                }

                return estimatedSize;
            } catch (IOException ioEx) {
                // StringBuilderWriter is not expected to raise an I/O error. If it does, the error
                // is logged as fatal and rethrown unchecked, so callers never see a checked
                // exception.
                oLog.fatal("ASSERTION FAILED: StringBuilderWriter threw I/O Exception", ioEx);
                throw new RuntimeException("ASSERTION FAILED: StringBuilderWriter threw I/O Exception");
            }
        } finally {
            StringBuilderFactory.release(sbTarget);
        }
    }

    @Override
    public void checkNamedPageForwardLinks() {
        // Nothing is done when auto-populate is disabled, and back references are left in place.
        if (!ClipboardSettings.gEnableAutoPopulate) {
            return;
        }

        Set pageRefFwdLinks = getNamedPageReferenceForwardLinks();

        if (pageRefFwdLinks == null || pageRefFwdLinks.isEmpty()) return;

        //  Get a copy of the forward links as the processing modifies the sets and thus avoid concurrent modification exceptions
        Object[] linksCopy = pageRefFwdLinks.toArray();

        if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Found references to auto-populate named pages.");

        IPRThread thread = (IPRThread) getThread();

        if (thread != null) {
            PegaAPI pega = (PegaAPI) thread.getPublicAPI();
            //To enable auto populate Properties in trace.
            if (pega != null && pega.isTraceEnabled("AutoPopulate Properties",(String) null)) {
                pega.logTraceEvent("AutoPopulate Properties","AutoPopulate Properties", "Good", (String) null, "Removing any references to auto-population source properties", "Handling page removal", true, this, null, null);
            }

            // Auto-populate is turned off while the links are resolved, so that looking up a
            // source property does not create or reload a page. The caller's setting is put back
            // in the finally block.
            boolean autoPopulateStatus = thread.getDisableAutoPopulate();

            try {
                thread.setDisableAutoPopulate(true);

                // Iterate over the links and drop this page's back references from existing auto-populate source pages
                for (Object element : linksCopy) {
                    ReferencePropertyLink.I rpl = (ReferencePropertyLink.I)element;
                    if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Analyzing link from " + rpl.getReferencePropertyReference() + " to " + rpl.getSourcePropertyReference());

                    ClipboardProperty refProp = getIfPresent(rpl.getReferencePropertyReference());
                    // Links whose reference property is no longer on this page are skipped and
                    // left as they are.
                    if (refProp == null) continue;

                    if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Reference property found.");

                    String pageName = rpl.getSourcePageName();
                    // Only consider named pages inside the auto-populate prefixed page names pzRef_
                    if (pageName == null || !pageName.startsWith("pzRef_") || thread.isDeclarativePageName(pageName)) continue;
                    if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Link is to auto-populate source page: " + pageName);

                    if (thread.directPageExists(pageName, rpl.isReferringATopLevelPage())) {
                        if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Source page exists");

                        ClipboardPropertyBase sourceProp =
                                    (ClipboardPropertyBase) rpl.getSourceProperty(
                                            refProp,
                                            true,
                                            true);
                        Set<ReferencePropertyLink.I> backRefs = (sourceProp == null && sourceProp == refProp) ? null : sourceProp.getmBackReferenceInformation(false);
                        Iterator<ReferencePropertyLink.I> backRefItr = (backRefs != null) ? backRefs.iterator() : null;
                        while (backRefItr != null && backRefItr.hasNext()) {
                            if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Source property has back references");

                            ReferencePropertyLink.I sourceRpl = backRefItr.next();
                            // Only the first back reference equal to this link is removed. Any
                            // other links on the source property stay untouched.
                            if (sourceRpl.equals(rpl)) {
                                if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Source back reference equals this reference, removing");

                                backRefItr.remove();

                                //To enable auto populate Properties in trace.
                                if (pega != null && pega.isTraceEnabled("AutoPopulate Properties",(String) null)) {
                                    pega.logTraceEvent("AutoPopulate Properties", "AutoPopulate Properties", "Good", (String) null, "Removing reference to " + sourceProp.getReference() , "Handling page removal", true, this, null, null);
                                }
                                break;
                            } else {
                                if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Mismatch");
                            }
                        }

                        // Check there are no valid backlinks remaining to the property on the source page
                        Set<ReferencePropertyLink.I> validBackLinks = sourceProp.getValidBackReferences(false);

                        // A null set means there is nothing to judge, so the page is kept. Only an
                        // empty set leads to removal of the source's whole top-level page.
                        if(validBackLinks!=null && validBackLinks.isEmpty()) {
                            if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): No references left to source, removing from clipboard");

                            //To enable auto populate Properties in trace.
                            if (pega != null && pega.isTraceEnabled("AutoPopulate Properties",(String) null)) {
                                pega.logTraceEvent("AutoPopulate Properties", "AutoPopulate Properties", "Good", (String) null, "Removing unused source page " + ((ClipboardPageImpl)sourceProp.getTopLevelPage()).getName(), "Handling page removal", true, this, null, null);
                            }
                            // No more references and no reason to keep the page
                            ((ClipboardPageImpl)sourceProp.getTopLevelPage()).removeFromClipboard(true, true);
                        }
                    } // end if source page exists
                } // end for
            } // end try
            finally {
                thread.setDisableAutoPopulate(autoPopulateStatus);
            }
        } // end if (thread != null)
    } // end method

    @Override
    public boolean setUseDictionaryLookup(boolean aValue) {
        // Both stream container types are handled. The result of the superclass is returned
        // whatever the stream type.
        if (mActivePropertyStream instanceof DirectStreamContainer) {
            ((DirectStreamContainer)mActivePropertyStream).setUseDictionaryLookup(aValue);
        }

        if (mActivePropertyStream instanceof DirectStreamContainerV7) {
            ((DirectStreamContainerV7)mActivePropertyStream).setUseDictionaryLookup(aValue);
        }

        return super.setUseDictionaryLookup(aValue);

    }

    @Override
    public boolean hasPageMessagesInChildPages() {
        return isPageMessagesInChildPagesFlag();
    }

    @Override
    public void setFlagForPageMessagesInChildPages(boolean aFlag) {
        setPageMessagesInChildPagesFlag(aFlag);
    }

    /**
     * Checks whether this load only page
     * @return load only
     */
    @Override
    public boolean isLoadOnly() {
        return isLoadOnlyFlag();
    }

    /**
     * Sets whether this page should be load only page
     * @param loadOnly
     */
    @Override
    public void setLoadOnly(boolean loadOnly) {
        setLoadOnlyFlag(loadOnly);
    }

    /**
     * Checks whether this is a gateway page
     * @return gateway page
     */
    @Override
    public boolean isGatewayPage() {
        return isGatewayPageFlag();
    }

    /**
     * Set this page as a gateway page
     * @param aIsGatewayPage
     */
    @Override
    public void setGatewayPage(boolean aIsGatewayPage) {
        setGatewayPageFlag(aIsGatewayPage);
    }

    @Override
    public boolean isThisAnAsyncLoadedDeclarePage() {
        // Each flag's getter and setter use the same value, so changing one without the other
        // would split the flag.
        return getBooleanFlag(524288L);
    }

    @Override
    public void setIsThisAnAsyncLoadedDeclarePage(boolean aFlag) {
        setBooleanFlag(524288L, aFlag);
    }    

    public void handleBackReferences(PropertyReference.I aRefSoFar, List<ReferenceAndContext> aRunningList, ClipboardPage aParentPage, boolean aIsTargetProperty, String aElementSubscript) {

        // When the compatibility setting is on, back references are neither followed nor pruned.
        if (ClipboardPageImpl.gDisableReferencePropertyChangeTracking) return;

        // Only process backlinks if there are some
        if (hasBackReferences()) {

            // Iterate over the copy of the back references and call getAllReferences on each
            Set<ReferencePropertyLink.I> backRefsCopy = getValidBackReferences(true);

            Iterator<ReferencePropertyLink.I> backRefsCopyItr = backRefsCopy.iterator();

            while (backRefsCopyItr.hasNext()) {
                ReferencePropertyLink.I reflink = backRefsCopyItr.next();
                ClipboardPropertyBase referringProp = (ClipboardPropertyBase)reflink.getReferenceProperty(this);
                if (referringProp != null && referringProp.getForwardReference() != null) {

                    // Log if page refs don't match
                    if (ReferencePropertyLink.oLog.isDebugEnabled()) {
                        if (!reflink.equals(referringProp.getForwardReference())) {
                            ReferencePropertyLink.oLog.debug("handleBackReferences: didn't remove backlink from src " + getReference() + " even though ref prop's forward ref doesn't match - " + referringProp.getForwardReference());
                        }
                    }

                    // Perform a getAllReferences on the individual referring property
                    referringProp.getAllReferences((PropertyReferenceImpl) aRefSoFar.createWritableCopy(), aRunningList, aParentPage, aIsTargetProperty, aElementSubscript);

                } else {

                    if (ReferencePropertyLink.oLog.isDebugEnabled()) {
                        String msg = "handleBackReferences: removing backlink for src " + getReference() + " - ref prop ";
                        if (referringProp == null) msg += "null";
                        else msg += "has forward ref " + referringProp.getForwardReference();
                        ReferencePropertyLink.oLog.debug(msg + ", removing backref " + reflink);
                    }
                    // Links whose referring property is gone, or no longer holds a forward
                    // reference, are dropped from the copy and so from the stored set.
                    backRefsCopyItr.remove();
                }
            }
            setBackReferenceInformation(backRefsCopy);
        }
    }

    /** Returns whether there are stored back references
     *
     * @return true if there are back references, false otherwise
     */
    @Override
    public boolean hasBackReferences() {
        Set<ReferencePropertyLink.I> backRefInfo = getBackReferenceInformation(false);
        // Both a null set and an empty set mean there are no back references.
        return backRefInfo != null && !backRefInfo.isEmpty();
    }

    /**
     * Returns the back references, after removing any invalid ones
     *
     * @param aReturnCopyOfBackRefs should the set be cloned in case the caller plans to modify it?
     * @return the back references of this page
     *
     */
    @Override
    public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs) {
        // Stale links are pruned first, so callers never receive a link that no longer resolves.
        removeInvalidBackLinks();
        return getBackReferenceInformation(aReturnCopyOfBackRefs);
    }

    /**
     *  Removes stale back links and replaces the ones that resolve to a different link
     */

    private void removeInvalidBackLinks() {
        // If there are no back references, nothing is written

        Set<ReferencePropertyLink.I> backRefsCopy = getBackReferenceInformation(true);

        // With no back references nothing is written back, and the stored information stays as it
        // is.
        if (backRefsCopy.isEmpty()) return;

        List<ReferencePropertyLink.I> newLinks = null;

        // Remove any stale backlinks
        Iterator<ReferencePropertyLink.I> backRefsCopyIter = backRefsCopy.iterator();
        while (backRefsCopyIter.hasNext()) {
            ReferencePropertyLink.I link = backRefsCopyIter.next();
            // verifyFixedLink returns null for a stale link, or a different object when the link
            // now resolves elsewhere. The same object means the link is still valid.
            ReferencePropertyLinkBase verifiedLink = ((ReferencePropertyLinkBase)link).verifyFixedLink(this);
            if (verifiedLink == null) {
                // no link - remove from set
                if (ReferencePropertyLink.oLog.isDebugEnabled()) ReferencePropertyLink.oLog.debug("getValidBackReferences for " + getReference() + ": removing stale backlink - " + link.getReferencePropertyReference());
                backRefsCopyIter.remove();
            } else if (verifiedLink != link) {
                // a different link was returned - replace the old one
                if (newLinks == null) newLinks = new LinkedList<>();
                backRefsCopyIter.remove();
                newLinks.add(verifiedLink);
            }
        }

        if (newLinks != null) backRefsCopy.addAll(newLinks);

        // Write the back references back into attributes
        setBackReferenceInformation(backRefsCopy);
    }

    public boolean isLoadOnlyFlag() {
        return getBooleanFlag(65536L);
    }

    public void setLoadOnlyFlag(boolean aFlag) {
        setBooleanFlag(65536L, aFlag);
    }

    public boolean isPageMessagesInChildPagesFlag() {
        return getBooleanFlag(131072L);
    }

    public void setPageMessagesInChildPagesFlag(boolean aFlag) {
        setBooleanFlag(131072L, aFlag);
    }

    public boolean isGatewayPageFlag() {
        return getBooleanFlag(262144L);
    }

    public void setGatewayPageFlag(boolean aFlag) {
        setBooleanFlag(262144L, aFlag);
    }
}
