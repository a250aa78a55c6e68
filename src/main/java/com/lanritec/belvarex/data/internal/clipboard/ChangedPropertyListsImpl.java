package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.SerializableVariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates the change lists of several change scopes. The change lists are maintained in an array of Maps
 * indexed by the scope value.
 * <p>
 * Includes convenience static methods for copying and removing single property changes.
 */
public class ChangedPropertyListsImpl implements ChangedPropertyLists
{
    /** Version string. */
    private static final String VERSION = ModuleVersion.register("$Id: ChangedPropertyListsImpl.java 156648 2015-10-05 09:06:30Z devuser1 $");

    /** Module specific logging */
    protected static final LogHelper oLog = new LogHelper(ChangedPropertyListsImpl.class);

    /** Highest accepted change scope value. */
    public static final int CHANGESCOPE_LAST = 4;

    /** Number of change scopes walked over; the scope values are 1, 2 and 4. */
    static final int SCOPE_NUMSCOPES = 3;

    /**
     * Collection of change lists, null entries will be considered empty. This array holds one map per scope,
     * indexed by the scope value; maps are created on demand.
     */
	public Map[] mChangeListsMap;

    /**
     * Construct without any change lists.
     */
    public ChangedPropertyListsImpl()
    {
        super();
        mChangeListsMap = null;
    }

    /**
     * Empties the change lists of all scopes.
     * 
     */
    public void clear()
    {
        if (mChangeListsMap != null)
        {
            // Entries may be null because each scope's map is created only on demand by
            // getForUpdate.
            Object[] values = (Object[]) mChangeListsMap;
            for (int k = 0; k < values.length; k++)
            {
                if (values[k] != null)
                {
                    Map oneMap = (Map) values[k];
                    if (oneMap != null)
                    {
                        oneMap.clear();
                    }
                }
            }
        }
    }

    /**
     * Return if managed change lists are currently empty.
     * 
     * @return true if change lists are empty, false otherwise
     */
    @Override
    public boolean isEmpty()
    {
        // A null array means no scope has ever been written through getForUpdate.
        if (mChangeListsMap == null)
        {
            return true;
        }
        else
        {
            Object[] values = (Object[]) mChangeListsMap;
            for (int k = 0; k < values.length; k++)
            {
                if (values[k] != null)
                {
                    Map oneMap = (Map) values[k];
                    if (oneMap != null && oneMap.isEmpty() == false)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Return the change list for the requested scope. Returning an actual map
     * allows iteration over the map contents.
     * 
     * @param aScope
     *            int scope to be queried
     * @return Map containing changed properties for single scope requested. May be empty.
     * @exception IllegalArgumentException
     *                when aScope is out of range.
     */
    @Override
    public Map get( int aScope )
    {
        // Before any update every scope reads as empty, and no array is allocated just to answer a
        // read.
        if (mChangeListsMap == null)
        {
            return Collections.emptyMap();
        }

        if (aScope > CHANGESCOPE_LAST)
        {
            throw new IllegalArgumentException("Unacceptable change scope value: " + aScope);
        }

        // retrieve map for specific scope and return it,
        // if this is null then return an empty map.

        Map changeList = mChangeListsMap[aScope];
        if (changeList == null)
        {
            return Collections.emptyMap();
        }

        return changeList;

    }

    /**
     * Return the change list for the requested scope, creating it if needed, so that it can be updated.
     * 
     * @param aScope
     *            int scope to be queried
     * @return Map containing changed properties for single scope requested. May be empty.
     * @exception IllegalArgumentException
     *                when aScope is out of range.
     */
    @Override
    public Map getForUpdate( int aScope )
    {
        if (mChangeListsMap == null)
        {
            // Sized CHANGESCOPE_LAST + 1 = 5 so the scope value is the index itself. The scope
            // walk only uses slots 1, 2 and 4.
            mChangeListsMap = new Map[CHANGESCOPE_LAST + 1];
        }

        if (aScope > CHANGESCOPE_LAST)
        {
            throw new IllegalArgumentException("Unacceptable change scope value: " + aScope);
        }

        // retrieve map for specific scope and return it,
        // if this is null then we have to create it.

        Map changeList = mChangeListsMap[aScope];
        if (changeList == null)
        {
            changeList = new HashMap();
            mChangeListsMap[aScope] = changeList;
        }

        return changeList;
    }

    /**
     * Convenience method to add the information contained in a variable change object to this objects managed change
     * Lists.
     * 
     * @param aVarChange
     *            VariableChange to be added to this object's collection (never null).
     * @param aScope
     *            int change scope the variable change should be added for.
     */
    @Override
    public void addChangedProperty( VariableChange aVarChange, int aScope )
    {
        // The map is keyed by property, so a later change for the same property replaces the
        // earlier one in that scope.
        Map changeList = getForUpdate(aScope);
        changeList.put(aVarChange.getProperty(), aVarChange);
    }

    /**
     * Implemented to generate a readable representation of all contained changes.
     * 
     * @return String containing all change entries.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = StringBuilderFactory.acquire(256);
        // The scope doubles on each pass, visiting 1, 2 and then 4.
        int scope = 1;
        sb.append("[");
        for (int i = 0; i < SCOPE_NUMSCOPES; i++)
        {
            Map changeList = get(scope);
            Iterator ki = changeList.keySet().iterator();
            while (ki.hasNext())
            {
                ClipboardProperty p = (ClipboardProperty) ki.next();
                sb.append(scope).append(": ").append(p.getReference());
                // Separates entries within one scope. Line 229 separates scopes.
                if (ki.hasNext())
                {
                    sb.append(",");
                }
            }
            scope *= 2;
            if (changeList.isEmpty() == false)
            {
                // A comma follows a non-empty scope only after passes 0 and 1, never after scope
                // 4.
                if (i < 2)
                {
                    sb.append(",");
                }
            }
        }
        sb.append("]");
        return StringBuilderFactory.exchangeForString(sb);
    }

    /**
     * Copies the changes of properties that were removed from the source parent page so that they are associated
     * with the copied parent page.
     * 
     * @param aSourceParentPage
     *            ClipboardPage the property belongs to.
     * @param aCopyParentPage
     *            ClipboardPage parent page for the copied property (is the copied page if this is a page)
     * @param aTopLevelCopyPage
     *            ClipboardPage to tag the collection on.
     */
    public static void copyDeletedChanges( ClipboardPage aSourceParentPage, ClipboardPage aCopyParentPage,
                                           ClipboardPage aTopLevelCopyPage )
    {
        ClipboardPageAPI topLevelSourcePage;

        // Scopes 2 and 4 hang off the "Code-" top-level page. Without one, nothing is copied for
        // any scope, including scope 1.
        topLevelSourcePage = (ClipboardPageAPI) ((ClipboardObject) aSourceParentPage).getTopLevelPage("Code-");
        if (topLevelSourcePage == null)
        {
            return;
        }

        int scope = 1;
        for (int scopeCount = 0; scopeCount < SCOPE_NUMSCOPES; scopeCount++)
        {
            // Scopes 2 and 4 are kept in the change lists of the top level page,
            // other scopes in the step change list of the thread.
            if (scope != 2
                    && scope != 4)
            {
                IPRThread thread;
                if ((thread = (IPRThread) ((ClipboardObject) aSourceParentPage).getThread()) != null)
                {
                    // The cast requires the thread's step change list to be a HashMap.
                    HashMap changeList = (HashMap) thread.getStepChangeListForUpdate();
                    if (!changeList.isEmpty())
                    {
                        Map diffMap = null;
                        Iterator iterator = changeList.values().iterator();
                        while (iterator.hasNext())
                        {
                            VariableChange sourceChange = (VariableChange) iterator.next();
                            ClipboardProperty sourceProp = sourceChange.getProperty();
                            // Only changes recorded against this exact source page whose property
                            // is now detached from any page are copied.
                            if (aSourceParentPage == sourceChange.getParentPage()
                                    && sourceProp.getParentPage() == null)
                            {
                                // the changed property is no longer attached to the source page
                                if (aTopLevelCopyPage == null)
                                {
                                    // Matches found earlier in this pass sit only in diffMap, so
                                    // the step list is left unchanged when this is thrown.
                                    throw new InvalidParameterException("aTopLevelDestinationPage",
                                            aCopyParentPage.getClassName(),
                                            "putAll(Map, byte, boolean, ClipboardPageImpl, boolean)",
                                            "cannot be null if aAvoidChangeTracking is true.  page: "
                                                    + aSourceParentPage.getReference());
                                }
                                // A new property object, built with the source's mode, serves as
                                // the key for the copied change.
                                ClipboardPropertyImpl dummyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory
                                        .acquire((ClipboardObject) sourceProp, ((ClipboardPropertyAPI) sourceProp)
                                                .checkMode());

                                // carry the property name over to the copy
                                if (!sourceProp.getName().equals(""))
                                {
                                    dummyProp.setName(sourceProp.getName());
                                }

                                // The new change is bound to the copy's parent page and top-level
                                // page instead of the source's.
                                VariableChange newChange = PREngineProvider.getExec().ctorVariableChange(
                                    sourceChange, dummyProp, aCopyParentPage, aTopLevelCopyPage);

                                // collected separately so the map is not modified while it is iterated
                                if (diffMap == null)
                                {
                                    diffMap = new HashMap();
                                }
                                diffMap.put(dummyProp, newChange);
                            }
                        }
                        if (diffMap != null)
                        {
                            changeList.putAll(diffMap);
                        }
                    }
                }
            }
            else
            {
                Map changeList;

                changeList = topLevelSourcePage.getChangeLists().get(scope);
                if (!changeList.isEmpty())
                {
                    // Iterates over a snapshot, because addChangedProperty below may write to this
                    // same live map.
                    changeList = (Map) ((HashMap) changeList).clone(); // to prevent subsequent concurrent mod. exc.
                    Iterator iterator = changeList.values().iterator();
                    while (iterator.hasNext())
                    {
                        VariableChange sourceChange = (VariableChange) iterator.next();
                        ClipboardProperty sourceProp = sourceChange.getProperty();
                        if (aSourceParentPage == sourceChange.getParentPage()
                                && sourceProp.getParentPage() == null)
                        {
                            // the changed property is no longer attached to the source page
                            if (aTopLevelCopyPage == null)
                            {
                                throw new InvalidParameterException("aTopLevelDestinationPage", aCopyParentPage
                                        .getClassName(), "putAll(Map, byte, boolean, ClipboardPageImpl, boolean)",
                                        "cannot be null if aAvoidChangeTracking is true.  page: "
                                                + aSourceParentPage.getReference());
                            }
                            ClipboardPropertyImpl dummyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory
                                    .acquire((ClipboardObject) sourceProp, ((ClipboardPropertyAPI) sourceProp)
                                            .checkMode());

                            // carry the property name over to the copy
                            if (!sourceProp.getName().equals(""))
                            {
                                dummyProp.setName(sourceProp.getName());
                            }
                            VariableChange newChange = PREngineProvider.getExec().ctorVariableChange(
                                sourceChange, dummyProp, aCopyParentPage, aTopLevelCopyPage);
                            ((ClipboardPageAPI) aTopLevelCopyPage).getChangeLists().addChangedProperty(newChange,
                                scope);
                        }
                    }
                }
            }
            scope *= 2;
        }
    }

    /**
     * Copies the tracked changes of a single property to its copy. This copy method operates at property level.
     * 
     * @param aSourceProperty
     *            ClipboardPropertyAPI affected.
     * @param aCopyProperty
     *            ClipboardPropertyAPI copy.
     * @param aCopyParentPage
     *            ClipboardPageAPI parent page for the copied property (is the copied page if this is a page)
     * @param aTopLevelCopyPage
     * 		      ClipboardPageAPI to tag the collection on. 
     */

    public static void copyChangeList( ClipboardPropertyAPI aSourceProperty, ClipboardPropertyAPI aCopyProperty,
                                       ClipboardPageAPI aCopyParentPage, ClipboardPageAPI aTopLevelCopyPage )
    {
        Map changeList;

        int scope = 1;
        for (int scopeCount = 0; scopeCount < SCOPE_NUMSCOPES; scopeCount++)
        {
            // The tracked flag for this scope gates the lookup, so untracked properties are never
            // searched for.
            if (aSourceProperty.alreadyTracked(scope))
            {
                if (scope != 2
                        && scope != 4)
                {
                    IPRThread thread;
                    if ((thread = (IPRThread) aSourceProperty.getThread()) != null)
                    {
                        changeList = thread.getStepChangeListForUpdate();
                        VariableChange sourceChange = (VariableChange) changeList.get(aSourceProperty);
                        if (sourceChange != null)
                        {
                            // The copy is flagged as tracked so that later copy or remove calls on
                            // it find this entry.
                            aCopyProperty.setTracked(scope);
                            changeList.put(aCopyProperty, PREngineProvider.getExec().ctorVariableChange(sourceChange,
                                aCopyProperty, aCopyParentPage, aTopLevelCopyPage));
                        }
                    }
                }
                else
                {
                    ClipboardPageAPI topLevelSourcePage;
                    topLevelSourcePage = (ClipboardPageAPI) aSourceProperty.getTopLevelPage("Code-");
                    if (topLevelSourcePage != null)
                    {
                        changeList = topLevelSourcePage.getChangeLists().get(scope);
                        VariableChange oldChange = (VariableChange) changeList.get(aSourceProperty);
                        if (oldChange != null)
                        {
                            aCopyProperty.setTracked(scope);
                            VariableChange newChange = 
                            PREngineProvider.getExec().ctorVariableChange(oldChange, aCopyProperty, aCopyParentPage,
                                aTopLevelCopyPage);
                            // The change is recorded in the copy's top-level lists, so
                            // aTopLevelCopyPage must be non-null whenever the source has a change
                            // here.
                            aTopLevelCopyPage.getChangeLists().addChangedProperty(newChange, scope);
                        }
                    }
                }
            }
            scope *= 2;
        }
    }

    /**
     * Removes all changes associated with the deleted property from the list of tracked changed properties.
     * 
     * @param aSourceProperty
     *            ClipboardProperty being removed from stream.
     */

    public static void removeFromChangeList( ClipboardProperty aSourceProperty )
    {
        Map changeList;

        int scope = 1;
        for (int scopeCount = 0; scopeCount < SCOPE_NUMSCOPES; scopeCount++)
        {
            if (((ClipboardPropertyAPI) aSourceProperty).alreadyTracked(scope))
            {
                if (scope != 2
                        && scope != 4)
                {
                    IPRThread thread;
                    if ((thread = (IPRThread) ((ClipboardPropertyAPI) aSourceProperty).getThread()) != null)
                    {
                        changeList = thread.getStepChangeListForUpdate();
                        // For the step list only the entry is removed; the tracked flag is cleared
                        // only for scopes 2 and 4.
                        changeList.remove(aSourceProperty);
                    }
                }
                else
                {
                    ClipboardPageAPI topLevelSourcePage;
                    topLevelSourcePage = (ClipboardPageAPI) ((ClipboardObject) aSourceProperty)
                            .getTopLevelPage("Code-");
                    if (topLevelSourcePage != null)
                    {
                        // getForUpdate creates the scope map if it is absent, so the remove always
                        // has a map to act on.
                        changeList = topLevelSourcePage.getChangeLists().getForUpdate(scope);
                        changeList.remove(aSourceProperty);
                        ((ClipboardPropertyAPI) aSourceProperty).clearTracked(scope);
                    }
                }
            }
            scope *= 2;
        }
    }
    
    /**
     * Builds a list of serializable forms of the variable changes held for scopes 4 and 2.
     * This method does not synchronize on the collection.
     * 
     * @return List a new list, possibly empty, of SerializableVariableChange built from this collection's contents.
     * @throws InvalidStreamError
     *             if a variable change cannot be transformed
     */
    @Override
    public List<SerializableVariableChange> getSerializedForm() throws InvalidStreamError
    {
        List<SerializableVariableChange> variableChangeList = new ArrayList<SerializableVariableChange>();
        // scope 4 entries are placed ahead of scope 2 entries
        populateListWithSerializedVC(variableChangeList, get(CHANGESCOPE_LAST));
        // Scope 4 entries always come before scope 2 entries; scope 1 lives on the thread and is
        // not included.
        populateListWithSerializedVC(variableChangeList, get(2));
        return variableChangeList;
    }

	private void populateListWithSerializedVC(List<SerializableVariableChange> variableChangeList, Map variableChangeMap)
			throws InvalidStreamError {
		Iterator<VariableChange> variableChangesIter = variableChangeMap.values().iterator();
        while (variableChangesIter.hasNext())
        {
            VariableChange variableChange = variableChangesIter.next();
            // An InvalidStreamError part way through discards the partly filled list, since it is
            // local to getSerializedForm.
            variableChangeList.add(variableChange.transformToSerializedForm());
        }
	}

    /**
     * Rebuilds variable changes from their serializable forms and adds them to this object's change lists under
     * their recorded scope. This method does not sync.
     */
    @Override
    public void restoreSerializedForm( ClipboardPageAPI aTopLevelPage, IPRThread aThread,
                                              List<SerializableVariableChange> aSerializedVariableChangeList )
    {
        if (aSerializedVariableChangeList != null)
        {
            for (SerializableVariableChange serializedVC : aSerializedVariableChangeList)
            {
                VariableChange varChange = PREngineProvider.getExec().ctorVariableChange(
                    aTopLevelPage, aThread, serializedVC);
                // The scope comes from the serialized form; a value above 4 makes
                // addChangedProperty throw IllegalArgumentException.
                addChangedProperty(varChange, serializedVC.getScope());
            }
        }
    }
}
