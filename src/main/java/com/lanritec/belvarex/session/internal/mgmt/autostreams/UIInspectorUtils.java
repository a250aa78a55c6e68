/*
 * Builds the metadata strings that describe layouts and sections for the UI inspector.
 * getLayoutType reads the first section body entry of a layout page, or the second entry when the
 * first is an action wrapper, and maps its body type and a few layout properties to a layout type
 * name. getLayoutDataUIMeta and getSectionDataUIMeta collect ordered key/value pairs from a page.
 * Both pass them to buildMetaString, which renders them as a brace-wrapped list of single-quoted
 * pairs.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.inspector.IUIInspectorUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class UIInspectorUtils implements IUIInspectorUtils {

    private static final String VERSION = ModuleVersion.register("$Id: UIInspectorUtils.java 201450 2016-06-30 13:30:29Z KimLarsen $");
    
    /**
     * Walks the map in insertion order, so keys appear in the order the callers added them. For
     * example, type=Layout, subType=DYNAMICLAYOUT, pgRef=P gives
     * {'type':'Layout','subType':'DYNAMICLAYOUT','pgRef':'P'}.
     */
    private String buildMetaString(LinkedHashMap metaData)
    {
        StringBuilder uiMetaJSON = new StringBuilder();
        uiMetaJSON.append("{");
        
        Iterator iterJSON = metaData.entrySet().iterator();
        while(iterJSON.hasNext())
        {
            Map.Entry item = (Map.Entry) iterJSON.next();
            
            // filter out empty metadata, keep things neat, tidy, clean
            if("".equals(item.getKey()) || "".equals(item.getValue()))
            {
                continue;
            }
            
            uiMetaJSON.append("'"+ item.getKey() +"':'"+ item.getValue() +"'");
            
            // in order to specify comma separation which is required by UI (JSON)
            if(iterJSON.hasNext())
                uiMetaJSON.append(",");
        }
        
        uiMetaJSON.append("}");
        return uiMetaJSON.toString();
    }
    
    @Override
    public String getLayoutType(ClipboardPage layoutPage)
    {
        // Without a first body entry there is nothing to classify, and an empty type is returned.
        ClipboardProperty cp_SectionBody = layoutPage.getIfPresent(".pySectionBody(1)");
        String sReturnLayoutType = ""; 
        
        if(cp_SectionBody == null)
        {
            return "";
        }
        
        // This is only for the extra level that Actions contain for their layouts.
        ClipboardPage pg_SectionBody = cp_SectionBody.getPageValue();
        String sBodyType = pg_SectionBody.getStringIfPresent("pyBodyType");
        
        // So that we can get to the layout body from several layers deep when there is an action involved
        if ("ACTION".equalsIgnoreCase(sBodyType))
        {
            // For action bodies the layout lives in the second entry, which gets the same
            // missing-entry check.
            cp_SectionBody = layoutPage.getIfPresent(".pySectionBody(2)");
            if(cp_SectionBody == null)
            {
                return "";
            }
            pg_SectionBody = cp_SectionBody.getPageValue();
            sBodyType = pg_SectionBody.getStringIfPresent("pyBodyType");
        }
        
        // Simple layouts are refined by checks in this order. A group template type together with
        // pyIsRepeatLayoutGroup wins first, then a DYNAMIC repeat direction on the body, then a
        // group template type alone, then a column template type, and otherwise the result is a
        // plain dynamic layout.
        if ("SIMPLELAYOUT".equalsIgnoreCase(sBodyType))
        {
            if(!"".equals(layoutPage.getString("pyLayoutGroupTemplateType")) && layoutPage.getBoolean("pyIsRepeatLayoutGroup"))
            {
                sReturnLayoutType = "REPEATINGDYNAMICLAYOUTGROUP";
            }
            else
            {
                if("DYNAMIC".equalsIgnoreCase(pg_SectionBody.getString("pyRepeatDirection")))
                {
                    sReturnLayoutType = "DYNAMICREPEATING";
                }
                else if(!"".equals(layoutPage.getString("pyLayoutGroupTemplateType")))
                {
                    sReturnLayoutType = "DYNAMICLAYOUTGROUP";
                }
                else if(!"".equals(layoutPage.getString("pyTemplateType")))
                {
                    sReturnLayoutType = "DYNAMICCOLUMN";
                }
                else
                {
                    sReturnLayoutType = "DYNAMICLAYOUT";
                }
            }
        }
        else if ("REPEATING".equalsIgnoreCase(sBodyType))
        {
            // An empty direction gives an empty type. RepeatGrid is kept as it is, and any other
            // direction gets a REPEAT prefix before upper-casing, so "RepeatGrid" becomes
            // "REPEATGRID" and "Row" becomes "REPEATROW".
            String sRepeatDirection = pg_SectionBody.getString("pyRepeatDirection");
            if("".equals(sRepeatDirection))
            {
                return "";
            }
            if("RepeatGrid".equalsIgnoreCase(sRepeatDirection))
            {
                sReturnLayoutType = sRepeatDirection;
            }
            else
            {
                sReturnLayoutType = "REPEAT" + sRepeatDirection;
            }
            sReturnLayoutType = sReturnLayoutType.toUpperCase();
        }
        else if ("INCLUDE".equalsIgnoreCase(sBodyType))
        {
            sReturnLayoutType = "SECTIONINCLUDE";
        }
        // BodyType with no value is a table layout
        else if ("".equalsIgnoreCase(sBodyType))
        {
            // Table layouts take their type from the body's pyTable page. A missing pyTable
            // returns "", and a null page value leaves the type "".
            ClipboardProperty cp_pyTable = pg_SectionBody.getIfPresent(".pyTable");
            if(cp_pyTable == null)
                return "";
            
            ClipboardPage pg_pyTable = cp_pyTable.getPageValue();
            String sLayoutFormatType = "";
            
            if(pg_pyTable != null)
                sLayoutFormatType = pg_pyTable.getString("pyLayoutFormatType");
            
            sReturnLayoutType = sLayoutFormatType;
        }
        else if ("FREEFORM".equalsIgnoreCase(sBodyType))
        {
            sReturnLayoutType = "FREEFORM";
        }
        else if("ACDEFAULTVIEW".equalsIgnoreCase(sBodyType))
        {
            sReturnLayoutType = "ACDEFAULTVIEW";
        }
        
        // Body types not matched above leave the type empty.
        return sReturnLayoutType;
    }

    @Override
    public String getLayoutDataUIMeta(ClipboardPage layoutPage)
    {  
        // The LinkedHashMap keeps the insertion order that buildMetaString writes out. An empty
        // subType from getLayoutType is dropped there.
        LinkedHashMap uiMeta = new LinkedHashMap();
        
        uiMeta.put("type","Layout");
        uiMeta.put("subType",getLayoutType(layoutPage));
        uiMeta.put("pgRef",layoutPage.getReference());
        
        String editable = layoutPage.getString("pyAllowRuntimeEdit");
        
        // editable is added only when the value is exactly "true".
        if(!editable.isEmpty() && editable.equals("true"))
            uiMeta.put("editable", editable);
        
        ClipboardProperty pyIsRegion = layoutPage.getIfPresent("pyIsRegion");
        
        // The region name is added only when pyIsRegion is present and true and the name is
        // non-empty.
        if(pyIsRegion != null && pyIsRegion.toBoolean())
        {
            String regionName = layoutPage.getStringIfPresent("pyRegionName");
            
            if(!"".equals(regionName))
                uiMeta.put("region", regionName);
        }
        
        // Included sections expose the name of the included section
        if("SECTIONINCLUDE".equals(uiMeta.get("subType")))
        {
            // getPage is used without a null check, relying on an include type having been found
            // in the first body entry, or in the second one for actions.
            ClipboardPage cp_SectionBody = layoutPage.getPage(".pySectionBody(1)");
            if("ACTION".equalsIgnoreCase(cp_SectionBody.getStringIfPresent("pyBodyType")))
                cp_SectionBody = layoutPage.getPage(".pySectionBody(2)");
            String sectionName = cp_SectionBody.getString("pyInclude");
            uiMeta.put("clipboardPath", sectionName);
        }

        return buildMetaString(uiMeta);
    }
    
    @Override
    public String getSectionDataUIMeta(ClipboardPage sectionPage)
    {
        LinkedHashMap uiMeta = new LinkedHashMap();
        uiMeta.put("type","Section");
        
        String ruleName = sectionPage.getStringIfPresent("pyStreamName");
        
        if(!"".equals(ruleName))
            uiMeta.put("ruleName",ruleName);

        String insKey = sectionPage.getStringIfPresent("pzInsKey");
        
        if(!"".equals(insKey))
            uiMeta.put("insKey",insKey);
        
        String templated = sectionPage.getStringIfPresent("pyIsUsingDesignTemplate");
        
        if("true".equals(templated))
            uiMeta.put("templated",templated);
        
        // Grab the setting from the section to know whether we are allowing Runtime Edit and append it to the metadata.
        String editable = sectionPage.getString("pyAllowRuntimeEdit");
        // A missing or empty setting is written back to the section page as "true", so this call
        // changes the page as well as reading it.
        if("".equals(editable))
        {
            sectionPage.putString("pyAllowRuntimeEdit", "true");
            editable = "true";
        }

        // editable is reported only for templated sections, although the page default above is set
        // for every section.
        if("true".equals(templated) && "true".equals(editable))
            uiMeta.put("editable", editable);
        
        String sectionType = sectionPage.getStringIfPresent("pySectionType");
        
        if(!"".equals(sectionType))
            uiMeta.put("sectionType",sectionType);
        
        return buildMetaString(uiMeta);
    }
}
