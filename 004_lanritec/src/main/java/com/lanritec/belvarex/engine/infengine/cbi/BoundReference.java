package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A property reference watched by a declarative rule, bound to the top-level
 * class the reference is rooted at.<br>
 *
 */
public class BoundReference implements ITrackableReference {

    /** Copyright message. */
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

    /** The version information for the class. */
    public static final String VERSION = ModuleVersion.register(
        "$Id: BoundReference.java,v 1.8.2.1 2007/05/22 14:21:27 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(BoundReference.class);

    /**
     * Only ever holds this rule; the single-element list below is handed out by the matching
     * methods.
     */
    private final DeclarativeRule mRule;
    private final String mTopLevelClass;
    private final String mReference;
    private final String mFullDesignatedPath;
    private final String mUnmodifiedPath;
    private final String mChangeClass;
    private final String mChangeProperty;
    private final String mChangeType;
    /**
     * Resolved once through the pool so that change references can be matched with equals rather
     * than by parsing the path again.
     */
    private final PropertyReference mMaterializedReference;
    /**
     * Built lazily by toString and cached; all the fields it reads are final, so the cached text
     * never goes stale.
     */
    private String mStringRep;
    /**
     * Unmodifiable so that callers receiving it from the matching methods cannot add or remove
     * rules.
     */
    private final List mMatchingRule;

    /**
     * Constructor.
     * @param aRule referencing rule.
     * @param aTopLevelClass class on which the designated reference is from.
     * @param aChangeDesignationPage the Designated Change page.
     * @param aChangeType the current event mask value for this BoundReference.
     */
    public BoundReference(DeclarativeRule aRule, String aTopLevelClass, ClipboardPage aChangeDesignationPage,
        String aChangeType) {
        mRule = aRule;
        mTopLevelClass = aTopLevelClass;
        mReference = aChangeDesignationPage.getString(".pyDesignatedClassPath");
        mFullDesignatedPath = aChangeDesignationPage.getString(".pyFullDesignatedClassPath");
        mUnmodifiedPath = aChangeDesignationPage.getString(".pyUnmodifiedPath");
        mChangeClass = aChangeDesignationPage.getString(".pyDesignatedClass");
        // Normalized here and again on the event side in matches, so both sides compare in the
        // same form.
        mChangeProperty = DeclarativeCommon.normalizeChangeProperty(aChangeDesignationPage
            .getString(".pyDesignatedProperty"));
        // All three constructors materialize from mReference, which is the designated class path
        // here and the full reference in the other two.
        mMaterializedReference = PropertyReferencePool.get(mReference, true);
        mChangeType = aChangeType;
        ArrayList<DeclarativeRule> alMatchingRule = new ArrayList<DeclarativeRule>();
        alMatchingRule.add(mRule);
        // The same list instance is returned on every match, so no allocation happens per change
        // event.
        mMatchingRule = Collections.unmodifiableList(alMatchingRule);
    }

    /**
     * Constructor. Uses the reference as path, leaf property and the top level class as leaf class.
     * @param aRule a reference to the referencing rule.
     * @param aTopLevelClass the top level class for the rule.
     * @param aReference the fully qualified property reference
     * @param aChangeType the current Change Event being thrown.
     */
    public BoundReference(DeclarativeRule aRule, String aTopLevelClass, String aReference, String aChangeType) {
        mRule = aRule;
        mTopLevelClass = aTopLevelClass;
        mReference = aReference;
        // Without a designation page, the reference serves as the full path, the unmodified path
        // and the leaf property alike.
        mFullDesignatedPath = aReference;
        mUnmodifiedPath = aReference;
        // The leaf class falls back to the top-level class, so matches compares against that
        // class.
        mChangeClass = aTopLevelClass;
        mChangeProperty = DeclarativeCommon.normalizeChangeProperty(aReference);
        mMaterializedReference = PropertyReferencePool.get(mReference, true);
        mChangeType = aChangeType;
        ArrayList<DeclarativeRule> alMatchingRule = new ArrayList<DeclarativeRule>();
        alMatchingRule.add(mRule);
        mMatchingRule = Collections.unmodifiableList(alMatchingRule);
    }

    /**
     * Constructor. Takes path, leaf class and leaf property from the ReferencePart.
     * @param aRule a reference to the referencing rule.
     * @param aTopLevelClass the top level class for the rule.
     * @param aRefPart the ReferencePart for the rule
     * @param aChangeType the current Change Event being thrown.
     */
    public BoundReference(DeclarativeRule aRule, String aTopLevelClass, ReferencePart aRefPart, String aChangeType) {
        mRule = aRule;
        mTopLevelClass = aTopLevelClass;
        mReference = aRefPart.getFullReference();
        mFullDesignatedPath = aRefPart.getFullReference();
        mUnmodifiedPath = aRefPart.getFullReference();
        mChangeClass = aRefPart.getLeafClass();
        mChangeProperty = DeclarativeCommon.normalizeChangeProperty(aRefPart.getLeafProperty());
        mMaterializedReference = PropertyReferencePool.get(mReference, true);
        mChangeType = aChangeType;
        ArrayList<DeclarativeRule> alMatchingRule = new ArrayList<DeclarativeRule>();
        alMatchingRule.add(mRule);
        mMatchingRule = Collections.unmodifiableList(alMatchingRule);
    }

    /**
     * Check if this BoundReference matches a passed in change event.
     * @param aChangeRef the AtomicChangeReference for the change event.
     * @return true if the BoundReference is rooted at the same class and property as the raised event
     */
    public boolean matches(AtomicChangeReference aChangeRef) {
        // Compares only leaf class and leaf property; the top-level class and the full path play
        // no part here.
        return mChangeClass.equals(aChangeRef.getChangeClass())
            && mChangeProperty.equals(DeclarativeCommon.normalizeChangeProperty(aChangeRef.getChangeProperty()));
    }

    /**
     * Get the set of matching forward-chaining rules.
     * @param aThread the executing thread.
     * @param aTopLevelPage the top-level page.
     * @param aChangeReference the event-reference.
     * @return the list of matching forward-chaining rules.
     */
    public List getMatchingForwardChaininingRules(PRThreadImpl aThread, ClipboardPage aTopLevelPage,
        PropertyReference aChangeReference) {
        // Returns null rather than an empty list both for rules that are not forward chaining and
        // for references that do not match.
        if (!mRule.isForwardChaining()) {
            return null;
        }

        if (isReferenceValid(aThread, aTopLevelPage.getClassName(), aChangeReference)) {
            return mMatchingRule;
        }

        return null;
    }

    /**
     * Returns if this target is match for the given change reference.
     * @param aThread the executing thread.
     * @param aTopLevelPage the top-level page.
     * @param aChangeReference the change-reference being evaluated
     * @return <code>true</code> if the specified change reference is a match for the target page.
     */
    public boolean isAutoChainMatch(PRThreadImpl aThread, ClipboardPage aTopLevelPage,
        PropertyReference aChangeReference) {
        // Auto-chain matching is the opposite case to forward chaining, so a forward-chaining rule
        // never matches here.
        if (mRule.isForwardChaining()) {
            return false;
        }

        // Unlike the String overload, this overload does not check the change type.
        return this.isTargetMatch(aThread, aTopLevelPage, aChangeReference);
    }

    /**
     * Returns if this target is match for the given change reference.
     * @param aThread the executing thread.
     * @param aTopLevelPage the top-level page.
     * @param aChangeReference the change-reference being evaluated
     * @return <code>true</code> if the specified change reference is a match for the target page.
     */
    public boolean isTargetMatch(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference) {
        if (isReferenceValid(aThread, aTopLevelPage.getClassName(), aChangeReference)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a boolean indicating if the BoundReference is a match for the specified page class.
     *
     * @param aThread the executing thread.
     * @param aTopLevelPageClass the class of the top-level page.
     * @param aChangeReference the change-reference being evaluated
     * @return <code>true</code> if the specified change reference is a match for the target page.
     */
    public boolean isTargetMatch(PRThreadImpl aThread, String aTopLevelPageClass, PropertyReference aChangeReference) {
        /** Only "Will" change types can match. */
        if (!mChangeType.equals("Will")) {
            // Only the "Will" change type can match; "When" references, such as those built by
            // ConstraintRule, always fail here.
            return false;
        }

        if (isReferenceValid(aThread, aTopLevelPageClass, aChangeReference)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The class test passes on an exact name match or when mTopLevelClass is an ancestor of the
     * page class, and the path must also equal the pooled reference.
     */
    private boolean isReferenceValid(PRThreadImpl aThread, String aTopLevelPageClass,
        PropertyReference aChangeReference) {
        // The exact equals runs first so that the class-definition lookup happens only when the
        // names differ.
        return (
            (mTopLevelClass.equals(aTopLevelPageClass))
                || (aThread.getDatabase().getClassDef(mTopLevelClass).isAncestorOf(aTopLevelPageClass)))
            && (mMaterializedReference.equals(aChangeReference));
    }

    /**
     * Get the original Reference, i.e. the unmodified value of .pyDesignatedClassPath.
     *
     * @return the reference.
     */
    public String getOriginalReference() {
        return mReference;
    }

    /**
     * Get the modified Reference, i.e. the value of .pyFullDesignatedClassPath.
     *
     * @return the reference.
     */
    public String getRelativeQualifiedReference() {
        return mFullDesignatedPath;
    }

    /**
     * Get the unmodified Reference, i.e. the value of .pyUnmodifiedPath.
     *
     * @return the reference.
     */
    public String getUnmodifiedReference() {
        return mUnmodifiedPath;
    }

    /**
     * Output a more useful description.
     * @return description of this reference
     */
    public final String toString() {
        if (mStringRep == null) {
            // The toString output prints mReference as the full reference, even when it came from
            // .pyDesignatedClassPath.
            mStringRep = new StringBuffer().append("Top-Level Class: ").append(mTopLevelClass).append(
                "\nFull Reference: ").append(mReference).append("\nLeaf Class: ").append(mChangeClass).append(
                "\nLeaf Property: ").append(mChangeProperty).toString();
        }

        return mStringRep;
    }

    public String getChangeType() {
        return mChangeType;
    }

    public String getLeafChangeClass() {
        return mChangeClass;
    }

    public String getLeafChangeProperty() {
        return mChangeProperty;
    }

    /**
     * Get the referencing rule if the change reference matches and the runtime
     * class of the top-level page considers the rule.
     *
     * @param aThread the Thread
     * @param aTopLevelPage the Top-Level Page
     * @param aChangeReference the Full Reference
     * @return the list of the single rule that is applicable to the specified reference.
     */
    public List getAllApplicableRules(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference) {
        // With no top-level page there is no class to test against, so null is returned and logged
        // only at debug level.
        if (aTopLevelPage == null) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("No top-level page available to perform reference walk with: " + aChangeReference);
            }
            return null;
        }

        if (isReferenceValid(aThread, aTopLevelPage.getClassName(), aChangeReference)) {
            RuntimeDeclarativeClass rdcClassCheck = DeclarativeCacheManager.getRuntimeClass(aThread, aTopLevelPage
                .getClassName());

            // A null runtime class means no match; the rule must also be considered by the page's
            // runtime class, not just referenced.
            if (rdcClassCheck != null && rdcClassCheck.considersInsKey(mRule.getInsKey())) {
                return mMatchingRule;
            }
        }

        return null;
    }
}
