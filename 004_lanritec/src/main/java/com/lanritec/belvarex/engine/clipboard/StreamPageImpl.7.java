package com.lanritec.belvarex.engine.clipboard;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeClass;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.util.collections.StringPool;
import java.util.Collection;
import java.util.HashMap;

/**
 * Clipboard page backed by a shared stream; the top-of-stream page owns the stream and the map of
 * expanded child page objects, and embedded pages reach properties through absolute references
 * from that top page.
 */
public class StreamPageImpl extends ClipboardPageBase implements ClipboardPageAPI {


  // top page of the stream this page belongs to
  private StreamPageImpl mTopOfStreamPage;

  private HashMap mExpandedPages;

  // index of this page in the stream
  private int mPageIndex;

  // reference of this page from the top of the stream page
  private String mReferenceFromTopOfStreamPage;

  private String mClassName;             // cache of the page's class

  // Creates or updates a property in the stream.
  // It returns the absolute reference of the last property.
  private String createOrUpdateProperty(String aSimplePropName, String aAbsoluteReference, boolean aPropertyIsKnownToNotExist, Object aValue, String aSuggestedAttribute, char aSuggestedMode, boolean aClearMessages, boolean aAvoidChangeTracking, boolean aAddingEmbeddedStreamElement) {
    // if the last property is an atomic name, get that name first
    if (aSimplePropName == null) {
      String atomicName = PropertyReference.getNameIfAtomic(aAbsoluteReference);
      if (atomicName != null) {
        aSimplePropName = atomicName;
      }
    }


    // if the property name is not atomic
    if (!PropertyReference.isAtomicName(aAbsoluteReference)) {
      // the reference need not be broken down when the leaf page is already in the stream
      PropertyReference leafPageRef = PropertyReferencePool.get(PropertyReference.removeLastProperty(aAbsoluteReference));
      boolean mustBreakDownReference = true;
      // Breaking the reference down is skipped only when the parent page is already indexed in the
      // stream and has no symbolic subscripts, which would need resolving to numeric ones.
      if (!leafPageRef.containsSymbolicSubscripts() && (getStream().getReferencePageIndex(leafPageRef.toString()) >= 0)) {
        mustBreakDownReference = false;
      }

      // break-down the reference
      if (mustBreakDownReference) {
        // Creates missing intermediate pages and replaces symbolic subscripts, so later steps work
        // on a concrete reference.
        aAbsoluteReference = resolveMissingAndSymbolicNodes(aAbsoluteReference, aAvoidChangeTracking, leafPageRef);
      } // end of if mustBreakDownReference

    } // end of if (!isAtomicName (aAbsoluteReference))

    String oldValue = null;
    // boolean indicating if writing the value to the stream was skipped
    boolean skippedWritingValue = false;

    // Get the name of the property if not already know
    final boolean embedded = aSimplePropName == null;
    final String propName, propNameWithSubscript;
    if (embedded) {
      propName = PropertyReference.getLastProperty(aAbsoluteReference);
      propNameWithSubscript = PropertyReference.getLastProperty(aAbsoluteReference, false, false);
    } else {
      propName = propNameWithSubscript = aSimplePropName;
    }

    // Checked after any subscript is removed, so only the bare name must be a valid identifier.
    if (!PropertyReference.isValidIdentifier(propName)) {
      throw new InvalidReferenceException(aAbsoluteReference, "invalid property name: '" + propName + "'");
    }


    // If no attribute is given, look up the attribute of the existing property.
    // The mode is taken from the attribute.
    if (aSuggestedAttribute == null) {
      aSuggestedAttribute = getAttribute(aSimplePropName, aAbsoluteReference, aPropertyIsKnownToNotExist);
    }
    char actualMode = PropertyInfoBase.getModeFromAttribute(aSuggestedAttribute);
    if (!PropertyInfoBase.isModeUnknown(actualMode)) {
      // if the property exists and is already a list or not, then the suggested mode
      // must be "compatible".
      if (PropertyInfoBase.isModeList(actualMode) != PropertyInfoBase.isModeList(aSuggestedMode)) {
        throw new WrongModeException(aAbsoluteReference, PropertyInfoBase.getModeName(aSuggestedMode), getClass().getName(), "createOrUpdateProperty", PropertyInfoBase.getModeName(actualMode));
      }
      // if the existing property is a page, we can trust that information over any given mode suggestion
      // of the string mode which might just be due to a situation when a page is passed in as a string
      if (!PropertyInfoBase.isModePage(actualMode) || !PropertyInfoBase.isModeString(aSuggestedMode)) {
        aSuggestedMode = actualMode;
      }
    }

    // if the value type for adjustment (string, number  ...) differs from the property type (number, currency, ...)
    // it will be converted
    // Only string modes will require adjustments. So do this only for those cases.
    if (!PropertyInfoBase.isModeUnknown(actualMode) && aSuggestedMode == 's') {
      String entryCode = PropertyInfoBase.getEntryCodeFromAttribute(aSuggestedAttribute);
      PropertyInfoImpl propInfo = DictionaryCache.getPropertyInfo(entryCode);

      aValue = (String) propInfo.adjustValue(aValue, this, propName, null);
    }


    // value to set on a Java property list element
    String stringValueForJavaProperty = null;
    // reference of the page whose class is being set ("" for this page)
    String absoluteReferenceToPageThatHadItsClassSet = null;
    // used when the property is being set in a list
    int outIndex = -1;
    boolean insertFalse = false;
    // reference to the list or group property
    String l_lastCharOfName = null;
    boolean isClipboardNew = false;

    // index from property name
    String propIndex = null;
    if (aSimplePropName == null) {
      propIndex = PropertyReference.getSubscriptOfLastProperty(aAbsoluteReference);
    }
    // if there is an index, do list or group logic
    if (propIndex != null && propIndex.length() > 0) {
      //  here we generate the reference to the group (list) property by taking off the '(index)'
      l_lastCharOfName = PropertyReference.removeSubscript(aAbsoluteReference);


      String listPropertyAttr = null;

      listPropertyAttr = mTopOfStreamPage.getAttribute(null, l_lastCharOfName, false);
      char listMode = PropertyInfoBase.getModeFromAttribute(listPropertyAttr);

      // A subscript that is neither a number nor symbolic names a group element; numeric and
      // symbolic subscripts take the list branch below.
      if (!PropertyReference.isIndex(propIndex) && !PropertyReference.isSymbolic(propIndex)) {
        if (PropertyInfoBase.isModeUnknown(listMode)) {
          if (PropertyInfoBase.isModeGroup(aSuggestedMode) || PropertyInfoBase.isModeList(aSuggestedMode)) {
            throw new InvalidReferenceException(aAbsoluteReference, "suggested mode for " + propNameWithSubscript + " is " + PropertyInfoBase.getModeName(aSuggestedMode) + " while the reference implies this property should be a group element");
          }
          // A group that does not exist yet takes the group form of the suggested scalar mode; a
          // group or list mode cannot itself be a group element.
          listMode = PropertyInfoBase.convertScalarModeToGroup(aSuggestedMode);
          listPropertyAttr = PropertyInfoBase.getDefaultAttribute(listMode);
        }

        if (!PropertyInfoBase.isModeGroup(listMode) && !PropertyInfoBase.isModeUnknown(listMode)) {
          throw new InvalidReferenceException(aAbsoluteReference, "invalid index for list property " + propName);
        }


        // if the group property already exists with an unknown mode (or a page mode with an unknown type),
        // change its mode to the group form of the suggested mode
        if (getStream().getPropertyOffset(l_lastCharOfName) >= 0) {
          // An existing group with unknown mode, or a page group whose element attribute has no
          // type, is retyped to the group form of the suggested mode.
          if (PropertyInfoBase.isModeUnknown(listMode) || ((PropertyInfoBase.isTypeUnknown(PropertyInfoBase.getTypeFromAttribute(aSuggestedAttribute))) && PropertyInfoBase.isModePage(listMode))) {
            listPropertyAttr = PropertyInfoBase.changeMode(listPropertyAttr, PropertyInfoBase.convertScalarModeToGroup(aSuggestedMode));
            updatePropertyAttribute(l_lastCharOfName, listPropertyAttr);
          }
        }

        if (getStream().getReferencePageIndex(l_lastCharOfName) < 0) {
          getStream().addGroupProperty(l_lastCharOfName, listPropertyAttr);
          if (!aAvoidChangeTracking) {
            mTopOfStreamPage.getProperty(l_lastCharOfName, true, false, true, listMode).trackChange(null);
          }
        } // end of if the group is not present

        // The group subscript must be a valid identifier because it is also stored as the element
        // page's pxSubscript.
        if (!PropertyReference.isValidIdentifier(propIndex)) {
          throw new InvalidParameterException("aReference", getClass().getName(), "createOrUpdateProperty", "invalid subscript name: '" + propIndex + "'");
        }

        if (PropertyInfoBase.isModeUnknown(aSuggestedMode)) {
          // If the mode is unknown convert the listMode to a scalar mode
          aSuggestedMode = PropertyInfoBase.convertAggregateModeToScalar(listMode);
          aSuggestedAttribute = PropertyInfoBase.getDefaultAttribute(aSuggestedMode);
        } else if (PropertyInfoBase.isModeUnknown(actualMode)) {
          aSuggestedAttribute = PropertyInfoBase.getDefaultAttribute(aSuggestedMode);
        }
        if (aSuggestedMode == 'S') {
          isClipboardNew = getStream().addPageProperty(aAbsoluteReference, aSuggestedAttribute);

          // store the subscript in the group element page
          String subscriptRef = PropertyReference.addProperty(aAbsoluteReference, "pxSubscript");
          // Every group element page stores its own subscript in pxSubscript so the key can be
          // read back from the page.
          getStream().addStringProperty(subscriptRef, "@Z:s?N:", propIndex);
        } else if (aSuggestedMode == 's' || aSuggestedMode == 'r') {

          // A string set into a page group is taken as the class name: a page is created and the
          // string becomes its pxObjClass.
          if (PropertyInfoBase.isModePageGroup(listMode)) {
            //add a page as it is a group of embedded pages.
            aSuggestedAttribute = PropertyInfoBase.changeMode(aSuggestedAttribute, 'S');
            isClipboardNew = getStream().addPageProperty(aAbsoluteReference, aSuggestedAttribute);
    
            // add the base class name of the data class
            StringBuffer buff = StringBufferFactory.acquire(256);
            buff.append(aAbsoluteReference).append(".pxObjClass");
            String ref = StringPool.add(buff);
            getStream().addStringProperty (ref, "@Z:sIY:", (String) aValue);
            StringBufferFactory.release(buff);
            absoluteReferenceToPageThatHadItsClassSet = aAbsoluteReference;
    
            // store the subscript in the group element page
            String subscriptRef = PropertyReference.addProperty(aAbsoluteReference, "pxSubscript");
            getStream().addStringProperty(subscriptRef, "@Z:s?N:", propIndex);

          } else {

            // retrieve the existing property value of the property being set, if any
            oldValue = mTopOfStreamPage.getString(null, aAbsoluteReference, true, true);

            if (aSuggestedMode == 'r') {
              // Reference properties are set through the property object instead of written as raw
              // strings.
              mTopOfStreamPage.getProperty(aAbsoluteReference, false, false, false, 'r').setValueOverride((aValue == null) ? "" : (String) aValue, true, !aAvoidChangeTracking, aClearMessages, false);
              isClipboardNew = false;
            } else {
              isClipboardNew = getStream().addStringProperty(aAbsoluteReference, aSuggestedAttribute, (String) aValue);
            }
          }
        } else if (aSuggestedMode == 'J') {
          isClipboardNew = getStream().addJavaObjectProperty(aAbsoluteReference, aSuggestedAttribute, (byte[]) aValue);
        } else {
          isClipboardNew = getStream().addEmptyProperty(aAbsoluteReference, aSuggestedAttribute);
        }
        updateExpandedPropertyAttribute(l_lastCharOfName, listPropertyAttr);
      } else {
        if (PropertyInfoBase.isModeUnknown(listMode)) {
          if (PropertyInfoBase.isModeGroup(aSuggestedMode) || PropertyInfoBase.isModeList(aSuggestedMode)) {
            throw new InvalidReferenceException(aAbsoluteReference, "suggested mode for " + propNameWithSubscript + " is " + PropertyInfoBase.getModeName(aSuggestedMode) + " while the reference implies this property should be a list element");
          }
          listMode = PropertyInfoBase.convertScalarModeToList(aSuggestedMode);
          listPropertyAttr = PropertyInfoBase.getDefaultAttribute(listMode);
        }

        if (!PropertyInfoBase.isModeList(listMode) && !PropertyInfoBase.isModeUnknown(listMode)) {
          throw new WrongModeException(aAbsoluteReference, PropertyInfoBase.getModeName(listMode), getClass().getName(), "createOrUpdateProperty", "a List mode");
        }

        // add the list property if it doesn't already exist
        if (getStream().getPropertyOffset(l_lastCharOfName) >= 0) {
          //If the property is present, then update it if it is of unknown mode
          if (PropertyInfoBase.isModeUnknown(listMode)) {
            listMode = PropertyInfoBase.convertScalarModeToList(aSuggestedMode);
            listPropertyAttr = PropertyInfoBase.changeMode(aSuggestedAttribute, listMode);
            updatePropertyAttribute(l_lastCharOfName, listPropertyAttr);
          }
        } else {
          // string, Java property and Java object lists are added as string lists
          if (PropertyInfoBase.isModeStringList(listMode) || PropertyInfoBase.isModeJavaPropertyList(listMode) || PropertyInfoBase.isModeJavaObjectList(listMode)) {
            getStream().addStringListProperty(l_lastCharOfName, listPropertyAttr);
          } else if (PropertyInfoBase.isModePageList(listMode)) {
            getStream().addPageListProperty(l_lastCharOfName, listPropertyAttr);
          }
          updateExpandedPropertyAttribute(l_lastCharOfName, listPropertyAttr);
        } // end if the property is not there

        // If the value passed in is not a string, its mode must match the scalar mode of the list
        if (!PropertyInfoBase.isModeString(aSuggestedMode) && (PropertyInfoBase.convertAggregateModeToScalar(listMode) != aSuggestedMode)) {
          throw new WrongModeException(aAbsoluteReference, PropertyInfoBase.getModeName(aSuggestedMode), getClass().getName(), "createOrUpdateProperty", PropertyInfoBase.getModeName(PropertyInfoBase.convertAggregateModeToScalar(listMode)));
        }

        // Retrieve this property offset
        int aggregatePropOffset = getStream().getPropertyOffset(l_lastCharOfName);

        // Uses actualMode, the mode of the existing element, rather than the suggested mode.
        boolean isJavaPageList = (actualMode == 'S') && isJavaPageListAttribute(listPropertyAttr);
        int javaPageListSize = 0;
        if (isJavaPageList) {
          javaPageListSize = mTopOfStreamPage.size(l_lastCharOfName);
        }

        // determine the index for setting the property value -- either append, prepend, or insert at particular location; also covers updating a particular list element that's being changed
        if (PropertyReference.isSymbolic(propIndex)) {
          if (propIndex.equalsIgnoreCase("<last>")) {
            // pointer to the end of the list (the last element) -- overwrite
            // Find the offset of the string buffer (list)
            int listOffset = getStream().getPropertyValueOffset(aggregatePropOffset);
            // If the list is of type string
            if (actualMode == 's' || actualMode == 'J') {
              // Find the index of the last element of the list from buffer
              outIndex = getStream().getStringListSize(listOffset) - 1;
            } else if (actualMode == 'S') {
              // else get the index of the last element of the page list.
              if (isJavaPageList) {
                outIndex = javaPageListSize - 1;
              } else {
                outIndex = getStream().getPageListSize(listOffset) - 1;
              }
            } else {
              outIndex = size(l_lastCharOfName) - 1;
            }

            // if list is empty
            if (outIndex == -1) {
              // "<last>" on an empty list yields -1, so it becomes an insert at position 0 rather
              // than an overwrite of a missing element.
              outIndex = 0;
              insertFalse = true;
            }
          } else if (propIndex.equalsIgnoreCase("<append>")) {
            // pointer to the end of the list (the last element) and append

            int listOffset = getStream().getPropertyValueOffset(aggregatePropOffset);
            if (actualMode == 's' || actualMode == 'J') {
              outIndex = getStream().getStringListSize(listOffset);
            } else if (actualMode == 'S') {
              if (isJavaPageList) {
                outIndex = javaPageListSize;
              } else {
                outIndex = getStream().getPageListSize(listOffset);
              }
            } else {
              outIndex = mTopOfStreamPage.size(l_lastCharOfName);
            }
            insertFalse = true;
          } else if (propIndex.equalsIgnoreCase("<prepend>")) {
            // insert before the front of the list -- same as insert at 0
            outIndex = 0;
            insertFalse = true;
          } else if (propIndex.regionMatches(true, 0, "<insert>", 0, "<insert>".length())) {
            try {
              // The "<insert>" subscript carries a one-based position; for example "<insert>2"
              // gives outIndex 1. A missing number surfaces as NumberFormatException and is
              // reported as an invalid reference.
              outIndex = PropertyReference.getSymbolicIndex(propIndex) - 1;
              insertFalse = true;
            } catch (NumberFormatException nfe) {
              // <insert> has no index
              throw new InvalidReferenceException(aAbsoluteReference, "subscript " + propIndex + " missing index for property " + propName);
            }
          } else {
            throw new InvalidReferenceException(aAbsoluteReference, "unrecognized symbolic " + propIndex + " subscript for property " + propName);
          }

          // Symbolic subscripts are rewritten to a one-based numeric subscript so the returned
          // reference names the real element; for example "<append>" on a 3-element list gives
          // outIndex 3 and subscript (4).
          aAbsoluteReference = PropertyReference.replaceLastSubscript(aAbsoluteReference, outIndex + 1);
        } else {
          // replace index value with new index
          outIndex = PropertyReference.stringToIndex(propIndex) - 1;

          // an empty list or an index one past the end means a new entry is added
          int listOffset = getStream().getPropertyValueOffset(aggregatePropOffset);

          int listSize;
          // If the list is of type string or java object
          if (aSuggestedMode == 's' || aSuggestedMode == 'J') {
            listSize = getStream().getStringListSize(listOffset);
          } else if (aSuggestedMode == 'S') {
            if (isJavaPageList) {
              listSize = javaPageListSize;
            } else {
              listSize = getStream().getPageListSize(listOffset);
            }
          } else {
            listSize = size(l_lastCharOfName);
          }

          // A numeric subscript equal to the current size (one past the end) or any subscript on
          // an empty list becomes an insert; otherwise the existing element at outIndex is
          // overwritten.
          if (listSize == 0 || outIndex == listSize) {
            insertFalse = true;
          }
        } // end of if isSymbolic (propIndex)

        if (PropertyInfoBase.isModeUnknown(aSuggestedMode)) {
          aSuggestedMode = PropertyInfoBase.convertAggregateModeToScalar(listMode);
          aSuggestedAttribute = PropertyInfoBase.getDefaultAttribute(aSuggestedMode);
        }
        
        // This is for String mode.
        if (aSuggestedMode == 's')
        {
          if (PropertyInfoBase.isModePageList(listMode)) {
            aSuggestedAttribute = PropertyInfoBase.changeMode(aSuggestedAttribute, 'S');

            getStream().addPageToListProperty(l_lastCharOfName, outIndex, insertFalse, aAddingEmbeddedStreamElement);

            // add the base class name of the data class
            StringBuffer buff = StringBufferFactory.acquire(256);
            buff.append(aAbsoluteReference).append(".pxObjClass");
            String ref = StringPool.add(buff);
            getStream().addStringProperty(ref, "@Z:sIY:", (String) aValue);
            StringBufferFactory.release(buff);
            absoluteReferenceToPageThatHadItsClassSet = aAbsoluteReference;
          } else {
            // need old value for tracking changes later
            if (! insertFalse) {
              oldValue = mTopOfStreamPage.getString(null, aAbsoluteReference, true, true);
            }
            getStream().addStringToListProperty(l_lastCharOfName, outIndex, (String) aValue, insertFalse);

          }
          // if pages are being set in a list of java pages, then the java property must be set in the java object list also
        } else if (aSuggestedMode == 'S') {
          // make sure java property list is big enough before setting value
          if (isJavaPageList && javaPageListSize > 0) {
            // The stream list is grown to the Java page list's size first so outIndex lines up
            // with the Java object list.
            reflectJavaPageListInStream(l_lastCharOfName, javaPageListSize);
          }
          getStream().addPageToListProperty(l_lastCharOfName, outIndex, insertFalse, aAddingEmbeddedStreamElement);
          if (insertFalse) {
            // Inserting shifts later elements, so cached expanded page objects for those positions
            // must be moved up one index.
            bumpExpandedPagesInList(l_lastCharOfName, outIndex);
          }
          // The Java object is added only after the page is in the list so the list size it sees
          // already includes the new element.
          if (isJavaPageListAttribute(listPropertyAttr) && (insertFalse || aValue != null)) {
            // it's important to set the java property after adding the page to the list so
            // the list size is correct.
            PRObjectWrapper wrapper = addObjectToJavaPageList(l_lastCharOfName, outIndex, insertFalse, (PRObjectWrapper) aValue);
            mTopOfStreamPage.getPage(null, aAbsoluteReference, false, false, 'S').attachJavaObject(wrapper);
          }
        } else if (aSuggestedMode == 'J') {
          getStream().addJavaObjectToListProperty(l_lastCharOfName, outIndex, (byte[]) aValue, insertFalse);
        } else {
          // the value is set on the Java property further down
          if (!insertFalse) {
            oldValue = mTopOfStreamPage.getString(null, aAbsoluteReference, true, true);
          }
          stringValueForJavaProperty = (String) aValue;
        }
        isClipboardNew = insertFalse;
      }
    } else {
      if (PropertyInfoBase.isModeUnknown(PropertyInfoBase.getModeFromAttribute(aSuggestedAttribute)) && !PropertyInfoBase.isModeUnknown(aSuggestedMode)) {
        // invalid attributes; convert to default for suggested mode
        aSuggestedAttribute = PropertyInfoBase.getDefaultAttribute(aSuggestedMode);
      }
      // A nonempty string given for a page property is treated as a class name; an empty or null
      // string falls through to the plain string path.
      if (aSuggestedMode == 's' && aValue != null && ((String) aValue).length() > 0) { // string setter case
        if (PropertyInfoBase.isModePage(actualMode)) {
          // Make sure the mode of the property is Page
          aSuggestedAttribute = PropertyInfoBase.changeMode(aSuggestedAttribute, 'S');

          isClipboardNew = getStream().addPageProperty(aAbsoluteReference, aSuggestedAttribute);

          // add the base class name of the data class
          StringBuffer buff = StringBufferFactory.acquire(256);
          buff.append(aAbsoluteReference).append(".pxObjClass");
          String ref = StringPool.add(buff);
          getStream().addStringProperty(ref, "@Z:sIY:", (String) aValue);
          StringBufferFactory.release(buff); // releases buffer
          absoluteReferenceToPageThatHadItsClassSet = aAbsoluteReference;
        } else { // non page case
          // decide whether the value is written to the stream; pxObjClass always is
          boolean shouldWriteToStream = false;
          // pxObjClass is always written; other values under a Code- top-level page are written
          // only if ClipboardUtilities allows it or the property already has a value.
          if (propName.equals("pxObjClass")) {
            shouldWriteToStream = true;
          }
          else {
            String topLevelClass = null;
            if (embedded) {
              String topLevelPageReference = getTopLevelPageReference("Code-", PropertyReference.removeLastProperty(aAbsoluteReference));
              if (topLevelPageReference != null) {
                topLevelClass = mTopOfStreamPage.getClassName(null, topLevelPageReference);
              }
            } else {
              topLevelClass = getTopLevelPageClass("Code-");
            }
            shouldWriteToStream =
              topLevelClass == null ||
              ClipboardUtilities.shouldWritePropertyToStream(topLevelClass, (String)aValue);
          }
          if (!shouldWriteToStream) {
            // still write the value if the property already has one
            if (embedded) {
              oldValue = mTopOfStreamPage.getStringIfPresent(aAbsoluteReference);
            }
            else {
              oldValue = getStringIfPresent(aSimplePropName);
            }
            shouldWriteToStream = oldValue != null;
          }
          if (shouldWriteToStream) {
            if (embedded) {
              isClipboardNew = getStream().addStringProperty(aAbsoluteReference, aSuggestedAttribute, (String) aValue);
            } else {
              isClipboardNew = getStream().addStringProperty(aSimplePropName, mPageIndex, aSuggestedAttribute, (String) aValue);
            }
          } else {
            // This means we will skip writing this value to the stream and tracking it as a change 
            isClipboardNew = false;
            // Skipped values are also excluded from change tracking at the end of the method.
            skippedWritingValue = true;
          }

          if (propName.equals("pxObjClass")) {
            if (embedded) {
              absoluteReferenceToPageThatHadItsClassSet = PropertyReference.removeLastProperty(aAbsoluteReference);
            } else {
              absoluteReferenceToPageThatHadItsClassSet = "";
            }
          }
        }
      } else if (aSuggestedMode == 'r') {
        // get the previous value before the property is added
        oldValue = mTopOfStreamPage.getStringIfPresent(aAbsoluteReference);
        isClipboardNew = getStream().addEmptyProperty(aAbsoluteReference, aSuggestedAttribute);
        mTopOfStreamPage.getProperty(aAbsoluteReference, false, false, false, 'r').setValueOverride((aValue == null) ? "" : (String) aValue, true, !aAvoidChangeTracking, aClearMessages, false);
      } else if (PropertyInfoBase.isModePage(aSuggestedMode) || PropertyInfoBase.isModeGroup(aSuggestedMode)) {
        isClipboardNew = getStream().addPageProperty(aAbsoluteReference, aSuggestedAttribute);
      } else if (aSuggestedMode == 'J') {
        if (aValue instanceof byte[]) {
          isClipboardNew = getStream().addJavaObjectProperty(aAbsoluteReference, aSuggestedAttribute, (byte[]) aValue);
        } else {
          isClipboardNew =  getStream().addEmptyProperty(aAbsoluteReference, aSuggestedAttribute);
          // A non-byte-array Java object value cannot go straight into the stream, so an empty
          // entry is made and the value set on the property object.
          ClipboardPropertyBase property = (ClipboardPropertyBase)mTopOfStreamPage.getProperty(aAbsoluteReference, false, false, true, 'J');
          property.setValueOverride(aValue, true, false, false, false);
        }
      } else {
        isClipboardNew = getStream().addEmptyProperty(aAbsoluteReference, aSuggestedAttribute);
      }
    }


    // set the value of a Java property list element
    if (stringValueForJavaProperty != null) {
      // Set after the list entry exists so the Java property list has the element at outIndex.
      setJavaPropertyValue(stringValueForJavaProperty, outIndex, insertFalse, l_lastCharOfName);
    }

    // add the property to the cached attributes map
    updateExpandedPropertyAttribute(aAbsoluteReference, aSuggestedAttribute);


    // Messages are cleared only when an existing property was replaced; a newly created one has
    // none.
    if (!isClipboardNew && aClearMessages) {
      // clear out any messages hanging off of the replaced property
      mTopOfStreamPage.clearMessages(aAbsoluteReference);
    }


    // If the class of a page is being set, set the cached class name.
    if (absoluteReferenceToPageThatHadItsClassSet != null) {
      // An empty reference means this page's own class was set.
      if (absoluteReferenceToPageThatHadItsClassSet.length() == 0) {
        mClassName = (String) aValue;
      }
      else {
        StreamPageImpl page = mTopOfStreamPage.getPage(null, absoluteReferenceToPageThatHadItsClassSet, true, false, 'S');
        page.mClassName = (String) aValue;
      }

      //  load the declarative rules when the top level Code- page had its class set
      String topLevelPageReference = getTopLevelPageReference("Code-", absoluteReferenceToPageThatHadItsClassSet);
      if (topLevelPageReference != null) {
        // Declarative rules are loaded only when the page whose class changed is itself the
        // top-level Code- page.
        if (topLevelPageReference.equals(absoluteReferenceToPageThatHadItsClassSet)) {
          DeclarativeClass declClass = getDeclarativeCache((String) aValue);
          if (declClass != null) {
            declClass.loadDeclarativeRules ();
          }
        }
      }

      // reset the cached top level non-code page
      boolean clearTopLevelNonCodePageOnAllPages = false;
      if (absoluteReferenceToPageThatHadItsClassSet.length() == 0) {
        mTopLevelNonCodePage = null;
        clearTopLevelNonCodePageOnAllPages = true;
      }

      if (mTopOfStreamPage.mExpandedPages != null && mTopOfStreamPage.mExpandedPages.size() > 0) {
        Collection expandedPages = mTopOfStreamPage.mExpandedPages.values();
        int collectionSize = expandedPages.size();
        // A pooled array sized to the map is filled by toArray and always returned in the finally
        // block, even if a cast in the loop throws.
        Object[] iterArray = ObjectArrayFactory.acquire(collectionSize);
        try {
          Object[] oExpanded = expandedPages.toArray(iterArray);
          for (int i = 0; i < collectionSize; i++) {
            StreamPageImpl page = (StreamPageImpl) oExpanded[i];
            // When this page's own class changed every expanded page loses its cached top-level
            // non-code page; otherwise only pages whose reference starts with the changed page's
            // reference are reset, which is a plain string prefix test.
            if (clearTopLevelNonCodePageOnAllPages || page.mReferenceFromTopOfStreamPage.startsWith(absoluteReferenceToPageThatHadItsClassSet)) {
              page.mTopLevelNonCodePage = null;
            }
          }
        }
        finally {
          ObjectArrayFactory.release(iterArray);
        }
      }
    }


    // The value is tracked with the old value gathered above; pages written only to set their
    // class are tracked the same way.
    if (!skippedWritingValue && !aAvoidChangeTracking) {
      trackPropertyChange (!embedded, aAbsoluteReference, aValue, aSuggestedMode, oldValue, propName);
    }


    // Returns the possibly resolved reference, with symbolic subscripts replaced by numeric ones.
    return aAbsoluteReference;
  }

}
