/*
 * Builds an identity for one embedded UI control inside a section cell and supplies pages derived
 * from that cell. The constructor checks the cell page and wraps the renderer's parameters
 * read-only. It then hashes a reduced copy of the cell with 128-bit Murmur3; that copy holds the
 * class name, the control name, the cell's non-runtime properties and any extension properties.
 * The hex hash, with section key, section checksum and cell path, drives equals, hashCode and
 * toString. getCellPageOverrides reloads the cell through getCellPage, trims it, diffs its modes
 * against the control rule and caches the read-only result per control checksum, while
 * getMergedPage combines the control rule page with the runtime-stripped cell.
 */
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
 * This class is responsible for holding and computing different parameters
 * while execution of UI Content controls. These parameters include section key,
 * cell path, current snapshot of cell page, section checksum, run time
 * parameters added by HTML renderer
 */
public class AssemblyParametersForControl implements AssemblyParametersInternal {

  /**
   * Registers this class with the module version registry when the class is loaded; the returned
   * string is kept only as a constant.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  private static final LogHelper oLog = new LogHelper(AssemblyParametersForControl.class);
  private static final String EMPTY = "";
  /**
   * Lower-case hex of the unsigned 128-bit Murmur3 hash, so leading zero digits are dropped and
   * the string has at most 32 characters.
   */
  private final String mPageHashStr;
  /**
   * Cached String.hashCode of mPageHashStr, so two instances that are equal (same hash string)
   * always return the same hashCode.
   */
  private final int mPageHashCode;
  private final String mControlName;
  private final String mCellPath;
  private final String mSectionKey;
  private final int mSectionCheckSum;
  /**
   * Mutable cache filled by getCellPageOverrides; it stays valid only while the caller's rule
   * checksum matches mControlCheckSum.
   */
  private ClipboardPage mCellOverrides;
  /**
   * Checksum read from the control page's pzChecksum when mCellOverrides was built; it is zero
   * until the first build.
   */
  private int mControlCheckSum;
  /**
   * Parameters (such as uiElement) as passed by HTML-Renderer.
   */
  private final ClipboardPage mAdditionalParams;
  /**
   * True when at least one structured parameter named by the renderer's parameters is present and
   * non-empty on the cell page.
   */
  private final boolean mHasStruturedParams;

  public AssemblyParametersForControl(String aEnclosingSectionInsKey, String aCellPath, int aSectionCheckSum,
      String aEmbeddedControl, ClipboardPage aCellPage, ClipboardPage aAdditionalParameters,
      Map<String, String> aHashExtnProps) {

    // Validation runs first so a null cell page fails before any field is set or any hash is
    // computed.
    validateInputs(aEnclosingSectionInsKey, aCellPath, aSectionCheckSum, aEmbeddedControl, aCellPage,
        aAdditionalParameters, aHashExtnProps);

    mCellPath = (aCellPath == null) ? EMPTY : aCellPath;
    mControlName = aEmbeddedControl;
    mSectionKey = (aEnclosingSectionInsKey == null) ? EMPTY : aEnclosingSectionInsKey;
    mSectionCheckSum = aSectionCheckSum;
    // A null parameter page stays null here, and later code guards on that before attaching it as
    // runTimeParamsPage.
    mAdditionalParams = getReadOnlyReduxPage(aAdditionalParameters);

    String[] struturedParameters = getParameters(mAdditionalParams);
    mHasStruturedParams = doesCellPageContrainsStruturedParams(aCellPage, struturedParameters);

    // Extension properties only change the hash of cells with structured parameters; passing them
    // without such parameters is rejected rather than silently hashed.
    if (!mHasStruturedParams && (aHashExtnProps != null && !aHashExtnProps.isEmpty())) {
      throw new IllegalArgumentException("Without Structured Parameters, hash extention properties "
          + "should NOT be present");
    }

    BigInteger hash = calculateHash(aCellPage, struturedParameters, aHashExtnProps);

    // Example: hash bytes 00 0a ff ... give a string starting with "aff", because BigInteger drops
    // the leading zero digits.
    mPageHashStr = hash.toString(16);
    mPageHashCode = mPageHashStr.hashCode();

  }

  private void validateInputs(String aEnclosingSectionInsKey, String aCellPath, int aSectionCheckSum,
      String aEmbeddedControl, ClipboardPage aCellPage, ClipboardPage aAdditionalParameters,
      Map<String, String> aHashExtnProps) {
    // A null cell page is logged and rejected, since hashing and all later lookups read from it.
    if (aCellPage == null) {
      oLog.error("Cannot create assembly parameters for empty cell page");
      throw new IllegalArgumentException("Cannot create assembly parameters for empty cell page");
    }

    if (oLog.isDebugEnabled()) {
      // The debug line is built only when debug logging is on, because getXML and toString on
      // pages can be costly.
      oLog.debug(debugMessage(aCellPage.toString(), aCellPath, aEmbeddedControl, aEnclosingSectionInsKey, String
          .valueOf(aSectionCheckSum), aAdditionalParameters == null ? null : aAdditionalParameters.getXML(),
          aHashExtnProps == null ? EMPTY : aHashExtnProps.toString()));
    }
  }

  /**
   * Appends every item followed by "|", including the last, so ("a", "b") gives "a|b|" and a null
   * item appears as "null".
   */
  protected String debugMessage(String... items) {
    String DELIM = "|";
    StringBuilder message = new StringBuilder(100);

    for (String item : items) {
      message.append(item).append(DELIM);
    }

    return message.toString();
  }

  /**
   * A null or empty name list gives false; otherwise the first listed property that exists on the
   * cell and is non-empty gives true.
   */
  protected boolean doesCellPageContrainsStruturedParams(ClipboardPage aCellPage, String[] aStruturedParameters) {
    if (aStruturedParameters != null && aStruturedParameters.length > 0) {
      for (String param : aStruturedParameters) {
        ClipboardProperty property = aCellPage.getIfPresent(param);
        if (property != null && !property.isEmpty()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Hashes a fresh page, not the cell itself: class name and control name are written first, then
   * removeRuntimeParameters copies the cell into it minus the structured parameters, then
   * extension entries are added. The same control on differently configured cells therefore gets a
   * different hash, while runtime values do not change it.
   */
  protected BigInteger calculateHash(ClipboardPage aCellPage, String[] struturedParameters, Map<String, String> aHashExtnProps) {
    ClipboardPage cellPageWithStructureParameters = acquireClipboardPage();
    cellPageWithStructureParameters.putString("pxObjClass", aCellPage.getClassName());
    cellPageWithStructureParameters.putString("pyCtrlNameForHashGeneration", mControlName);

    UIControlsStructuredParameters.removeRuntimeParameters(aCellPage, cellPageWithStructureParameters,
        struturedParameters);
    if (aHashExtnProps != null) {
      // The "justForHash" prefix keeps extension keys apart from real cell property names; entries
      // with a null key or null value are skipped.
      String prefix = "justForHash";
      for (String propKey : aHashExtnProps.keySet()) {
        if (propKey != null && aHashExtnProps.get(propKey) != null) {
          cellPageWithStructureParameters.putString(prefix + propKey, aHashExtnProps.get(propKey));
        }
      }
    }

    byte[] pageBytesForStructuralParameters = getPageBytes(cellPageWithStructureParameters);

    HashCode hashCode = Hashing.murmur3_128().hashBytes(pageBytesForStructuralParameters);
    byte[] hashedBytes = hashCode.asBytes();
    // Signum 1 reads the 16 hash bytes as an unsigned number, so the hex string never carries a
    // minus sign.
    BigInteger bigInt = new BigInteger(1, hashedBytes);
    return bigInt;
  }

  protected String[] getParameters(ClipboardPage aCellPage) {
    return UIControlsStructuredParameters.getStructuredParametersFor(aCellPage);
  }

  /**
   * Reuses the cached overrides only when they exist and the container's rule checksum equals the
   * checksum recorded from the control page. Otherwise it loads the cell, attaches runtime
   * parameters, trims and diffs the cell, then stores a read-only copy and the control page's
   * checksum.
   */
  @Override
  public ClipboardPage getCellPageOverrides(RuleContainer aContainer, PRThread aThread) {

    String controlInsKey = ((ExecutableRuleContainer) aContainer).getRuleHandle();
    int controlChecksum = ((ExecutableRuleContainer) aContainer).getRuleChecksum();

    if (mCellOverrides != null && mControlCheckSum == controlChecksum) {
      return mCellOverrides;
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("ControlInsKey (%s) Checksum old(%d) new(%d)", controlInsKey, mControlCheckSum, controlChecksum);
    }

    ClipboardPage cellPage = getCellPage(aThread);
    if (mAdditionalParams != null) {
      // This must happen before trimCellPage, which reads uielement from runTimeParamsPage to
      // choose the properties to retain.
      cellPage.putPage("runTimeParamsPage", mAdditionalParams);
    }

    cellPage = trimCellPage(cellPage);

    // The diff changes cellPage in place, so the read-only wrapper built next holds the post-diff
    // content.
    ClipboardPage controlPage = getControlPageAndPerformDiffWithCellPage(aThread, controlInsKey, cellPage);
    mCellOverrides = getReadOnlyReduxPage(cellPage);

    // Remember the control's checksum as read from its page
    mControlCheckSum = controlPage.getInteger("pzChecksum");

    oLog.debug("Checksum for ControlInsKey (%s) from its ControlPage is (%d)", controlInsKey, mControlCheckSum);

    return mCellOverrides;
  }

  private ClipboardPage getControlPageAndPerformDiffWithCellPage(PRThread aThread, String controlInsKey,
      ClipboardPage cellPage) {
    // Pages are logged as XML before and after the diff only at trace level, which shows what the
    // diff altered.
    ClipboardPage controlPage = getPage(controlInsKey, aThread);

    if (oLog.isTraceEnabled()) {
      oLog.trace("Before diff for ControlInsKey (%s), Cell Page %s, Control Page %s", controlInsKey, cellPage.getXML(),
          controlPage.getXML());
    }

    diffWithControlPage(cellPage, controlPage, aThread);

    if (oLog.isTraceEnabled()) {
      oLog.trace("After diff for ControlInsKey (%s), Cell Page %s, Control Page %s", controlInsKey, cellPage.getXML(),
          controlPage.getXML());
    }

    return controlPage;
  }

  /**
   * Null in gives null out; otherwise the page is wrapped with the READONLY feature so holders of
   * the cached page cannot change it.
   */
  protected ClipboardPage getReadOnlyReduxPage(ClipboardPage cellPage) {
    // TODO remove null check after gaurding against null
    if (cellPage == null) {
      return null;
    }
    return PRModulesProvider.get().getClipboard().getLegacyPageAdapterFactory()
    .createPageWithLegacyPage(cellPage, false, true, Feature.READONLY);
  }

  /**
   * Only the first and second entries of the pyModes page lists are compared, and each only when
   * both pages have at least that many entries. For example, a cell with two modes and a control
   * with one gets only entry 1 diffed.
   */
  private void diffWithControlPage(ClipboardPage aCellPage, ClipboardPage aControlPage, PRThread aThread) {
    ClipboardProperty pyModesOnCell = aCellPage.getProperty(".pyModes");
    ClipboardProperty pyModesOnControl = aControlPage.getProperty(".pyModes");

    int cellModesSize = pyModesOnCell.size();
    int controlModesSize = pyModesOnControl.size();

    if (cellModesSize >= 1 && controlModesSize >= 1) {
      AssemblyParametersUtilityClass.differenceBetweenClipboardPages(pyModesOnCell.getPageValue(1), pyModesOnControl
          .getPageValue(1));
    }

    if (cellModesSize >= 2 && controlModesSize >= 2) {
      AssemblyParametersUtilityClass.differenceBetweenClipboardPages(pyModesOnCell.getPageValue(2), pyModesOnControl
          .getPageValue(2));
    }
  }

  /**
   * In edit mode the step page is returned and aInsKey is not used; otherwise the rule is opened
   * from the database and a DatabaseException becomes a PRRuntimeException naming the key.
   */
  protected ClipboardPage getPage(String aInsKey, PRThread aThread) {
    ClipboardPage controlPage;

    PublicAPI tools = getPublicAPI(aThread);
    if (isInEditMode(tools)) {
      controlPage = getStepPage(tools);
    } else {
      try {
        controlPage = aThread.getDatabase().open(aInsKey, false);
      } catch (DatabaseException e) {
        throw new PRRuntimeException(String.format("Unable to retrieve rule %s", aInsKey), e);
      }
    }

    return controlPage;
  }

  private boolean isInEditMode(PublicAPI tools) {
    // Edit mode needs both a parameter page and the parameter pzFetchAssemblyParametersInEditMode
    // equal to exactly "true".
    return tools.getParameterPage() != null && "true".equals(tools.getParamValue("pzFetchAssemblyParametersInEditMode"));
  }

  /**
   * Retains only the cell properties required for the uielement passed by the
   * renderer and removes the structural parameters.
   */
  private ClipboardPage trimCellPage(ClipboardPage cellPage) {
    // retain properties based on uielement
    ClipboardPage localCellPage = cellPage;

    // The uielement value is lower-cased before lookup, so the retain list does not depend on how
    // the renderer capitalised it.
    List<String> parametersToRetain = UIControlsRuntimeParameters.CellRunTimeAccessList
    .getRequiredCellPropertiesList(localCellPage.getPage("runTimeParamsPage").getString("uielement")
        .toLowerCase());

    localCellPage = retainProperties(localCellPage, parametersToRetain);

    // Delete structural parameters

    String[] structureParameters = UIControlsStructuredParameters.getStructuredParametersFor(localCellPage
        .getPage("runTimeParamsPage"));

    if (structureParameters != null) {
      deleteProperties(localCellPage, Arrays.asList(structureParameters));
    }
    return localCellPage;
  }

  /**
   * A null page or null list returns the input unchanged. Otherwise a new page of class
   * Embed-Display-Table-Cell receives the listed properties that exist, moved from the input, and
   * absent names are skipped.
   */
  protected ClipboardPage retainProperties(ClipboardPage aCellPage, List<String> aParametersToRetain) {

    if (aCellPage == null) {
      return aCellPage;
    }
    if (aParametersToRetain == null) {
      return aCellPage;
    }

    ClipboardPage newPage = acquireClipboardPage();
    newPage.putString("pxObjClass", "Embed-Display-Table-Cell");

    for (String property : aParametersToRetain) {
      ClipboardProperty clipboardProperty = aCellPage.getIfPresent(property);

      if (clipboardProperty != null) {
        newPage.move(clipboardProperty);
      }
    }

    return newPage;
  }

  /**
   * pxObjClass is never removed, and a failure on one parameter is swallowed so the remaining
   * parameters are still processed.
   */
  protected void deleteProperties(ClipboardPage cellPage, List<String> structureParameters) {
    if (structureParameters != null) {
      for (String parameter : structureParameters) {
        try {

          ClipboardProperty property = cellPage.getIfPresent(parameter);
          if (property != null && !"pxObjClass".equals(property.getName())) {
            cellPage.remove(parameter);
          }
        } catch (Exception e) {
          // intentional blankness
        }
      }
    }
  }

  private byte[] getPageBytes(ClipboardPage cellPageWithStructureParameters) {
    byte[] pageBytes = null;
    try {
      // The stream form is requested with the sort flag set; any change in these bytes changes the
      // Murmur3 hash.
      pageBytes = getStreamForm(cellPageWithStructureParameters, true);
    } catch (InvalidStreamError e) {
      oLog.error("Error occured in converting clipboard page to bytes after removal of runtime parameters", e);
      throw new PRRuntimeException(e);
    }
    return pageBytes;
  }

  protected byte[] getStreamForm(ClipboardPage aCellPage, boolean aSort) throws InvalidStreamError {
    // The page must also implement ClipboardPageAPI, or the cast throws ClassCastException.
    return ((ClipboardPageAPI) aCellPage).getStreamForm('7', aSort);
  }

  protected ClipboardPage acquireClipboardPage() {
    return ClipboardPageFactory.acquire();
  }

  @Override
  public ClipboardPage getCellPage(PRThread aThread) {
    // Loads the section through getPage and refuses to continue if its checksum no longer equals
    // the one captured at construction. That IllegalStateException is thrown outside the try, so
    // it is not wrapped.
    ClipboardPage section = getPage(mSectionKey, aThread);
    if (mSectionCheckSum != section.getInteger("pzChecksum")) {
      throw new IllegalStateException("Underlying Section modified.");
    }

    try {
      String isUsingDesignTemplate = section.getStringIfPresent("pyIsUsingDesignTemplate");
      // The design-template merge activity runs only with a thread and a flag that is present,
      // non-empty and not "false"; for example "true" or "Y" both trigger it.
      if (aThread != null && isUsingDesignTemplate != null && !"false".equals(isUsingDesignTemplate)
          && !"".equals(isUsingDesignTemplate)) {
        PublicAPI tools = getPublicAPI(aThread);
        StringMap actKeys = new HashStringMap();
        actKeys.putString("pyClassName", "Rule-HTML-Section");
        actKeys.putString("pyActivityName", "pzMergeWithDesignTemplate");
        tools.doActivity(actKeys, section, null);
      }
      return section.getPage(mCellPath);
    } catch (Throwable t) {
      oLog.error("Error getting cellPage for Vtable Control", t);
      throw new PRRuntimeException(t);
    }

  }

  @Override
  public String getControlName() {
    return mControlName;
  }

  @Override
  public String getHash() {
    return mPageHashStr;
  }

  @Override
  public boolean equals(Object aObj) {
    if (aObj == this) {
      return true;
    }

    if (!(aObj instanceof AssemblyParametersForControl)) {
      return false;
    }

    AssemblyParametersForControl obj = (AssemblyParametersForControl) aObj;
    // Control name is not compared directly, but it is part of the hashed page, so different
    // control names normally give different hash strings.
    return (this.mPageHashStr.equals(obj.mPageHashStr) && (this.mSectionCheckSum == obj.mSectionCheckSum)
        && this.mSectionKey.equals(obj.mSectionKey) && this.mCellPath.equals(obj.mCellPath));
  }

  @Override
  public int hashCode() {
    return mPageHashCode;
  }

  /**
   * Builds the page that merges the control rule with its cell. Runtime parameters are first
   * stripped from the unmodified cell, using the structured parameters for this uielement. Rule
   * identity properties are then copied from the control page, and the result is stamped with the
   * merge flag, cell path and section key.
   */
  @Override
  public ClipboardPage getMergedPage(ClipboardPage controlPage, PRThread aOnThread) {
    // Get an instance of the rule page passed to us
    ClipboardPage dummyCellPage = acquireClipboardPage();
    dummyCellPage.putString("pxObjClass", controlPage.getClassName());
    // create page which needs to be merged with control page
    ClipboardPage unmodifiedCellPage = null;
    ClipboardProperty unmodifiedCellProp = null;
    // Without a section key the cell is read from the step page at the cell path, falling back to
    // the step page's top-level page when the path is not found there.
    if ((mSectionKey.equals(EMPTY)) || mSectionKey == null) {
      // no section: read the cell from the step page
      PublicAPI tools = getPublicAPI(aOnThread);
      ClipboardPage sectionPage = getStepPage(tools);
      unmodifiedCellProp = sectionPage.getIfPresent(mCellPath);
      if (unmodifiedCellProp == null) {
        unmodifiedCellProp = sectionPage.getTopLevelPage().getIfPresent(mCellPath);
      }
      unmodifiedCellPage = unmodifiedCellProp.getPageValue();
    } else {
      // read the cell from the section
      unmodifiedCellPage = getCellPage(aOnThread);
    }

    // get trimmed cellpage after removing all run time properties
    ClipboardPage cellPageAfterRemovingRuntime = UIControlsStructuredParameters.removeRuntimeParameters(
        unmodifiedCellPage, dummyCellPage, UIControlsStructuredParameters.getStructuredParametersFor(getUIElement()));
    ClipboardPage outputPage = getMergedPageWithRemovalOfRuntime(controlPage, aOnThread, unmodifiedCellPage,
        cellPageAfterRemovingRuntime);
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

  /**
   * The merge itself is delegated so it can be overridden separately from the property stamping in
   * getMergedPage.
   */
  protected ClipboardPage getMergedPageWithRemovalOfRuntime(ClipboardPage controlPage, PRThread aOnThread,
      ClipboardPage unmodifiedCellPage, ClipboardPage cellPageAfterRemovingRuntime) {
    return UIControlsStructuredParameters.getMergedPage(controlPage, aOnThread, unmodifiedCellPage,
        cellPageAfterRemovingRuntime);
  }

  protected String getUIElement() {
    // Reads uielement from the renderer's parameter page, which getMergedPage relies on being
    // present.
    return mAdditionalParams.getString("uielement");
  }

  protected ClipboardPage getStepPage(PublicAPI tools) {
    return tools.getStepPage();
  }

  protected PublicAPI getPublicAPI(PRThread aOnThread) {
    return aOnThread.getPublicAPI();
  }

  @Override
  public boolean hasStructuredParams() {
    return mHasStruturedParams;
  }

  @Override
  public String toString() {
    // The output holds no class name and no identity hash, so it depends only on the five values,
    // joined by "_" in this order: name, hash, section key, section checksum, cell path.
    StandardToStringStyle toStringStyle = new StandardToStringStyle();
    toStringStyle.setFieldSeparator("_");
    toStringStyle.setUseClassName(false);
    toStringStyle.setUseIdentityHashCode(false);

    return new ToStringBuilder(this, toStringStyle).append(mControlName).append(mPageHashStr).append(mSectionKey)
        .append(mSectionCheckSum).append(mCellPath).toString();
  }
}
