package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IComparePagesAPI
{
    /**
     * All of these keys are parameter-page names wrapped in << >> so they cannot clash with
     * ordinary parameter names.
     */
    public final static String VERSION = ModuleVersion.register("$Id: IComparePagesAPI.java 69724 2013-09-24 19:19:02Z devuser5 $"); //$NON-NLS-1$

    /*
     * ParameterPageKeys for run-time behavior 
     * all parameter names start with <<, and end with >>, to indicate that it's
     * a special pega compare method. 
     * 
     * Deactivation is achieved by setting the value to false. 
     */
    // what do you want back
    public final static String RETURN_VALUE_DESIRED = "<<return_value_desired>>";
    // specify one o these
    public final static String RETURN_STREAMED_PAGE = "<<return_streamed_page>>"; 
    /**
     * Each RETURN_ constant names one kind of result; one of them is chosen as the value of
     * RETURN_VALUE_DESIRED.
     */
    public final static String RETURN_DIFFERENCE_LIST = "<<return_difference_list>>";
    public final static String RETURN_MERGED_PAGE = "<<return_merged_page>>";
    
    public final static String IGNORED_PROPERTY_ARRAY_SORTED = "<<ign_prop_array_sorted>>"; 
    public final static String IGNORED_PROPERTY_ARRAY_UNSORTED = "<<ign_prop_array_unsorted>>";
    public final static String IGNORED_PROPERTY_USE_DEFAULT = "<<ign_prop_default>>"; 

    // remove all the null properties in the cloned pages. 
    public final static String IGNORE_EMPTY_PROPERTIES = "<<ignore_empty_props>>";
    /**
     * Flags are compared as the strings "true" and "false"; setting a flag to FALSE turns it off.
     */
    public final static String TRUE = "true"; 
    public final static String FALSE = "false";

    // This will only work for single page. it has no effect on merge or difference list. 
    // can be used in conjunction with streaming or merging.
    public final static String SORT_PROPERTIES = "<<sort_properties>>";  
    
    /**
     * This controls whether scalar elements of aggregate lists are shown in the comparison output.
     */
    public final static String LIST_EXPAND_AGGREGATE_ELEMENTS = "<<list_show_scalars>>";
    
    // affects only Difference Lists and its default values are using "." as a separator
    public final static String MERGE_FLAG_AGGREGATES = "<<merge_flag_aggregates>>"; 
    public final static String MERGE_FLAG_AGGREGATE_ELEMENTS = "<<merge_flag_elements>>"; 
    
    /**
     * The NOFLAG_ keys mirror the IGNORED_ keys: a sorted array, an unsorted array, or the default
     * set.
     */
    public final static String NOFLAG_PROPERTY_ARRAY_SORTED = "<<noflag_prop_array_sorted>>";
    public final static String NOFLAG_PROPERTY_ARRAY_UNSORTED = "<<noflag_prop_array_unsorted>>";
    public final static String NOFLAG_PROPERTY_USE_DEFAULT = "<<noflag_prop_default>>";

    // what method of compare is needed
    public final static String COMPARE_TECHNIQUE = "<<compare_technique>>";
    /**
     * Each COMPARE_ value is a candidate for the COMPARE_TECHNIQUE key.
     */
    public final static String COMPARE_XMLUNIT = "<<compare_xmlunit>>";
    public final static String COMPARE_PEGATEST = "<<compare_pegatest>>";
    public final static String COMPARE_PEGA = "<<compare_pega>>";

    // return diff and merge. 
    public final static String COMPARE_DEBUG = "<<compare_debug>>";

    // returns time taken to render. 
    public final static String RETURN_TIMINGS = "<<return_timings>>"; 
    
}
