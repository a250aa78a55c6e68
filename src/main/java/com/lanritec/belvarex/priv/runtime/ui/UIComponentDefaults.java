/*
 * Builds a fixed table of default property values for UI component types once, when the class
 * loads, and answers questions against it. The table is a Gson JsonObject keyed by component name,
 * and each value is a JsonObject of defaults. getDefaults hands out one component's defaults.
 * isDefaultExist tests whether a property value equals the stored default; a seudoName can
 * redirect the lookup into a nested object, and a fixed set of names turns the comparison off.
 * getDefaultJsSource serializes the whole table as one JavaScript assignment. After filling the
 * table, the static block hashes that script plus the constants' source string with SHA-1 and
 * appends the hex digest to the defaults file name, so the name changes whenever the serialized
 * content changes.
 */
package com.lanritec.belvarex.priv.runtime.ui;

import static com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static state and is never instantiated here. The JVM runs the field initializers and
 * the static block before the first static call, so every public method sees a complete table and
 * a final file name.
 */
public class UIComponentDefaults
{
    /**
     * Declaring a field named VERSION hides the statically imported UIComponentConstants.VERSION
     * inside this class, which is why getSectionDefaults has to qualify that constant.
     */
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id$");

    /**
     * Maps a component name to its defaults object. Gson's JsonObject keeps insertion order, so
     * the serialized table, and with it the digest, follows the order of the add calls in the
     * static block.
     */
    private static JsonObject masterList = new JsonObject();
    /**
     * Starts as the base name. The static block appends the 40-character hex digest, or nothing if
     * hashing fails, and the value is never reassigned afterwards.
     */
    private static String fileName = "templates_default_constant_values";
    /**
     * Maps a component name to a map from seudoName to the key of a nested defaults object. Only
     * DynamicLayoutCell has an entry: pgCells leads to pyCell.
     */
    private static Map<String, Map<String, String>> seudoMap = new HashMap<String, Map<String, String>>();
    /**
     * seudoNames listed here make isDefaultExist return false for every component and property, so
     * values under these names are never treated as defaults.
     */
    private static Set<String> ignoreComparisionSet = new HashSet<String>();

    static
    {
        seudoMap.put("DynamicLayoutCell", getDynamicLayoutCellSeudo());
        ignoreComparisionSet.add("modePage");
        ignoreComparisionSet.add("cellPage");
        ignoreComparisionSet.add("modePage1");
        ignoreComparisionSet.add("modePage2");
        // The order of these calls fixes the key order in getDefaultJsSource and therefore the
        // SHA-1 digest. Reordering, adding or removing an entry changes the file name even when no
        // value changes.
        masterList.add("Harness", getHarnessDefaults());
        masterList.add("pxHarnessContainer", getHarnessContainerDefaults());
        masterList.add("Form", getFormDefaults());
        masterList.add("pxSection", getSectionDefaults());
        masterList.add("pxLayoutContainer", getLayoutContainerDefaults());
        masterList.add("pxLayoutHeader", getLayoutHeaderDefaults());
        masterList.add("DynamicLayout", getDynamicLayoutDefaults());
        masterList.add("LayoutGroup", getLayoutGroupDefaults());
        masterList.add("DynamicLayoutGroup", getDynamicLayoutGroupDefaults());
        masterList.add("DynamicLayoutCell", getDynamicLayoutCellDefaults());
        masterList.add("RepeatingDynamicLayout", getRepeatingDynamicLayoutDefaults());
        masterList.add("pxTextInput", getTextInputDefaults());
        masterList.add("pxDisplayText", getDisplayTextDefaults());
        masterList.add("pxAutoComplete", getAutoCompleteDefaults());
        masterList.add("pxMenu", getMenuDefaults());
        masterList.add("pxTextArea", getTextAreaDefaults());
        masterList.add("pxIcon", getIconDefaults());
        masterList.add("pxButton", getButtonDefaults());
        masterList.add("pxDateTime", getDateTimeDefaults());
        masterList.add("pxDropdown", getDropdownDefaults());
        masterList.add("pxLink", getLinkDefaults());
        masterList.add("pxRadioButtons", getRadioButtonsDefaults());
        masterList.add("pxGrid", getGridDefaults());
        // The second call builds a new, equal object, so pxGrid and pxTreeGrid never share a
        // JsonObject, and a change made through getDefaults to one does not show in the other.
        masterList.add("pxTreeGrid", getGridDefaults());
        masterList.add("pxGridDataCell", getGridDataCellDefaults());
        masterList.add("pxGridHeaderCell", getGridHeaderCellDefaults());
        masterList.add("pxCheckbox", getCheckboxDefaults());
        masterList.add("pxHidden", getHiddenDefaults());
        masterList.add("pxVideo", getVideoDefaults());

        // This must run after every masterList.add above, because getDefaultJsSource serializes
        // masterList as it stands at this moment; hashing earlier would cover a partial table.
        StringBuilder defaultScript;
        String hashValue = "";
        try
        {
            defaultScript = new StringBuilder(getDefaultJsSource());
            // The digest covers the constants' source string as well as the defaults script, so a
            // change in either one gives a new file name.
            defaultScript.append(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.getSourceString());
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // SHA-1 always produces 20 bytes, and encoding the text as UTF-8 makes the bytes, and
            // so the digest, independent of the platform's default charset.
            byte[] hashedBytes = digest.digest(defaultScript.toString().getBytes("UTF-8"));
            StringBuffer stringBuffer = new StringBuffer();
            // two lowercase hex digits per byte
            for (int i = 0; i < hashedBytes.length; i++)
            {
                // Adding 0x100 puts each unsigned byte in the range 256 to 511, which always
                // prints as three hex digits; dropping the first keeps exactly two with any
                // leading zero. Example: byte 0x0a gives 10 + 256 = 266, which prints as "10a" and
                // becomes "0a". Twenty bytes give 40 characters.
                stringBuffer.append(Integer.toString((hashedBytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            // hashValue is assigned only after the loop finishes, so it holds either the full
            // digest or the empty string, never part of one.
            hashValue = stringBuffer.toString();
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            // without a hash the file name stays the base name
        }
        // Gives the base name followed by 40 lowercase hex digits, or the base name alone if the
        // catch block ran.
        fileName = fileName + hashValue;
    }

    /**
     * Builds the single seudo mapping for DynamicLayoutCell, whose defaults sit one level down
     * under the cell key rather than at the top.
     */
    private static Map<String, String> getDynamicLayoutCellSeudo()
    {
        Map<String, String> seudos = new HashMap<String, String>();
        seudos.put("pgCells", "pyCell");
        return seudos;
    }

    /**
     * Returns true only when the component is known, seudoName is not in ignoreComparisionSet, and
     * the stored default for propertyName has the same string form as propertyValue. Example:
     * ("pxGridDataCell", "pyDataType", "Text", null) finds the component, null is not in the set,
     * no seudo mapping applies, and the default "Text" equals the value, so the result is true.
     * With the value "Number", or with an unknown component, the result is false.
     */
    public static boolean isDefaultExist(String componentName, String propertyName, String propertyValue, String seudoName)
    {
        // Every value added to masterList is a JsonObject, so the cast holds for known names. An
        // unknown name gives null, which skips straight to the false result.
        JsonObject component = (JsonObject) masterList.get(componentName);
        // A null seudoName passes this test, because HashSet.contains(null) returns false when no
        // null was added.
        if (component != null && !ignoreComparisionSet.contains(seudoName))
        {
            String orgName = getOrgNameFromSeudo(componentName, seudoName);
            // The lookup moves into the nested object only when a mapping exists and the component
            // actually has a member under that key. Otherwise the property is looked up at the top
            // level of the component.
            if (orgName != null && component.get(orgName) != null)
            {
                component = (JsonObject) component.get(orgName);
            }
            // Comparison is by string form: a default stored as JSON boolean false matches the
            // value "false", and a default of "" matches only an empty string. propertyValue must
            // not be null whenever a default exists for propertyName, because equals is called on
            // it.
            JsonElement defaultPropEle = component.get(propertyName);
            if (defaultPropEle != null && propertyValue.equals(defaultPropEle.getAsString()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null in three cases: seudoName is null, the component has no seudo map, or the map
     * has no entry for seudoName. Example: ("DynamicLayoutCell", "pgCells") gives "pyCell", and
     * ("pxButton", "pgCells") gives null.
     */
    private static String getOrgNameFromSeudo(String componentName, String seudoName)
    {
        if (seudoName != null)
        {
            Map<String, String> seudo = seudoMap.get(componentName);
            if (seudo != null)
            {
                return seudo.get(seudoName);
            }
        }
        return null;
    }

    /**
     * getAsJsonObject returns the stored object itself, not a copy. Any change a caller makes
     * shows up in later lookups and in getDefaultJsSource, while fileName keeps the digest
     * computed at class load. The result is null for unknown names and for members holding JSON
     * null.
     */
    public static JsonObject getDefaults(String componentName)
    {
        JsonElement defaults = masterList.get(componentName);
        if (defaults != null && !defaults.isJsonNull())
        {
            return defaults.getAsJsonObject();
        }
        return null;
    }

    /**
     * Produces one JavaScript statement that assigns the whole serialized table to a global
     * property. The static block hashes this exact string, so the file name matches this output as
     * long as the table is not modified.
     */
    public static String getDefaultJsSource()
    {
        StringBuilder jsString = new StringBuilder();
        // Gson's toString writes compact JSON with keys in insertion order, so the same table
        // always yields the same text.
        jsString.append("pega.ui.TEMPLATE_DEFAULTS =").append(masterList.toString()).append(";");
        return jsString.toString();
    }

    /**
     * Returns the name fixed by the static block: the base name followed by the digest, or the
     * base name alone if hashing failed.
     */
    public static String getDefaultsFileName()
    {
        return fileName;
    }

    /**
     * Form defaults are flat, with no nested objects. PXREADONLY is the string "-1" here but
     * "false" for pxSection. The geolocation flag is added as a Boolean, so it serializes as a
     * JSON boolean rather than a string, yet it still matches "false" in isDefaultExist.
     */
    private static JsonObject getFormDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PXREADONLY.getNormalizedName(), "-1");
        jsonObject.addProperty(PYCUSTOMERRORSECTION.getNormalizedName(), "");
        jsonObject.addProperty(PYFORMPOST.getNormalizedName(), "$PpyWorkPage$ppyFormPost");
        jsonObject.addProperty(PYISGEOLOCTRACKINGENABLED.getNormalizedName(), Boolean.valueOf(false));
        jsonObject.addProperty(PYCOMPONENTDATA.getNormalizedName(), "$PpyWorkPage$ppySpecialtyComponentData");
        jsonObject.addProperty(FOLDERKEY.getNormalizedName(), "");
        jsonObject.addProperty(INPUTENABLED.getNormalizedName(), "false");
        return jsonObject;
    }

    /**
     * Flat harness defaults holding three string values, with no modes array and no nested
     * objects.
     */
    private static JsonObject getHarnessDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PYHTMLVERSION.getNormalizedName(), "1");
        jsonObject.addProperty(PZPRIMARYPAGE.getNormalizedName(), "pyWorkPage");
        jsonObject.addProperty(PYCLASSNAME.getNormalizedName(), "Work-");
        return jsonObject;
    }

    /**
     * The client-when flag is a JSON boolean; every other entry here is a string, including the
     * empty visible-when condition.
     */
    private static JsonObject getHarnessContainerDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PYCONTAINERTYPE.getNormalizedName(), "NOMARKUP");
        jsonObject.addProperty(PYISCLIENTWHEN.getNormalizedName(), Boolean.valueOf(false));
        jsonObject.addProperty(PYISVISIBILITYOPTION.getNormalizedName(), "ALWAYS");
        jsonObject.addProperty(PYCONTAINERVISIBLEWHEN.getNormalizedName(), "");
        jsonObject.addProperty(PYCONTAINERSTYLE.getNormalizedName(), "containerBody");
        return jsonObject;
    }

    /**
     * Flat section defaults. PXREADONLY is the string "false" here, not "-1" as for Form.
     */
    private static JsonObject getSectionDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        // The qualification is needed because the class field VERSION hides the statically
        // imported constant of the same name.
        jsonObject.addProperty(UIComponentConstants.VERSION.getNormalizedName(), "1");
        jsonObject.addProperty(OBJCLASS.getNormalizedName(), "Rule-HTML-Section");
        jsonObject.addProperty(PXREADONLY.getNormalizedName(), "false");
        jsonObject.addProperty(BASEREF.getNormalizedName(), "");
        jsonObject.addProperty(EXPANDRL.getNormalizedName(), "");
        return jsonObject;
    }

    private static JsonObject getLayoutContainerDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PYPROCESSCHILDREN.getNormalizedName(), "false");
        jsonObject.addProperty(PYISSECTIONINCLUDE.getNormalizedName(), "false");
        // The value is a markup attribute with embedded quotes and a JSON-like payload. It is
        // stored and compared verbatim, so isDefaultExist matches it only character for character.
        jsonObject.addProperty(PYINSPECTORLAYOUTDATA.getNormalizedName(), "data-ui-meta=\"{'type':'Layout','subType':'DYNAMICLAYOUT','pgRef':'.pySections(1)'}\"");
        jsonObject.addProperty(PYDLCHILD.getNormalizedName(), "false");
        jsonObject.addProperty(PYLGCHILD.getNormalizedName(), "false");

        return jsonObject;
    }

    private static JsonObject getLayoutHeaderDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PYHEADERTYPE.getNormalizedName(), "BAR");
        jsonObject.addProperty(PYHEADINGLEVEL.getNormalizedName(), "h2");
        jsonObject.addProperty(PYTITLETYPE.getNormalizedName(), "Text");
        jsonObject.addProperty(PYPROCESSCHILDREN.getNormalizedName(), "false");
        jsonObject.addProperty(PYISLOCALIZED.getNormalizedName(), "true");
        jsonObject.addProperty(PYEXPANDED.getNormalizedName(), Boolean.valueOf(true));
        jsonObject.addProperty(PYLAYOUTHEADERACCESSKEY.getNormalizedName(), "");
        return jsonObject;
    }

    /**
     * Builds a nested shape: the top-level object holds a section object, which holds a body array
     * of one object, which holds a cells array of one object.
     */
    private static JsonObject getRepeatingDynamicLayoutDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PYPROCESSCHILDREN.getNormalizedName(), "false");
        jsonObject.addProperty(PYRDLPAGESIZE.getNormalizedName(), "10");
        jsonObject.addProperty(PYDETAILSPAGE.getNormalizedName(), "PackagedPage1709121363");
        JsonObject pySection = new JsonObject();
        // The custom class string keeps its runs of spaces and its trailing space; since
        // comparison is exact, a value with normalized spacing would not count as the default.
        pySection.addProperty(PYCUSTOMCLASS.getNormalizedName(), "content    flex  layout-content-default content-default ");
        JsonArray pySectionBodyArr = new JsonArray();
        JsonObject pySectionBody = new JsonObject();
        pySectionBody.addProperty(PYSOURCETYPE.getNormalizedName(), "Property");
        pySectionBody.addProperty(PYISRDLWOBOUND.getNormalizedName(), "false");
        JsonArray pyCells = new JsonArray();
        // The cells array holds one empty object, so its length is 1 even though that cell carries
        // no defaults.
        pyCells.add(new JsonObject());
        pySectionBody.add(PYCELLS.getNormalizedName(), pyCells);
        pySectionBodyArr.add(pySectionBody);
        pySection.add(PYSECTIONBODY.getNormalizedName(), pySectionBodyArr);
        jsonObject.add(PYSECTION.getNormalizedName(), pySection);
        return jsonObject;
    }

    /**
     * Flat dynamic layout defaults. PYREFRESHWHENACTIVE and PYFORMAT are "false" and "default"
     * here, but empty strings in the cell defaults.
     */
    private static JsonObject getDynamicLayoutDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PXACTIONSTRING.getNormalizedName(), "");
        jsonObject.addProperty(PYREFRESHWHENACTIVE.getNormalizedName(), "false");
        jsonObject.addProperty(PYCUSTOMCLASS.getNormalizedName(), "");
        jsonObject.addProperty(PYFLEX.getNormalizedName(), "true");
        jsonObject.addProperty(PYFORMAT.getNormalizedName(), "default");
        jsonObject.addProperty(PYISPARENTDL.getNormalizedName(), "false");
        jsonObject.addProperty(PYISPARENTLG.getNormalizedName(), "false");
        jsonObject.addProperty(PYSELFCLEAR.getNormalizedName(), "true");
        return jsonObject;

    }

    /**
     * Carries the same keys as getLayoutGroupDefaults but differs in three values: the inspector
     * data is empty, the item heading level is h2 instead of h3, and the repeat flag is "true"
     * instead of "false".
     */
    private static JsonObject getDynamicLayoutGroupDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PYINSPECTORDATA.getNormalizedName(), "");
        jsonObject.addProperty(PYISPARENTLG.getNormalizedName(), "false");
        jsonObject.addProperty(PYLAYOUTGROUPFORMAT.getNormalizedName(), "default");
        jsonObject.addProperty(PYISSTRETCHENABLED.getNormalizedName(), "false");
        jsonObject.addProperty(PYNUMALWAYSVISIBLELAYOUT.getNormalizedName(), "2");
        jsonObject.addProperty(PYCUSTOMCSS.getNormalizedName(), "");
        jsonObject.addProperty(PYLGCLASS.getNormalizedName(), "content-layout-group count-1");
        // The option keys value is a JSON document stored as a plain string, so it serializes
        // escaped inside the table rather than as a nested object.
        jsonObject.addProperty(PYLGOPTKEYS.getNormalizedName(), "{\"swipe\":\"false\"}");
        jsonObject.addProperty(PYLAYOUTGROUPITEMSHEADINGLEVEL.getNormalizedName(), "h2");
        jsonObject.addProperty(PYISREPEATLAYOUTGROUP.getNormalizedName(), "true");
        jsonObject.addProperty(PYINDEXACTIVELAYOUT.getNormalizedName(), "1");
        jsonObject.addProperty(PYMENUCONFIGUSINGPAGE.getNormalizedName(), "pyDisplayHarness");
        return jsonObject;

    }

    private static JsonObject getLayoutGroupDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        // The inspector data is a markup attribute string compared verbatim, as in
        // getLayoutContainerDefaults, but with a different subType.
        jsonObject.addProperty(PYINSPECTORDATA.getNormalizedName(), "data-ui-meta=\"{'type':'Layout','subType':'DYNAMICLAYOUTGROUP','pgRef':'.pySections(1)'}\"");
        jsonObject.addProperty(PYISPARENTLG.getNormalizedName(), "false");
        jsonObject.addProperty(PYLAYOUTGROUPFORMAT.getNormalizedName(), "default");
        jsonObject.addProperty(PYISSTRETCHENABLED.getNormalizedName(), "false");
        jsonObject.addProperty(PYNUMALWAYSVISIBLELAYOUT.getNormalizedName(), "2");
        jsonObject.addProperty(PYCUSTOMCSS.getNormalizedName(), "");
        jsonObject.addProperty(PYLGCLASS.getNormalizedName(), "content-layout-group count-1");
        jsonObject.addProperty(PYLGOPTKEYS.getNormalizedName(), "{\"swipe\":\"false\"}");
        jsonObject.addProperty(PYLAYOUTGROUPITEMSHEADINGLEVEL.getNormalizedName(), "h3");
        jsonObject.addProperty(PYISREPEATLAYOUTGROUP.getNormalizedName(), "false");
        jsonObject.addProperty(PYINDEXACTIVELAYOUT.getNormalizedName(), "1");
        jsonObject.addProperty(PYMENUCONFIGUSINGPAGE.getNormalizedName(), "pyDisplayHarness");
        return jsonObject;

    }

    /**
     * All cell defaults sit inside one object stored under PYCELL, and that is the only top-level
     * member. A property lookup therefore needs a seudoName that seudoMap sends to this key;
     * without one, the lookup at the top level finds no cell property.
     */
    private static JsonObject getDynamicLayoutCellDefaults()
    {
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty(PYTYPE.getNormalizedName(), "field");
        cellObject.addProperty(PYRESERVESPACE.getNormalizedName(), "false");
        cellObject.addProperty(PYLABELRESERVESPACE.getNormalizedName(), "false");
        cellObject.addProperty(PYPARTIALCLASS.getNormalizedName(), "");
        cellObject.addProperty(PYAUTOMATIONID.getNormalizedName(), "");
        cellObject.addProperty(PYFORSTRLABEL.getNormalizedName(), "pyTemplateInputBox");
        cellObject.addProperty(PYISLAYOUTGROUP.getNormalizedName(), "false");
        cellObject.addProperty(PYFLEX.getNormalizedName(), "true");
        cellObject.addProperty(PYLGCELLINDEX.getNormalizedName(), "1");
        cellObject.addProperty(BPARAM.getNormalizedName(), "false");
        cellObject.addProperty(PYISCELLREADONLY.getNormalizedName(), "false");
        cellObject.addProperty(PYLGINSPECTORDATA.getNormalizedName(), "");
        cellObject.addProperty(PYLABELVALUE.getNormalizedName(), "");
        cellObject.addProperty(ISLABELLITERAL.getNormalizedName(), "true");
        cellObject.addProperty(BLOCAL.getNormalizedName(), "true");
        cellObject.addProperty(PYUSELABELDESC.getNormalizedName(), "false");
        cellObject.addProperty(PYREFRESHWHENACTIVE.getNormalizedName(), "");
        cellObject.addProperty(PYFORMAT.getNormalizedName(), "");
        cellObject.addProperty(PYBASELABELCLASSREAD.getNormalizedName(), "dataLabelForRead");
        cellObject.addProperty(PYBASELABELCLASSWRITE.getNormalizedName(), "dataLabelForWrite");
        cellObject.addProperty(PYBASECLASSREAD.getNormalizedName(), "dataValueRead");
        cellObject.addProperty(PYBASECLASSWRITE.getNormalizedName(), "dataValueWrite");
        cellObject.addProperty(PYISLABELJSP.getNormalizedName(), "false");
        cellObject.addProperty(PYLGCUSTOMCLASS.getNormalizedName(), "");
        JsonObject jsonObject = new JsonObject();
        jsonObject.add(PYCELL.getNormalizedName(), cellObject);
        return jsonObject;
    }

    /**
     * The cell holds value paths and a modes array of two objects. The second object receives the
     * fields written by all three format helpers, on top of its own format type and content.
     */
    private static JsonObject getDisplayTextDefaults()
    {
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty("pyValue", ".pyTemplateDisplayText");
        cellObject.addProperty("pyValueRO", ".pyTemplateDisplayText");

        JsonObject pyModes1 = new JsonObject();
        pyModes1.addProperty(PYSTYLENAMEOTHER.getNormalizedName(), "");
        pyModes1.addProperty("pyValue", ".pyFieldValue");
        pyModes1.addProperty("pyPrompt", ".pyLabel");
        JsonObject pyModes2 = new JsonObject();
        pyModes2.addProperty("pyFormatType", "none");
        pyModes2.addProperty("pyContent", "localizevalue");
        // The helpers write into pyModes2 in place and return nothing, so pyModes2 must exist
        // before these calls and must be added to the array afterwards, as it is below.
        getCommonReadonlyFormatDefaults(pyModes2);
        getTextReadonlyFormatDefaults(pyModes2);
        getNumberReadonlyFormatDefaults(pyModes2);
        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        modes.add(pyModes2);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("pyCell", cellObject);
        return jsonObject;
    }

    /**
     * Same two-mode layout as display text, but the first mode carries the input settings. The
     * cell also has an ID next to its value paths.
     */
    private static JsonObject getTextInputDefaults()
    {
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty("pyValue", ".pyTemplateInputBox");
        cellObject.addProperty("pyID", "pyTemplateInputBox");
        cellObject.addProperty("pyValueRO", ".pyTemplateInputBox");

        JsonObject pyModes1 = new JsonObject();
        pyModes1.addProperty(PYSTYLENAMEOTHER.getNormalizedName(), "");
        pyModes1.addProperty(PYERRORMESSAGEHTML.getNormalizedName(), "");
        pyModes1.addProperty("pyMin", "");
        pyModes1.addProperty("pyMax", "");
        pyModes1.addProperty("type", "text");
        pyModes1.addProperty("pattern", "");
        pyModes1.addProperty(PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "");
        // The value is a markup attribute fragment with a leading space and single quotes. It is
        // kept as text and compared exactly.
        pyModes1.addProperty("inputClass", " class= 'leftJustifyStyle'");
        pyModes1.addProperty("pyWidth", "");
        pyModes1.addProperty("pyActionString", "");
        pyModes1.addProperty("disabled", "");
        JsonObject pyModes2 = new JsonObject();
        pyModes2.addProperty("pyFormatType", "none");
        pyModes2.addProperty("pyContent", "localizevalue");
        getCommonReadonlyFormatDefaults(pyModes2);
        getTextReadonlyFormatDefaults(pyModes2);
        getNumberReadonlyFormatDefaults(pyModes2);
        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        modes.add(pyModes2);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("pyCell", cellObject);
        return jsonObject;

    }

    /**
     * The first mode sets width and height units and counts, counter and scrollbar flags, and the
     * expand/collapse labels. The second mode gets the common and text helpers but not the number
     * helper.
     */
    private static JsonObject getTextAreaDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty("pyValue", ".pyTemplateTextArea");
        cellObject.addProperty("pyID", "pyTemplateTextArea");
        cellObject.addProperty("pyValueRO", ".pyTemplateTextArea");
        JsonObject pyModes1 = new JsonObject();
        pyModes1.addProperty("pyMax", "0");
        pyModes1.addProperty("pyCollapsable", "");
        pyModes1.addProperty("pySpecifyWidth", "auto");
        pyModes1.addProperty("pyWidth", "75");
        pyModes1.addProperty("pySpecifyHeight", "auto");
        pyModes1.addProperty("pyTAHeightUnits", "rows");
        pyModes1.addProperty("pyHeight", "5");
        pyModes1.addProperty("pyMinHeight", "5");
        pyModes1.addProperty("pyDisplayCharCounter", "false");
        pyModes1.addProperty("pyScrollbar", "true");
        pyModes1.addProperty(PYSTYLENAMEOTHER.getNormalizedName(), "");
        pyModes1.addProperty(PYERRORMESSAGEHTML.getNormalizedName(), "");
        pyModes1.addProperty("pyCollapseStr", "Enter to Collapse");
        pyModes1.addProperty("pyRemCharStr", "Remaining:  characters");
        pyModes1.addProperty(PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "");
        pyModes1.addProperty("pyActionString", "");
        pyModes1.addProperty("disabled", "");
        pyModes1.addProperty("pyWidthUnits", "columns");
        pyModes1.addProperty("pyExpandStr", "Enter to Expand");
        // The same key was already set above; Gson's add replaces the existing value, so the
        // stored default is this placeholder form.
        pyModes1.addProperty("pyRemCharStr", "Remaining: {1} characters");
        JsonObject pyModes2 = new JsonObject();
        pyModes2.addProperty("pyFormatType", "none");
        pyModes2.addProperty("pyContent", "associated");
        getCommonReadonlyFormatDefaults(pyModes2);
        getTextReadonlyFormatDefaults(pyModes2);
        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        modes.add(pyModes2);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        jsonObject.add("pyCell", cellObject);
        return jsonObject;
    }

    /**
     * The second mode uses a datetime format type and adds its own date format fields after the
     * common helper, with neither the text nor the number helper.
     */
    private static JsonObject getDateTimeDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty(PYAUTOMATIONID.getNormalizedName(), " ");
        cellObject.addProperty("pyValue", ".pyTemplateCalendar");
        cellObject.addProperty("pyID", "pyTemplateCalendar");
        cellObject.addProperty("pyValueRO", ".pyTemplateCalendar");
        JsonObject pyModes1 = new JsonObject();
        pyModes1.addProperty("pyDateTime", "dateTime");
        pyModes1.addProperty("pyFutureNumber", "10");
        pyModes1.addProperty("pyPastNumber", "10");
        pyModes1.addProperty("pyWidth", "");
        pyModes1.addProperty("pySpanWidth", "width:inherit;");
        pyModes1.addProperty(PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "");
        pyModes1.addProperty(PYERRORMESSAGEHTML.getNormalizedName(), "");
        pyModes1.addProperty("pyActionString", "");
        pyModes1.addProperty("useAccessibleDate", "false");
        pyModes1.addProperty("pyDisplayMode", "calendar");
        pyModes1.addProperty("pyIgnoreLocaleSettings", "false");
        pyModes1.addProperty("pyIsMobile", "false");
        pyModes1.addProperty("pyAddNativeSupport", "true");
        pyModes1.addProperty("pyAllowTextEntry", "true");
        pyModes1.addProperty("pySetAMDefault", "false");
        pyModes1.addProperty("pyDisplayLongFormat", "false");
        pyModes1.addProperty("disabled", "");
        pyModes1.addProperty("hasChangeEvent", "false");
        pyModes1.addProperty("pyLabelFor", "DateTime");
        // PYCLIENTVALIDATIONATTRIBUTES was set to "" a few lines earlier; this later call replaces
        // it, so the stored default is the date-time validation attribute.
        pyModes1.addProperty(PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), " validationType='date time'");
        pyModes1.addProperty("confirmationButtonLabel", "Select");
        pyModes1.addProperty("pyCalendarNavigation", "true");
        pyModes1.addProperty("pyAllowMinuteInterval", "false");

        JsonObject pyModes2 = new JsonObject();
        pyModes2.addProperty("pyFormatType", "datetime");
        pyModes2.addProperty("pyContent", "associated");
        // The common helper runs before the date fields, so any key the two share would end up
        // with the later date value.
        getCommonReadonlyFormatDefaults(pyModes2);
        pyModes2.addProperty("pyDateTimeFormat", "DateTime-Short");
        pyModes2.addProperty("pyDateFormat", "Date-Short");
        pyModes2.addProperty("pyDateTimeHourFormat", "false");
        pyModes2.addProperty("pyCustDateTime", "dd/MM/yyyy HH:mm");

        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        modes.add(pyModes2);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        jsonObject.add("pyCell", cellObject);
        return jsonObject;

        
    }

    /**
     * The automation ID default is a single space, not an empty string, so only a one-space value
     * matches it. The same holds for dropdown, radio buttons, date time, button and link.
     */
    private static JsonObject getCheckboxDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty(PYAUTOMATIONID.getNormalizedName(), " ");
        cellObject.addProperty("pyValue", ".pyTemplateCheckbox");
        cellObject.addProperty("pyID", "pyTemplateCheckbox");
        cellObject.addProperty("pyValueRO", ".pyTemplateCheckbox");
        JsonObject pyModes1 = new JsonObject();
        pyModes1.addProperty("pyWrap", "false");
        pyModes1.addProperty("pyCheckboxCaptionPosition", "right");
        // The style value is a class attribute fragment, kept verbatim with its quotes and inner
        // space.
        pyModes1.addProperty(PYSTYLENAMEOTHER.getNormalizedName(), "class= ' cb_standard'");
        pyModes1.addProperty(PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), " validationType='true-false'");
        pyModes1.addProperty(PYERRORMESSAGEHTML.getNormalizedName(), "");

        JsonObject pyModes2 = new JsonObject();
        pyModes2.addProperty("pyFormatType", "truefalse");
        pyModes2.addProperty("pyContent", "associated");
        getCommonReadonlyFormatDefaults(pyModes2);
        // The read-only mode shows the value as text with True/False labels, after the common
        // helper has added its single entry.
        pyModes2.addProperty("pyShowValueAs", "text");
        pyModes2.addProperty("pyTrueLabel", "True");
        pyModes2.addProperty("pyFalseLabel", "False");

        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        modes.add(pyModes2);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        jsonObject.add("pyCell", cellObject);
        return jsonObject;
    }

    /**
     * The first mode nests a list data source object, so the modes array holds both plain values
     * and a nested object.
     */
    private static JsonObject getAutoCompleteDefaults()
    {
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty("pyValue", ".pyTemplateAutoComplete");
        cellObject.addProperty("pyValueRO", ".pyTemplateAutoComplete");
        JsonObject pyModes1 = new JsonObject();
        pyModes1.addProperty(PYERRORMESSAGEHTML.getNormalizedName(), "");
        pyModes1.addProperty(PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "");
        pyModes1.addProperty(PYSTYLENAMEOTHER.getNormalizedName(), "");
        pyModes1.addProperty("pyDisplayFullScreen", "true");
        pyModes1.addProperty("pyHighlightMatch", "true");
        pyModes1.addProperty("pyMatchString", "false");
        pyModes1.addProperty("pyAllowFreeFormInput", "true");
        pyModes1.addProperty("pySpecifySize", "auto");
        pyModes1.addProperty("pyActionString", "");
        pyModes1.addProperty("pyID", "pyTemplateAutoComplete");
        pyModes1.addProperty("pyDisplayAsComboBox", "false");
        pyModes1.addProperty("pyLightWeightAutoComplete", "false");
        JsonObject pyListDataSource = new JsonObject();
        pyListDataSource.addProperty("pyListSource", "associated");
        pyModes1.add("pyListDataSource", pyListDataSource);
        JsonObject pyModes2 = new JsonObject();
        pyModes2.addProperty("pyFormatType", "text");
        pyModes2.addProperty("pyContent", "associated");
        getCommonReadonlyFormatDefaults(pyModes2);
        getTextReadonlyFormatDefaults(pyModes2);
        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        modes.add(pyModes2);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("pyCell", cellObject);
        return jsonObject;
    }

    /**
     * Radio buttons put a value path at the cell level and a separate value path inside the first
     * mode. The two sit in different objects, so both are kept.
     */
    private static JsonObject getRadioButtonsDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty(PYAUTOMATIONID.getNormalizedName(), " ");
        cellObject.addProperty("pyWrap", "false");
        cellObject.addProperty("pyValue", ".pyTemplateRadioButton");
        cellObject.addProperty("pyLabelFor", "Radio Buttons");
        cellObject.addProperty("pzPrimaryPage", "pyWorkPage");
        cellObject.addProperty("pyValueRO", ".pyTemplateRadioButton");
        JsonObject pyModes1 = new JsonObject();
        pyModes1.addProperty("pyActionString", "");
        pyModes1.addProperty(PYERRORMESSAGEHTML.getNormalizedName(), "");
        pyModes1.addProperty(PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "");
        pyModes1.addProperty("pyHasNoSelection", "false");
        pyModes1.addProperty("disabled", "");
        pyModes1.addProperty("pyFormatRG", "");
        pyModes1.addProperty("pyFormatTextRG", "rb_ rb_standard radioLabel");
        pyModes1.addProperty("pyOrientation", "vertical");
        pyModes1.addProperty("pyWrapBefore", "");
        pyModes1.addProperty("pyValue", ".pyFieldValue");
        pyModes1.addProperty("pyPrompt", ".pyLabel");
        pyModes1.addProperty("pyID", "pyTemplateRadioButton");
        JsonObject pyListDataSource = new JsonObject();
        pyListDataSource.addProperty("pyListSource", "associated");
        pyModes1.add("pyListDataSource", pyListDataSource);
        JsonObject pyModes2 = new JsonObject();
        pyModes2.addProperty("pyFormatType", "text");
        pyModes2.addProperty("pyContent", "caption");
        getCommonReadonlyFormatDefaults(pyModes2);
        getTextReadonlyFormatDefaults(pyModes2);
        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        modes.add(pyModes2);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        jsonObject.add("pyCell", cellObject);
        return jsonObject;
    }

    /**
     * The second mode gets only the common helper, so it carries no text or number format fields.
     */
    private static JsonObject getDropdownDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty(PYAUTOMATIONID.getNormalizedName(), " ");
        cellObject.addProperty("pyValue", ".pyTemplateSelect");
        cellObject.addProperty("pyValueRO", ".pyTemplateSelect");
        JsonObject pyModes1 = new JsonObject();
        pyModes1.addProperty("pyHasNoSelection", "false");
        pyModes1.addProperty(PYERRORMESSAGEHTML.getNormalizedName(), "");
        pyModes1.addProperty(PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "");
        pyModes1.addProperty("pyControlLoadMode", "auto");
        pyModes1.addProperty("pyValue", ".pyFieldValue");
        pyModes1.addProperty("pyPrompt", ".pyLabel");
        pyModes1.addProperty("pySpecifySize", "auto");
        pyModes1.addProperty(PYSTYLENAMEOTHER.getNormalizedName(), "");
        pyModes1.addProperty("pyActionString", "");
        pyModes1.addProperty("pyID", "pyTemplateSelect");
        JsonObject pyModes2 = new JsonObject();
        pyModes2.addProperty("pyFormatType", "none");
        pyModes2.addProperty("pyContent", "caption");
        getCommonReadonlyFormatDefaults(pyModes2);
        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        modes.add(pyModes2);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        jsonObject.add("pyCell", cellObject);
        return jsonObject;
    }

    /**
     * The icon has a single mode holding its settings, so the modes array has length 1, unlike the
     * two-mode controls.
     */
    private static JsonObject getIconDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty(PYAUTOMATIONID.getNormalizedName(), "");
        JsonObject pyModes1 = new JsonObject();
        pyModes1.addProperty("pyIsSprite", "false");
        pyModes1.addProperty("style", "");
        pyModes1.addProperty(PYICONSOURCE.getNormalizedName(), "standardIcon");
        pyModes1.addProperty("pyFormatTypeActionable", "none");
        pyModes1.addProperty("pyName", "");
        pyModes1.addProperty("pyActionString", "");
        pyModes1.addProperty("pyClassName", "iconBlank");
        pyModes1.addProperty("pyFormatValue", "");
        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        jsonObject.add("pyCell", cellObject);
        return jsonObject;

    }

    /**
     * The first mode is an empty object and all button defaults sit in the second, index 1. The
     * cell is stored under PYCELL rather than the literal key the other controls use.
     */
    private static JsonObject getButtonDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty(PYAUTOMATIONID.getNormalizedName(), " ");
        JsonObject pyModes1 = new JsonObject();
        JsonObject pyModes2 = new JsonObject();
        pyModes2.addProperty(PYTOOLTIP.getNormalizedName(), "");
        pyModes2.addProperty(PYSTYLENAME.getNormalizedName(), " pzhc pzbutton");
        pyModes2.addProperty(PYIMAGESOURCE.getNormalizedName(), "none");
        pyModes2.addProperty(PYACTIONIMAGEPOSITION.getNormalizedName(), "left");
        pyModes2.addProperty("pyActionString", "");
        pyModes2.addProperty(PYBEHAVIORSCOUNT.getNormalizedName(), "");
        pyModes2.addProperty(PYLABEL.getNormalizedName(), "Button");
        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        modes.add(pyModes2);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        jsonObject.add(PYCELL.getNormalizedName(), cellObject);
        return jsonObject;
    }

    /**
     * Like the button, the first mode is empty and the defaults sit at index 1. Two keys are set
     * twice in that mode, and the later call wins each time.
     */
    private static JsonObject getLinkDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty(PYAUTOMATIONID.getNormalizedName(), " ");
        JsonObject pyModes1 = new JsonObject();
        JsonObject pyModes2 = new JsonObject();
        pyModes2.addProperty(PYSTYLENAME.getNormalizedName(), "");
        pyModes2.addProperty(PYTOOLTIP.getNormalizedName(), "");
        pyModes2.addProperty(PYIMAGESOURCE.getNormalizedName(), "none");
        pyModes2.addProperty(PYACTIONIMAGEPOSITION.getNormalizedName(), "left");
        pyModes2.addProperty("pyFormatTypeActionable", "none");
        pyModes2.addProperty("pyPrompt", ".pyLabel");
        pyModes2.addProperty("pySpecifySize", "auto");
        pyModes2.addProperty("pyFormatValue", "#");
        pyModes2.addProperty("pyActionString", "");
        pyModes2.addProperty("pyLabel", "Link");
        pyModes2.addProperty(PYLINKBUTTONCAPTIONTYPE.getNormalizedName(), "text");
        pyModes2.addProperty("pyFormatTypeActionable", "none");
        // This replaces the earlier "#", so the stored default is the empty string. The repeated
        // format-type key above keeps its value "none".
        pyModes2.addProperty("pyFormatValue", "");
        pyModes2.addProperty(PYIMAGE.getNormalizedName(), "pi pi-document-plus dv-icon");
        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        modes.add(pyModes2);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        jsonObject.add("pyCell", cellObject);
        return jsonObject;
    }

    /**
     * The menu sets its flags both at the top level and inside its single mode, and the values
     * differ. NAVCACHE is "false" at the top but "true" in the mode, and the style differs too, so
     * which object a lookup reads decides the answer.
     */
    private static JsonObject getMenuDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(MENUTYPE.getNormalizedName(), "vertical");
        jsonObject.addProperty(PYSTYLENAMEOTHER.getNormalizedName(), "menu-format-standard");
        jsonObject.addProperty(ISMOBILE.getNormalizedName(), "false");
        jsonObject.addProperty(NAVDEFERLOAD.getNormalizedName(), "false");
        jsonObject.addProperty(NAVCACHE.getNormalizedName(), "false");
        JsonObject cellObject = new JsonObject();
        JsonObject pyModes1 = new JsonObject();
        pyModes1.addProperty(PYSTYLENAMEOTHER.getNormalizedName(), "menu-format-header-menu");
        pyModes1.addProperty(NAVDEFERLOAD.getNormalizedName(), "false");
        pyModes1.addProperty(NAVCACHE.getNormalizedName(), "true");
        pyModes1.addProperty(MENUTYPE.getNormalizedName(), "vertical");
        pyModes1.addProperty(ISMOBILE.getNormalizedName(), "false");
        pyModes1.addProperty("pyActionString", "");
        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        // The key is the literal "pyModes" here, where other builders use
        // PYMODES.getNormalizedName().
        cellObject.add("pyModes", modes);
        jsonObject.add("pyCell", cellObject);

        return jsonObject;

    }

    /**
     * The hidden control's cell holds only a value and an ID. Its second mode carries just content
     * and validation entries, with no format helpers.
     */
    private static JsonObject getHiddenDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        JsonObject cellObject = new JsonObject();
        cellObject.addProperty("pyValue", ".pyTemplateInputBox");
        cellObject.addProperty("pyID", "pyTemplateInputBox");
        JsonObject pyModes1 = new JsonObject();
        pyModes1.addProperty(PYERRORMESSAGEHTML.getNormalizedName(), "");
        JsonObject pyModes2 = new JsonObject();
        pyModes2.addProperty("pyContent", "associated");
        pyModes2.addProperty(PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "");
        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        modes.add(pyModes2);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        jsonObject.add("pyCell", cellObject);
        return jsonObject;
    }

    /**
     * The first mode is empty. The second gets the common helper first and then the media flags,
     * which are stored as the strings "true" and "false".
     */
    private static JsonObject getVideoDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        JsonObject cellObject = new JsonObject();
        JsonObject pyModes1 = new JsonObject();
        JsonObject pyModes2 = new JsonObject();
        getCommonReadonlyFormatDefaults(pyModes2);
        pyModes2.addProperty(PYTOOLTIP.getNormalizedName(), "");
        pyModes2.addProperty("pyMediaAutoplay", "false");
        pyModes2.addProperty("pyMediaControls", "true");
        pyModes2.addProperty("pyMediaLoop", "false");
        pyModes2.addProperty("pyMediaMuted", "true");
        pyModes2.addProperty("pyMediaPreload", "auto");
        pyModes2.addProperty("pyFormatTypeActionable", "");
        pyModes2.addProperty("pyFormatValue", "");
        pyModes2.addProperty(PYSTYLENAME.getNormalizedName(), "");
        pyModes2.addProperty("pyVideoPosterImage", "");
        JsonArray modes = new JsonArray();
        modes.add(pyModes1);
        modes.add(pyModes2);
        cellObject.add(PYMODES.getNormalizedName(), modes);
        jsonObject.add("pyCell", cellObject);
        return jsonObject;
    }

    /**
     * Adds the one entry shared by every mode that calls it: an empty style entry. It mutates its
     * argument, and a later addProperty with the same key would replace it.
     */
    private static void getCommonReadonlyFormatDefaults(JsonObject pyModesJsonObj)
    {
        pyModesJsonObj.addProperty(PYSTYLENAMEOTHER.getNormalizedName(), "");
    }

    /**
     * Adds empty prepend and append entries. Display text, text input, text area, autocomplete and
     * radio buttons call it.
     */
    private static void getTextReadonlyFormatDefaults(JsonObject pyModesJsonObj)
    {
        pyModesJsonObj.addProperty("pyAutoPrepend", "");
        pyModesJsonObj.addProperty("pyAutoAppend", "");
    }

    /**
     * Adds ten number-format entries, all strings, among them two decimal places and right
     * alignment. Only display text and text input call it.
     */
    private static void getNumberReadonlyFormatDefaults(JsonObject pyModesJsonObj)
    {
        pyModesJsonObj.addProperty("pyNumberSymbolValue", "||");
        pyModesJsonObj.addProperty("pyCurrencySymbol", "");
        pyModesJsonObj.addProperty("pyNumberFormatForLocale", ",||.||1234506789");
        pyModesJsonObj.addProperty("pyTextAlign", "Right");
        pyModesJsonObj.addProperty("pyDecimalPlaces", "2");
        pyModesJsonObj.addProperty("pyScale", "none");
        pyModesJsonObj.addProperty("pyNegativeFormat", "none");
        pyModesJsonObj.addProperty("pyRoundingMethod", "");
        pyModesJsonObj.addProperty("pySymbol", "none");
        pyModesJsonObj.addProperty("pySeparators", "true");

    }

    /**
     * Builds four nested groups (table, wrapper, row operations, pagination) and attaches them
     * after the three flat entries. Gson stores references, so each group is complete before being
     * added, and the key order is the flat entries followed by the groups in add order.
     */
    private static JsonObject getGridDefaults()
    {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(PYWIDTHOFCONTENT.getNormalizedName(), "px");
        jsonObject.addProperty(PYPROCESSCHILDREN.getNormalizedName(), "false");
        // The grid actions value is markup attribute text that embeds JSON arrays in single
        // quotes. It is one opaque string, stored and compared exactly.
        jsonObject.addProperty(PXGRIDACTIONS.getNormalizedName(), "data-keyup='[[\"doListAction\",[\":event\",\"SETFOCUS\",null,{\"offset\":-1}],,\"up\"],[\"doListAction\",[\":event\",\"SETFOCUS\",null,{\"offset\":1}],,\"down\"]]'  data-click='[[\"doListAction\",[\":event\",\"SETFOCUS\",null,{\"offset\":0}]]]'");
        JsonObject gridTableObj = new JsonObject();
        gridTableObj.addProperty(PYASCSORTICONLABEL.getNormalizedName(), "Sorted in ascending order, enter to sort in descending order");
        gridTableObj.addProperty(PYDESCSORTICONLABEL.getNormalizedName(), "Sorted in descending order, Enter to sort in ascending order");
        gridTableObj.addProperty(PYGRIDSUMMARY.getNormalizedName(), "");
        gridTableObj.addProperty(PYISDATAPAGEEMPTY.getNormalizedName(), "false");
        gridTableObj.addProperty(PYISDATAPAGEPARAMETRIZED.getNormalizedName(), "false");
        gridTableObj.addProperty(PYNODATATEXT.getNormalizedName(), "No Data Found");
        gridTableObj.addProperty(PYSORTICONLABEL.getNormalizedName(), "Enter to sort in ascending order");
        JsonObject gridWrapper = new JsonObject();
        gridWrapper.addProperty(PYRESPONSIVE.getNormalizedName(), "true");
        gridWrapper.addProperty(PZCLASS.getNormalizedName(), "default");
        gridWrapper.addProperty(PZFILTERTEXT.getNormalizedName(), "Click to filter");
        gridWrapper.addProperty(PZPROPERTYTYPE.getNormalizedName(), "DataPage");
        gridWrapper.addProperty(PZSORTTEXT.getNormalizedName(), "Select an attribute to sort by");
        gridWrapper.addProperty(PZSORTTHISLISTBY.getNormalizedName(), "Sort this list by...");
        gridWrapper.addProperty(PZUPDATEFILTERTEXT.getNormalizedName(), "Click to modify filter");
        gridWrapper.addProperty(HASROWOPERATIONS.getNormalizedName(), "false");
        gridWrapper.addProperty(ISPAGINGENABLED.getNormalizedName(), "false");
        JsonObject gridOperations = new JsonObject();
        gridOperations.addProperty(PYTEMPLATENAME.getNormalizedName(), "pyNextGenGridModalTemplate");
        JsonObject gridPagination = new JsonObject();
        gridPagination.addProperty(PXCURRENTPAGINGSLOT.getNormalizedName(), "1");
        gridPagination.addProperty(PXMORE.getNormalizedName(), "true");
        gridPagination.addProperty(PYCURRENTPAGEINDEX.getNormalizedName(), "1");
        gridPagination.addProperty(PYNAME.getNormalizedName(), "pxPaginate");
        gridPagination.addProperty(PYNEXT.getNormalizedName(), "Next");
        gridPagination.addProperty(PYNEXTPAGE.getNormalizedName(), "Next Page");
        gridPagination.addProperty(PYNEXTWINDOW.getNormalizedName(), "Next Window");
        gridPagination.addProperty(PYPAGEINDEX.getNormalizedName(), "1");
        // Pagination counters and sizes, such as a page size of 20 and 3 pages in the client
        // cache, are stored as strings, so isDefaultExist compares them as text ("20", not 20).
        gridPagination.addProperty(PYPAGESIZE.getNormalizedName(), "20");
        gridPagination.addProperty(PYPAGESINCLIENTCACHE.getNormalizedName(), "3");
        gridPagination.addProperty(PYPAGINATIONMODE.getNormalizedName(), "Numeric");
        gridPagination.addProperty(PYPREVIOUS.getNormalizedName(), "Previous");
        gridPagination.addProperty(PYPREVIOUSPAGE.getNormalizedName(), "Previous Page");
        gridPagination.addProperty(PYPREVIOUSWINDOW.getNormalizedName(), "Previous Window");
        gridPagination.addProperty(PYREQUESTEDPAGEINDEX.getNormalizedName(), "1");
        jsonObject.add(PZGRIDTABLE.getNormalizedName(), gridTableObj);
        jsonObject.add(PZGRIDWRAPPER.getNormalizedName(), gridWrapper);
        jsonObject.add(PYPAGINGSETTINGS.getNormalizedName(), gridPagination);
        jsonObject.add(PZROWOPERATIONS.getNormalizedName(), gridOperations);
        return jsonObject;

    }

    /**
     * A single flat entry; only the "Text" value of the data type counts as a default for a data
     * cell.
     */
    private static JsonObject getGridDataCellDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("pyDataType", "Text");
        return jsonObject;
    }

    /**
     * Header cells share the data type default with data cells and add importance, filtering,
     * sorting and an empty header label, all as strings.
     */
    private static JsonObject getGridHeaderCellDefaults()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("pyColumnImportance", "secondary");
        jsonObject.addProperty("pyDataType", "Text");
        jsonObject.addProperty("pyColumnFiltering", "true");
        jsonObject.addProperty("pyColumnSorting", "true");
        jsonObject.addProperty("pyHeaderLabel", "");
        return jsonObject;
    }
}
