/*
 * Represents one changed clipboard property for the declarative inference engine, together with
 * the page that holds it, the top-level page it hangs under, an optional page value and any
 * references that point at it. The deserializing constructor rebuilds a change from a
 * SerializableVariableChange in a fixed order: parent page, then property, then references. Each
 * page is rebuilt from an embedded byte stream when one is present, otherwise by path.
 * transformToSerializedForm does the reverse and embeds a stream only when a page or property
 * could not be found again by path from the top-level page. getLeafPage and
 * getActualChangedContextPages find pages that match a page-context path relative to this change.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.exec.external.declare.infengine.SerializableVariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.SerializableVariableChange.SerializableReferenceAndContext;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableDescription;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeRuleInternal;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.AtomicChangeReferenceImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.FragmentKey;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal implementation of VariableChange
 * 
 */
public final class VariableChangeImpl extends VariableDescriptionImpl implements VariableChange
{
    private static final String VERSION = ModuleVersion.register("$Id: VariableChangeImpl.java 156648 2015-10-05 09:06:30Z devuser $");

    static final LogHelper      oLog    = new LogHelper(VariableChangeImpl.class);;

    /**
     * The changed property; in the deserializing constructor it may come from a temporary page
     * adopted from a stream rather than from mParentPage.
     */
    private final ClipboardProperty             mProperty;

    /**
     * Page value captured at construction; null for non-page properties, in which case
     * getPropertyPageValue asks mProperty on every call.
     */
    private final ClipboardPage                 mPropertyPageValue;

    /**
     * Page holding the changed property; serialization compares it by identity with mTopLevelPage
     * and with each reference's parent page to decide what to stream.
     */
    private final ClipboardPage                 mParentPage;

    /**
     * The only non-final field: null until setFragmentKey is called after construction.
     */
    private FragmentKey                         mFragmentKey;

    /**
     * getTopLevelClassName tolerates null here by falling back to the parent page's class; the
     * other methods read it without a null check.
     */
    private final ClipboardPage                 mTopLevelPage;

    /**
     * Null unless built by the deserializing constructor from a non-empty list or by the
     * rule-match constructor, so callers of getAllReferences must handle null.
     */
    private final List<ReferenceAndContext>      mAllRefs;

    public VariableChangeImpl(ClipboardPageAPI aTopLevelPage,IPRThread aThread, SerializableVariableChange aSerializedVariableChange, DeclarativeCacheManagerImpl aManager)
    {
        super(aThread, aSerializedVariableChange, aManager);
        mTopLevelPage = aTopLevelPage;
        // The parent page must be resolved first, because deserializeProperty falls back to
        // looking the property up on it.
        mParentPage = deserializeParentPage(mTopLevelPage, aSerializedVariableChange.getParentPagePath(),  aSerializedVariableChange.getParentPageStream());
     
        mProperty = deserializeProperty(mParentPage, aSerializedVariableChange.getPropertyPath(), aSerializedVariableChange.getPropertyPageStream(), aSerializedVariableChange.getPropertyPageStreamKey());
        // Capturing the page value now fixes it to the property's value at activation time instead
        // of re-reading it later.
        if(mProperty.isPage())  
        {
          mPropertyPageValue =  mProperty.getPageValue();
        }
        else 
        {
          mPropertyPageValue = null; 
        }
        // Runs last because deserializeReferenceAndContext reads getTopLevelPage() and
        // getParentPage(), which are only set by the assignments above.
        mAllRefs = deserializeReferenceAndContext(aThread, aSerializedVariableChange.getReferences());
    }

   

    /**
     * Returns null, not an empty list, for null or empty input. For each entry it picks a
     * top-level page, looks up the pooled reference for the full path, then resolves the parent
     * page in priority order: adopted stream, reuse of this change's parent page when flagged,
     * else the reference's own parent under the chosen top-level page.
     */
    private List<ReferenceAndContext> deserializeReferenceAndContext(IPRThread aThread, List<SerializableReferenceAndContext> aAllReferences)
    {
     List<ReferenceAndContext> refAndContextList =  null;
      if(aAllReferences == null || aAllReferences.isEmpty())
      {
        return refAndContextList;
      }
      refAndContextList = new ArrayList<ReferenceAndContext>();
      for(SerializableReferenceAndContext refAndContext :aAllReferences)
      {
        String topLevelPageName= refAndContext.getTopLevelPageName();
        String parentPagePath = refAndContext.getParentPagePath(); 
        String propertyFullPath = refAndContext.getFullPropertyPath();
        byte[] parentPageStream =  refAndContext.getParentPageStream();
        ClipboardPageAPI  topLevelPage = ((ClipboardPageAPI)getTopLevelPage());
        // The named page replaces this change's top-level page only when the name is non-blank and
        // the thread reports that the page exists; otherwise the default stays.
        if(!StringUtils.isBlank(topLevelPageName) && aThread.pageExists(topLevelPageName))
        {
            topLevelPage = ((ClipboardPageAPI)aThread.getPage(topLevelPageName));
        }
        
        PropertyReference.I  propertyReference = PropertyReferencePool.get(propertyFullPath, true);
        ClipboardPage parentPage = null;
        
        // If the stream fails to adopt, getPageFromStream returns null and control falls through
        // to the path-based fallbacks below.
        if(parentPageStream != null){
          parentPage = getPageFromStream(parentPagePath, parentPageStream);
          
          if(oLog.isDebugEnabled())
          { 
            oLog.debug(StringUtils.concat(0, "Activated reference parent page from byte stream, propertyFullPath=", propertyFullPath));
           }
        }
        
        if(parentPage == null)
        {
            // The flag is set during serialization when the reference's parent was the very same
            // page as the changed property's parent; reusing mParentPage keeps that identity
            // instead of building a second copy.
            if(refAndContext.isCopyReferenceParentFromChangedPropertyParent())
            {
                parentPage = getParentPage();
                if(oLog.isDebugEnabled())
                {
                 oLog.debug(StringUtils.concat(0, "Copied parent page of changed property to reference property parent page, propertyFullPath=", propertyFullPath));
                }
             }
            else
            {
                parentPage = propertyReference.getParentPage(topLevelPage);
            }
        }
               
        // The top-level page stored here is the one chosen above, so it may differ from this
        // change's own top-level page.
        refAndContextList.add( new ReferenceAndContext(propertyReference,topLevelPage, parentPage));
      }
      
      return refAndContextList;
    }



    /**
     * Prefers the embedded stream; when there is no stream or it fails to adopt, the property is
     * read by path from the already resolved parent page.
     */
    private ClipboardProperty deserializeProperty(ClipboardPage aParentPage, String aPropertyPath, byte[] aPropertyStream, String aPropertyStreamKey)
    {
         ClipboardProperty clipboardProperty = null;

        if(aPropertyStream != null){
          clipboardProperty = getPropertyFromPageStream(aPropertyPath, aPropertyStream, aPropertyStreamKey);
            if(oLog.isDebugEnabled())
            { 
              oLog.debug(StringUtils.concat(0, "Activated changed property from byte stream, propertyPath=", aPropertyPath));
             }
        }
        if(clipboardProperty == null)
        {
            clipboardProperty = aParentPage.getProperty(aPropertyPath);
        }
       
        return clipboardProperty;
    }



    /**
     * Adopts the stream as a page and reads the property stored under the key written by
     * transformToSerializedForm, which is either the property's name or a fixed default. On
     * InvalidStreamError it logs and returns null so the caller can fall back to a path lookup.
     */
    private ClipboardProperty getPropertyFromPageStream(String aPropertyPath, byte[] aPropertyStream, String aPropertyStreamKey)
    {  
      ClipboardProperty aProperty;
      ClipboardPageAPI page;
      try
      {
          page = (ClipboardPageAPI)ClipboardPageFactory.acquireAndAdopt(aPropertyStream);
          aProperty = page.getProperty(aPropertyStreamKey);
          // clean up as we do not want this page to survive once property is activated
          page.remove(aPropertyStreamKey);
      }
      catch (InvalidStreamError e)
      {
          oLog.error("Failed to adopt stream for property " +  aPropertyPath,e);
          aProperty = null;
      }
      return aProperty;
    }
    
    /**
     * Resolution order: adopted stream, then path lookup under the top-level page, then the
     * top-level page itself when the path is blank. A blank path matches the serialized case where
     * the full path had no dot after index 0, such as ".Qty", so no parent path was written.
     */
    private ClipboardPageAPI deserializeParentPage(ClipboardPage aTopLevelPage, String aParentPagePath, byte[] aParentPageStream)
    {
        ClipboardPageAPI parentPage = null;
        if(aParentPageStream != null){
          parentPage = getPageFromStream(aParentPagePath, aParentPageStream);
            if(oLog.isDebugEnabled())
            { 
              oLog.debug(StringUtils.concat(0, "Activated changed property parent page from byte stream, parentPagePath=", aParentPagePath));
             }
        }
      
        if(parentPage == null)
        {
         if(!StringUtils.isBlank(aParentPagePath))
         {
           parentPage = ((ClipboardPageAPI)aTopLevelPage.getPage(aParentPagePath));
         }
         else 
         {
           parentPage = ((ClipboardPageAPI)aTopLevelPage);
         }
            
        }
        
        return parentPage;
    }


    /**
     * Shared by parent-page and reference deserialization; returns null after logging when the
     * stream cannot be adopted, leaving the fallback to the caller.
     */
    private ClipboardPageAPI getPageFromStream(String aParentPagePath, byte[] aParentPageStream)
    {
    ClipboardPageAPI aParentPage;
    try
    {
        aParentPage = (ClipboardPageAPI)ClipboardPageFactory.acquireAndAdopt(aParentPageStream);
    }
    catch (InvalidStreamError e)
    {
        oLog.error("Failed to adopt Stream for parent page" + aParentPagePath,e);
        aParentPage = null;
    }
    return aParentPage;
    }

    /**
     * Copies a change but swaps in a new property and parent page; the page value is still taken
     * from the source, not from aNewProp, and references are dropped. The source must be a
     * VariableChangeImpl or the cast fails.
     */
    public VariableChangeImpl(VariableChange aSourceVarChange, ClipboardProperty aNewProp, ClipboardPage aNewParentPage, ClipboardPage aTopLevelPage, DeclarativeCacheManagerImpl aManager)
    {
        super((VariableChangeImpl) aSourceVarChange,aManager);
        VariableChangeImpl sourceVarChange = (VariableChangeImpl) aSourceVarChange;
        mParentPage = aNewParentPage;
        mProperty = aNewProp;
        mPropertyPageValue = sourceVarChange.mPropertyPageValue;
        mTopLevelPage = aTopLevelPage;
        mAllRefs = null;
    }

    /**
     * Keeps the source property and page value but repoints the change at a new path: both the
     * property path and the full path are set to the new reference's text.
     */
    public VariableChangeImpl(VariableChange aSourceVarChange, ClipboardPage aNewParentPage, PropertyReference.I aNewPathRef, ClipboardPage aTopLevelPage, DeclarativeCacheManagerImpl aManager)
    {
        super((VariableChangeImpl) aSourceVarChange,aManager);
        VariableChangeImpl sourceVarChange = (VariableChangeImpl) aSourceVarChange;
        mParentPage = aNewParentPage;
        mProperty = sourceVarChange.mProperty;
        mPropertyPageValue = sourceVarChange.mPropertyPageValue;
        setPropertyPath(aNewPathRef.toString());
        setFullPropertyPath(aNewPathRef.toString());
        mTopLevelPage = aTopLevelPage;
        mAllRefs = null;
    }

    /**
     * Builds a change from a plain description with explicitly supplied pages; no references are
     * kept.
     */
    public VariableChangeImpl(VariableDescription varDesc, ClipboardProperty prop, ClipboardPage aParentPage, ClipboardPage aPageValue, ClipboardPage aTopLevelPage, DeclarativeCacheManagerImpl aManager)
    {
        super((VariableDescriptionImpl) varDesc,aManager);
        mProperty = prop;
        mParentPage = aParentPage;
        mPropertyPageValue = aPageValue;
        mTopLevelPage = aTopLevelPage;
        mAllRefs = null;
    }


    /**
     * Builds a change from a matched rule and atomic change; apart from deserialization, this is
     * the only constructor that keeps a references list.
     */
    public VariableChangeImpl(AtomicChangeReference aChange, DeclarativeRuleInternal aChangeMatch, ClipboardProperty prop, PropertyReference.I aRef, ClipboardPage aParentPage, ClipboardPage aPageValue, ClipboardPage aTopLevelPage,
            List<ReferenceAndContext> aAllRefs, DeclarativeCacheManagerImpl aManager)
    {
        super((AtomicChangeReferenceImpl) aChange, (DeclarativeRuleImpl) aChangeMatch, aRef,aManager);
        mProperty = prop;
        mParentPage = aParentPage;
        mPropertyPageValue = aPageValue;
        mTopLevelPage = aTopLevelPage;
        mAllRefs = aAllRefs;
    }

    /**
     * Get all the references corresponding to this property
     * 
     * @return the List of references corresponding to this property
     */
    public List<ReferenceAndContext> getAllReferences()
    {
        return mAllRefs;
    }

    /**
     * Get the ClipboardProperty which was changed.
     * 
     * @return the ClipboardProperty which was changed
     */
    @Override
    public ClipboardProperty getProperty()
    {
        return mProperty;
    }

    /**
     * Get the fragment key associated to this instance for tracking the fragments it generated (null if none)
     * 
     * @return fragment key, null if none
     */
    public FragmentKey getFragmentKey()
    {
        return mFragmentKey;
    }

    /**
     * Set the fragment key associated to this instance for tracking the fragments it generated
     * 
     * @param aNewKey
     *            the fragment key
     */
    public void setFragmentKey(FragmentKey aNewKey)
    {
        mFragmentKey = aNewKey;
    }

    /**
     * Get value page for the VariableChange, falling back to the property's page value
     * 
     * @return page value for variable
     */
    public ClipboardPage getPropertyPageValue()
    {
        // A null captured value means the property's current page value is read on each call.
        return mPropertyPageValue == null ? mProperty.getPageValue() : mPropertyPageValue;
    }

    /**
     * Get the leaf page (parent page of the property reference) for the change.
     *
     * @return the leaf page
     */
    @Override
    public ClipboardPage getParentPage()
    {
        return mParentPage;
    }

    /**
     * Get the page matching the given page context for this change.
     */
    @Override
    public ClipboardPage getLeafPage(String aPageContext)
    {
      // Compares the depth of the change's path with the depth of the page context to choose the
      // leaf. For example, with a reference of size 4 and a context of size 2, numLevels is 2; if
      // the first two nodes contain wildcards the loop climbs 1 parent from mParentPage, otherwise
      // the sub-path is looked up on the top-level page.
      PropertyReference.I reference = getPropertyPathReference();
      
      PropertyReference.I pageContextRef = null;
      int pageContextSize;
      if(aPageContext == null || aPageContext.length() == 0)
      {
        // An empty or null context is treated as depth 1, meaning the top-level page.
        pageContextSize = 1;
      }
      else
      {
        pageContextRef = PropertyReferencePool.get(aPageContext,true);
        pageContextSize = pageContextRef.size();
      }
      
      int numLevels = reference.size() - pageContextSize;
      
      // When the context is as deep as the change, ends in "*", and the change's last subscript is
      // not empty, the change's own page value is the leaf.
      if(numLevels == 0 && pageContextRef != null && pageContextRef.getSubscript(pageContextRef.size() - 1).equals("*") && !reference.getSubscript(reference.size() - 1).equals(""))
      {
        return getPropertyPageValue();
      }
      
      ClipboardPage parentPage = mParentPage;
      
      // Identity check: a property sitting directly on the top-level page always yields that page,
      // whatever the context.
      if (parentPage == mTopLevelPage)
      {
        return parentPage; 
      }
      
      if (pageContextSize == 1)
      {
        parentPage = mTopLevelPage;
      }
      else
      {
        PropertyReference.I subRef = reference.subReference(0, pageContextSize);
        if(subRef.containsWildcards())
        {
          for(int i = 0; i < numLevels - 1; ++i)
          {
            parentPage = parentPage.getParentPage();
          }
        }
        else
        {
          // The result is null when the sub-path is absent or not page-valued, so callers must
          // handle a null leaf.
          ClipboardProperty parentPageProp = mTopLevelPage.getIfPresent(subRef.toString());
          if(parentPageProp == null)
          {
            parentPage = null;
          }
          else if(parentPageProp.isPage())
          {
            parentPage = parentPageProp.getPageValue();
          }
          else
          {
            parentPage = null;
          }
        }
      }
      
      return parentPage;
    }
    
    // Builds the page context reference, taking subscripts from the changed property path where node names match
    private PropertyReference.I getActualChangedContextPageReference(String pageContext)
    {
      PropertyReference.I ref;
      PropertyReference.I pageContextRef = PropertyReferencePool.get(pageContext,true);
      String changePropPath = getPropertyPath();
      PropertyReference.I changedPropRef = PropertyReferencePool.get(changePropPath,true);
      String newContext = pageContext;
      boolean changeContext = true;
      StringBuffer propBuilder = StringBufferFactory.acquire(pageContext.length());
      try
      {
        for(int i = 1; i < pageContextRef.size(); i++)
        {          
          if(i >= changedPropRef.size() || !pageContextRef.getNodeName(i).equals(changedPropRef.getNodeName(i)))
          {
            propBuilder.append(".");
            propBuilder.append(pageContextRef.getNodeName(i));
            String subscript = pageContextRef.getSubscriptString(i);
            if(subscript != null && subscript.length() > 0)
            {
              propBuilder.append("(").append(subscript.equals("*") ? "" : subscript).append(")");
            }
            
          }
          else
          {
            propBuilder.append(".");
            propBuilder.append(pageContextRef.getNodeName(i));
            if(changedPropRef.getSubscriptString(i) != null && changedPropRef.getSubscriptString(i).length() > 0)
            {
              propBuilder.append("(").append(changedPropRef.getSubscriptString(i)).append(")");
            }
            else if(pageContextRef.getSubscriptString(i) != null && pageContextRef.getSubscriptString(i).length() > 0)
            {
              propBuilder.append("(").append(pageContextRef.getSubscriptString(i).equals("*") ? "" : pageContextRef.getSubscriptString(i)).append(")");
            }
          }
        }
      }
      catch(Exception e)
      {
        // Any failure while building abandons the rewrite and keeps the original page context.
        changeContext = false;
      }
      finally
      {
        // The built text is used only on success and when something was appended; a depth-1
        // context appends nothing and is kept as given. Otherwise the buffer is released.
        if(changeContext && propBuilder.length() > 0)
        {
          newContext = StringBufferFactory.exchangeForString(propBuilder);
        }
        else
        {
          StringBufferFactory.release(propBuilder);
        }
      }      

      ref = PropertyReferencePool.get(newContext,true);
      
      return ref;
    }
    
    /**
     * Prefers the top-level page's class; only when no top-level page was set does it use the
     * parent page's class.
     */
    public String getTopLevelClassName() 
    {
      if(mTopLevelPage == null)
      {
        return mParentPage.getClassName();
      }
      else
      {
        return mTopLevelPage.getClassName();
      }
    }
    
    public ClipboardPage getTopLevelPage() 
    {
        return mTopLevelPage;
    }
    
    @Override
    public List<ClipboardPage> getActualChangedContextPages(String aPageContext)
    {
      // Filters the top-level page with the context rewritten to this change's subscripts, so only
      // pages on the changed branch are returned. Non-page matches are skipped, and the list is
      // empty when nothing matches.
      PropertyReference.I ref = getActualChangedContextPageReference(aPageContext);
      ListOfObject looResults = ref.filterInternal(getTopLevelPage());
      List<ClipboardPage> actualContextPages = new ArrayList<ClipboardPage>();
      if(looResults != null)
      {
        // Collect the page values of the matching properties
        for(int k = 0; k < looResults.getElementSize(); k++)
        {
          // Reads the backing array directly, bounded by getElementSize, which requires the filter
          // result to be a ListOfObjectImpl.
          ClipboardProperty prop = (ClipboardProperty)((ListOfObjectImpl)looResults).getValueTable()[k];
          prop.getMode();
          if(prop.isPage())
          {
            actualContextPages.add(prop.getPageValue());
          }
        }
        // The filter result is handed back to the engine only after all page values have been
        // copied out.
        PREngineProvider.getExec().release(looResults);
      }
      return actualContextPages;
    }
 
    
    /**
     * Writes the path and evaluation data first, then embeds byte streams only for pages that the
     * receiver could not find again by path, and finally serializes each reference.
     */
    @Override
    public  SerializableVariableChange transformToSerializedForm() throws InvalidStreamError
    {
     SerializableVariableChange serializableVC = new SerializableVariableChange();
     // Set in the property path values
     serializableVC.setScope(getScope());
     
     String propertyFullPath = getFullPropertyPath();
     
     serializableVC.setFullPropertyPath(propertyFullPath);
    
     serializableVC.setEvaluationMode(getEvaluationMode());
     
     serializableVC.setPropertyMode(getProperty().getMode());

     serializableVC.setPropertyName(getPropertyName());

     serializableVC.setClassName(getClassName());
     
     serializableVC.setFlavor(getFlavor());
     
     serializableVC.setAccessCount(getAccessCount());
     
     serializableVC.setIsTarget(isTarget());
     
     serializableVC.setPropertyKey(getPropertyKey());
     
     serializableVC.setRulesThatUseString(mRulesThatUseString);
     
     // Set in parent page and property path values
     String parentPagePath;
     String propertyPath;
     propertyPath = propertyFullPath;
     parentPagePath = null;
     // Splits off the last node. For ".Order.Items(3).Qty", parentPagePath becomes
     // ".Order.Items(3)" and propertyPath becomes ".Qty", keeping its leading dot. For ".Qty" the
     // dot is at index 0, so no parent path is set and propertyPath is the whole path.
     int lastDotIndex = propertyFullPath.lastIndexOf(".");
     if (lastDotIndex > 0)
     {
       parentPagePath = propertyFullPath.substring(0, lastDotIndex);
       propertyPath = propertyFullPath.substring(lastDotIndex);
       serializableVC.setParentPagePath(parentPagePath);
     }
     serializableVC.setPropertyPath(propertyPath);
     
     // Property page stream, set only if parent page does not contain the property
     if (getProperty().getParentPage() == null  ||  mParentPage.getIfPresent(propertyPath) == null)
     { 
         String propertyPageStreamKey = "pzPropertyKey";      
         ClipboardPageAPI page = (ClipboardPageAPI)ClipboardPageFactory.acquire();       
         String propName = getProperty().getName();
         // The property name is used as the stream key only when it is non-blank and
         // unsubscripted; otherwise the default key is used. The key is sent along so
         // getPropertyFromPageStream reads the same entry.
         if(!StringUtils.isBlank(propName) && !propName.contains("("))
         {
           propertyPageStreamKey = propName;
         }
         page.put(propertyPageStreamKey, mProperty);
         serializableVC.setPropertyPageStream(page.getStreamForm());
         serializableVC.setPropertyPageStreamKey(propertyPageStreamKey);
         
       if(oLog.isDebugEnabled())
       { 
         oLog.debug(StringUtils.concat(0, "Added byte stream of changed property to serializable variable change, propertyFullPath=", propertyFullPath, ", propertyPageStreamKey=", propertyPageStreamKey));
        }
     }
     
     // Parent page stream, set only if top level page does not contain the parent page
     if (mParentPage != mTopLevelPage  &&  (mParentPage.getParentPage() == null  ||  (parentPagePath != null  &&  mTopLevelPage.getIfPresent(parentPagePath) == null)))
     { 
       ClipboardPageAPI page = (ClipboardPageAPI)mParentPage;
       serializableVC.setParentPageStream(page.getStreamForm());
       if(oLog.isDebugEnabled())
       { 
         oLog.debug(StringUtils.concat(0, "Added byte stream of changed property parent page to serializable variable change, propertyFullPath=", propertyFullPath));
        }
     }
     
     // The references list is always set, possibly empty, although deserialization turns an empty
     // list back into null.
     List<SerializableReferenceAndContext> allReferences = new ArrayList<SerializableReferenceAndContext>();
     serializableVC.setReferences(allReferences);
     
     SerializableReferenceAndContext serializableRef = null;
     if(mAllRefs != null)
     {
       for( ReferenceAndContext refAndContext :mAllRefs )
       {
        serializableRef = getSerializableReferenceAndContext(refAndContext, serializableVC);          
        allReferences.add(serializableRef);
       }
     }
     return serializableVC;
    }



    /**
     * Mirrors the changed property's serialization for one reference: it records the top-level
     * page name and the path split, then decides between no parent data, a reuse flag, or an
     * embedded parent stream.
     */
    private SerializableReferenceAndContext getSerializableReferenceAndContext(ReferenceAndContext aRefAndContext , SerializableVariableChange aSerializableVariableChange) throws InvalidStreamError
    {
      // Inner-class instance, so it must be created through the serializable change it belongs to.
      SerializableReferenceAndContext serializableRef = aSerializableVariableChange.new  SerializableReferenceAndContext();
      serializableRef.setTopLevelPageName(aRefAndContext.getTopLevelPage().getName());
      // set in property path values
      String propertyFullPath = aRefAndContext.getReference().toString();
      serializableRef.setFullPropertyPath(propertyFullPath);
      // set in parent page path value if the property path has a parent

      int lastDotIndex = propertyFullPath.lastIndexOf(".");
      String parentPagePath = null;
      if (lastDotIndex > 0)
      {
        parentPagePath = propertyFullPath.substring(0, lastDotIndex);
        serializableRef.setParentPagePath(parentPagePath);
      }
      // if i) parent page is top level page  or ii) level page contains parent page , no need to send parent page stream
      if(aRefAndContext.getParentPage() != aRefAndContext.getTopLevelPage() && (aRefAndContext.getParentPage().getParentPage()== null ||  (parentPagePath != null  &&  aRefAndContext.getTopLevelPage().getIfPresent(parentPagePath) == null)))
      {
        // reuse the parent page of the changed property when it is the same page, otherwise send the stream
        if(aRefAndContext.getParentPage() == mParentPage)
        {
          // Nothing is streamed here; on deserialization the rebuilt parent page of the changed
          // property is substituted.
          serializableRef.setCopyReferenceParentFromChangedPropertyParent(true);
        }
        else
        {
         // flow comes here only if the parent page is different from both  parent page of changed property AND top level page
          ClipboardPageAPI page = (ClipboardPageAPI)aRefAndContext.getParentPage();
          serializableRef.setParentPageStream(page.getStreamForm());
          if(oLog.isDebugEnabled())
          { 
            oLog.debug(StringUtils.concat(0, "Added byte stream of reference parent page to serializable variable change, propertyFullPath=", propertyFullPath));
           }
        }
      }
      return serializableRef;     
    }



   

}
