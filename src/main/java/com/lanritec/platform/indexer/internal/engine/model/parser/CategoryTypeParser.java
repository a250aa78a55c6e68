/*
 * Maps a class's metadata type string to a CategoryType: the "@baseclass" name and a null metadata
 * type both give NONE, and only DataClass, CaseClass, RuleClass and EmbedClass map to DATA, WORK,
 * RULE and EMBED, with any other value giving NONE.
 */
package com.lanritec.platform.indexer.internal.engine.model.parser;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.CategoryType;

class CategoryTypeParser
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * @param className    name of class to parse
     * @param metaDataType meta data
     * @return CategoryType
     */
    CategoryType parse(String className, String metaDataType)
    {
        if ("@baseclass".equals(className))
            return CategoryType.NONE;

        // This check must come before convert, because a switch on a null String throws
        // NullPointerException.
        if (null == metaDataType)
            return CategoryType.NONE;

        return convert(metaDataType);
    }

    private CategoryType convert(String metaDataType)
    {
        switch (metaDataType) {
            case "DataClass":
                return CategoryType.DATA;
            case "CaseClass":
                return CategoryType.WORK;
            case "RuleClass":
                return CategoryType.RULE;
            case "EmbedClass":
                return CategoryType.EMBED;
            default:
                return CategoryType.NONE;
        }
    }
}
