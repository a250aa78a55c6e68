/*
 * Builds the value mappings for the attachment property rule type. Each entry is keyed by property
 * name and holds a function that receives the field container and writes onto its property page,
 * or maps between its property page and field page. The data object, its class and the page class
 * are set to fixed values. The retrieval type is mapped with AUTOMATIC as an extra argument, and
 * the category name is turned into a record ID for an attachment category. The pyDOParamList entry
 * fills five parameter pages from constants and field page values. A HashMap is used, so the
 * entries have no defined iteration order.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.complex.page;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps Workbench data section values to dm section values for the Attachment Property rule type
 */
public class MapAttachmentValuesToProperty extends MapValuesToPage
{
    private static final String VERSION = ModuleVersion.register("$Id:$");//$NON-NLS-1$

    /**
     * These are the property names set on each parameter page by the pyDOParamList mapping.
     */
    private static final String NAME = "pyName"; // $NON-NLS-1$
    private static final String VALUE = "pyValue"; // $NON-NLS-1$
    private static final String DESCRIPTION = "pyDescription"; // $NON-NLS-1$
    private static final String REQUIRED = "pyParameterRequired"; // $NON-NLS-1$

    /**
     * constructor
     */
    @Inject
    public MapAttachmentValuesToProperty()
    {

    }

    @Override
    public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap()
    {
        final Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap = new HashMap<>();
        MapValuesFunction<String, IPegaFieldContainer> dataObjectMapping = (propName, pegaField) -> {
            // The fixed data page name is written no matter what either page holds.
            mapValueToPropertyOnPage(propName, "D_AttachmentFieldInfo", // $NON-NLS-1$
                    pegaField.getPropertyPage());
        };
        aMap.put("pyDataObject", dataObjectMapping); // $NON-NLS-1$

        MapValuesFunction<String, IPegaFieldContainer> dataObjectClassMapping = (propName, pegaField) -> {
            mapValueToPropertyOnPage(propName, "Embed-Attach-File", pegaField.getPropertyPage()); // $NON-NLS-1$
        };
        aMap.put("pyDataObjectClass", dataObjectClassMapping); // $NON-NLS-1$
        // workbench fields have a pyPageClass property that is not available in the UI. Used internally
        // it is set to the same class as the data object
        aMap.put("pyPageClass", dataObjectClassMapping); // $NON-NLS-1$

        MapValuesFunction<String, IPegaFieldContainer> dataRetrievalTypeMapping = (propName, pegaField) -> {
            mapValuesBetweenPages(propName, pegaField.getPropertyPage(), pegaField.getFieldPage(),
                "AUTOMATIC"); // $NON-NLS-1$
        };
        aMap.put("pyDataRetrievalType", dataRetrievalTypeMapping); // $NON-NLS-1$

        MapValuesFunction<String, IPegaFieldContainer> categoryNameMapping = (propName, pegaField) -> {
            ClipboardPage fieldPage = pegaField.getFieldPage();
            // The cast to PegaAPI is needed to reach getRecordGenerationUtils. The field page's
            // pyLabel and the class Rule-Obj-AttachmentCategory are passed to getRecordID to build
            // the category key.
            PegaAPI aTools = (PegaAPI)pegaField.getTools();
            String categoryInsKey = aTools.getRecordGenerationUtils().getRecordID(aTools,
                    fieldPage.getString("pyLabel"), "Rule-Obj-AttachmentCategory"); // $NON-NLS-1$ //$NON-NLS-2$

            // The generated key goes in as the extra argument, in the same position where the
            // retrieval type mapping passes AUTOMATIC.
            mapValuesBetweenPages(propName, pegaField.getPropertyPage(), fieldPage, categoryInsKey);
        };
        aMap.put("pyCategoryName", categoryNameMapping); // $NON-NLS-1$

        // fills the five data object parameters of the attachment field
        MapValuesFunction<String, IPegaFieldContainer> parameterMapping = (propName, pegaField) -> {
            // The page list is read from the property page, and only getPageValue is used to reach
            // positions 1 to 5. Each of those pages gets a name, a value, a description and a
            // required flag.
            ClipboardProperty pyDoParamList = pegaField.getPropertyPage().getProperty(propName);
            ClipboardPage fieldPage = pegaField.getFieldPage();
            ClipboardPage paramOne = pyDoParamList.getPageValue(1); // $NON-NLS-1$
            mapValueToPropertyOnPage(NAME, "AttachmentFieldName", paramOne); // $NON-NLS-1$
            // The property name is wrapped in double quotes, so a pyPropertyName of Resume gives
            // the value "Resume".
            mapValueToPropertyOnPage(VALUE, "\"" + fieldPage.getString("pyPropertyName") + "\"", // $NON-NLS-1$ //$NON-NLS-2$
                    paramOne);
            mapValueToPropertyOnPage(DESCRIPTION, "Attachment Field Name", paramOne); // $NON-NLS-1$
            // Only this first parameter gets -1 as its required flag; the other four get 0.
            mapValueToPropertyOnPage(REQUIRED, "-1", paramOne); // $NON-NLS-1$

            ClipboardPage paramTwo = pyDoParamList.getPageValue(2);
            mapValueToPropertyOnPage(NAME, "LinkRefFrom", paramTwo); // $NON-NLS-1$
            mapValueToPropertyOnPage(VALUE, ".pzInsKey", paramTwo); // $NON-NLS-1$
            mapValueToPropertyOnPage(DESCRIPTION, "Ins Key of the case", paramTwo); // $NON-NLS-1$
            mapValueToPropertyOnPage(REQUIRED, "0", paramTwo); // $NON-NLS-1$

            ClipboardPage paramThree = pyDoParamList.getPageValue(3);
            mapValueToPropertyOnPage(NAME, "AttachmentCategory", paramThree); // $NON-NLS-1$
            String categoryName = fieldPage.getString("pyCategoryName"); // $NON-NLS-1$
            // A blank category falls back to the quoted literal File. Otherwise the name is
            // quoted, so Invoice becomes "Invoice".
            categoryName = StringUtils.isBlank(categoryName) ? "\"File\"" : "\"" + categoryName + "\""; // $NON-NLS-1$ //$NON-NLS-2$
            mapValueToPropertyOnPage(VALUE, categoryName, paramThree);
            mapValueToPropertyOnPage(DESCRIPTION, "Category of the attachment", paramThree); // $NON-NLS-1$
            mapValueToPropertyOnPage(REQUIRED, "0", paramThree); // $NON-NLS-1$

            ClipboardPage paramFour = pyDoParamList.getPageValue(4);
            mapValueToPropertyOnPage(NAME, "ClassName", paramFour); // $NON-NLS-1$
            mapValueToPropertyOnPage(VALUE, ".pxObjClass", paramFour); //$NON-NLS-1$
            mapValueToPropertyOnPage(DESCRIPTION, "Class Name", paramFour); //$NON-NLS-1$
            mapValueToPropertyOnPage(REQUIRED, "0", paramFour); // $NON-NLS-1$

            ClipboardPage paramFive = pyDoParamList.getPageValue(5);
            mapValueToPropertyOnPage(NAME, "CaseID", paramFive); //$NON-NLS-1$
            mapValueToPropertyOnPage(VALUE, ".pyID", paramFive); //$NON-NLS-1$
            mapValueToPropertyOnPage(DESCRIPTION, "Case ID", paramFive); //$NON-NLS-1$
            mapValueToPropertyOnPage(REQUIRED, "0", paramFive); // $NON-NLS-1$
        };
        // Under this key, propName is pyDOParamList, which is the page list the function reads.
        aMap.put("pyDOParamList", parameterMapping); // $NON-NLS-1$

        return aMap;
    }
}
