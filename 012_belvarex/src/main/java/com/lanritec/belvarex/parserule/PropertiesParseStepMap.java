/*
 * Wraps one embedded map step page and reads its mapping target, target key and required flag from
 * it. PropertiesParseDelimited builds one of these for each entry of its step list.
 */
package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class PropertiesParseStepMap
    extends PropertiesParseStep
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: PropertiesParseStepMap.java,v 1.5 2006/04/26 21:11:01 devuser Exp $");

    public static final String CLASS_NAME = "Embed-ParseStep-Map";

    public static final String TAG_MAP_TO = "pyMapTo";
    public static final String TAG_MAP_TO_KEY = "pyMapToKey";
    public static final String TAG_REQUIRED = "pyRequired";

    /**
     * Each target kind is spelled twice, once hyphenated and once with a space.
     */
    public static final String MT_CLIPBOARD = "Clipboard";
    public static final String MT_RP_STRUCT = "Structured-ParseRule";
    public static final String MT_RP_STRUCT2 = "Structured ParseRule";
    public static final String MT_RP_XML = "XML-ParseRule";
    public static final String MT_RP_XML2 = "XML ParseRule";
    public static final String MT_RP_DELIM = "Delimited-ParseRule";
    public static final String MT_RP_DELIM2 = "Delimited ParseRule";

    public PropertiesParseStepMap(ClipboardPage page)
        throws PRException
    {

        super(page);
        // The page must pass two checks: the base class's case-sensitive prefix test and this
        // case-insensitive name test. So Embed-ParseStep-map is accepted, while
        // embed-parsestep-Map fails in the base constructor.
        if (!page.getClassName().equalsIgnoreCase(CLASS_NAME))
        {
            throw new PRException("Expecting page of class " + CLASS_NAME +
                                  " found " + page.getClassName() + ".");
        }

    }

    public String getMapTo()
    {
        return (this.page.getString(TAG_MAP_TO));
    }

    public String getMapToKey()
    {
        return (this.page.getString(TAG_MAP_TO_KEY));
    }

    public boolean getRequired()
    {
        // Only the exact string true makes the step required; any other value, or a missing one,
        // gives false.
        return("true".equals(this.page.getString(TAG_REQUIRED)));
    }

}
