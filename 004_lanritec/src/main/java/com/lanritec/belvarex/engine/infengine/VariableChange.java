/*
 * Binds a variable description to one concrete clipboard property, the page that holds it and,
 * when the property is itself a page, the page it points to, so the inference engine can find the
 * pages a change touches. Each of the three constructors copies the descriptive data through the
 * matching VariableDescription constructor and then fills the clipboard-specific fields. Only the
 * change-reference constructor records an AtomicChangeReference, and only an
 * IndexVariableDescription source (directly or through a copied VariableChange) supplies an index
 * definition map. getLeafPage and getTopLevelClassName then navigate from the stored parent page
 * using the inherited property path. The output flag starts false in every constructor and changes
 * only through setIsOutput.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.engine.infengine.cbi.DeclarativeRule;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Map;

public final class VariableChange extends VariableDescription {

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: VariableChange.java,v 1.26 2007/02/26 13:36:07 devuser Exp $");

    private boolean mIsOutput;
    private final ClipboardProperty mProperty;

    // this is the value of the page that the property represents. It's *not*
    // the value of the property.
    private final ClipboardPage mPropertyPageValue;
    private final ClipboardPage mParentPage;
    /**
     * Shared with the source rather than copied; null unless the description came from an
     * IndexVariableDescription or from a VariableChange that carried one.
     */
    private final Map mIndexDefMap;
    private final AtomicChangeReference mAssociatedChangeRef;

    /**
     * Re-targets an existing change at a new property and parent page while keeping its
     * description, index map and explicit page value; the change reference is not carried over and
     * the output flag is reset.
     */
    public VariableChange(VariableChange aSourceVarChange, ClipboardProperty aNewProp, ClipboardPage aNewParentPage) {
        super(aSourceVarChange);
        mIsOutput = false;
        mIndexDefMap = aSourceVarChange.mIndexDefMap;
        mParentPage = aNewParentPage;
        mProperty = aNewProp;
        mPropertyPageValue = aSourceVarChange.mPropertyPageValue;
        mAssociatedChangeRef = null;
    }

    public VariableChange(VariableDescription varDesc, ClipboardProperty prop, ClipboardPage aParentPage,
                          ClipboardPage aPageValue) {
        super(varDesc);
        mIsOutput = false;
        mProperty = prop;
        mParentPage = aParentPage;
        mPropertyPageValue = aPageValue;
        if (varDesc instanceof IndexVariableDescription) {
            mIndexDefMap = ((IndexVariableDescription)varDesc).mPurposeMap;
        } else {
            mIndexDefMap = null;
        }
        mAssociatedChangeRef = null;
    }

    public VariableChange(AtomicChangeReference aChange, DeclarativeRule aChangeMatch, ClipboardProperty prop,
                          PropertyReference aRef, ClipboardPage aParentPage, ClipboardPage aPageValue) {
        super(aChange, aChangeMatch, aRef);
        mIsOutput = false;
        mProperty = prop;
        mParentPage = aParentPage;
        mPropertyPageValue = aPageValue;
        mAssociatedChangeRef = aChange;
        mIndexDefMap = null;
    }

    public AtomicChangeReference getChangeReference() {
        return mAssociatedChangeRef;
    }

    public ClipboardProperty getProperty() {
        return mProperty;
    }

    public boolean isOutput() {
        return mIsOutput;
    }

 public ClipboardPage getPropertyPageValue() {
  // Falls back to the property's own page value when no explicit page value was stored, for
  // example when the caller passed null for aPageValue.
  return mPropertyPageValue == null ? mProperty.getPageValue() : mPropertyPageValue;
 }

    public ClipboardPage getParentPage() {
        return mParentPage;
    }

    public void setIsOutput(boolean aNewValue) {
     mIsOutput = aNewValue;
    }

    public ClipboardPage getLeafPage(String aPageContext) {

        PropertyReference reference = getPropertyPathReference();
        PropertyReference pageContextRef = null;
        int pageContextSize;
        if (aPageContext == null || aPageContext.length() == 0) {
            // No page context.
            pageContextSize = 1;
        } else {
            pageContextRef = PropertyReferencePool.get(aPageContext, true);
            pageContextSize = pageContextRef.size();
        }

        // Number of path levels below the page context; a four-segment reference with no context
        // gives 4 - 1 = 3.
        int numLevels = reference.size() - pageContextSize;
        // Grid row case: the reference is exactly as deep as a context whose last subscript is
        // "*", and the reference's own last subscript is non-empty.
        if (numLevels == 0 && pageContextRef != null
            && pageContextRef.getSubscript(pageContextRef.size() - 1).equals("*")
            && !reference.getSubscript(reference.size() - 1).equals("")) {

            // At grid's row level, return grid changed value
            ClipboardPage returnValue = getPropertyPageValue();
            return returnValue;
        }

        ClipboardPage parentPage = mParentPage;
        // A parent that is already its own top-level "Code-" page is returned without walking
        // upward.
        if (parentPage == ((ClipboardPageAPI)parentPage).getTopLevelPage("Code-")) {
            return parentPage;
        } else {
            // Climbs numLevels - 1 parents; with 3 levels this moves two pages up from
            // mParentPage, and with 0 or 1 levels the parent itself is returned.
            for (int i = 0; i < numLevels - 1; i++) {
                parentPage = parentPage.getParentPage();
            }
            return parentPage;
        }
    }

    public Map getIndexDefMap() {
        return mIndexDefMap;
    }

    public String getTopLevelClassName() {
        // Without a "Code-" top-level page, the parent page's own class name is used.
        if (((ClipboardPageAPI)mParentPage).getTopLevelPage("Code-") == null) {
            return mParentPage.getClassName();
        }
        return ((ClipboardPageAPI)mParentPage).getTopLevelPage("Code-").getClassName();
    }
}
