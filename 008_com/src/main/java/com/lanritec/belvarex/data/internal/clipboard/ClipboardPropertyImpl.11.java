package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.access.VirtualPageListImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.VirtualPropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable
{
  protected static final LogHelper oLog = new LogHelper(ClipboardPropertyImpl.class);
  /**
   * If used after setting the value for this property, temporarily represents
   * the value as an embedded page
   */
  private ClipboardPageImpl mPageValue;

  /**
   * Loads the given virtual page list into this property, so that it reads like a
   * normal Code-Pega-List results list, and marks this property as a virtual list.
   * 
   * @param aContainer the virtual page list holding the data
   * @param aMappings the mappings of the column names in the container
   * @param aListClass the class of the list pages, or null to take it from the parent page
   */
  @SuppressWarnings( { "unchecked", "rawtypes" })
  public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, ClipboardProperty aMappings, boolean aCleanupVirtualList, String aListClass) {
    if (aContainer == null) throw new VirtualPropertyException("null container, cannot populate page");

    ClipboardPageAPI parent = (ClipboardPageAPI)getParentPage();
    // The call is accepted only with an explicit list class, or for a page-list-mode or pxResults
    // property on a Code-Pega-List page. Anything else throws WrongModeException.
    if ((aListClass != null) || (((getMode() == 'L') || getName().equals("pxResults")) && parent.getClassName().equals("Code-Pega-List"))) {
      
      VL vl = getmVL();
      
      // Should we clean up pyResultsList itself now.
      if (aCleanupVirtualList) {
        // A light-weight list has its old container closed and its virtual state reset. A regular
        // list is cleared through the parent page instead.
        if (isLightWeightList()) {
          vl.mVirtualListContainer.close();
          vl.mVirtualListContainer    = null;
          vl.mVirtualClassNameColumn  = -1;
          vl.mVirtualClassPages       = null;
          vl.mCurrentInMemoryRow      = null;
          vl.mVirtualPageClass        = null;
          setIsVirtualListFlag(false);
        } else {
          parent.clearValue("Code-Pega-List");
        }
      }
      

      if (vl==null) {
        setmVL(new VL());
        vl = getmVL();
      }
      vl.mVirtualListContainer     = aContainer;
      //create the <className, ClipboardPages> pair
      vl.mVirtualClassPages    = new HashMap<String, VirtualClassPage>();
      // adopt mappings

      if (aMappings.size() == 0) { // check mapping list
        throw new InvalidParameterException("pyMapping", "ClipboardProperty", "adoptVirtualPageList", "Mappings property empty");
      }


      // get .pyClassGroups if any first (may not be present if only one class)
      ClipboardProperty groups = parent.getIfPresent("pyClassGroups");
      // A pyClassGroups property that is present but empty is treated the same as having no class
      // groups.
      boolean usesClassGroups = (groups != null && groups.size() > 0);
      vl.mVirtualPageClass = aListClass != null ? aListClass : parent.getRawString("pyObjClass", false);

      if(!usesClassGroups) {
        vl.mVirtualClassNameColumn  = -1;
        // A blank list class defaults to @baseclass
        if (vl.mVirtualPageClass.length() == 0) vl.mVirtualPageClass = "@baseclass";

        // Without groups there is one class page keyed by the list class. With groups there is one
        // class page per group page, keyed by its pyClassName.
        vl.mVirtualClassPages.put(vl.mVirtualPageClass, new VirtualClassPage(this, null, aMappings.size(), aMappings,aListClass));
      } else {
        Iterator<ClipboardProperty> giter = groups.iterator();
        while (giter.hasNext()) {
          ClipboardPageAPI groupPage = (ClipboardPageAPI)(giter.next().getPageValue());
          String className = groupPage.getRawString("pyClassName", false);
          vl.mVirtualClassPages.put(className, new VirtualClassPage(this, groupPage, aMappings.size(), aMappings, aListClass));
        }
      }

      //load the columns each class uses
      PRThread thread = aThread;
      // With no thread supplied, the engine-wide dictionary is used.
      Dictionary d = thread != null ? thread.getDictionary() : getStaticDictionary();

      Iterator i = aMappings.iterator();
      int idx = 0;

      // map the group names of the mappings to their classes
      Map groupNameToClassMap = new HashMap();
      while (i.hasNext()) {
        ClipboardPageAPI mapping = (ClipboardPageAPI)((ClipboardProperty)i.next()).getPageValue();
        String groupName = mapping.getRawString("pyGroupName", true);
        if (groupName != null && groupName.length() > 0) {
          groupNameToClassMap.put(groupName, mapping.getRawString("pyClassName", false));
        }
      }
      
      // Second pass over the mappings. idx is the position of the mapping and is also used as the
      // container column index, so the mapping order must match the container's column order.
      i = aMappings.iterator(); 
      while (i.hasNext()) {
        ClipboardPageAPI mapping = (ClipboardPageAPI)((ClipboardProperty)i.next()).getPageValue();
        boolean modifiable = mapping.getBoolean("pyIsMetaData");
        String propertyName = mapping.getRawString("pyPropertyName", false);

        if (propertyName.length() == 0) {
          throw new InvalidReferenceException(mapping.getProperty("pyPropertyName").getReference(), "ValueRequired");
        }
        // Property names must start with ".", for now
        // Mapping may contain property names without a leading dot,
        // so we prepend the dot automatically
        if ( ! propertyName.startsWith(".")) {
          // For example, "pyLabel" becomes ".pyLabel".
          propertyName = StringUtils.concat(0, ".", propertyName);
        }
        
        // Virtual list does not support this column
        if (propertyName.indexOf("pzPVStream") >= 0) {
          String msg = "pzPVStream column cannot be used in virtual list";
          throw new InvalidReferenceException("pzPVStream" , msg);
        }

        // The pxObjClass column index is recorded so each row's class can be read. This check only
        // tests that groups is non-null, while the check after the loop uses usesClassGroups.
        if (propertyName.equals(".pxObjClass") && (groups != null)) {
          vl.mVirtualClassNameColumn = idx;
        }
        VirtualClipboardPageImpl curPage = null;
        String mappingClass = mapping.getRawString("pyClassName", false);
        String curClass = null;

        Iterator<VirtualClassPage> groupIter = vl.mVirtualClassPages.values().iterator();
        while(groupIter.hasNext()) {
          VirtualClassPage group = (VirtualClassPage)groupIter.next();
          String actualPropertyName = propertyName;
          // Grouping applies only to non-metadata mappings whose class differs from the list
          // class. Unless pyDoNotIgnoreRelatedClassInGroup is true, it is dropped again when
          // either class is an ancestor of the other.
          boolean applyGroupingClass = !mappingClass.equals(vl.mVirtualPageClass) && !modifiable;
          boolean doNotIgnoreRelatedClassInGroup = StringUtils.interpretBoolean(mapping.getRawString("pyDoNotIgnoreRelatedClassInGroup", false));
          if (oLog.isDebugEnabled()){
            oLog.debug("pyDoNotIgnoreRelatedClassInGroup: " + doNotIgnoreRelatedClassInGroup);
          }
          if (applyGroupingClass) {
            if (oLog.isDebugEnabled()) oLog.debug("group class and list class: " + mappingClass + " <-> " + vl.mVirtualPageClass);
            if (!doNotIgnoreRelatedClassInGroup) {
              ClassInfo ciMapping = d.getClassInfo(mappingClass);
              ClassInfo ciPrimary = d.getClassInfo(vl.mVirtualPageClass);
              // apply class group only if neither the mapping class nor the primary class is an ancestor of the other.
              applyGroupingClass = !ciPrimary.isAncestorOf(mappingClass) && !ciMapping.isAncestorOf(vl.mVirtualPageClass);        
            }
          }
          String groupName = mapping.getRawString("pyGroupName", false);
          
          // try to add grouping prefix if none found
          if (applyGroupingClass) {
            curClass = mapping.getRawString("pyClassName", false);
            
            // A mapping that needs grouping must name a group, because the group name is what
            // builds the property prefix.
            if ( !(groupName.length() > 0) ) {
              throw new InvalidReferenceException(actualPropertyName, propertyName + " " + "is mapped to class " + mappingClass + ", which is not the primary class of the list: " + vl.mVirtualPageClass + "; must specify a group name in mapping");
            }
            actualPropertyName = StringUtils.concat(0, constructPxPages(groupName), propertyName);
          } else {
            curClass = group.mVirtualPageClass;  
            
            // Without class groups, a primary-class mapping that still names a group gets the same
            // prefix, and its group is recorded against the list class.
            if(!usesClassGroups && groupName.length() > 0) {
              groupNameToClassMap.put(groupName, curClass);
              actualPropertyName = StringUtils.concat(0, constructPxPages(groupName) ,propertyName);  
            }
          }
          
          // Adding a null column keeps each group's mColumns list aligned with the mapping index,
          // so column idx always refers to the same mapping in every class group.
          if(!group.usesProperty(actualPropertyName)) { // does not use
            group.mColumns.add(null);
            continue;
          }

          curPage = (VirtualClipboardPageImpl)group.mVirtualClipboardPage.getPageValue();
          ClipboardPropertyAPI newProperty = VirtualClipboardPropertyImpl.constructVirtualProperty(d, modifiable,
                          curPage, curClass, actualPropertyName, true, groupNameToClassMap, '?');
          if (newProperty instanceof VirtualClipboardPropertyImpl) {
            group.mColumns.add((VirtualClipboardPropertyImpl)newProperty);
            
            // we need to adjust the column names..
            if(applyGroupingClass || (groupName != null && groupName.length() > 0)) {
            
              String complexName = (actualPropertyName.startsWith(".")) ? actualPropertyName.substring(1) : actualPropertyName;
              String setValue = (String)aContainer.getColumnNames().set(idx, complexName);
              
              if (aContainer instanceof VirtualPageListImpl) {
                aContainer.getColumnNamesAndIndex().remove(setValue);
                aContainer.getColumnNamesAndIndex().put(complexName, idx);
              }
            }
          }
        }
        
        idx++;
      }

      // check .pxObjClass is mapped when class groups are used
      if (usesClassGroups) {
        if (vl.mVirtualClassNameColumn < 0) {
          throw new VirtualPropertyException("Code-Pega-List page contains pyClassGroups property, but pxObjClass not found in pyMapping list. "
                                             + " Please check getContent activity for valid construction of list page.");
        }
      }
      
      vl.mCurrentInMemoryRow      = null;      // no row loaded in memory
      vl.mMapping                = aMappings;
      
      // After adoption the property reads as a read-only, valid virtual list.
      setIsVirtualListFlag(true);
      setIsReadOnly(true);
      setAsValid();
      
      return true;
    } else {
      throw new WrongModeException(getName(), getModeName() + " (" + getParentPage().getClassName() + ")", getClass().getName(), "adoptVirtualPageList", "Page List (Code-Pega-List)");
    }
  }

  protected EngineDictionary.I getStaticDictionary() {
    return PREngineProvider.getData().getEngineDictionary();
  }
  
	  /**
	   * Sort the virtual page list presently in the container.
	   * 
	   * @param aSortKey
	   *            String array of properties to sort by
	   * @param aSortOrder
	   *            boolean array that matches sort key - true for ascending,
	   *            false for descending
	   * @param aComparators
	   *            comparator for each sort column
	   * @return boolean true if the container sorted the list, false otherwise
	   */
	  @Override
	  @SuppressWarnings("unchecked")
	  public boolean sortVirtualPageList(String[] aSortKey, boolean[] aSortOrder,
	      Method[] aComparators) {
	    // A successful sort reorders rows, so the cached in-memory row is dropped and the next
	    // access reloads it.
	    if (getmVL().mVirtualListContainer.sort(aSortKey, aSortOrder, aComparators)) {
	      getmVL().mCurrentInMemoryRow = null;
	      return true;
	    } else {
	      return false;
	    }
	  }

  @Override
  public ClipboardProperty removeResultRow(int aRow) {	
    if (!isLightWeightList()) {
      throw new UnsupportedOperationException("invalid method for regular page lists");
    } 

    // Rows are 1-based, so valid positions run from 1 to size. Row 0 is rejected.
    if ((aRow <= 0) || (aRow > getmVL().mVirtualListContainer.size())) {
      throw new IndexOutOfBoundsException("Can't remove row " 
                                          + aRow 
                                          + " from list of size " 
                                          + getmVL().mVirtualListContainer.size());
    } else {
      ClipboardObject parent = getParent();
      if (parent != null) {
        boolean parentIsReadOnly = false;
        if (parent instanceof ClipboardPage) {
          parentIsReadOnly = ((ClipboardPage)parent).isReadOnly();
        } else if (parent instanceof ClipboardProperty) {
          parentIsReadOnly = ((ClipboardProperty)parent).isReadOnly();
        }
        if (parentIsReadOnly) {
          throw new ReadOnlyException(getReference(), getClass().getName(), "removeResultRow(int)");
        }
      }

    }

    // The row is fetched before removal so the caller gets the removed row's data. It is cast to
    // VirtualListPropertyElementWrapper below, so it must be that type when non-null.
    ClipboardProperty returnProp = getPropertyValue(aRow);
    
    // Mark the wrapped element row as removed
    if(getmVL().mVLElementWrapperReference!=null) {
      getmVL().mVLElementWrapperReference.isRowRemoved = true;
    }

    // Mark the returned row property as removed as well
    if (returnProp != null) {
      ((VirtualListPropertyElementWrapper)returnProp).isRowRemoved = true;
    }
    // When the container refuses the removal, null is returned, but the removed flags set above
    // stay set.
    if (!getmVL().mVirtualListContainer.remove(aRow)) {
      return null;
    } else {
      getmVL().mCurrentInMemoryRow = null;
      // After removal, the following row moves into position aRow and is loaded. Removing the last
      // row leaves no row loaded.
      if (aRow > 0 && aRow <= getmVL().mVirtualListContainer.size())
        loadRow(aRow);
      getmVL().mCurrentPageRemoved = true;

    }

    return returnProp;
  }

  /**
   * @param aUsePosition - false means add to end of list, true means use given position 
   * @param aPos - the position to add at, ignored if adding to the end
   * @param aValues - the property values of the new row
   * @param aBypassReadOnly - disables the read-only test
   */
  void addRowToVirtualList(boolean aUsePosition, int aPos, StringMap aValues, boolean aBypassReadOnly) {
    if (!isLightWeightList()) {
      throw new UnsupportedOperationException("invalid method for regular page lists");
    } 

    ClipboardObject parent = getParent();

    if (!aBypassReadOnly && parent != null) {
      boolean parentIsReadOnly = false;
      if (parent instanceof ClipboardPage) {
        parentIsReadOnly = ((ClipboardPage)parent).isReadOnly();
      } else if (parent instanceof ClipboardProperty) {
        parentIsReadOnly = ((ClipboardProperty)parent).isReadOnly();
      }
      if (parentIsReadOnly) {
        throw new ReadOnlyException(getReference(), getClass().getName(), "addRowToVirtualList(int,StringMap)");
      }
    }

    // Valid insert positions run from 1 to size+1. For example, a list of 3 accepts positions 1 to
    // 4, and 4 appends.
    if (aUsePosition && (aPos <= 0 || aPos > (getmVL().mVirtualListContainer.size()+1))) {
      throw new IndexOutOfBoundsException("Can't add row at position " 
                                          + aPos 
                                          + " into list of size " 
                                          + getmVL().mVirtualListContainer.size());
    }

    //if no position (add to end) use one more than size
    if(!aUsePosition) aPos = getmVL().mVirtualListContainer.size() + 1;
    
    // The new empty row is inserted and then loaded, so that setting values on the class page
    // writes into that row.
    getmVL().mVirtualListContainer.addRow(aPos, null, null);
    Iterator<String> iter = aValues.keySet().iterator();
    loadRow(aPos);

    // Values are always written through the page of the primary list class, so that class must
    // have an entry in mVirtualClassPages.
    VirtualClipboardPageImpl parentPageProp = (VirtualClipboardPageImpl)getmVL().mVirtualClassPages.get(getmVL().mVirtualPageClass).mVirtualClipboardPage.getPageValue();
    while(iter.hasNext()) {
      String propName = (String)iter.next();
      ClipboardPropertyAPI propVal = (ClipboardPropertyAPI)aValues.get(propName);
      // aValues must also be a ClipboardPageAPI for its modes to be read.
      char mode = ((ClipboardPageAPI)aValues).getMode(propName);
      // need to reset the row on which the property values are being set.
      // this is done to set the right property values on right row incase we
      // are copying list property to list property
      if (aValues instanceof VirtualClipboardPageImplWrapper) {
        // When copying from another virtual list, reading from the source can move the current
        // row, so the target row is loaded again before each write.
        loadRow(aPos);
      }
      switch (mode) {
      case 's':
        String value = aValues.getString(propName);
        if (aValues instanceof VirtualClipboardPageImplWrapper) {
          // need to reset the row
          // incase we are copying list property etc
          loadRow(aPos);
        }
        parentPageProp.getPropertyAndSetValueIfAny(propName, mode, value);
        break;
      default:
        parentPageProp.getPropertyAndSetValueIfAny(propName, mode, propVal);
        break;
      }
    }
    if (aValues instanceof ClipboardPage && ((ClipboardPage)aValues).hasMessages()) {
      List messages = ((ClipboardPageBase)aValues).getMessages();
      if (messages != null) {
        getmVL().mVirtualListContainer.setMessages(getmVL().mCurrentInMemoryRow, new LinkedList(messages), 1);
      }
    }
  }

  /**
   * Builds a page name from the declare name (or the "pzRef_" prefix) and a hash
   * of the given keys.
   *
   * @param aKeys        the key values
   * @param aDeclareName may be null for use in data transforms.
   * @param aKeysInternal whether this property's reference is part of the hash
   */
  @SuppressWarnings( { "unchecked", "rawtypes" })
  String generateReferencePageName(StringMap aKeys, String aDeclareName, boolean aKeysInternal) {

    // The set holds the map's values in collator order, so the hash input does not depend on the
    // map's iteration order. Equal values collapse into one entry.
    TreeSet<String> s = new TreeSet<String>(Collator.getInstance());
    s.addAll(aKeys.values());

    StringBuilder name = StringBuilderFactory.acquire(256);

    if (aDeclareName == null) {
      name.append("pzRef_");
    }
    if (aDeclareName != null) {
      name.append(aDeclareName).append("_pzKey_");
    }

    Object[] keyArray = ObjectArrayFactory.acquire(s.size());
    try {
      s.toArray(keyArray);

      StringBuilder hashString = StringBuilderFactory.acquire(256);

      if (aKeysInternal)
        hashString.append(getReference());
      for (int i = 0; i < keyArray.length; i++) {
        String key = (String) keyArray[i];
        if (key != null) {
          String val = (String) aKeys.get(key);
          hashString.append(key).append("=").append(val).append(";");
        }
      }
      // Math.abs leaves Integer.MIN_VALUE negative, so the name can contain a minus sign in that
      // one case. A result looks like "Decl_pzKey_123456", or "pzRef_123456" with no declare name.
      name.append(Math.abs(StringBuilderFactory.exchangeForString(hashString).hashCode()));
      return StringBuilderFactory.exchangeForString(name);
      
    }
    finally {
      // The pooled array is released even when building the name throws.
      ObjectArrayFactory.release(keyArray);
    }
  }

  /**
   * Check if we need to just open the page, replace the existing page, or
   * generate a new page name
   */
  private ClipboardPropertyBase checkAssociation() {
    return checkAssociation(null);
  }

  /**
   * See checkAssociation()
   *
   * @param aThread the thread to use, or null to take this property's thread
   */
  private ClipboardPropertyBase checkAssociation(IPRThread aThread) {

    ClipboardPropertyBase ret = null;

    // Don't do anything if automatically populating this property is turned
    // off.
    // see ClipboardSettings for more info
    if (!ClipboardSettings.gEnableAutoPopulate) {
      return null;
    }

    if (isDefinedAsAssociation()) {

      // get the thread
      if (aThread == null) {
        // Without a thread, no association can be opened, and null is returned.
        aThread = (IPRThread)getThread();
        if (aThread == null)
          return null;
      }

      boolean isDebugEnabled = oLog.isDebugEnabled();
      
      if (isDebugEnabled)
        oLog.debug("* Is association: "
                   + ((getName().length() > 0) ? getName() : getParentProperty().getName()));
      if (isDefinedAsReference()) {

        if (isDebugEnabled)
          oLog.debug("** Is reference");
        if (!isReferenceFlag()) {
          if (isDebugEnabled)
            oLog.debug("*** Not linked yet");

          // The runtime-key variant opens from keys held in mPageValue. The other variant uses the
          // class keys from the parent page.
          if (isUseAssocKeyAtRuntimeFlag()) {
            ret = attemptToOpenRuntimeKeyAssociation(aThread, mPageValue, true);
          } else {
            ret = attemptToOpenAdvancedAssociation(aThread, true);
          }
        } else {

          if (isDebugEnabled)
            oLog.debug("*** Linked");

          // populate the reference link if needed
          if (isUseAssocKeyAtRuntimeFlag()) {

            ret = checkAutoPopulate(aThread, isDebugEnabled);

          }

          // reopen when the source page is gone or its keys no longer match
          else {

            // A linked reference is reopened when its source page is gone or the source page's
            // keys no longer match the parent page.
            if (!getmReferenceInformation().sourcePageExists(aThread, this)
                || !getmReferenceInformation().checkKeysForSourcePage(getParentPage(), false)) {
              ret = attemptToOpenAdvancedAssociation(aThread, true);
            }
          }
        }
      } else { // Not defined is reference

        if (isDebugEnabled)
          oLog.debug("** Not a reference");

        // Check if the keys have changed, and if we need to update the stream
        boolean doLoad = false;

        // Auto-populate properties, and properties with no runtime data object parameters, only
        // expand their stream here. Any reload is decided by the condition below.
        if ((getmIsDefinedAsAutoPopulate() || getRuntimeDataObjectParams() == null)) {
          expandStream();
        } else {
          if (isUseAssocKeyAtRuntimeFlag() && mPageValue != null) {
            if (!checkKeys(mPageValue, true))
              doLoad = true;
          }
          else if (!checkKeys(getParentPage(), false)) {
            doLoad = true;
          }
        }

        // If there is no key, or there is a key and it hasn't been populated,
        // then populate!
        if (doLoad || getRuntimeDataObjectParams() == null
            || (getmDataObjectName() != null && !StringUtils.isBlank(getmDataObjectName()))) {

          if (isDebugEnabled)
            oLog.debug("*** Not populated yet");


          // Populate
          if (isUseAssocKeyAtRuntimeFlag()) {
            if (isDebugEnabled)
              oLog.debug("*** Association key at runtime");
            ret = attemptToOpenRuntimeKeyAssociation(aThread, mPageValue,false);
          } else {
            if (isDebugEnabled)
              oLog.debug("*** Association key from class keys");
            ret = attemptToOpenAdvancedAssociation(aThread, false);
          }
        } else {
          if (isDebugEnabled)
            oLog.debug("*** Already populated");
        }
      }
    }
    return ret;
  }

  private ClipboardPropertyBase checkAutoPopulate(IPRThread aThread, boolean isDebugEnabled) {
    ClipboardPropertyBase ret;
    if (getmReferenceInformation().sourcePageExists(aThread, this)) {
      // populate
      if (getmReferenceInformation().isThisNewGenAutoPopulateLink()) {
        // a blank or missing data object name marks an old generation link
        String dataObjectName = getmDataObjectName();
        // A null or blank data object name marks an old-generation link, and nothing is refreshed
        // for it.
        boolean oldGenAutoPopulate = (dataObjectName == null
            || "".equalsIgnoreCase(dataObjectName.trim()));
        if (!oldGenAutoPopulate) {
          // this is a new gen auto-populate link.
          if (oLog.isDebugEnabled())
            oLog.debug("New Generation auto-populate for property: " + getName());

          // Only page lists that are not retrieved one page at a time get a data page wrapper.
          if (('L' == getMode()) && !isDefinedAsRetrieveEachPageSeperately()) {

            // attach a data page wrapper to the page list if it has none yet
            if (getJavaPageWrapper() == null && !isSpecialJavaProperty()) {
              setJavaPageWrapper(new PropertyDataPageWrapper(aThread, this));

              // need this to make sure expand stream doesn't get called
              setAsSpecialJavaProperty(true);
            }

            // refresh the list through its wrapper
            if (getJavaPageWrapper() != null) {
              getJavaPageWrapper().refresh(aThread);
            }
          }
        }
        ret = this;
      } else {
        // should do key check
        ret = (ClipboardPropertyBase) getmReferenceInformation().getSourceProperty(this, true, true);
        
        ClipboardPage sourcePage = ret.getPageValueIfPresent();
        
        if (!getmReferenceInformation().checkKeysForSourcePage(sourcePage, true)) {
          if (isDebugEnabled)
            oLog.debug("**** Generating new source");
          String origPageName = ret.getTopLevelPage().getName();
          ret = attemptToOpenRuntimeKeyAssociation(aThread, sourcePage, true);
          // when a new source page was opened under another name, remove the old one.
          if (ret != null && !ret.getTopLevelPage().getName().equals(origPageName)) {
            ClipboardPageAPI sourcePageToRemove = (ClipboardPageAPI)aThread.getPage(origPageName);
            sourcePageToRemove.removeFromClipboard(true);
          }
        } else {
          if (isDebugEnabled)
            oLog.debug("**** Reusing source");
        }
      }
    } else {
      // populate old definition with key information

      if (isDebugEnabled)
        oLog.debug("**** Source page not found, reloading");

      //map keys to mPageValue
      StringMap keys = getmReferenceInformation().getKeysForSourcePage();
      if (keys != null) {

        // mPageValue is created only when there are keys to store in it.
        if (mPageValue == null)
          mPageValue = (ClipboardPageImpl) createInternalPage();

        // Copy the keys into the key storage map
        mPageValue.putAll(getmReferenceInformation().getKeysForSourcePage());
      }

      // When no keys were found, mPageValue may still be null here.
      ret = attemptToOpenRuntimeKeyAssociation(aThread, mPageValue, true);
    }
    return ret;
  }

}
