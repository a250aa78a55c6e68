package com.lanritec.belvarex.generation.internal.stream.controls;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.general.internal.stream.controls.AssemblyParametersInternal;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIControlsRuntimeParameters;
import com.lanritec.belvarex.priv.runtime.ui.UIControlsStructuredParameters;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.executionengine.vtable.containers.ExecutableRuleContainer;
import com.lanritec.platform.modules.PRModulesProvider;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.StandardToStringStyle;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Identifies one control instance by its cell parameters: equality needs the same hash, section
 * key, section checksum and cell path, while hashCode uses only the hash string, so equal objects
 * always share a hash code.
 */
public class AssemblyParametersForControl implements AssemblyParametersInternal
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(AssemblyParametersForControl.class);

  private static final String EMPTY = "";

  /**
   * Lowercase base-16 text of the unsigned 128-bit murmur3 hash; leading zero bytes are dropped,
   * so the length can be below 32 characters.
   */
  private final String mPageHashStr;
  private final int mPageHashCode;
  private final String mControlName;
  private final String mCellPath;
  // This holds the insKey for the section that has this cell in it
  // This is necessary in order to retrieve the page for this cell
  private final String mSectionKey;
  // This holds the checksum for the section that has this cell in it.
  // This is necessary to determine if the underlying section changed
  private final int mSectionCheckSum;

  /**
   * Cached result of getCellPageOverrides, reused only while mControlCheckSum still matches the
   * control rule's checksum.
   */
  private ClipboardPage mCellOverrides;
  private int mControlCheckSum;

  private final ClipboardPage mAdditionalParams;
  private final boolean mHasStruturedParams;

  /**
   * Initializes the instance of {@link AssemblyParametersForControl}
   *
   * @param aEnclosingSectionInsKey
   *            Holds the rule key of section containing control that would be generated from this instance of
   *            AssemblyParametersForControl
   * @param aCellPath
   *            Path of the cell whose parameters are put into this instance
   * @param aSectionCheckSum
   *            Checksum of the section containing the control
   * @param aEmbeddedControl
   *            Refers to the control that gets generated
   * @param aCellPage
   *            The cell page whose parameters are hashed
   * @param aAdditionalParameters
   *            RunTime parameters page( Holds runtime parameters like uiElement)
   * @param aHashExtnProps
   *            props that might be required from the plugins for calculating the hash and cached instance key 
   */
  public AssemblyParametersForControl(String aEnclosingSectionInsKey, String aCellPath, int aSectionCheckSum,
                                      String aEmbeddedControl, ClipboardPage aCellPage, ClipboardPage aAdditionalParameters
                                     , Map<String, String> aHashExtnProps)
  {
    // Runs first so that a null cell page fails before any hashing or field setup.
    validateInputs(aEnclosingSectionInsKey, aCellPath, aSectionCheckSum, aEmbeddedControl, aCellPage, aAdditionalParameters, aHashExtnProps);

    // Null path and section key become empty strings so that equals and toString never see null
    // here.
    mCellPath = aCellPath == null ? EMPTY : aCellPath;
    mControlName = aEmbeddedControl;
    mSectionKey = aEnclosingSectionInsKey == null ? EMPTY : aEnclosingSectionInsKey;
    mSectionCheckSum = aSectionCheckSum;
    // A read-only copy of the runtime parameters is kept, so later changes to the caller's page do
    // not reach this instance.
    mAdditionalParams = getReadOnlyReduxPage(aAdditionalParameters);
    // The structured parameter names depend on the runtime page, so they must be read before the
    // cell page can be checked or hashed.
    String[] struturedParameters = getParameters(mAdditionalParams);
    mHasStruturedParams = doesCellPageContrainsStruturedParams(aCellPage, struturedParameters);
    // Extension properties only take part in the hash when structured parameters are present;
    // otherwise they are rejected.
    if(!mHasStruturedParams && aHashExtnProps != null && !aHashExtnProps.isEmpty()) {
      throw new IllegalArgumentException("Without Structured Parameters, hash extention properties should NOT be present");
    }

    BigInteger hash = calculateHash(aCellPage, struturedParameters, aHashExtnProps);

    mPageHashStr = hash.toString(16); /* Retrieve it into a Base16 representation */
    // Cached once because the hash string is final and hashCode is called often.
    mPageHashCode = mPageHashStr.hashCode();
  }

  /**
   * Validates the input params to the constructor
   * @param aEnclosingSectionInsKey
   * @param aCellPath
   * @param aSectionCheckSum
   * @param aEmbeddedControl
   * @param aCellPage
   * @param aAdditionalParameters
   * @param aHashExtnProps
   */
  private void validateInputs(String aEnclosingSectionInsKey, String aCellPath, int aSectionCheckSum,
      String aEmbeddedControl, ClipboardPage aCellPage, ClipboardPage aAdditionalParameters, Map<String, String> aHashExtnProps)
  {
    // A null cell page is the only input rejected here; other nulls are handled later or pass
    // through to the debug log.
    if(aCellPage == null)
    {
      oLog.error("Cannot create assembly parameters for empty cell page");
      throw new IllegalArgumentException("Cannot create assembly parameters for empty cell page");
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug(debugMessage(
              aCellPage.toString(),
              aCellPath,
              aEmbeddedControl,
              aEnclosingSectionInsKey,
              String.valueOf(aSectionCheckSum),
              aAdditionalParameters == null ? null : aAdditionalParameters.getXML(),
              aHashExtnProps == null ? EMPTY : aHashExtnProps.toString()));
    }
  }

  /**
   * Joins the given items, each followed by "|", for debug logging.
   *
   * @param items
   *            Items to be joined
   * @return String
   */
  protected String debugMessage(String... items)
  {
    // Every item, including the last, is followed by the delimiter, so "a" and "b" give "a|b|"; a
    // null item is appended as "null".
    final String DELIM = "|";

    StringBuilder message = new StringBuilder(100);

    for (String item : items)
    {
      message.append(item).append(DELIM);
    }

    return message.toString();
  }

  /**
   * True only if at least one structured parameter is present on the cell page and not empty; a
   * null or empty name list gives false.
   */
  protected boolean doesCellPageContrainsStruturedParams(ClipboardPage aCellPage, String[] aStruturedParameters)
  {
    if(aStruturedParameters != null && aStruturedParameters.length > 0)
    {
      for(String param : aStruturedParameters)
      {
        ClipboardProperty property = aCellPage.getIfPresent(param);
        if(property != null && !property.isEmpty())
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Calculate the hash for the clipboard page after removing the runtime parameters from it.
   * This includes removal of the runtime parameters as well as adding the control name so that
   * different controls with same cell parameters return different hash..
   *
   * @param aCellPage
   *            Clipboard Page to be hashed
   * @param struturedParameters
   * @return BigInteger
   */
  protected BigInteger calculateHash(ClipboardPage aCellPage, String[] struturedParameters, Map<String, String> aHashExtnProps)
  {
    // The hash is taken from a fresh page, not from the cell page, so the cell page is not changed
    // by this method.
    ClipboardPage cellPageWithStructureParameters = acquireClipboardPage();
    cellPageWithStructureParameters.putString("pxObjClass", aCellPage.getClassName());
    // Adding the control name makes the same cell parameters hash differently for different
    // controls.
    cellPageWithStructureParameters.putString("pyCtrlNameForHashGeneration", mControlName);
    UIControlsStructuredParameters.removeRuntimeParameters(aCellPage, cellPageWithStructureParameters, struturedParameters);

    if(aHashExtnProps != null) {
      // The prefix keeps extension keys apart from real cell properties of the same name; entries
      // with a null key or value are skipped.
      String prefix = "justForHash";
      for(String propKey : aHashExtnProps.keySet()) {
        if(propKey == null || aHashExtnProps.get(propKey) == null) {
          continue;
        }
        cellPageWithStructureParameters.putString(prefix + propKey, aHashExtnProps.get(propKey)); //extn props for hash is used only for caching logic
      }
    }
    //Convert the clip board page into a byte level representation
    byte[] pageBytesForStructuralParameters 	= getPageBytes(cellPageWithStructureParameters);

    HashCode hashCode                          = Hashing.murmur3_128().hashBytes(pageBytesForStructuralParameters);
    byte[] hashedBytes                         = hashCode.asBytes();

    //Create a signum 1 (+VE) big integer using these bytes.
    BigInteger bigInt                          = new BigInteger(1, hashedBytes);

    return bigInt;

  }

  protected String[] getParameters(ClipboardPage aCellPage)
  {
    return UIControlsStructuredParameters.getStructuredParametersFor(aCellPage);
  }

  /**
   * The cached overrides are reused only while the control rule's checksum is unchanged; any
   * change rebuilds them from the section.
   */
  @Override
  public ClipboardPage getCellPageOverrides(RuleContainer aContainer, PRThread aThread)
  {
    String controlInsKey = ((ExecutableRuleContainer)aContainer).getRuleHandle();
    int controlChecksum = ((ExecutableRuleContainer)aContainer).getRuleChecksum();
    if (mCellOverrides != null && mControlCheckSum == controlChecksum){
      return mCellOverrides;
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("ControlInsKey (%s) Checksum old(%d) new(%d)", controlInsKey, mControlCheckSum, controlChecksum);
    }
    ClipboardPage cellPage = getCellPage(aThread);
    if (mAdditionalParams != null)
    {
      // Must come before trimCellPage, which reads runTimeParamsPage to find uielement and the
      // structured parameters.
      cellPage.putPage("runTimeParamsPage", mAdditionalParams);
    }
    cellPage = trimCellPage(cellPage);
    ClipboardPage controlPage = getControlPageAndPerformDiffWithCellPage(aThread, controlInsKey, cellPage);

    // The cell page is cached read-only because it is shared by every later call with the same
    // checksum.
    mCellOverrides = getReadOnlyReduxPage(cellPage);
    mControlCheckSum = controlPage.getInteger("pzChecksum");
    oLog.debug("Checksum for ControlInsKey (%s) from its ControlPage is (%d)", controlInsKey, mControlCheckSum);
    return mCellOverrides;
  }

  /**
   * Removes from the cell page the mode values that equal the control's defaults, leaving only
   * real overrides.
   */
  private ClipboardPage getControlPageAndPerformDiffWithCellPage(PRThread aThread, String controlInsKey,
      ClipboardPage cellPage)
  {
    ClipboardPage controlPage = getPage(controlInsKey, aThread);
    if (oLog.isTraceEnabled())
    {
      oLog.trace("Before diff for ControlInsKey (%s), Cell Page %s, Control Page %s", controlInsKey, cellPage.getXML(), controlPage.getXML());
    }
    diffWithControlPage(cellPage, controlPage, aThread);
    if (oLog.isTraceEnabled())
    {
      oLog.trace("After diff for ControlInsKey (%s), Cell Page %s, Control Page %s", controlInsKey, cellPage.getXML(), controlPage.getXML());
    }
    return controlPage;
  }

  protected ClipboardPage getReadOnlyReduxPage(ClipboardPage cellPage)
  {
    if (cellPage == null)
    {
      return null;
    }
    return PRModulesProvider.get().getClipboard().getLegacyPageAdapterFactory().createPageWithLegacyPage(cellPage,
                                                                                                         false,
                                                                                                         true,
                                                                                                         new Feature[] { Feature.READONLY }
                                                                                                        );
  }

  /**
   * Only the first two pyModes entries are compared, each one only when both pages have it.
   */
  private void diffWithControlPage(ClipboardPage aCellPage, ClipboardPage aControlPage, PRThread aThread)
  {
    ClipboardProperty pyModesOnCell = aCellPage.getProperty(".pyModes");
    ClipboardProperty pyModesOnControl = aControlPage.getProperty(".pyModes");
    int cellModesSize = pyModesOnCell.size();
    int controlModesSize = pyModesOnControl.size();
    if (cellModesSize >= 1 && controlModesSize >= 1)
    {
      AssemblyParametersUtilityClass.differenceBetweenClipboardPages(pyModesOnCell.getPageValue(1), pyModesOnControl.getPageValue(1));
    }
    if (cellModesSize >= 2 && controlModesSize >= 2)
    {
      AssemblyParametersUtilityClass.differenceBetweenClipboardPages(pyModesOnCell.getPageValue(2), pyModesOnControl.getPageValue(2));
    }
    
  }

  protected ClipboardPage getPage(String aInsKey, PRThread aThread)
  {
    PublicAPI tools = getPublicAPI(aThread);
    // In edit mode the step page is used in place of the stored rule, so unsaved edits are seen.
    if(isInEditMode(tools))
    {
      return getStepPage(tools);
    }
    else
    {
      try
      {
        ClipboardPage controlPage = aThread.getDatabase().open(aInsKey, false);
        return controlPage;
      }
      catch (DatabaseException e)
      {
        throw new PRRuntimeException(String.format("Unable to retrieve rule %s", aInsKey), e);
      }
    }
  }

  private boolean isInEditMode(PublicAPI tools)
  {
    // Edit mode needs a parameter page and the parameter set to exactly "true".
    return (tools.getParameterPage() != null) && "true".equals(tools.getParamValue("pzFetchAssemblyParametersInEditMode"));
  }

  /**
   * @param cellPage
   */
  private ClipboardPage trimCellPage(ClipboardPage cellPage)
  {
    // Properties are moved onto a new page, so the page passed in loses them.
    ClipboardPage localCellPage = cellPage;
    List<String> parametersToRetain = UIControlsRuntimeParameters.CellRunTimeAccessList
        .getRequiredCellPropertiesList(localCellPage.getPage("runTimeParamsPage").getString("uielement").toLowerCase());
    localCellPage = retainProperties(localCellPage, parametersToRetain);
    String[] structureParameters = UIControlsStructuredParameters.getStructuredParametersFor(localCellPage.getPage("runTimeParamsPage"));
    if(structureParameters != null){
      deleteProperties(localCellPage, Arrays.asList(structureParameters));
    }
    return localCellPage;
  }

  /**
   * Creates a new clipboard page, and using the parametersToRetain list, copies some properties
   * from the input clipboard page (aCellPage) to the new page.
   *
   * The new page is returned.
   */
  protected ClipboardPage retainProperties(ClipboardPage aCellPage, List<String> aParametersToRetain)
  {
    // A null page or a null retain list returns the input unchanged; an empty list returns a page
    // holding only pxObjClass.
    if(aCellPage == null)
    {
      return aCellPage;
    }
    if(aParametersToRetain == null)
    {
      return aCellPage;
    }

    ClipboardPage newPage = acquireClipboardPage();
    newPage.putString("pxObjClass", "Embed-Display-Table-Cell");

    for(String property : aParametersToRetain)
    {
      ClipboardProperty clipboardProperty = aCellPage.getIfPresent(property);
      if(clipboardProperty != null)
      {
        // move takes the property off the source page, not copies it.
        newPage.move(clipboardProperty);
      }
    }

    return newPage;
  }

  /**
   * pxObjClass is kept so the page keeps its class; errors on single names are ignored so the rest
   * are still removed.
   */
  protected void deleteProperties(ClipboardPage cellPage, List<String> structureParameters)
  {
    if (structureParameters != null)
    {
      for (String parameter: structureParameters)
      {
        try
        {
          ClipboardProperty property = cellPage.getIfPresent(parameter);
          // Don't delete the pxObjClass from the page.
          if (property != null && !("pxObjClass".equals(property.getName())))
            cellPage.remove(parameter);
        }
        catch(Exception e)
        {
          //means that parameter does not exist
          //no need to worry in that case
        }
      }
    }
  }

  /**
   * Gets the page bytes from {@link ClipboardPage}
   *
   * @param cellPageWithStructureParameters
   *            {@link ClipboardPage} having structured parameters
   * @return byte array of the page if there is no invalid stream error
   */

  private byte[] getPageBytes(ClipboardPage cellPageWithStructureParameters)
  {
    byte[] pageBytes = null;
    try
    {
      pageBytes = getStreamForm(cellPageWithStructureParameters, true);
    }
    catch (InvalidStreamError e)
    {
      oLog.error("Error occured in converting clipboard page to bytes after removal of runtime parameters", e);
      throw new PRRuntimeException(e);
    }

    return pageBytes;
  }

  protected byte[] getStreamForm(ClipboardPage aCellPage, boolean aSort) throws InvalidStreamError
  {
    // Streams the page in format '7', with properties sorted when aSort is true.
    return ((ClipboardPageAPI)aCellPage).getStreamForm('7', aSort);
  }

  protected ClipboardPage acquireClipboardPage()
  {
    return ClipboardPageFactory.acquire();
  }

  @Override
  public ClipboardPage getCellPage(PRThread aThread)
  {
    // The cell comes from the saved section and only if the section checksum matches the one
    // captured at construction; otherwise IllegalStateException is thrown.
    ClipboardPage section = getPage(mSectionKey, aThread);
    if(mSectionCheckSum != section.getInteger("pzChecksum"))
    {
      throw new IllegalStateException("Underlying Section modified.");
    }

    try
    {
      String isUsingDesignTemplate = section.getStringIfPresent("pyIsUsingDesignTemplate");
      // The design-template merge runs only with a thread and a flag that is present, not "false"
      // and not empty.
      if (aThread != null && isUsingDesignTemplate != null && !"false".equals(isUsingDesignTemplate) && !"".equals(isUsingDesignTemplate))
      {
        PublicAPI tools = getPublicAPI(aThread);
        StringMap actKeys = new HashStringMap();
        actKeys.putString("pyClassName", "Rule-HTML-Section");
        actKeys.putString("pyActivityName", "pzMergeWithDesignTemplate");
        tools.doActivity(actKeys, section, null);
      }

      return section.getPage(mCellPath);
    }
    catch (Throwable t)
    {
      oLog.error("Error getting cellPage for Vtable Control", t);
      throw new PRRuntimeException(t);
    }
  }

  @Override
  public String getControlName()
  {
    return mControlName;
  }

  @Override
  public String getHash()
  {
    return mPageHashStr;
  }

  @Override
  public boolean equals(Object aObj)
  {
    // performance optimization check
    if (aObj == this) return true;

    if (!(aObj instanceof AssemblyParametersForControl)) return false;

    // unsafe cast is OK, because we did the instanceof check
    AssemblyParametersForControl obj = (AssemblyParametersForControl)aObj;
    return mPageHashStr.equals(obj.mPageHashStr)
           && mSectionCheckSum == obj.mSectionCheckSum
           && mSectionKey.equals(obj.mSectionKey)
           && mCellPath.equals(obj.mCellPath);

  }

  @Override
  public int hashCode()
  {
    return mPageHashCode;
  }

  @Override
  public ClipboardPage getMergedPage(ClipboardPage controlPage, PRThread aOnThread)
  {
    ClipboardPage dummyCellPage = acquireClipboardPage();
    dummyCellPage.putString("pxObjClass", controlPage.getClassName());
    ClipboardPage unmodifiedCellPage = null;
    ClipboardProperty unmodifiedCellProp = null;
    // With no section key, the cell is looked up by path on the step page, then on its top-level
    // page; if neither has it, a NullPointerException is thrown.
    if("".equals(mSectionKey) || mSectionKey == null ) // Without a section key, read the cell from the step page
    {
      PublicAPI tools = getPublicAPI(aOnThread);
      ClipboardPage sectionPage = getStepPage(tools);
      unmodifiedCellProp = sectionPage.getIfPresent(mCellPath);
      if(unmodifiedCellProp == null)
      {
          // Fall back to the top-level page
          unmodifiedCellProp = sectionPage.getTopLevelPage().getIfPresent(mCellPath);
      }
      unmodifiedCellPage = unmodifiedCellProp.getPageValue();
    }
    else
    {
      unmodifiedCellPage = getCellPage(aOnThread);
    }
    ClipboardPage cellPageAfterRemovingRuntime = UIControlsStructuredParameters.removeRuntimeParameters(unmodifiedCellPage, dummyCellPage, UIControlsStructuredParameters.getStructuredParametersFor(getUIElement()));
    ClipboardPage outputPage = getMergedPageWithRemovalOfRuntime(controlPage,
        aOnThread, unmodifiedCellPage, cellPageAfterRemovingRuntime);
    // The control's identity and checksum are copied so the merged page still reads as that
    // control rule.
    outputPage.put(controlPage.getProperty("pzInsKey"));
    outputPage.put(controlPage.getProperty("pzChecksum"));
    outputPage.put(controlPage.getProperty("pyStreamName"));
    outputPage.put(controlPage.getProperty("pyRuleSet"));
    outputPage.put(controlPage.getProperty("pyRuleSetVersion"));
    outputPage.putString("pyMergedWithCellPage", "true");
    outputPage.putString("pxControlCellPath", mCellPath);
    outputPage.putString("pxControlSectionInsKey", mSectionKey);
    return outputPage;
  }

  protected ClipboardPage getMergedPageWithRemovalOfRuntime(ClipboardPage controlPage, PRThread aOnThread,
      ClipboardPage unmodifiedCellPage, ClipboardPage cellPageAfterRemovingRuntime)
  {
    return UIControlsStructuredParameters.getMergedPage(controlPage, aOnThread, unmodifiedCellPage,
        cellPageAfterRemovingRuntime);
  }

  protected String getUIElement()
  {
    // Throws when the instance was built without runtime parameters.
    return mAdditionalParams.getString("uielement");
  }

  protected ClipboardPage getStepPage(PublicAPI tools)
  {
    return tools.getStepPage();
  }

  protected PublicAPI getPublicAPI(PRThread aOnThread)
  {
    return aOnThread.getPublicAPI();
  }

  @Override
  public boolean hasStructuredParams()
  {
    return mHasStruturedParams;
  }

  @Override
  public String toString()
  {
    // Gives fields joined by "_" with no class name or identity hash, for example
    // "[Text_1a2b_KEY_42_.pyCell]".
    StandardToStringStyle toStringStyle = new StandardToStringStyle();
    toStringStyle.setFieldSeparator("_");
    toStringStyle.setUseClassName(false); /* No class name */
    toStringStyle.setUseIdentityHashCode(false); /* No identity hashcode */
    return new ToStringBuilder(this, toStringStyle).append(mControlName).append(mPageHashStr).append(mSectionKey).append(mSectionCheckSum)
                                                   .append(mCellPath).toString();
  }

}
