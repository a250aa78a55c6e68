/*
 * Applies submitted form data to the requestor's clipboard. inputProcessing splits incoming
 * key/value pairs into plain parameters, once-only markers and property references, orders the
 * references and writes each expected one, while properties with an on-input edit are held back in
 * mFieldEditMap. finishProcessing must run afterwards to apply those held edits and then invoke
 * the object-change activities gathered in mObjChangeMap. acceptInputPage handles a whole
 * submitted page instead, walking it recursively through checkPage and checkScalar. References not
 * expected for the request raise a security alert and, on one node type, are also saved to a
 * database instance.
 */
package com.lanritec.belvarex.session.internal.engineinterface.input;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.engineinterface.input.IHandleInput;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.Executable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * One instance serves one thread's input pass; the two maps fill up across inputProcessing,
 * acceptInputPage and checkObjChange calls and are read by finishProcessing.
 */
public class HandleInput implements IHandleInput
{
  private static final String VERSION = ModuleVersion.register("$Id: HandleInput.java 119442 2015-01-07 16:06:10Z JaneDoe $");
  private static final LogHelper oLog = new LogHelper(HandleInput.class);
  /**
   * Read once when the class loads; when the setting is false, isPropertyExpected accepts every
   * reference and no unexpected-property alert is raised.
   */
  private static final boolean CHECK_FOR_UNEXPECTED_PROPERTIES = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsBoolean("security/unexpectedinputpropertyalert", true);

  private IPRThread mThread;
  private EngineDictionary.I mDictionary;
  /**
   * Maps a property to its raw submitted value, for properties whose dictionary entry names an
   * on-input edit; finishProcessing runs the edit instead of handleMapping setting the value
   * directly.
   */
  private Map mFieldEditMap;
  /**
   * Keyed by clipboard entry handle, so a property reached several times is stored once, and
   * finishProcessing walks it in reverse key order.
   */
  private Map mObjChangeMap;
  /**
   * Set when a page-level object-change was recorded while checking or applying a page;
   * acceptInputPage keeps a generated page name only if this becomes true.
   */
  private boolean mUsedPageName;
  /**
   * When true, inputProcessing applies every mapping without the expected-property check.
   */
  private boolean mAlternateEntry;
  /**
   * References accepted even when the thread does not report them as coming from the request.
   */
  private List<String> allowedPropertyReferences = ImmutableList.of("pxRequestor.pyFileUpload", "pxRequestor.pyLatitude", "pxRequestor.pyLongitude", "Declare_pyDisplay.pyDCDisplayState.pyActiveDocumentType");
  private GeoLocationHolder mGeoLocationHolder = new GeoLocationHolder();

  /**
   * Holds the last latitude and longitude written through setAndCheckPropertyValue; the flag turns
   * true once either one is set.
   */
  private static class GeoLocationHolder
  {
    private String mLatitude = "";
    private String mLongitude = "";
    private boolean mCanIssuePublish;

    GeoLocationHolder()
    {
      mCanIssuePublish = false;
    }

    public boolean isModified() { return mCanIssuePublish; }
    public void setPublishStatus(boolean aStatus) { mCanIssuePublish = aStatus; }
    public String getLatitude() { return mLatitude; }
    public void setLatitude(String mLatitude) { this.mLatitude = mLatitude; }
    public String getLongitude() { return mLongitude; }
    public void setLongitude(String mLongitude) { this.mLongitude = mLongitude; }
  }

  public HandleInput(IPRThread aThread)
  {
    ctor(aThread, false);
  }

  public HandleInput(IPRThread aThread, boolean aAlternateEntry)
  {
    ctor(aThread, aAlternateEntry);
  }

  private void ctor(IPRThread aThread, boolean aAlternateEntry)
  {
    mThread = aThread;
    mDictionary = mThread.getDictionary();
    mFieldEditMap = new HashMap();
    mObjChangeMap = new TreeMap();
    mAlternateEntry = aAlternateEntry;
  }

  /**
   * Sorts each entry of aMappedData onto one of three paths: an atomic name becomes a parameter in
   * aParameters, a key starting with $O marks an initial-only-once item on the thread, and
   * everything else becomes an OrderedMapping in a TreeSet. The set is then walked in order so
   * lower numeric prefixes are written first, and rejected references are gathered for a single
   * security log call at the end.
   */
  public final void inputProcessing(Map aMappedData, StringMap aParameters)
  {
    IPRRequestor requestor = mThread.getRequestor();
    boolean isRecording = requestor.isRecording();
    Set mappingSet = null;
    Iterator iter = aMappedData.entrySet().iterator();
    // Clears markers left from an earlier pass before this request's $O keys are registered.
    mThread.clearInitialOnlyOnce();
    while (iter.hasNext())
    {
      Map.Entry item = (Map.Entry)iter.next();
      String key = (String)item.getKey();
      String value = (String)item.getValue();
      value = StringUtils.restoreFilteredString(value);
      String parmName = PropertyReference.getNameIfAtomic(key);
      if ((parmName != null) && (parmName.length() > 0))
      {
        aParameters.putString(parmName, value);
        if (isRecording)
        {
          requestor.addInputs(parmName, value);
        }
        continue;
      }
      if (key.startsWith("$O"))
      {
        mThread.setInitialOnlyOnceEncountered(key.substring("$O".length()));
        continue;
      }
      // A key such as "3$.pyName" carries a numeric order prefix: the text before the first $ is
      // the index and the mapping keeps "$.pyName" as its key.
      if (key.charAt(0) != '$')
      {
        int indexEnd = key.indexOf('$');
        if (indexEnd > 0)
        {
          String index = key.substring(0, indexEnd);
          try
          {
            if (mappingSet == null)
            {
              mappingSet = new TreeSet();
            }
            OrderedMapping om = new OrderedMapping(Integer.parseInt(index), key.substring(key.indexOf('$')), value);
            // TreeSet membership uses compareTo, so an equal index and key count as the same
            // mapping.
            if (!mappingSet.contains(om))
            {
              mappingSet.add(om);
              continue;
            }
          }
          catch (NumberFormatException e)
          {
          }
          catch (InvalidReferenceException ex)
          {
            // The key after the prefix did not resolve to a property reference, so the entry is
            // dropped.
            continue;
          }
        }
      }
      // Reached for keys with no usable numeric prefix, such as "ab$x" whose prefix fails to
      // parse, and for $ keys other than $O; index -1 sorts these before every prefixed mapping.
      try
      {
        if (mappingSet == null)
        {
          mappingSet = new TreeSet();
        }
        OrderedMapping om = new OrderedMapping(-1, key, value);
        mappingSet.add(om);
      }
      catch (InvalidReferenceException ex)
      {
      }
    }
    Collection<String> unexpectedProperties = null;
    if (mappingSet != null)
    {
      Iterator i = mappingSet.iterator();
      while (i.hasNext())
      {
        OrderedMapping om = (OrderedMapping)i.next();

        // Example: with the check enabled, "pxRequestor.pyLatitude" is accepted through the
        // allowed list even if the thread did not report it.
        if (mAlternateEntry || isPropertyExpected(om.getRef().toString()))
        {
          handleMapping(om, requestor, isRecording);
          continue;
        }

        if (unexpectedProperties == null)
          unexpectedProperties = new ArrayList();
        unexpectedProperties.add(om.getRef().toString());
      }
      mappingSet = null;
    }

    // Logged once per call with every rejected reference, after all accepted ones have been
    // written.
    if (unexpectedProperties != null)
      logUnexpectedProperties(aMappedData, unexpectedProperties);
  }

  /**
   * Orders mappings by index and then by key string; the reference is resolved in the constructor,
   * so an invalid key throws InvalidReferenceException before the mapping can enter the set.
   */
  protected final class OrderedMapping implements Comparable
  {
    private final int mIndex;
    private final String mKey;
    private final String mValue;
    private final PropertyReference.I mRef;

    OrderedMapping(int aIdx, String aKey, String aVal)
    {
      mIndex = aIdx;
      mKey = aKey;
      mValue = aVal;
      mRef = PropertyReferencePool.get(aKey);
    }

    String getKey()
    {
      return mKey;
    }

    String getVal()
    {
      return mValue;
    }

    PropertyReference.I getRef()
    {
      return mRef;
    }

    /**
     * Example: (-1,"b") sorts before (1,"a"), which sorts before (2,"a"); an equal index falls
     * back to String.compareTo on the keys.
     */
    public int compareTo(Object o)
    {
      OrderedMapping target = (OrderedMapping)o;

      if (mIndex < target.mIndex)
      {
        return -1;
      }
      if (mIndex > target.mIndex)
      {
        return 1;
      }
      return mKey.compareTo(target.mKey);
    }
  }

  /**
   * Resolves the key again, records the input when recording, and then either defers the value to
   * mFieldEditMap when an on-input edit exists or writes it at once only if it differs from the
   * current value.
   */
  private final void handleMapping(OrderedMapping aMapping, IPRRequestor requestor, boolean isRecording)
  {
    PropertyReference.I ref = null;
    try
    {
      ref = PropertyReferencePool.get(aMapping.getKey());
      if (isRecording)
      {
        requestor.addInputs(ref.toString(), aMapping.getVal());
      }
    }
    catch (InvalidReferenceException e)
    {
      return;
    }
    try
    {
      ClipboardProperty prop = ref.get(mThread);
      // Special, reserved or unresolvable properties are skipped, so request input never reaches
      // them through this path.
      if ((prop == null) || (prop.isSpecial()) || (PropertyReference.reservedOrSpecialPropertyName(prop.getName())))
      {
        return;
      }
      String editName = mDictionary.getOnInput(EngineDictionary.getStaticCaller().getParentClassName(prop), EngineDictionary.getStaticCaller().getDictionaryName(prop));
      if ((editName != null) && (editName.length() > 0))
      {
        mFieldEditMap.put(prop, aMapping.getVal());
      }
      else
      {
        // The submitted value is converted from its localized form to the internal form before
        // comparing, so an unchanged value leaves the property and its object-change checks
        // untouched.
        String valueToCompare = PRStringFormat.localizedStringToPega(prop.getType(), aMapping.getVal(), null, -1);
        if (!(prop.getStringValue().equals(valueToCompare)))
        {
          setAndCheckPropertyValue(prop, aMapping.getVal());
        }
      }
    }
    catch (IndexOutOfBoundsException iobEx)
    {
      if (mThread.getStepStatus() != null)
      {
        // An out-of-range list index becomes a step status entry of severity 20 rather than
        // stopping the remaining mappings.
        mThread.getStepStatus().add(20, "ListReferenceOutOfBounds", "Index in a reference to list property was out of bounds (" + iobEx.getMessage() + ")");
      }
    }
  }

  /**
   * Walks up from the property's page through each embedded page to its parent property, recording
   * every ancestor whose dictionary entry names an object-change activity; the walk stops at the
   * first page that is not embedded.
   */
  public final void checkObjChange(ClipboardProperty aProp)
  {
    ClipboardProperty prop;
    for (ClipboardPage page = aProp.getParentPage(); page.isEmbedded(); page = prop.getParentPage())
    {
      prop = page.getParentProperty();
      String objChange = mDictionary.getOnObjChange(EngineDictionary.getStaticCaller().getParentClassName(prop), EngineDictionary.getStaticCaller().getDictionaryName(prop));
      if ((objChange != null) && (objChange.length() > 0))
      {
        mObjChangeMap.put(prop.getEntryHandle(), prop);
      }
    }
  }

  /**
   * Must follow inputProcessing or acceptInputPage: it pushes an input-processing stack frame,
   * applies the deferred on-input edits, adds object-change ancestors of every value those edits
   * changed, and then runs each recorded object-change activity against the page value of its
   * property.
   */
  public final void finishProcessing(ClipboardPage aPrimary)
  {
    // Nothing was deferred or recorded, so no stack frame is pushed.
    if ((mFieldEditMap.isEmpty()) && (mObjChangeMap.isEmpty()))
    {
      return;
    }
		
    IExecutable context = Executable.getInitial(mThread);
    try
    {
      // Without a primary page the frame gets only a fresh parameter page; otherwise aPrimary
      // becomes the frame's primary page.
      if (aPrimary == null)
      {
        context.pushStackFrame(PREngineProvider.getSession().ctorParameterPage(), false, false, PRStackFrame.Type.DEFAULT, "input processing");
      }
      else {
        context.pushStackFrame(PREngineProvider.getSession().ctorParameterPage(), aPrimary, true, false, PRStackFrame.Type.DEFAULT, "input processing");
      }
      Iterator iter = mFieldEditMap.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry item = (Map.Entry)iter.next();
        ClipboardProperty prop = (ClipboardProperty)item.getKey();
        String oldValue = prop.getStringValue();
        context.editInput(prop, (String)item.getValue(), null);
        mDictionary.validate(prop);
        // A null old value always counts as changed and triggers the object-change walk.
        if ((oldValue != null) && (oldValue.equals(prop.getStringValue())))
        {
          continue;
        }
        checkObjChange(prop);
      }
      if (mObjChangeMap.isEmpty())
      {
        // This return still passes through finally, so the pushed frame is popped.
        return;
      }
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-Obj-Activity");
      Object[] list = mObjChangeMap.values().toArray();
      // Iterates from the last entry to the first, so activities run in descending entry-handle
      // order.
      int idx = list.length;
      while (--idx >= 0)
      {
        ClipboardProperty prop = (ClipboardProperty)list[idx];
        String objChange = mDictionary.getOnObjChange(EngineDictionary.getStaticCaller().getParentClassName(prop), EngineDictionary.getStaticCaller().getDictionaryName(prop));
        if ((objChange != null) && (objChange.length() > 0))
        {
          // Each activity is opened as a Rule-Obj-Activity keyed by the page's class and the
          // activity name, with the property's page as its primary page.
          ClipboardPage page = prop.getPageValue();
          keys.putString("pyClassName", page.getClassName());
          keys.putString("pyActivityName", objChange);
          context.doActivity(keys, page, null);
        }
      }
    }
    finally
    {
      // Pops the frame pushed above even when an edit or activity throws.
      context.pop();
    }
  }

  /**
   * Copies the source's string value into the target and runs any on-input edit on it; a target
   * not in scalar mode is flagged incompatible but still written. Returns true only if the value
   * after the edit differs from the original, so an edit that restores the old value reports no
   * change.
   */
  private boolean applyString(ClipboardProperty aTarget, ClipboardProperty aSource)
  {
    if (((ClipboardPropertyAPI)aTarget).checkMode() != 's')
    {
      ((ClipboardPropertyAPI)aTarget).setAsIncompatible();
    }
    String oldValue = aTarget.getStringValue();
    String newValue = aSource.getStringValue();
    if (newValue.equals(oldValue))
    {
      return false;
    }

    aTarget.setValue(newValue);
    checkScalar(EngineDictionary.getStaticCaller().getParentClassName(aTarget), EngineDictionary.getStaticCaller().getDictionaryName(aTarget), aTarget);
    return !(aTarget.getStringValue().equals(oldValue));
  }

  /**
   * Dispatches on the target's mode: 'G' and 'S' look up an object-change activity and fall
   * through to the page case, 'g' applies the page with no activity, 'L' and 'l' go to applyList
   * and 's' to applyString; any other mode is flagged incompatible and reports no change.
   */
  private boolean applyProperty(ClipboardProperty aTarget, ClipboardProperty aSource)
  {
    String objChange = null;

    switch (aTarget.getMode())
    {
    case 'G':
    case 'S':
      objChange = mDictionary.getOnObjChange(EngineDictionary.getStaticCaller().getParentClassName(aTarget), EngineDictionary.getStaticCaller().getDictionaryName(aTarget));
      // An empty activity name is treated as none, so applyPage sets mUsedPageName only for a real
      // activity.
      if ((objChange != null) && (objChange.length() == 0))
      {
        objChange = null;
      }
    // Reached by fall-through from 'G' and 'S'; for 'g' objChange stays null.
    case 'g':
      boolean valueChanged = applyPage(aTarget.getPageValue(), aSource.getPageValue(), objChange);
      return valueChanged;
    case 'L':
    case 'l':
      valueChanged = applyList(aTarget, aSource);
      return valueChanged;
    case 's':
      valueChanged = applyString(aTarget, aSource);
      return valueChanged;
    }

    ((ClipboardPropertyAPI)aTarget).setAsIncompatible();

    return false;
  }

  /**
   * Rebuilds the target list from the source. If the target already had entries, its first entry
   * (index 1) is copied as a template, the list is cleared, and each source entry is applied onto
   * a fresh copy of that template; if it was empty, source entries are added as they are. Only
   * changes found while applying onto template copies are reported.
   */
  private boolean applyList(ClipboardProperty aTarget, ClipboardProperty aSource)
  {
    boolean valueChanged = false;
    ClipboardProperty sample = null;
    ClipboardProperty model = null;
    ClipboardProperty entry = null;
    boolean hadSample = false;
		
    if (aTarget.size() > 0)
    {
      hadSample = true;
      ClipboardProperty source = aTarget.getPropertyValue(1);
      ((ClipboardPropertyAPI)source).expandStream();
      sample = ((ClipboardPropertyAPI)source).copy();
      ((ClipboardPropertyAPI)sample).expandStream();
      aTarget.clearValue();
    }
    Iterator it = aSource.iterator();
    while (it.hasNext())
    {
      entry = (ClipboardProperty)it.next();
      if (hadSample)
      {
        model = ((ClipboardPropertyAPI)sample).copy();
        if (applyProperty(model, entry))
        {
          valueChanged = true;
        }
      }
      else
      {
        model = entry;
      }
      aTarget.add(model);
    }

    return valueChanged;
  }

  /**
   * Applies each source property onto the same-named target property, skipping pxObjClass and
   * names that start with pz in any case, then drops target properties whose names are missing
   * from the source.
   */
  private boolean applyPage(ClipboardPage aTarget, ClipboardPage aSource, String aObjChange)
  {
    boolean valueChanged = false;
    Iterator it = aSource.entrySet().iterator();
    ClipboardProperty item = null;
    ClipboardProperty target = null;
    String name = null;
    while (it.hasNext())
    {
      item = (ClipboardProperty)((Map.Entry)it.next()).getValue();
      name = item.getName();
      if ((name.regionMatches(true, 0, "pz", 0, 2)) || ("pxObjClass".equals(name)))
      {
        continue;
      }
      target = aTarget.getProperty(name);
      if ((target.isSpecial()) || (!applyProperty(target, item))) 
      {
        continue;
      }
      valueChanged = true;
    }
    // Runs after the loop, so properties skipped above are still kept when the source has them.
    aTarget.retainAll(aSource.keySet());
    // A change on a page with an object-change activity marks the page name as used, which makes
    // acceptInputPage keep a generated name.
    if ((valueChanged) && (aObjChange != null))
    {
      this.mUsedPageName = true;
    }
    return valueChanged;
  }

  /**
   * Prepares a submitted page: pages without pxObjClass are accepted unchanged; otherwise an
   * unnamed page gets a temporary generated name, checkPage runs edits and records object-change
   * properties, and the name is removed again unless checkPage marked it as used. Returns the
   * result of dictionary validation after pzReindex is set.
   */
  public final boolean acceptInputPage(ClipboardPage aPage)
  {
    if (!(aPage.containsKey("pxObjClass")))
    {
      return true;
    }
    ClipboardPage model = mThread.getPage("");
    boolean usingModel = false;
    boolean generatedName = (aPage.getName().length() == 0);
    if (generatedName)
    {
      // Example: at 1000 ms the name is "inputPage1000"; it is checked with validPageName before
      // renaming.
      String genName = "inputPage" + new Date().getTime();
      if (PropertyReference.validPageName(genName))
      {
        aPage.rename(genName);
      }
      else
      {
        generatedName = false;
        oLog.error("Generated name is invalid '" + genName + "'.");
      }
    }

    // Reset before checking so only what is found for this page decides whether the generated name
    // stays.
    this.mUsedPageName = false;
    if (usingModel)
    {
      model.retainAll(aPage.values());
      applyPage(model, aPage, null);
      aPage.clear();
      aPage.putAll(model);
    }
    else
    {
      checkPage(aPage);
    }
    if ((generatedName) && (!this.mUsedPageName))
    {
      aPage.rename(null);
    }
    aPage.putString("pzReindex", "true");
    return mThread.getDictionary().validate(aPage, true);
  }

  /**
   * Recursively visits a page that has pxObjClass, skipping pz properties: page groups and lists
   * ('G', 'L') recurse into every element page and record each element when an object-change
   * activity exists, single pages ('S') recurse and record the property itself, and scalar groups,
   * lists and values get their on-input edit run through checkScalar.
   */
  private void checkPage(ClipboardPage aPage)
  {
    if (!(aPage.containsKey("pxObjClass")))
    {
      return;
    }

    Iterator iter = aPage.values().iterator();
    String className = aPage.getClassName();
    while (iter.hasNext())
    {
      ClipboardProperty prop = (ClipboardProperty)iter.next();
      String propName = EngineDictionary.getStaticCaller().getDictionaryName(prop);
      if (propName.regionMatches(true, 0, "pz", 0, 2))
      {
        continue;
      }
      switch (prop.getMode())
      {
      case 'G':
      case 'L':
        String objChange = this.mDictionary.getOnObjChange(className, propName);
        if ((objChange != null) && (objChange.length() == 0))
        {
          objChange = null;
        }
        Iterator elements = prop.iterator();
        while (elements.hasNext())
        {
          // prop now refers to the element, so the element rather than the list property is keyed
          // in mObjChangeMap.
          prop = (ClipboardProperty)elements.next();
          checkPage(prop.getPageValue());
          if (objChange == null)
            continue;
          this.mObjChangeMap.put(prop.getEntryHandle(), prop);
          this.mUsedPageName = true;
        }
        break;
      case 'S':
        objChange = this.mDictionary.getOnObjChange(className, propName);
        checkPage(prop.getPageValue());
        // This continue moves to the next property of the page, not to the next case.
        if ((objChange == null) || (objChange.length() <= 0))
          continue;
        this.mObjChangeMap.put(prop.getEntryHandle(), prop);
        this.mUsedPageName = true;
        break;
      case 'g':
      case 'l':
        elements = prop.iterator();
        while (elements.hasNext())
        {
          prop = (ClipboardProperty)elements.next();
          checkScalar(className, propName, prop);
        }
        break;
      case 's':
        checkScalar(className, propName, prop);
      }
    }
  }

  /**
   * Runs the named on-input edit on a scalar's current value; with no edit name nothing is done
   * and no executable is fetched.
   */
  private void checkScalar(String aClassName, String aPropName, ClipboardProperty aScalar)
  {
    String editName = this.mDictionary.getOnInput(aClassName, aPropName);
    if ((editName == null) || (editName.length() <= 0))
      return;
    IExecutable context = Executable.getInitial(mThread);
    try
    {
      context.editInput(aScalar, aScalar.getStringValue(), editName);
    }
    finally
    {
      context.pop();
    }
  }

  /**
   * Writes a submitted value on handleMapping's direct path: scalars parse it as a localized
   * string, other modes take it raw; dictionary validation and the object-change walk follow every
   * write.
   */
  private void setAndCheckPropertyValue(ClipboardProperty aProp, String aValue)
  {
    validateAndSetGeoLocation(aProp.getName(), aValue);
    if (aProp.getMode() == 's')
      aProp.setValueFromLocalizedString(null, aValue);
    else {
      aProp.setValue(aValue);
    }

    mDictionary.validate(aProp);
    checkObjChange(aProp);
  }

  /**
   * Only the property's own name is compared, so a pyLatitude or pyLongitude on any page updates
   * the holder.
   */
  private void validateAndSetGeoLocation(String aName, String aValue)
  {
      if(aName.equals("pyLatitude"))
      {
        mGeoLocationHolder.setLatitude(aValue);
        mGeoLocationHolder.setPublishStatus(true);
      } 
      else if (aName.equals("pyLongitude"))
      {
        mGeoLocationHolder.setLongitude(aValue);
        mGeoLocationHolder.setPublishStatus(true);
      }
  }

  /**
   * With the setting enabled, a reference is expected if the thread reports it as coming from the
   * request or it is in allowedPropertyReferences; with the setting disabled every reference is
   * expected.
   */
  public boolean isPropertyExpected(String aRef)
  {
    if (CHECK_FOR_UNEXPECTED_PROPERTIES)
    {
      if (mThread.checkPropertyFromRequest(aRef))
      {
        if (oLog.isDebugEnabled())
          oLog.debug("CHECK_FOR_UNEXPECTED_PROPERTIES is true, called API checkPropertyFromRequest()) for " + mThread.getName());
	 return true; 
      }
      else 
      {
        if (allowedPropertyReferences.contains(aRef))
          return true;
	else
        { 
          if (oLog.isDebugEnabled())
            oLog.debug("isPropertyExpected returning false for property: " + aRef + " on thread: " + mThread.getName() + "for requestor: " + mThread.getRequestor().getNode().getNodeUniqueID());
          return false;
        }
      }
    } 
    return true;
  }


  /**
   * On a node whose type is 'T', appends each reference to the node's Log-Security-WebNode
   * instance, opened by node id, name and start time or created when none exists, and saves it; a
   * database failure becomes a PRRuntimeException. A security alert is raised in every other case
   * too.
   */
  private void logUnexpectedProperties(Map aMappedData, Collection<String> aUnexpectedProperties)
  {
    if (this.mThread.getRequestor().getNode().getNodeType() == 'T')
    {
      try
      {
        IPRNode node = (IPRNode)this.mThread.getRequestor().getNode();
        StringMap logKeys = new HashStringMap();
        logKeys.putString("pxObjClass", "Log-Security-WebNode");
        logKeys.putString("pyNodeId", node.getNodeUniqueID());
        logKeys.putString("pyNodeName", node.getName());
        logKeys.putString("pyNodeStartTime", this.mThread.getNodePage().getString("pxProcessStartedWall"));
        ClipboardPage log = this.mThread.getDatabase().open(logKeys, false);
        if (log == null)
        {
          // The new page gets the same key values that were used in the lookup.
          log = this.mThread.createPage("Log-Security-WebNode", null);
          log.putString("pxObjClass", "Log-Security-WebNode");
          log.putString("pyNodeId", node.getNodeUniqueID());
          log.putString("pyNodeName", node.getName());
          log.putString("pyNodeStartTime", this.mThread.getNodePage().getString("pxProcessStartedWall"));
        }

        for (String ref : aUnexpectedProperties)
          log.putString(".pyUnexpectedProperties(<append>).pyPropertyRef", ref);
        this.mThread.getDatabase().save(log, false, false);
      }
      catch (DatabaseException ex)
      {
        throw new PRRuntimeException("Error saving invalid property information to Log-Security-WebNode", ex);
      }
    }
    StringBuilder propertyList = new StringBuilder();
    // Example: references ".A" and ".B" give ".A, .B".
    for (String unexpectedProperty : aUnexpectedProperties)
    {
      if (propertyList.length() > 0)
        propertyList.append(", ");
      propertyList.append(unexpectedProperty);
    }
    String invokingActivity = "";
    // When the request named an activity, the alert text is prefixed with it.
    if (aMappedData.get("pyActivity") != null)
      invokingActivity = "Rule-Obj-Activity: " + (String)aMappedData.get("pyActivity");
    String error = invokingActivity + " @The following unexpected properties were received in an HTTP request for Thread " + this.mThread.getName() + ": " + propertyList;
    oLog.alertSecurity(SecurityAlertCode.SECU0001, error);
  }
}
