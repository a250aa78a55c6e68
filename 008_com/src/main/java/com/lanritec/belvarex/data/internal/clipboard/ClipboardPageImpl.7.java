package com.lanritec.belvarex.data.internal.clipboard;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ClipboardPageImpl extends ClipboardPageBase implements ClipboardPageAPI, ClipboardPage
{
  /**
   * Property name to ClipboardPropertyImpl. May be null when the page has no expanded properties.
   */
  HashMap mContent;
  protected String mObjectClass;
  /**
   * Lazily loaded properties; null when all content is in mContent.
   */
  StorageStream mActivePropertyStream;

  // Clears page messages from this page and, if requested, from all embedded pages.
  private void clearPageMessagesInner(boolean aClearEmbeddedPageMessages)
  {
    // A read-only page returns at once: nothing is cleared, embedded pages are not visited, and
    // the flag is left as it was.
    if (isReadOnlyFlag()) return;
    List messages = getMessages();
    if (messages != null)
    {
      // Messages are copied to an array first because entries are removed from the list inside the
      // loop.
      Object[] array = ObjectArrayFactory.acquire(messages.size());
      try
      {
        // this block traverses the message list and removes any items where
        // item[0] == null, which indicates a page level message
        messages.toArray(array);
        for (Object element : array)
        {
          String[] currentDescr = (String[]) element;
          // Null slots in the array are skipped. A null first element marks a page-level message;
          // property messages are kept.
          if (currentDescr != null && currentDescr[0] == null)
          {
            // String[] compares by identity, so exactly this entry is removed. The stream is
            // notified once per removed message.
            messages.remove(currentDescr);

            // tell the stream that the page messages changed
            StorageStream stream = getPropertyStream();
            if (stream != null)
            {
              stream.notePageMessageChanged();
            }
          }
        }
      }
      finally
      {
        ObjectArrayFactory.release(array);
      }

      // An emptied list is replaced by null, so other code can treat null as no messages.
      if (messages.size() == 0)
      {
        setMessages(null);
      }
    }

    if (aClearEmbeddedPageMessages)
    { 
      // Expand the page in the event some properties are lazy loaded
      if (mActivePropertyStream != null)
      {
        try
        {
          // Messages held only in the stream are cleared before the expanded properties are
          // visited. A stream failure becomes a runtime exception naming this page.
          mActivePropertyStream.clearMessages(true, this);
        }
        catch (InvalidStreamError e)
        {
          throw new PRRuntimeException("invalid stream error while trying to expand page \"" +
                                          getReference() + "\": " + e.getMessage());
        }
      }
      if (mContent != null && mContent.size() > 0)
      {
        Iterator it = mContent.values().iterator();
        while (it.hasNext())
        {
          ClipboardPropertyImpl prop = (ClipboardPropertyImpl) it.next();
          prop.clearPageMessages(true);
        }
      }
    }
    setPageMessagesInChildPagesFlag(false);
  }

  /**
   * Given a property reference, returns a page for the last element of
   * the reference that has been fully expanded.
   * @param aRemainingReference If a dotted-name, this parameter is set as a side-effect to the portion of the reference
   * that lies after the expanded page.
   */
  private ClipboardPageImpl getDeepestExpandedPage(String aReference, boolean aCountGroupAsPage,
                                                   StringBuilder aRemainingReference)
  {
    // First, check if the property reference refers to an "atomic" property (neither indexed nor dotted).
    String propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    if (propName != null)
    {
      // aRemainingReference is not touched on this path. Callers detect the result equal to this
      // and use the whole reference instead.
      return this;
    }

    // the reference is complex, get the deepest expanded page within it
    PropertyReferenceImpl ref = PropertyReferencePoolImpl.get(aReference);
    return getDeepestExpandedPage(ref, aCountGroupAsPage, aRemainingReference);
  }
  
  // real work for getDeepestExpandedPage(String,boolean,StringBuilder)
  private ClipboardPageImpl getDeepestExpandedPage(PropertyReferenceImpl ref, boolean aCountGroupAsPage,
                                                   StringBuilder aRemainingReference)
  {
    ClipboardPageImpl curPage = this;
    ReferenceElement curElement = null;
    ClipboardProperty curProperty = null;

    int elementIndex;
    // Element 0 is skipped, and the loop stops before the last element, so the leaf is never
    // resolved here. The result is the deepest page reached that holds the leaf.
    for (elementIndex = 1; !ref.isLastElement(elementIndex); elementIndex++) // loop until last element or non-expanded element
    {
      curElement = ref.getElement(elementIndex);
      curProperty = (ClipboardProperty)curPage.mContent.get(curElement.getName());
      //check if this is a lightweight property
      if(curProperty == null || curProperty.isLightweight())
          break;
      if (curElement.getSubscript().length() == 0)
      {
        if (curProperty.isList())
        {
          throw new InvalidReferenceException(ref.toString(),
              "list property '" + curElement.getName() + "' must have an index");
        }
       
        //Get Page 
        if( ((ClipboardPropertyAPI) curProperty).checkMode() == 's')
        {
          String className = null; 
            PegaThread thread = (IPRThread)ThreadContainer.get();
            String gatewayClass = null;
            Map gatewayMap = null;
            Dictionary dir = null;
            
            if(  thread != null)
              dir = thread.getDictionary();
            if ((curPage != null) )
            {
                className = curPage.getClassName();
            }
            
            if( (dir != null)       && (className != null) && (!"".equals(className)) )
            {
              gatewayClass = dir.getGatewayClass( className, curElement.getName());
              if( (gatewayClass != null) && (!"".equals(gatewayClass)) )
              {
                gatewayMap   = dir.getGatewayPropertyMap( className, curElement.getName());
                gatewayMap = PropertyReferenceImpl.cookGatewayMap( curPage, gatewayMap);
              }

              // Without a gateway class the map stays null, and the property's own page value is
              // used.
              if( gatewayMap != null )
                curPage = (ClipboardPageImpl)thread.getGatewayPage( gatewayClass, gatewayMap);
              else
                curPage = (ClipboardPageImpl)curProperty.getPageValue();

            }
        }
        else
        {
          curPage = (ClipboardPageImpl) curProperty.getPageValue();
        }
      }
      else
      {
        // A subscript on a property that is neither list nor group is only tolerated for modes 'S'
        // and '?'.
        if (!curProperty.isList() && !curProperty.isGroup() && ((ClipboardPropertyAPI) curProperty).checkMode() != 'S'&&((ClipboardPropertyAPI) curProperty).checkMode() != '?')
          // a non-list property has a subscript specified
          throw new InvalidReferenceException(toString(), "non-list property '" + curElement.getName()
              + "' has a subscript");

        // check the index/subscript
        if (!PropertyReferenceUtilities.isIndex(curElement.getSubscript()) && 
        		!PropertyReferenceUtilities.isSymbolic(curElement.getSubscript()))
        {
            if (!curProperty.isGroup() && ((ClipboardPropertyAPI) curProperty).checkMode() != 'S'&&((ClipboardPropertyAPI) curProperty).checkMode() != '?')
              // the index/subscript is not symbolic or numeric
              throw new InvalidReferenceException(toString(), "invalid index for list property "
                + curElement.getName());

            // subscripting a group: if this group property value is virtual, resolve it to a normal property
            if (curProperty instanceof VirtualClipboardPropertyImpl)
              {
                // A virtual group is swapped for a real property of its parent page before its
                // members are looked up.
                curProperty = ((VirtualClipboardPropertyImpl) curProperty).getClipboardPropertyImpl((ClipboardPageBase)curProperty.getParentPage());
              }
            //Mask Group as Page
            if(((ClipboardPropertyAPI) curProperty).checkMode() == '?')
              ((ClipboardPropertyAPI) curProperty).setMode( 'G' );

            // A group member that is not present stops the walk, rather than creating the member.
            ClipboardProperty groupProp = curProperty.getPageValue().getIfPresent(curElement.getSubscript());
            if (groupProp == null)
              // if the group pointed to by this reference is not expanded at all
              break;
            curPage = (ClipboardPageImpl) groupProp.getPageValue();
        }
        else
        {
            if (!curProperty.isList() && ((ClipboardPropertyAPI)curProperty).checkMode() != '?')
              {
                throw new InvalidReferenceException(toString(), "invalid subscript for non-list property "
                    + curElement.getName());
              }
        	// Modes 'l', 'o' and 'y' hold values, not pages, so nothing can follow their
        	// subscript.
        	if(((ClipboardPropertyAPI)curProperty).checkMode() == 'l' || ((ClipboardPropertyAPI)curProperty).checkMode() == 'o' || ((ClipboardPropertyAPI)curProperty).checkMode() =='y')
        	{
        		 throw new InvalidReferenceException(ref.toString(), "Non-Page List property '"
                             + curElement.getName() + "'cannot be further dereferenced");
        	}
                ClipboardPage page = null;
        
                if (PropertyReferenceUtilities.isSymbolic(curElement.getSubscript()))
                {
                  // This walk only reads, so <last> is the only symbolic subscript accepted; any
                  // other symbolic subscript throws.
                  if (!curElement.getSubscript().equalsIgnoreCase("<last>"))
                  {
                    throw new InvalidReferenceException(ref.toString(), "invalid symbolic "
                        + curElement.getSubscript() + " subscript for property " + curElement.getName()
                        + " during read only operation");
                  }
                  if (curProperty.size() > 0)
                  {
                    // <last> resolves to index size(), so list indexes are 1-based: with 3
                    // entries, <last> reads entry 3. An empty list stops the walk at the page
                    // holding it.
                    page = curProperty.getPageValue(curProperty.size());
                  }
                  else
                  {
                    break;
                  }
                }
                else if (PropertyReferenceImpl.stringToIndex(curElement.getSubscript()) > curProperty.size())
                {
                  // if any of the property values are not expanded, return the page contining the list
                  break;
                }
                else
                {
                  page = curProperty.getPageValue(PropertyReferenceImpl.stringToIndex(curElement.getSubscript()));
                }
                // The wrapper is unwrapped so the cast to ClipboardPageImpl holds.
                if (page instanceof VirtualClipboardPageImplWrapper)
                  page = ((VirtualClipboardPageImplWrapper) page).getPageValue();
                curPage = (ClipboardPageImpl) page;
        }
      }
    }
    
    aRemainingReference.setLength(0);
    // Only when the walk reached the last element without breaking, and that element has a
    // non-numeric subscript on a 'G' mode property, does the group page become the result. The
    // remaining part is then ".key", e.g. ".g(x)" leaves ".x".
    if (aCountGroupAsPage && ref.isLastElement(elementIndex))
    {
      // countGroupAsPage was requested and the last element in the reference is a group (not an indexed list)
      curElement = ref.getElement(ref.size() - 1);
      String subscript = curElement.getSubscript();
      if (subscript.length() > 0 && !PropertyReferenceUtilities.isIndex(subscript))
      {
        // get the mode of the last element's property on the current page
        char mode = curPage.getMode(curElement.getName());
        if (mode == 'G')
        {
          // the last element is a group, use this as the parent for the property leaf name
          curProperty = (ClipboardProperty) curPage.mContent.get(curElement.getName());
          if (curProperty != null)
          {
            curPage = (ClipboardPageImpl) curProperty.getPageValue();
            aRemainingReference.append('.').append(curElement.getSubscript());
          }
        }
      }
    }

    // When nothing beyond this page was resolved, aRemainingReference is left empty. Callers test
    // for this and fall back to the full reference.
    if (curPage == this)
    {
      return curPage;
    }
    else
    {
      // return the rest of the reference after the expanded page
      if (aRemainingReference.length() == 0)
        ref.toString(aRemainingReference, elementIndex);
      return curPage;
    }
  }


  /**
   * (Internal) Returns the class of a non-atomic property reference.
   * Don't provide values and subscripts in your property reference.
   */
  @Override
  String getClassName(String aReference)
  {
    // An empty reference asks for this page's own class.
    if (aReference.length() == 0)
    {
      // aReference could be zero length when "this page" is a property page, and clients are fetching
      // schema information about its enclosing Page
      return getClassName();
    }
    // The pooled builder must go back on every path: it is released or exchanged for its string,
    // never both.
    StringBuilder remainingReference = StringBuilderFactory.acquire(256);
    ClipboardPageImpl deepestExpandedPage = getDeepestExpandedPage(aReference, false, remainingReference);
    String remainingRef = "";
    if (deepestExpandedPage == this)
    {
      // nothing beyond this page was expanded
      remainingRef = aReference;
      StringBuilderFactory.release(remainingReference);
    }
    else
      remainingRef = StringBuilderFactory.exchangeForString(remainingReference);

    if (remainingRef.length() == 0)
    {
      // the full reference was expanded to make the result page
      return deepestExpandedPage.getClassName();
    }
    else
    {
      // the reference is still a dotted reference
      if (deepestExpandedPage.mActivePropertyStream == null)
      {
        // the deepest expanded page is not a stream, so get the class from the dictionary
          Dictionary dict = getDictionary();
          if(dict != null )
            return dict.getClassName(deepestExpandedPage.getClassName(), remainingRef);
          else
          {
            // no dictionary available
            return "";
          }
      }
      else if (deepestExpandedPage.mActivePropertyStream.canHandleComplexReferences())
      {
        // the active property stream can resolve the dotted reference itself
        return deepestExpandedPage.mActivePropertyStream.getClassName(getClassName(), remainingRef);
      }
      else
      {
        // Otherwise the remaining reference is expanded into a page, just to read its class.
        return ((ClipboardPageImpl) deepestExpandedPage.getPage(remainingRef)).getClassName();
      }
    }
  }


  /**
   * (Internal) Returns the PropertyInfo object for the given property reference.  This method is
   * a short-cut to be used internally or by a few clients that really know what they are doing.
   * <BR>NOTE:  The returned PropertyInfo MUST NOT be changed as it is possible that the
   * object could be shared by other clients.
   */
  ImmutablePropertyInfo getPropertyInfo(String aReference)
  {
    // Null or blank references are rejected here, unlike getClassName(String), which accepts "".
    if (aReference == null || aReference.length() == 0)
    {
      throw new InvalidParameterException("aReference", getClass().getName(), "getPropertyInfo(String)",
                                             "cannot be null or blank");
    }

    StringBuilder remainingReference = StringBuilderFactory.acquire(256);
    ClipboardPageImpl deepestExpandedPage = getDeepestExpandedPage(aReference, false, remainingReference);
    String remainingRef = "";
    if (deepestExpandedPage == this)
    {
        // nothing beyond this page was expanded
      remainingRef = aReference;
      StringBuilderFactory.release(remainingReference);
    }
    else
      remainingRef = StringBuilderFactory.exchangeForString(remainingReference);

    // The search starts at 1 so a leading dot is ignored: ".a" counts as one level, ".a.b" as
    // dotted.
    if (remainingRef.indexOf('.', 1) < 0) // leading . is ok
    {
      // one level of remaining reference left
      ClipboardPropertyImpl prop = (ClipboardPropertyImpl) deepestExpandedPage.getIfPresent(remainingRef);
      // A property already on the page supplies its own info before the dictionary is asked.
      if (prop != null)
      {
        return prop.getPropertyInfo();
      }
      else
      {
        return getDictionary().getImmutablePropertyInfo(deepestExpandedPage.getClassName(), remainingRef);
      }
    }
    else
    {
      // the reference is still a dotted reference
      if (deepestExpandedPage.mActivePropertyStream == null)
      { // has no stream
        return getDictionary().getPropertyInfo(deepestExpandedPage.getClassName(), remainingRef);
      }
      else
      {
        String attr = deepestExpandedPage.mActivePropertyStream.getAttribute(deepestExpandedPage
          .getClassName(), remainingRef);
        if (attr != null)
        {
          // The stream attribute is mapped to cached, shared info; null when the stream has no
          // attribute.
          String entryCode = PropertyInfoBase.getEntryCodeFromAttribute(attr);
          return DictionaryCacheImpl.getPropertyInfo(entryCode);
        }
        return null;
      }
    }
  }
  @Override
  public String getClassName() { 
	    // A blank cached class or a special Java page always recomputes the class.
	    if (StringUtils.isBlank(mObjectClass) || isSpecialJavaPage()) {
	      return getClassName(false);
	    }
	    return mObjectClass;
	  }

  public String getClassName(boolean aIfPresent) {
    String aClassName = mObjectClass;// aClassName is a temp versionof mObjectClass used to cache for locals
    boolean valuePresent = false;
    String pxObjClass = getRawString("pxObjClass", aIfPresent);
    // A non-blank pxObjClass that differs from the cached class wins, and counts as a present
    // value for aIfPresent.
    if (!StringUtils.isBlank(pxObjClass) && !aClassName.equals(pxObjClass)) {
      aClassName = pxObjClass;
      valuePresent = true;
    }
    if (aClassName.length() == 0 && useDictionaryLookup())
    {
      // This page has no class at this time.  Check to see if this page is in an embedded page property and get the
      // embedded page class from the owning property.  Even if this page does have a stream, the dictionary can
      // provide this value.
      ClipboardPropertyImpl parent = (ClipboardPropertyImpl) getParentProperty();
      // Group parents are skipped: a group member's class is not taken from the parent's embedded
      // page class.
      if (parent != null && !parent.isGroup())
      {
        aClassName = parent.getPropertyInfo().getEmbeddedPageClass();
        if (aClassName.length() == 0)
        {
          parent.lookupDictionaryDefinition(); // no embedded page class specified in property, use store lookup
          aClassName = parent.getPropertyInfo().getEmbeddedPageClass();
        }

        // A one-character embedded class marks a non-page property, so the page is treated as
        // having no class.
        if (aClassName.length() == 1) // non-page property, use empty class
        {
          aClassName = "";
        }

        if (aClassName.length() > 0)
        {
          mObjectClass = aClassName;
          aClassName = mObjectClass;
          if (!parent.isGroup()) {
            boolean isReadOnly = isReadOnlyFlag();
            // The class is written back as pxObjClass so later calls find it directly. The
            // read-only flag is passed through.
            putStringOverride("pxObjClass", mObjectClass, isReadOnly, true, !isReadOnly, false, false);
          }
        }
      }
    }

    if (!StringUtils.isBlank(aClassName)) {
      setObjectClass(aClassName);
    } else {
      // With aIfPresent, null means no class could be found at all. mObjectClass is then left
      // unchanged.
      if (aIfPresent && !valuePresent) {
        return null;
      }
      setObjectClass("");
    }
    return mObjectClass;
  }

  @Override
  public String getMessages(String aReference)
  {
    boolean originalAutoPopulateState = false;
    boolean skipOwningThreadResolution = false;
    IPRThread thread = null;
    try
    {
      // Auto-populate and owning-thread resolution are switched off so reading messages does not
      // populate data. Both are restored to their earlier values in finally, even if an exception
      // is thrown.
      thread = (IPRThread) getThread();
      if (thread != null)
      {
        originalAutoPopulateState = thread.getDisableAutoPopulate();
        skipOwningThreadResolution = thread.shouldSkipOwningThreadResolution();
        if (!originalAutoPopulateState)
          thread.setDisableAutoPopulate(true);
        thread.setSkipOwningThreadResolution(true);
      }
      return getMessagesInner(aReference);
    }
    finally
    {
      if (thread != null)
      {
        thread.setDisableAutoPopulate(originalAutoPopulateState);
        thread.setSkipOwningThreadResolution(skipOwningThreadResolution);
      }
    }
  }

  private String getMessagesInner(String aReference)
  {
    if (aReference == null)
    {
      throw new InvalidParameterException("aReference", getClass().getName(), "getMessages(String)",
                                             "cannot be null."+"  page: " + getReference());
    }

    String msgs = null;
    String propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    if (propName != null)
    {
      // atomic reference i.e. just a property name
      ClipboardPropertyImpl prop = (ClipboardPropertyImpl)mContent.get(propName);
      if (prop != null)
      {
        msgs = prop.getMessages();
      }
      else if (mActivePropertyStream != null)
      {
        msgs = mActivePropertyStream.getPropertyMessages(propName, true);
      }
    }
    else
    {
      // Trailing spaces are trimmed so they are not parsed as part of the last name.
      aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
      // Complex reference i.e. dotted form, something like a.b.c or .a.b.c (note leading dot) or with indexes
      // Section below takes a complex reference and resolves it to a page.

      PropertyReferenceImpl aRef = PropertyReferencePoolImpl.get(aReference);
      // The top-level page name is cut from the reference, and resolution starts from that page.
      // aRef still holds the full parsed reference.
      int len = aRef.getTopLevelPageName().length();
      if(len > 0)
          aReference = aReference.substring(len, aReference.length());
      ClipboardPageImpl topPageForReference = getTopPageForReference(aReference);
      StringBuilder remainingReference = StringBuilderFactory.acquire(256);

      // true lets a group member act as a page, so messages on ".g(x)" entries are found.
      ClipboardPageImpl deepestExpandedPage = topPageForReference.getDeepestExpandedPage(aRef, true, remainingReference);
      String remainingRef = "";
      if (deepestExpandedPage == topPageForReference)
      {
        // nothing beyond the top page was expanded
        remainingRef = aReference;
        StringBuilderFactory.release(remainingReference);
      }
      else
        remainingRef = StringBuilderFactory.exchangeForString(remainingReference);
      // Now check if the remaining reference is atomic. If it is, go to its page to get the message in its
      // messages member. Or,If not atomic, get the reference from the stream and get the messages.
      propName = PropertyReferenceImpl.getNameIfAtomic(remainingRef);
      if (propName != null)
      {
        // Got a page and the remaining reference is atomic
        msgs = deepestExpandedPage.getMessages(propName);
      }
      else
      {
        // The stream is asked first, and the expanded property is used only when it returns blank.
        if (deepestExpandedPage.mActivePropertyStream != null
            && deepestExpandedPage.mActivePropertyStream.canHandleComplexReferences())
        {
          msgs = deepestExpandedPage.mActivePropertyStream.getPropertyMessages(remainingRef, false);
        }
        if (StringUtils.isBlank(msgs))
        {
          ClipboardPropertyImpl prop = (ClipboardPropertyImpl)deepestExpandedPage.getIfPresent(remainingRef);
          if (prop != null)
          {
            msgs = prop.getMessages();
          }

        }

      }
    }

    // Never null: an empty string means no messages.
    return msgs == null ? "" : msgs;
  }


  @Override
  public String getMessagesObject()
  {
    return ClipboardUtilitiesImpl.messageListToString(getMessageList(), true);
  }

  @Override
  public int getMessageCountAll()
  {
    boolean originalState = false;
    PRThread thread = null;
    try
    {
      // Auto-populate is off during counting so that counting does not load data; the setting is
      // restored afterwards.
      thread = getThread();
      if (thread != null)
      {
        originalState = thread.getDisableAutoPopulate();
        if (!originalState)
          thread.setDisableAutoPopulate(true);
      }
      return getMessageCountAllInner();
    }
    finally
    {
      if (thread != null)
      {
        thread.setDisableAutoPopulate(originalState);
      }
    }
  }

  private int getMessageCountAllInner()
  {
    int count = 0;

    List messages = getMessages();
    if (messages != null)
    {
      count = messages.size();
    }

    // Stream-held properties with messages are expanded first so the loop over mContent below sees
    // and counts them.
    if (mActivePropertyStream != null)
    {
      if (mActivePropertyStream instanceof PropertyStream)
      {
        // Loop through all properties and expand those with messages.
        if (((PropertyStream) mActivePropertyStream).mPageProperties.size() > 0)
        {
          Iterator iterator = ((PropertyStream) mActivePropertyStream).mPageProperties.values().iterator();
          while (iterator.hasNext())
          {
            PropertyStream.PropertyStreamElement element = (PropertyStream.PropertyStreamElement) iterator.next();
            try
            {
              if (element.hasMessages())
              {
                expand(element.mName);
              }
            }
            catch (InvalidStreamError e)
            {
              throw new PRRuntimeException("invalid stream error while trying to expand page \"" +
                                              getReference() + "\": " + e.getMessage());
            }
          }
        }
      }
      else if (mActivePropertyStream instanceof DirectStreamContainerV7)
      {
        // Instruct the stream container that we want to expand all properties which have messages.
        try
        {
          ((DirectStreamContainerV7)mActivePropertyStream).expandPropertiesWithMessages(false, this);
        }
        catch (BadStreamDataException e)
        {
          throw new PRRuntimeException("Bad stream encountered while expanding pages with messages", e);
        }
      }
      else if (((DirectStreamContainer) mActivePropertyStream).containsMessages())
      {
        expandAll();
      }
    }

    if (mContent != null && mContent.size() > 0)
    {
      // A snapshot is iterated because nested counting can expand pages while the loop runs.
      Object[] array = null;
      try
      {
        Collection propCollection = mContent.values();
        array = ObjectArrayFactory.acquire(propCollection.size());
        propCollection.toArray(array);

        for (Object element : array)
        {
          ClipboardPropertyAPI prop = (ClipboardPropertyAPI)element;
          count += prop.getMessageCount();
          if (prop.isPage())
          {
            ClipboardPageAPI page = (ClipboardPageAPI) prop.getPageValue();
            count += page.getMessageCountAll();
          }
          else if (prop.isList() && !prop.isLightweight())
          {
            Iterator listIterator = prop.iterator();
            while (listIterator.hasNext())
            {
              ClipboardPropertyAPI listProp = (ClipboardPropertyAPI) listIterator.next();
              count += listProp.getMessageCount();
              if (listProp.isPage())
              {
                ClipboardPageAPI page = (ClipboardPageAPI) listProp.getPageValue();
                count += page.getMessageCountAll();
              }
            }
          }
        }
      }
      finally
      {
        ObjectArrayFactory.release(array);
      }
    }
    return count;
  }


  /**
   * @return the raw message list, source Ids too
   */
  @Override
  public List getMessageListWithSourceIDs()
  {
    return getMessages();
  }

  /**
   * Returns the messages attached to this page as a List of plain text messages (as String objects).
   */
  @Override
  public List getMessageList()
  {
    List messages = getMessages();
    if (messages == null)
    {
      // Null, not an empty list, when the page has no messages.
      return null;
    }
    List newList = new LinkedList();
    int size = messages.size();
    for (int idx = 0; idx < size; idx++)
    {
      // Element 1 of each descriptor is the text; source ids are dropped. A new list is built on
      // every call.
      newList.add(((String[]) messages.get(idx))[1]);
    }
    return newList;
  }

  @Override
  public String getRawMessages()
  {
    return ClipboardUtilitiesImpl.messageListToString(getMessageList(), false);
  }

  /** Returns true if the page has messages. */
  @Override
  public boolean hasMessages(boolean aConsiderPropMessages)
  {
    boolean originalState = false;
    PRThread thread = null;
    try
    {
      thread = getThread();
      if (thread != null)
      {
        originalState = thread.getDisableAutoPopulate();
        if (!originalState)
          thread.setDisableAutoPopulate(true);
      }
      return hasMessagesInner(aConsiderPropMessages);
    }
    finally
    {
      if (thread != null)
      {
        thread.setDisableAutoPopulate(originalState);
      }
    }
  }
}
