package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.data.internal.compare.parameters.ParameterPageAdaptor;
import com.lanritec.belvarex.data.internal.compare.text.TextCompareTools;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.compare.Difference;
import com.lanritec.belvarex.priv.compare.PageDifference;
import com.lanritec.belvarex.priv.compare.PegaCompareTools;
import com.lanritec.belvarex.priv.compare.TextChange;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Given two clipboard pages, compare the pages and return the differences.  This
 * class enables two clipboard pages to be compared and the differences returned in
 * a format that can be further introspected.
 */
public class CompareToolsImpl implements PegaCompareTools
{
    private static final String VERSION = ModuleVersion.register("$Id: CompareToolsImpl.java 178969 2016-02-29 19:27:14Z AlexMorgan $");
    private static final LogHelper oLog = new LogHelper(CompareToolsImpl.class);

    /**
     * The name of the data page that contains any ignore maps.
     */
    public static final String IGNORE_MAP_DATA_PAGE = "D_pzCompareToolIgnoreMap";
    /**
     * The first parameter for the ignore map data page.
     */
    public static final String IGNORE_MAP_CLASS_PARAM = "ClassName";
    /**
     * The second parameter for the ignore map data page.
     */
    public static final String IGNORE_MAP_NAME_PARAM = "IgnoreMapName";

    /**
     * Use this enum to specify if the List passed separately is to be used as a White List or a Black List
     */
    private enum TypeOfList
    {
        WHITE_LIST_NAME,
        BLACK_LIST_NAME
    }

    private String ignoreMap = "";
    private String whiteList = "";

    private PegaThread thread;
    private PegaAPI tools;
    private DataPageProvider dataPageProvider;
    private DeclarativeController declarativeController;
    private CompareOperandProvider compareOperandProvider;

    /**
     * Standard factory method returns a new compare tool.
     */
    public static PegaCompareTools getInstance()
    {
        return new CompareToolsImpl();
    }

    public CompareToolsImpl()
    {
        // Throws at construction when no thread context is bound, so every instance has a live
        // thread and API handle.
        thread = (PegaThread) ThreadContainer.get();
        if ( thread == null )
        {
            throw new PRRuntimeError("Can't get a PublicAPI reference.");
        }
        tools = (PegaAPI) thread.getPublicAPI();

        declarativeController = new DeclarativeControllerImpl( thread );
        dataPageProvider = new DataPageProviderImpl( tools );
        compareOperandProvider = new CompareOperandProviderImpl();
    }

    //  Package-private constructor for supplying the collaborators directly
    CompareToolsImpl( PegaThread thread, DataPageProvider dataPageProvider, DeclarativeController declarativeController, CompareOperandProvider compareOperandProvider )
    {
        this.thread = thread;
        this.dataPageProvider = dataPageProvider;
        this.declarativeController = declarativeController;
        this.compareOperandProvider = compareOperandProvider;

    }

    /**
     * Generic algorithm to compare two clipboard page entries.  The pages are copied private so any declarative processing
     * on these isn't expected to trigger post getname/get etc.
     *
     * @param previousPage      The basis page to compare against the current.
     * @param currentPage       The current page used for comparison.
     * @param aIgnoreMap        The optional ignore map to use as a filter.
     * @param whiteListDT         A name of a white list to be applied.  If ignoreMap is applied, the whiteList is ignored
     * @return The Difference between the two pages, or at least a viewable set of differences.
     */
    private PageDifference compareContent( ClipboardPage previousPage, ClipboardPage currentPage, String aIgnoreMap, String whiteListDT )
    {
        // Stays null when the matching input page is null; the branches after the try block rely
        // on that.
        PageContent previousPageDoc = null, currentPageDoc = null;
        ClipboardPage previousPageCopy = null, currentPageCopy = null;

        if (oLog.isDebugEnabled())
        {
            oLog.debug("compareContent: aIgnoreMap: %s  whiteListDT: %s", aIgnoreMap, whiteListDT);
        }

        //  Disable declaratives so we won't get triggered post-get side-effects!
        try
        {
            // The copies are made with declaratives off, so copying triggers no declarative
            // recalculation.
            declarativeController.disableDeclaratives();

            //  Take copies here so that when we remove excluded nodes they don't get removed from the original

            if ( previousPage != null )
            {
                previousPageCopy = previousPage.copy();
            }

            if ( currentPage != null )
            {
                currentPageCopy = currentPage.copy();
            }


            //  Lets do our compare here
            if ( previousPageCopy != null )
            {
                // Declaratives are turned on only while the ignore map or white list is applied.
                // Then they go off again before the operand is built. An ignore map that is
                // non-null and non-empty wins, and the white list is skipped.
                declarativeController.enableDeclaratives();
                if ( aIgnoreMap != null && !"".equals(aIgnoreMap) )
                {
                    applyIgnoreMap( previousPageCopy, aIgnoreMap );

                }
                else if ( whiteListDT != null && !"".equals(whiteListDT) )

                {
                    applyWhiteList( previousPageCopy, whiteListDT );
                }

                declarativeController.disableDeclaratives();
                previousPageDoc = compareOperandProvider.getPageOperand( null, previousPageCopy, null );
            }

            //  Then do the same for the current page
            if ( currentPageCopy != null )
            {
                declarativeController.enableDeclaratives();

                if ( aIgnoreMap != null && !"".equals(aIgnoreMap) )
                {
                    applyIgnoreMap( currentPageCopy, aIgnoreMap );
                }
                else if ( whiteListDT != null && !"".equals(whiteListDT) )
                {
                    applyWhiteList( currentPageCopy, whiteListDT );
                }

                declarativeController.disableDeclaratives();
                currentPageDoc = compareOperandProvider.getPageOperand( null, currentPageCopy, null );
            }
        }
        finally
        {
            //  Make sure our declaratives are left enabled
            declarativeController.enableDeclaratives();
        }

        // Both pages null gives null, not an empty difference.
        if ( previousPageDoc == null && currentPageDoc == null )
        {
            return null;
        }

        // Only current present: the whole page reports as inserted. Only previous present: the
        // whole page reports as removed.
        if ( previousPageDoc == null && currentPageDoc != null )
        {
            //  All of the current page is a difference
            return (PageDifference) currentPageDoc.generateInsert();
        }

        if ( previousPageDoc != null && currentPageDoc == null )
        {
            return (PageDifference) previousPageDoc.generateRemove();
        }

        //  Get the difference, then return the result as a page.
        return (PageDifference) previousPageDoc.generateChangeAgainst( currentPageDoc );
    }

    /**
     * Retrieves a list of the Differences from comparing two ParameterPages
     *
     * @param previousPage The first of the two ParameterPages to compare
     * @param currentPage  The second of the two ParameterPages to compare
     * @return A list of the Difference objects
     */
    public List<Difference> compareParameterPages( ParameterPage previousPage, ParameterPage currentPage )
    {
        // Parameter pages are wrapped directly; no copy is made and no ignore map or white list is
        // applied.
        PageContent previousPageDoc = previousPage != null ? new ParameterPageAdaptor( previousPage ) : null;
        PageContent currentPageDoc = currentPage != null ? new ParameterPageAdaptor( currentPage ) : null;

        Difference pdChanges = null;

        if ( previousPageDoc == null && currentPageDoc == null )
        {
            // Returns an empty list, never null, when both pages are missing or nothing changed.
            return Collections.emptyList();
        }

        if ( previousPageDoc == null && currentPageDoc != null )
        {
            PageDifference pdInserts = (PageDifference) currentPageDoc.generateInsert();
            return pdInserts.getPageEntries();
        }

        if ( previousPageDoc != null && currentPageDoc == null )
        {
            PageDifference pdRemoves = (PageDifference) previousPageDoc.generateRemove();
            return pdRemoves.getPageEntries();
        }

        pdChanges = previousPageDoc.generateChangeAgainst( currentPageDoc );

        if (pdChanges == null)
        {
            return Collections.emptyList();
        }

        return ((PageDifference) pdChanges).getPageEntries();
    }


    public List<TextChange> compareText( String previousValue, String currentValue )
    {
        return new TextCompareTools().diff_main( previousValue, currentValue, false );
    }

    /**
     * Builds a key from the change type and the reference, with '.', '(' and ')' turned into '_'.
     * For example, a reference of .a(1) with subscript x gives "<type>__a_1__x". The subscript
     * part is added only when the subscript is non-null.
     */
    public static String generateKey( final Difference.Change aChangeType, final String aReference, final String aSubscript )
    {
        if ( aChangeType == null )
        {
            throw new IllegalArgumentException("ChangeType is a required parameter");
        }
        if ( aReference == null )
        {
            throw new IllegalArgumentException("Reference is a required parameter");
        }

        StringBuilder sbOutput = new StringBuilder(128);

        sbOutput.append( aChangeType.toString() );
        sbOutput.append( "_" );
        sbOutput.append( aReference.replace('.','_').replace('(','_').replace(')','_') );
        if (aSubscript != null)
        {
            sbOutput.append( '_' );
            sbOutput.append(aSubscript);
        }
        return sbOutput.toString();
    }

    // Compares two pages using the given ignore map; the two-argument form is preferred.
	@Deprecated
    @Override
	public Difference compareClipboardPages(ClipboardPage previousPage, ClipboardPage currentPage, String aIgnoreMap)
	{
		return compareContent(previousPage, currentPage, aIgnoreMap, "");
	}


    /**
     * Compare two pages and return a difference object containing the results. If an ignore map or
     * white list have been provided by their respective set methods, they will be considered here. If both
     * are provided then the white list will be ignored.
     *
     * @param previousPage - the page to be used as a base compare
     * @param currentPage  - the page to compare against the base
     */
    @Override
    public Difference compareClipboardPages(ClipboardPage previousPage, ClipboardPage currentPage)
    {
        // Uses whichever of ignoreMap or whiteList was set last, since each setter clears the
        // other.
        return compareContent(previousPage, currentPage, this.ignoreMap, this.whiteList);
    }

    /**
     * Modifies the ClipboardPage defined by aPage by removing the properties specified by ignoreMap
     * @param aPage the ClipboardPage to modify.
     * @param ignoreMap the ignoreMap to be applied.
     */
    @Override
    public void applyIgnoreMap( ClipboardPage aPage, String ignoreMap )
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "applyIgnoreMap: %s: %s aPage: %s  ", TypeOfList.BLACK_LIST_NAME.toString(), ignoreMap, aPage.getXML() );
        }
        if ( "".equals( ignoreMap ) )
        {
            return;
        }

        try
        {
            //  Disable declaratives so we won't get triggered post-get side-effects!
            declarativeController.disableDeclaratives();

            // Process all embedded properties (recurse as needed).
            recurseThroughPage( aPage, ignoreMap, TypeOfList.BLACK_LIST_NAME );

            // Get the map page...
            ClipboardProperty changePage = getChangePage( getPageClass( aPage ), ignoreMap );

            // If the map isn't null, remove the properties.
            if ( changePage != null )
            {
                removeAll( aPage, changePage.getPageValue() );
            }
        }
        finally
        {
            //  Make sure our declaratives are left enabled
            declarativeController.enableDeclaratives();
        }
    }

    /**
     * Modifies the ClipboardPage defined by aPage by removing all other properties set by whiteList.
     * <p>
     * Unlike an ignoreMap, which defines a list of properties that are to be ignored.  If a whiteList is in effect, then all non-specified
     * properties are excluded!  This has the effect of allowing for a short-list of properties on which a page comparison is made.  The whiteList itself
     * should thus be regarded as an includes list!
     */
    @Override
    public void applyWhiteList( ClipboardPage aPage, String whiteListName )
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "applyWhiteList: %s: %s aPage: %s  ", TypeOfList.WHITE_LIST_NAME.toString(), whiteListName, aPage.getXML() );
        }
        if ( "".equals( whiteListName ) )
        {
            return;
        }

        try
        {
            //  Disable declaratives so we won't get triggered post-get side-effects!
            declarativeController.disableDeclaratives();

            // Process all embedded properties (recurse as needed).
            recurseThroughPage( aPage, whiteListName, TypeOfList.WHITE_LIST_NAME );

            // Get the includes list...
            ClipboardProperty changePage = getChangePage( getPageClass( aPage ), whiteListName );

            // If the map isn't null, remove the properties
            if ( changePage != null )
            {
                removeExclusions( aPage, changePage.getPageValue() );
            }
        }
        finally
        {
            //  Make sure our declaratives are left enabled
            declarativeController.enableDeclaratives();
        }
    }

    // Implement a delegating recursion into embedded pages.
    private void recurseThroughPage( ClipboardPage currentPage, String listName, TypeOfList typeOfList )
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "recurseThroughPage: listName: %s  listType: %s", listName, typeOfList );
        }
        // Iterate over the children.
        Iterator pageIter = currentPage.entrySet().iterator();
        while ( pageIter.hasNext() )
        {
            Map.Entry currentEntry = (Map.Entry) pageIter.next();
            // Read on every pass, though it does not depend on the entry.
            String myClass = currentPage.getString( "pxObjClass" );
            ClipboardProperty property = (ClipboardProperty) currentEntry.getValue();

            // Putting this check at the top of the recursion method so it won't be applied to
            // the top level page (this is a ClipboardPage-based compare, so the root will always
            // have a pxObjClass specified).
            if ( preventIgnoreOfDescendants( myClass, property ) )
            {
                continue;
            }

            // Recurse if the property is embedded.
            if ( property.getMode() == 'S' )
            {
                // Recurse into the embedded page.
                ClipboardPage pageValue = property.getPageValue();
                if ( TypeOfList.BLACK_LIST_NAME == typeOfList )
                {
                    applyIgnoreMap( pageValue, listName );
                }
                else if ( TypeOfList.WHITE_LIST_NAME == typeOfList )
                {
                    applyWhiteList( pageValue, listName );
                }
            }
            else if ( property.isList() )
            {
                // Handle a list of embedded pages (only consider embedded pages).
                // NOTE:  This assumes that we will recurse on a list of Embedded pages but we'll
                // ignore a list of pure pages, even if they have value properties.
                Iterator propertyIter = property.iterator();
                while ( propertyIter.hasNext() )
                {
                    ClipboardProperty childProperty = (ClipboardProperty) propertyIter.next();
                    if ( childProperty.getMode() == 'S' )
                    {
                        if ( TypeOfList.BLACK_LIST_NAME == typeOfList )
                        {
                            applyIgnoreMap( childProperty.getPageValue(), listName );
                        }
                        else if ( TypeOfList.WHITE_LIST_NAME == typeOfList )
                        {
                            applyWhiteList( childProperty.getPageValue(), listName );
                        }
                    }
                }

            }
        }
    }

    // Extract the pxObjClass information with a fallback value if not found.
    private String getPageClass( ClipboardPage page )
    {
        String pageClass = page.getString( "pxObjClass" );
        if ( pageClass == null || "".equals( pageClass ) )
        {
            // Pages with no class fall back to @baseclass for the list lookup.
            pageClass = "@baseclass";
        }
        return pageClass;
    }

    // Load the ignore map page for the specified class and specified name.
    private ClipboardProperty getChangePage( String pageClass, String includeOrExcludeList )
    {
        //  Re-enable declaratives for the data page load
        declarativeController.enableDeclaratives(); // For the doc load.
        // The lookup is keyed by class and list name. The false flag is passed to getDataPage as
        // ifPresent.
        ClipboardPage mapPage = dataPageProvider.getDataPage( IGNORE_MAP_DATA_PAGE, false, IGNORE_MAP_CLASS_PARAM, pageClass, IGNORE_MAP_NAME_PARAM, includeOrExcludeList );

        //  Turn off declaratives again for the page modifications
        declarativeController.disableDeclaratives();

        // If the map isn't found, return null.
        if ( mapPage == null )
            return null;

        // Extract the change page.
        return mapPage.getProperty( "pxChangePage" );
    }

    /**
     * Sets the list to be used as the white list and removes any black list if there is one.
     *
     * @param whiteList - the page to be used as a white list.
     */
    @Override
    public void setWhiteList( String whiteList )
    {
        // The two lists exclude each other; setting one clears the other to empty.
        ignoreMap = "";
        this.whiteList = whiteList;
    }

    String getWhiteList()
    {
        return whiteList;
    }

    /**
     * Sets the list to be used as the black list and removes any white list if there is one.
     *
     * @param blackList - the page to be used as an ignore map.
     */
    @Override
    public void setBlackList( String blackList )
    {
        whiteList = "";
        ignoreMap = blackList;
    }

    String getBlackList()
    {
        return ignoreMap;
    }

    // Remove every property of sourcePage, except pxObjClass, that is not present on keepProperties.
    private void removeExclusions( ClipboardPage sourcePage, ClipboardPage keepProperties )
    {
        // Remove all properties in the origin that aren't on keepProps.
        Iterator propertyIter = sourcePage.entrySet().iterator();
        while ( propertyIter.hasNext() )
        {
            Map.Entry entry = (Map.Entry) propertyIter.next();
            ClipboardProperty property = (ClipboardProperty) entry.getValue();
            String propertyName = property.getName();
            // pxObjClass is compared ignoring case here, but removeAll compares it exactly.
            if ( propertyName.equalsIgnoreCase( "pxObjClass" ) )
            {
                // Skip the pxObjClass property (ignored intentionally).
                continue;
            }

            ClipboardProperty keepProperty = keepProperties.getIfPresent( propertyName );
            if ( keepProperty == null )
            {
                // If there is no match ClipboardProperty, must not be included so remove it.
                property.removeFromClipboard();
            }
        }
    }

    // Remove from sourcePage every property, except pxObjClass, that is present on clearedProperties.
    private void removeAll( ClipboardPage sourcePage, ClipboardPage clearedProperties )
    {
        // Remove all properties in the origin that are on clearedProperties.
        Iterator pageIter = clearedProperties.entrySet().iterator();
        while ( pageIter.hasNext() )
        {
            Map.Entry entry = (Map.Entry) pageIter.next();
            ClipboardProperty property = (ClipboardProperty) entry.getValue();
            String propertyName = property.getName();
            ClipboardProperty sourceProperty = sourcePage.getIfPresent( propertyName );
            if ( null != sourceProperty )
            {
                if ( !"pxObjClass".equals( propertyName ) )
                {
                    // Ok to remove, as its a member of the excludeon list.
                    sourceProperty.removeFromClipboard();
                }
            }
        }
    }

    /**
     * This method determines whether or not we should process the children of this object for a change masking operation.
     * Descendants are not processed if the property is a reference.
     */
    private boolean preventIgnoreOfDescendants( String className, ClipboardProperty prop )
    {
        boolean result = false;
        if ( prop.hasReference() )
        {
            result = true;
        }

        return result;
    }


}
