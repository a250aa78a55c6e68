package com.lanritec.belvarex.data.internal.rd.utils;

import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.List;

/**
 * Static facade over the default obj-class filter service; it holds no state of its own.
 */
public class ObjClassFilterUtils {

    private static final String VERSION = ModuleVersion.register("$Id: ObjClassFilterUtils.java 193554 2016-05-19 05:07:25Z asmith $");

    private ObjClassFilterUtils() {
    }

    /**
     * Checks if obj-class is used in OR condition
     */
    public static boolean isObjClassORed(List<String> tokenList, String objClassPrefix) {
        // Each call looks the service up again through Services instead of caching it.
        return Services.getDefaultObjClassFilterService().isObjClassORed(tokenList, objClassPrefix);
    }

    /**
     * Applies the filter to the class list using the default obj-class filter service.
     * 
     * @param classNameList
     * @param filter
     * @param thread
     * @return the filtered class list
     */
    public static List<String> applyFilter(List<String> classNameList, Filter filter, PRThread thread) {
        return Services.getDefaultObjClassFilterService().applyFilter(classNameList, filter, thread);
    }
}
