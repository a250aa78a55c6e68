package Pega;

import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collection;
import java.util.Iterator;

public class Page
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

    public static final String  VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: Page.java,v 1.6 2006/04/26 21:06:28 jdoe Exp $");

    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(Page.class);

    private com.lanritec.belvarex.pub.clipboard.ClipboardPage mRefClipboardPage;

    private com.lanritec.belvarex.priv.PegaAPI mTools;

    /**
     * Merge options passed unchanged to putAll in merge().
     */
    public static final byte MERGE_KEEPOLD = 0;
    public static final byte MERGE_KEEPNEW = 1;
    public static final byte MERGE_MODEL   = 2;

    public static final byte SEMANTICS_CHECK  = 0;
    public static final byte SEMANTICS_USABLE = 1;
    public static final byte SEMANTICS_TRIM   = 2;

    /**
     * Output format codes for getXML(byte).
     */
    public static final byte XML_STANDARD = 42;
    public static final byte XML_CPAXDTD  = 1;

    public final boolean addMessage(final String aMsgDescr)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        }
        return mRefClipboardPage.addMessage(aMsgDescr);
    }

    public final boolean addMessage(final String aMsgDescr, final String aReference)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        }
        return mRefClipboardPage.addMessage(aMsgDescr, aReference);
    }

    public final boolean applySemantics(final byte aSemanticsOption)
    {
        throw new UnsupportedOperationException("Page.applySemantics");
    } // applySemantics

    public final void clearMessages()
    {
        if(mRefClipboardPage == null)
        {
            return;
        }
        mRefClipboardPage.clearMessages();
    } // clearMessages

    public final void copyParameterValues(final Activity.ParameterPage aParmPage)
    {
        if(mRefClipboardPage == null)
        {
            return;
        }

        com.lanritec.belvarex.pub.runtime.ParameterPage parmPage = null;
        if(aParmPage == null)
        {
            // With no page given, the thread's current parameter page is used as the source.
            parmPage = mTools.getParameterPage();
        }
        else
        {
            parmPage = aParmPage;
        }

        mRefClipboardPage.copyParameterValues(parmPage);
    } // copyParameterValues

    /**
     * embeddedAs - report Property instance for an embedded page.
     * 
     * @return Property for the parent property on which this page is embedded, or null if none.
     */
    public final Property embeddedAs()
    {
        if(mRefClipboardPage == null)
        {
            return null;
        }

        final com.lanritec.belvarex.pub.clipboard.ClipboardProperty parent = mRefClipboardPage.getParentProperty();
        if(parent != null)
        {
            return new Property(parent, mTools);
        }
        else
        {
            return null;
        }
    } // embeddedAs

    public final boolean finishIndexing()
    {
        throw new UnsupportedOperationException("Page.finishIndexing");
    } // finishIndexing

    // returns an enumeration of the set of properties of the page
    public final PropertyEnumeration forEach()
    {
        // Returns null when unbound, unlike most getters here, which return "".
        if(mRefClipboardPage == null)
        {
            return null;
        }

        final Collection values = mRefClipboardPage.values();
        final Iterator iter = values.iterator();
        return new PropertyEnumeration(iter, mTools);
    }

    /**
     * fromDefinition - looks up the definition of the indicated property in the data dictionary.
     * 
     * @param aReference - property reference of form .ageX
     * @return - result of the dictionary lookup, or null if no page is bound.
     */
    public final String fromDefinition(final String aReference)
    {
        if(mRefClipboardPage == null)
        {
            return null;
        }
        return mTools.getThread().getDictionary().fromDefinition(mRefClipboardPage, aReference);
    } // fromDefinition

    public final String getMessages(final String aReference)
    {
        if(mRefClipboardPage == null)
        {
            return "";
        }
        return mRefClipboardPage.getMessages(aReference);
    } // getMessages

    public final String getMessagesAll()
    {
        if(mRefClipboardPage == null)
        {
            return "";
        }
        return mRefClipboardPage.getMessagesAll();

    } // getMessagesAll

    public final String getMessagesObject()
    {
        if(mRefClipboardPage == null)
        {
            return "";
        }
        return mRefClipboardPage.getMessagesObject();
    } // getMessagesObject

    public final String getObjClass()
    {
        if(mRefClipboardPage == null)
        {
            return "";
        }
        return mRefClipboardPage.getClassName();
    }

    public final String getPageName()
    {
        if(mRefClipboardPage == null)
        {
            return "";
        } // first if
        return mRefClipboardPage.getName();
    } // getPageName

    /**
     * getProperty - create and return Property instance for the named property.
     * 
     * @param aReference - property reference of form .ageX
     * @return Property object, empty if the property cannot be accessed
     */
    public final Property getProperty(final String aReference)
    {

        if(mRefClipboardPage == null)
        {
            // Never returns null: an unbound page, an empty reference or any lookup failure all
            // give a Property wrapping null.
            return new Property(null, mTools);
        }

        // A null reference is not short-circuited; it goes on to getProperty, and any exception
        // there also yields the empty Property.
        if(aReference != null)
        {
            if(aReference.equals(""))
            {
                return new Property(null, mTools);
            }
        }

        Property theProp;
        try
        {
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty cProp = null;
            cProp = mRefClipboardPage.getProperty(aReference);
            theProp = new Property(cProp, mTools);
            return theProp;
        }
        catch (final Exception ie)
        {
            // return empty instance in all cases
            return new Property(null, mTools);
        }

    }

    /**
     * getProperty - create and return Property instance for the named property.
     * 
     * @param aReference - property reference of form .ageX
     * @param aEntryCodes - entry codes
     * @return Property object, empty if the property cannot be accessed
     */
    public final Property getProperty(final String aReference, final String aEntryCodes)
    {

        if(mRefClipboardPage == null)
        {
            return new Property(null, mTools);
        }

        Property theProp;
        try
        {
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty cProp = null;
            cProp = mTools.accessProperty(mRefClipboardPage, aReference, aEntryCodes);
            theProp = new Property(cProp, mTools);
            return theProp;
        }
        catch (final Exception ie)
        {
            // return empty instance in all cases
            return new Property(null, mTools);
        }
    }

    /**
     * getValue - retrieve the string value of the property specified.
     * 
     * @param aReference - property reference of form .ageX.
     * @return string repr of the property or "".
     */
    public final String getValue(final String aReference)
    {
        if(mRefClipboardPage == null)
        {
            return "";
        }

        try
        {
            return mRefClipboardPage.getString(aReference);
        }
        catch (final Exception ie)
        {
            return "";
        }
    }

    /**
     * getValue - retrieve the string value of the property specified.
     * 
     * @param aReference - reference (stream) of property of form .ageX
     * @param aEntryCodes - entry codes
     * @return string repr of the property or "".
     */
    public final String getValue(final String aReference, final String aEntryCodes)
    {
        if(mRefClipboardPage == null)
        {
            return "";
        }

        try
        {
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty cProp = null;
            cProp = mTools.accessProperty(mRefClipboardPage, aReference, aEntryCodes);
            // A null from accessProperty raises an exception here, which the catch turns into "".
            return cProp.toString();
        }
        catch (final Exception ie)
        {
            // return empty string in all cases
            return "";
        }
    }

    // returns a String containing the XML coded content held in the page
    public final String getXML()
    {
        if(mRefClipboardPage == null)
        {
            return "";
        }
        return mRefClipboardPage.getXML();
    }

    // as getXML() but with an output format option
    public final String getXML(final byte aXMLOption)
    {
        if(mRefClipboardPage == null)
        {
            return "";
        }
        return mRefClipboardPage.getXML(aXMLOption);
    }

    public final boolean isBound()
    {
        return(mRefClipboardPage != null);

    }

    /**
     * isEmbedded - Is this page embedded on a property.
     * 
     * @return - true if the receiver page is embedded on an property (see embeddedAs()).
     */
    public final boolean isEmbedded()
    {
        if(mRefClipboardPage == null)
        {
            return false;
        }
        return(mRefClipboardPage.getParentProperty() != null);

    }

    /**
     * isValid - is the receiver a valid page, validating it first if needed.
     * 
     * @return true if the page is valid, false otherwise.
     */
    public final boolean isValid()
    {

        if(mRefClipboardPage == null)
        {
            return false;
        }
        // Validation runs only when the page reports it is needed, so a repeated call does not
        // revalidate an unchanged page.
        if(mRefClipboardPage.needsValidation())
        {
            mTools.getThread().getDictionary().validate(mRefClipboardPage, true);
        }
        return mRefClipboardPage.isValid();

    } // isValid

    public final boolean isValidVerifyExternal()
    {
        return isValid();
    }

    public final boolean merge(final Page aSource, final byte aMergeOption)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        }

        if(aSource == null)
        {
            return false;
        }
        final com.lanritec.belvarex.pub.clipboard.ClipboardPage theSource = aSource.getRefPage();
        if(theSource == null)
        {
            return false;
        }

        mRefClipboardPage.putAll(theSource, aMergeOption);
        return true;
    } // merge

    // No action is needed here.
    public final void refresh()
    {
    }

    public final boolean removePage()
    {

        if(mRefClipboardPage == null)
        {
            return false;
        } // first if

        // An embedded page is removed through its parent property, which takes the page with it.
        final com.lanritec.belvarex.pub.clipboard.ClipboardProperty parentProp = mRefClipboardPage.getParentProperty();
        // If the page is embedded then the embedded property is removed
        if(parentProp != null)
        {
            parentProp.removeFromClipboard();
        }
        else
        {
            // else the actual page is removed
            mRefClipboardPage.removeFromClipboard();
        }
        // After this every other method takes its unbound path, and isBound() returns false.
        mRefClipboardPage = null; // resetting handle
        return true;

    } // removePage

    public final boolean removeProperty(final String aReference)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        } // first if

        // getIfPresent rather than getProperty() avoids creating the property
        final com.lanritec.belvarex.pub.clipboard.ClipboardProperty prop = mRefClipboardPage.getIfPresent(aReference);
        if(prop != null)
        {
            // Special properties are left in place; removePropertySpecial delegates here, so it
            // cannot remove them either.
            if(prop.isSpecial())
            {
                return false;
            }

            prop.removeFromClipboard();
        }
        return true;
    } // removeProperty

    public final boolean removePropertySpecial(final String aReference)
    {
        return removeProperty(aReference);
    }

    public final boolean renamePage(final String aNewPageName)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        } // first if
        return mRefClipboardPage.rename(aNewPageName);
    } // renamePage

    public final boolean replaceContent(final Page aSource)
    {

        boolean status = false;

        // Fails when the source is missing or unbound, whether or not this page is bound.
        if(aSource == null || aSource.getRefPage() == null)
            status = false;
        else if(this.isBound())
        {
            mRefClipboardPage.replace(aSource.getRefPage());
            status = true;

        }
        else
        {
            // When unbound, the source page becomes the step page and this Page stays unbound.
            mTools.setStepPage(null, aSource.getRefPage());
            status = true;

        }
        return status;
    } // replaceContent

    public final boolean setValue(final String aReference, final String aValue)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        }

        // Unlike the entry-code overload, this has no try block, so exceptions from getProperty or
        // setValue reach the caller.
        final com.lanritec.belvarex.pub.clipboard.ClipboardProperty prop = mRefClipboardPage.getProperty(aReference);
        // Special properties are refused here; only the setValueSpecial methods write them.
        if(prop.isSpecial())
        {
            return false;
        }
        prop.setValue(aValue);

        return true;
    } // setValue

    public final boolean setValue(final String aReference, final String aValue, final String aEntryCodes)
    {

        if(mRefClipboardPage == null)
        {
            return false;
        }

        try
        {
            final com.lanritec.belvarex.pub.clipboard.ClipboardProperty prop = mTools.accessProperty(mRefClipboardPage, aReference, aEntryCodes);
            if(prop.isSpecial())
            {
                return false;
            }
            prop.setValue(aValue);
            return true;
        }
        catch (final Exception ie)
        {
            return false;
        }
    } // setValue

    public final boolean setValueSpecial(final String aReference, final String aValue)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        }

        try
        {
            final com.lanritec.belvarex.pub.clipboard.ClipboardProperty prop = mRefClipboardPage.getProperty(aReference);
            // Returns setValue's own result, while the three-argument overload ignores it and
            // returns true.
            return prop.setValue(aValue);
        }
        catch (final Exception ex)
        {
            return false;
        }
    }

    public final boolean setValueSpecial(final String aReference, final String aValue, final String aEntryCodes)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        }

        try
        {
            final com.lanritec.belvarex.pub.clipboard.ClipboardProperty prop = mTools.accessProperty(mRefClipboardPage, aReference, aEntryCodes);
            prop.setValue(aValue);
            return true;
        }
        catch (final Exception ex)
        {
            return false;
        }
    } // setValue special

    public final boolean cancelPending()
    {
        if(mRefClipboardPage == null)
        {
            return false;
        } // first if

        try
        {
            mTools.getDatabase().cancelDeferredUpdate(mRefClipboardPage);
            return true;
        }
        catch (final com.lanritec.belvarex.pub.database.DatabaseException ex)
        {
            oLog.error("Problem cancelling a deferred update: " + ex.getMessage(), ex);
            return false;
        }
    } // cancelPending

    public final boolean deleteInstance()
    {
        return deleteInstance(false);
    } // deleteInstance

    public final boolean deleteInstance(final boolean aImmediate)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        } // first if

        try
        {
            if(aImmediate)
            {
                mTools.getDatabase().delete(mRefClipboardPage, false);
            }
            else
            {
                mTools.getDatabase().deleteDeferred(mRefClipboardPage, false);
            } // last else
            // removePage() runs only after delete or deleteDeferred returns without throwing, so
            // on a DatabaseException the handle stays bound.
            return removePage();
        }
        catch (final com.lanritec.belvarex.pub.database.DatabaseException ex)
        {
            oLog.error("Problem deleting an instance: " + ex.getMessage(), ex);
            return false;
        }
    } // deleteInstance

    public final boolean deleteOriginal()
    {
        return deleteOriginal(false);
    } // deleteOriginal

    public final boolean deleteOriginal(final boolean aImmediate)
    {
        if(deleteInstance(aImmediate))
        {
            // deleteInstance has already called removePage() and nulled the handle, so the page is
            // already removed here.
            return true;
        }
        else
        {
            return false;
        }
    } // deleteOriginal

    public final Indexer getIndexer(final String aIndexRef)
    {
        return new Indexer();
    } // getIndexer

    public final String getInstanceHandle()
    {

        if(mRefClipboardPage == null)
        {
            return "";
        } // first if

        try
        {
            // Any PRException becomes "", the same value an unbound page gives.
            return mTools.getDatabase().getHandle(mRefClipboardPage);
        }
        catch (final com.lanritec.belvarex.pub.PRException pre)
        {
            return "";
        }
    }

    public final boolean getList()
    {
        return getList(false);
    }

    /**
     * getList - perform a list query against the 'this' page.
     * 
     * @param aSecurity - apply security checks if true, else standard 'get'
     * @return true if the list operation finds at least one instance without error.
     */
    private final boolean getList(final boolean aSecurity)
    {

        if(mRefClipboardPage == null)
        {
            return false;
        }

        try
        {
            mTools.getDatabase().convertListCriteria(mRefClipboardPage);
            // Both debug calls are guarded so getXML() is not built unless debug logging is on.
            if(oLog.isDebugEnabled())
            {
                oLog.debug("getList() list criteria page:");
            }
            if(oLog.isDebugEnabled())
            {
                oLog.debug(mRefClipboardPage.getXML());
            }
            final int numFound = mTools.getDatabase().list(mRefClipboardPage, aSecurity);
            // The class definition is attached only after the list query has filled the page.
            addClassDefinition(mRefClipboardPage);
            return(numFound > 0);
        }
        catch (final Exception ex)
        {
            oLog.error("Encountered an error while performing a list: " + ex.getMessage(), ex);
            return false;
        }
    } // getList

    // opens the class definition of the listed class and stores it in .pyClassDef
    private void addClassDefinition(final com.lanritec.belvarex.pub.clipboard.ClipboardPage aListPage)
    {

        // The lookup page is created before the class name is read, so it is made even when the
        // method returns early.
        final com.lanritec.belvarex.pub.clipboard.ClipboardPage openPage = mTools.createPage("Rule-Obj-Class", "");

        String className = null;

        // The class name is read from the list page after the list call; without it no .pyClassDef
        // is attached.
        className = aListPage.getString(".pyObjClass");
        if(className == null)
        {
            return;
        }

        openPage.putString("pyClassName", className);

        com.lanritec.belvarex.pub.clipboard.ClipboardPage classPage = null;
        try
        {
            classPage = mTools.getDatabase().open(openPage, false);
        }
        catch (final com.lanritec.belvarex.pub.PRException pre)
        {
            // A failed open is logged but not rethrown; classPage stays null and .pyClassDef is
            // not set.
            oLog.fatal("Unable to open class definition for this list.", pre);
        }

        if(classPage != null)
        {
            aListPage.getProperty(".pyClassDef").setValue(classPage);
        }
    }

    public final boolean getListDistinct()
    {

        if(mRefClipboardPage == null)
        {
            return false;
        } // first if

        try
        {
            // Setting pyGroupRules before convertListCriteria makes the distinct flag part of the
            // criteria that gets converted.
            mRefClipboardPage.putString("pyGroupRules", "true");
            mTools.getDatabase().convertListCriteria(mRefClipboardPage);
            final int numFound = mTools.getDatabase().list(mRefClipboardPage, false);
            return(numFound > 0);
        }
        catch (final Exception ex)
        {
            oLog.error("Encountered an error while performing a list distinct: " + ex.getMessage(), ex);
            return false;
        }
    } // getListDistinct

    public final boolean getListMore()
    {

        if(mRefClipboardPage == null)
        {
            return false;
        }

        try
        {
            // The criteria are not converted again, so the page must already hold the state from
            // an earlier list call.
            final int numFound = mTools.getDatabase().list(mRefClipboardPage, false);
            return(numFound > 0);
        }
        catch (final Exception ex)
        {
            oLog.error("Encountered an error while performing a list: " + ex.getMessage(), ex);
            return false;
        }
    }

    /* Used to get a connections list */
    public final boolean getConnectionList()
    {

        if(mRefClipboardPage == null)
        {
            return false;
        }
        return mTools.getConnectionsList(mRefClipboardPage);
    }

    public final String getOriginalHandle()
    {

        if(mRefClipboardPage == null)
        {
            return "";
        } // first if
        return mRefClipboardPage.getString("pzInsKey");

    }

    public final boolean indexResetForWrite()
    {
        // there is nothing to be done here
        return true;
    }

    public final boolean openInstance()
    {
        return openInstance(false);
    } // openInstance

    /**
     * openInstance - open an instance for this page.
     * 
     * @param aSecurity - apply security checks if true, else standard 'get'
     * @return true if the page exists and can be viewed by the current user.
     */
    private final boolean openInstance(final boolean aSecurity)
    {

        if(mRefClipboardPage == null)
        {
            return false;
        }
        try
        {
            final com.lanritec.belvarex.pub.clipboard.ClipboardPage cp = mTools.getDatabase().open(mRefClipboardPage, aSecurity);
            if(cp == null)
            {
                return false;
            }
            else
            {
                // Content is copied into the existing clipboard page, so other holders of the same
                // ClipboardPage see the opened data.
                mRefClipboardPage.replace(cp);
                return true;
            }
        }
        catch (final com.lanritec.belvarex.pub.database.DatabaseException ex)
        {
            return false;
        }
    } // openInstance

    public final boolean openInstance(final String aHandle)
    {
        return openInstance(aHandle, false);
    }

    /**
     * openInstance - open instance using handle, for this page.
     * 
     * @param aHandle - instance handle (or quoted string of handle)
     * @param aSecurity - apply security checks if true, else standard 'get'
     * @return true if the instance is found and can be viewed by the current user.
     */
    private final boolean openInstance(final String aHandle, final boolean aSecurity)
    {

        try
        {
            final com.lanritec.belvarex.pub.clipboard.ClipboardPage cp = mTools.getDatabase().open(aHandle, aSecurity);
            if(cp != null)
            {
                // Unlike the other operations, this overload works on an unbound Page and binds it
                // when the open succeeds.
                if(mRefClipboardPage == null)
                {
                    // create a page because none exists yet
                    mRefClipboardPage = mTools.getThread().createPage("", ""); // empty class name and page name
                }
                mRefClipboardPage.replace(cp);
                return true;
            }
            else
            {
                // On a null result or any exception the handle is dropped, even if this Page was
                // bound before the call.
                mRefClipboardPage = null;
                return false;
            }
        }
        catch (final Exception ex)
        {
            mRefClipboardPage = null;
            return false;
        }
    }

    public final boolean RDBExecute(final String aSQL)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        }

        if(oLog.isDebugEnabled())
        {
            oLog.debug("RDBExecute: " + aSQL);
        }

        try
        {
            final int numUpdates = mTools.getThread().getDatabase().executeRDB(aSQL, mRefClipboardPage);
            // Success means at least one row changed; a statement that runs but touches nothing
            // returns false.
            return(numUpdates > 0);

        }
        catch (final com.lanritec.belvarex.pub.PRException pre)
        {
            oLog.error("RDBExecute", pre);
            return false;
        }
    }

    /**
     * RDBList - Obtains a list of instances from a relational database table .
     * 
     * @return true if the list finds at least one instance, false otherwise.
     */
    public final boolean RDBList(final String aRequestType, final String aAccess)
    {

        if(mRefClipboardPage == null)
        {
            return false;
        }

        try
        {
            final int numFound = mTools.getDatabase().listRDB(mRefClipboardPage, aRequestType, aAccess, true);
            addClassDefinition(mRefClipboardPage);
            return(numFound > 0);
        }
        catch (final Exception ex)
        {
            oLog.error("Encountered an error while performing an RDB list: " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * RDBOpen - Opening a relational database instance
     * 
     * @param aRequestType request type
     * @param aAccess access
     * @return true if the instance is found, false otherwise
     */
    public final boolean RDBOpen(final String aRequestType, final String aAccess)
    {

        if(mRefClipboardPage == null)
        {
            return false;
        }
        try
        {
            // Reads "pyObjClass" without a leading dot, while addClassDefinition reads
            // ".pyObjClass".
            final com.lanritec.belvarex.pub.clipboard.ClipboardPage cp = mTools.getDatabase().openRDB(mRefClipboardPage.getString("pyObjClass"), aRequestType,
                    aAccess, true);
            if(cp == null)
            {
                return false;
            }
            else
            {
                mRefClipboardPage.replace(cp);
                return true;
            }
        }
        catch (final com.lanritec.belvarex.pub.database.DatabaseException ex)
        {
            return false;
        }
    }

    public final boolean saveInstance()
    {
        return saveInstance(false, false, false);
    } // saveInstance

    public final boolean saveInstance(final boolean aImmediate, final boolean aWithErrors, final boolean aOnlyIfNew)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        } // first if

        boolean result = false;
        try
        {
            if(aImmediate)
            {
                mTools.getDatabase().save(mRefClipboardPage, aOnlyIfNew, false, aWithErrors);
            }
            else
            {
                mTools.getDatabase().saveDeferred(mRefClipboardPage, aOnlyIfNew, false, aWithErrors);
            }
            result = true;
        }
        catch (final Exception e)
        {
            result = false;
            if(oLog.isDebugEnabled())
            {
                oLog.debug(e);
            }
        }
        return result;
    } // saveInstance

    public final boolean objOpen()
    {
        return openInstance(true);
    } // objOpen

    public final boolean objOpen(final String aHandle)
    {
        return openInstance(aHandle, true);
    }

    public final boolean objSave(final boolean aImmediate, final boolean aWithErrors, final boolean aOnlyIfNew)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        } // first if

        boolean result = false;
        try
        {
            if(aImmediate)
            {
                // Differs from saveInstance only in the third argument, true here and false there.
                mTools.getDatabase().save(mRefClipboardPage, aOnlyIfNew, true, aWithErrors);
            }
            else
            {
                // The deferred call takes three arguments, unlike saveInstance's four-argument
                // saveDeferred, so no false flag is passed on this path.
                mTools.getDatabase().saveDeferred(mRefClipboardPage, aOnlyIfNew, aWithErrors);
            }
            result = true;
        }
        catch (final Exception e)
        {
            result = false;
            if(oLog.isDebugEnabled())
            {
                oLog.debug(e);
            }
        }
        return result;
    } // objSave

    public final boolean objDelete(final boolean aImmediate)
    {
        if(mRefClipboardPage == null)
        {
            return false;
        } // first if

        try
        {
            if(aImmediate)
            {
                // Immediate delete passes true here, unlike deleteInstance; the deferred branch
                // passes false in both methods.
                mTools.getDatabase().delete(mRefClipboardPage, true);
            }
            else
            {
                mTools.getDatabase().deleteDeferred(mRefClipboardPage, false);
            }
            return removePage();
        }
        catch (final com.lanritec.belvarex.pub.database.DatabaseException ex)
        {
            oLog.error("Problem deleting an instance: " + ex.getMessage(), ex);
            return false;
        }
    } // objDelete

    public final boolean objList()
    {
        return getList(true);
    } // objList

    public final void applyModel(final String aModelName, final Activity.ParameterPage aNewParamPage)
    {
        if(mRefClipboardPage == null)
        {
            return;
        } // first if

        com.lanritec.belvarex.pub.runtime.ParameterPage parmPage = null;
        if(aNewParamPage != null)
        {
            parmPage = aNewParamPage;
        }
        else
        {
            // A copy of the current parameters is made so the model works on its own page and not
            // the caller's.
            parmPage = new com.lanritec.belvarex.pub.runtime.ParameterPage();
            parmPage.putAll(mTools.getParameterPage());
        } // last else
        mTools.applyModel(mRefClipboardPage, parmPage, aModelName);

    } // applyModel

    public final void doEmailQualifier(final String aMailFolder, final String anEmailName, final Activity.ParameterPage aNewParmPage) {
        throw new UnsupportedOperationException("Page.doEmailQualifier");
    } // doEmailQualifier

    public final void doActivity(final String aActivityName, final Activity.ParameterPage aNewParmPage)
    {

        com.lanritec.belvarex.pub.clipboard.ClipboardPage primPage = mRefClipboardPage;
        if(primPage == null)
        {
            // Falls back to the primary page when unbound; if that is also null, the activity is
            // looked up under "@baseclass".
            primPage = mTools.getPrimaryPage();
        }

        String className = "@baseclass";
        if(primPage != null)
        {
            className = primPage.getClassName();
        }

        if(oLog.isDebugEnabled())
        {
            oLog.debug("activity name = " + aActivityName);
        }
        if(oLog.isDebugEnabled())
        {
            oLog.debug("class name = " + className);
        }

        final StringMap params = new HashStringMap();
        params.putString("pxObjClass", "Rule-Obj-Activity");
        params.putString("pyClassName", className);
        params.putString("pyActivityName", aActivityName);
        mTools.doActivity(params, primPage, aNewParmPage);
    }

    public final boolean evaluateWhen(final String aWhenName, final Activity.ParameterPage aNewParmPage)
    {
        throw new UnsupportedOperationException("Page.evaluateWhen");
    } // evaluateWhen

    /**
     * getRefPage - Return low level access page for internal use.
     * 
     * @return ClipboardPage instance or null if none set.
     */
    public final com.lanritec.belvarex.pub.clipboard.ClipboardPage getRefPage()
    {
        return mRefClipboardPage;
    } // getRefPage

    /**
     * getClipboardPage -- return underlying ClipboardPage
     * 
     * @return the underlying ClipboardPage instance.
     */
    public final com.lanritec.belvarex.pub.clipboard.ClipboardPage getClipboardPage()
    {
        return getRefPage();
    }

    /**
     * getStream - get stream object
     * 
     * @param aStreamType - stream type (HTML, related or embedded correspondence,stream or XML)
     * @param aStreamName - stream name
     * @return content of the stream
     */
    public final String getStream(final byte aStreamType, final String aStreamName)
    {
        final StringMap params = new HashStringMap();
        switch( aStreamType )
        {
            // Falls through on purpose: type 2 also gets pzInput=NoInput and then uses the same
            // Rule-Obj-HTML class as type 1.
            case 2:
                params.putString("pzInput", "NoInput");
            case 1:
                params.putString("pxObjClass", "Rule-Obj-HTML");
                break;
            case 6:
                params.putString("pxObjClass", "Rule-Obj-Corr");
                break;
            case 8:
                params.putString("pxObjClass", "Rule-Obj-XML");
                break;
            // Only types 1, 2, 6 and 8 are accepted; any other byte throws before pyStreamName is
            // set or the stream is requested.
            default:
                throw new IllegalArgumentException("getStream-BadStreamType\t" + aStreamType);
        }
        params.putString("pyStreamName", aStreamName);
        // mRefClipboardPage is passed even when null; this method has no unbound-page guard.
        return mTools.getStream(params, mRefClipboardPage);
    }

    public final String getStream(final byte aStreamType, final String aStreamName, final String aQualifier) {
        throw new UnsupportedOperationException("Page.getStream(byte, String, String)");
    } // getStream

    public static final boolean reservedName(final String aName) {
        throw new UnsupportedOperationException("Page.reservedName");
    } // reservedName

    public static final boolean validName(final String aName) {
        throw new UnsupportedOperationException("Page.validName");
    } // validName

    public Page(final PublicAPI aTools, final com.lanritec.belvarex.pub.clipboard.ClipboardPage aClipboardPage)
    {

        if(aTools == null)
        {
            oLog.error("PublicAPI argument is null; cannot construct new Page instance.");
            // PublicAPI is required, but a null clipboard page is allowed and makes an unbound
            // Page.
            throw new com.lanritec.belvarex.pub.PRRuntimeError("PublicAPI argument is null, cannot construct new Page instance.");
        }

        // The cast assumes the runtime passes a PegaAPI; any other PublicAPI gives a
        // ClassCastException.
        mTools = (com.lanritec.belvarex.priv.PegaAPI) aTools;
        mRefClipboardPage = aClipboardPage;
    }

    final Integer FlaggedHandle(final boolean aOption)
    {
        throw new UnsupportedOperationException("Page.FlaggedHandle");
    }

    final Integer GetHandle()
    {
        throw new UnsupportedOperationException("Page.GetHandle");
    }

    final void Released()
    {
        throw new UnsupportedOperationException("Page.Released");
    }

    private final boolean ResetName(final String aNewPageName, final boolean aLocal)
    {
        throw new UnsupportedOperationException("Page.ResetName");
    }

    static final Page CreatePage(final Activity aCaller, final String aObjClass, final String aPageName)
    {
        throw new UnsupportedOperationException("Page.CreatePage");
    } // CreatePage

    static final Page GetPage(final Activity aCaller, final String aPageName)
    {
        throw new UnsupportedOperationException("Page.GetPage");
    } // GetPage

    static final Page LoadXML(final Activity aCaller, final String aXMLStream)
    {
        throw new UnsupportedOperationException("Page.LoadXML");
    } // LoadXML

} // end of class Page
