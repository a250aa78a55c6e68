/*
 * Packages the rules a section depends on. canProcess opens the section rule into sectionPage by
 * stream name, class and object class. packageComponent hands that page to the package runtime for
 * its referenced when and section rules. It then walks pySections, pySectionBody, pyTable.pyRows,
 * pyCells and pyModes, and for each mode whose required or disabled flag is truewhn it packages
 * the named when rule in this packager's class. Finally it removes the section page from the
 * clipboard, but the field keeps referring to it.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;

public class StreamRulePackager extends BaseComponentPackager {

  private static final String VERSION = ModuleVersion
      .register("$Id:$");
  public static final String CATEGORY = "RULE-HTML-SECTION";
  public static final String PY_SECTIONS = "pySections";
  public static final String PY_SECTION_BODY = "pySectionBody";
  public static final String PY_TABLE = "pyTable";
  public static final String PY_ROWS = "pyRows";
  public static final String PY_CELLS = "pyCells";
  public static final String PY_MODES = "pyModes";
  public static final String PY_REQUIRED_WHEN = "pyRequiredWhen";
  public static final String PY_REQUIRED_NEW = "pyRequiredNew";
  public static final String TRUEWHN = "truewhn";
  public static final String PY_DISABLED_WHEN = "pyDisabledWhen";
  public static final String PY_DISABLED_NEW = "pyDisabledNew";
  public static final String PY_INCLUDED_RULE_XML = "pyIncludedRuleXML";
  public static final String PY_RULE_NAME = "pyRuleName";
  public static final String PY_CLASS_NAME = "pyClassName";
  public static final String PY_OBJ_CLASS = "pxObjClass";

  private final String sectionName;
  private final String className;
  private final String pxObjClass;
  /**
   * Null until canProcess opens the rule; once it is set, canProcess returns true without opening
   * the rule again.
   */
  private ClipboardPage sectionPage;

  public StreamRulePackager(final String name, final String className, final String pxObjClass) {
    this.sectionName = name;
    this.className = className;
    this.pxObjClass = pxObjClass;
  }

  public StreamRulePackager(final IPRThread thread, final String name,
      final String className, final String pxObjClass) {
    super(thread);
    this.sectionName = name;
    this.className = className;
    this.pxObjClass = pxObjClass;
  }

  @Override
  public void packageComponent() {
    // package the referenced when rules and sections
    getPackageRuntime().packageReferencedWhenRules(sectionPage);
    getPackageRuntime().packageReferencedSectionRules(sectionPage);

    // package when rules used by required and disabled conditions
    packageWhenRulesFromRequiredAndDisabled();

    // remove the section page from the clipboard
    sectionPage.removeFromClipboard();
  }

  @Override
  public String getKey() {
    // For example, class Work-Order and section Main give WORK-ORDER!MAIN, and getKeyWithCategory
    // then prefixes RULE-HTML-SECTION!.
    return (className + "!" + sectionName).toUpperCase();
  }

  @Override
  public String getKeyWithCategory() {
    return this.CATEGORY + "!" + this.getKey();
  }

  @Override
  public boolean canProcess() {

    // open the section rule if it is not loaded yet
    if (sectionPage == null) {
      StringMap keyMap = new HashStringMap();
      keyMap.putString(PY_OBJ_CLASS, pxObjClass);
      keyMap.putString(PY_CLASS_NAME, className);
      keyMap.putString("pyStreamName", sectionName);

      try {

        // A null result from open also makes canProcess return false.
        sectionPage = getTools().getDatabase().open(keyMap, false);

      } catch (DatabaseException e) {
        // A DatabaseException is logged and turned into false rather than propagated, so a missing
        // rule only makes this packager decline.
        oLog.error("Section rule not found: " + className + " "
            + sectionName);
        return false;
      }
      return sectionPage != null;
    }

    return true;
  }

  protected void packageWhenRulesFromRequiredAndDisabled() {

    // get pySections from the input section page
    ClipboardProperty pySections = sectionPage.getProperty(PY_SECTIONS);

    // get references to necessary properties from the pySections
    handlePySections(pySections);

  }

  protected void handlePySections(final ClipboardProperty pySections) {

    // Each level of the walk iterates a list property and reads one named child from each entry,
    // so every nested list down to pyModes is visited.
    final Iterator i = pySections.iterator();
    while (i.hasNext()) {
      final ClipboardProperty pySectionsValue = (ClipboardProperty) i
          .next();

      // get the pySectionBody from pySections
      final ClipboardProperty pySectionBody = pySectionsValue
          .getProperty(PY_SECTION_BODY);

      // get references to necessary properties from the pySectionBody
      handlePySectionBody(pySectionBody);
    }

  }

  protected void handlePySectionBody(final ClipboardProperty pySectionBody) {

    final Iterator i = pySectionBody.iterator();
    while (i.hasNext()) {
      final ClipboardProperty pySectionBodyValue = (ClipboardProperty) i
          .next();

      // get the pyRows from pySectionBody
      final ClipboardProperty pyTable = pySectionBodyValue
          .getProperty(PY_TABLE);
      // pyRows is reached through pyTable, one level deeper than the other steps of the walk.
      final ClipboardProperty pyRows = pyTable.getProperty(PY_ROWS);

      // get references to necessary properties from the pyRows
      handlePyRows(pyRows);
    }

  }

  protected void handlePyRows(final ClipboardProperty pyRows) {

    final Iterator i = pyRows.iterator();
    while (i.hasNext()) {
      final ClipboardProperty pyRowsValue = (ClipboardProperty) i.next();

      // get the pyCells from pyRow
      final ClipboardProperty pyCells = pyRowsValue.getProperty(PY_CELLS);

      // get references to necessary properties from the pyCells
      handlePyCells(pyCells);
    }

  }

  protected void handlePyCells(final ClipboardProperty pyCells) {

    final Iterator i = pyCells.iterator();
    while (i.hasNext()) {
      final ClipboardProperty pyCellsValue = (ClipboardProperty) i.next();

      // get the pyModes from pyCell
      final ClipboardProperty pyModes = pyCellsValue.getProperty(PY_MODES);

      // get references to necessary properties from the pyModes
      handlePyModes(pyModes);
    }

  }

  protected void handlePyModes(final ClipboardProperty pyModes) {

    final Iterator i = pyModes.iterator();
    while (i.hasNext()) {
      final ClipboardProperty pyModesValue = (ClipboardProperty) i.next();

      // get the references to pyRequiredWhen and pyRequiredNew fields
      final ClipboardProperty pyRequiredWhen = pyModesValue
          .getProperty(PY_REQUIRED_WHEN);
      // Required and disabled conditions are handled the same way, each as a pair: the when-rule
      // name and its mode flag.
      final ClipboardProperty pyRequiredNew = pyModesValue
          .getProperty(PY_REQUIRED_NEW);

      // handle pyRequiredWhen, pyRequiredNew
      handleWhen(pyRequiredWhen, pyRequiredNew);

      // get the references to pyDisabledWhen and pyDisabledNew fields
      final ClipboardProperty pyDisabledWhen = pyModesValue
          .getProperty(PY_DISABLED_WHEN);
      final ClipboardProperty pyDisabledNew = pyModesValue
          .getProperty(PY_DISABLED_NEW);

      // handle pyDisabledWhen, pyDisabledNew
      handleWhen(pyDisabledWhen, pyDisabledNew);
    }

  }

  protected void handleWhen(final ClipboardProperty when,
      final ClipboardProperty newWhen) {
    // The rule is packaged only when the flag equals truewhn ignoring case, for example TrueWhn;
    // the name held in the when property is then packaged under this packager's className, not
    // pxObjClass.
    if (TRUEWHN.equalsIgnoreCase(newWhen.getStringValue())) {
      getPackageRuntime()
          .packageWhenRule(when.getStringValue(), className);
    }
  }
}
