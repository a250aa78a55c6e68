package com.lanritec.belvarex.engine.clipboard.compare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.IComparePagesAPI;
import com.lanritec.belvarex.util.StringBufferWriter;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class implements the ComparePages API.
 */
public class ComparePagesAPIImpl implements IComparePagesAPI
{
   public static final String     COPYRIGHT = "Copyright (c) 2007  Example Systems Inc.";
   public static final String     VERSION   = ModuleVersion.register("$Id: ComparePagesAPIImpl.java,v 1.12 2007/02/27 21:52:06 jdoe Exp $");

   /**
    * Properties skipped entirely during comparison when the caller passes the
    * "<<ign_prop_default>>" key. The array is handed to ComparePages as is, so it must stay in
    * sorted order like the caller-supplied sorted list.
    */
   private static final String[] gDefaultIgnoredProperties =
   {
      "pxRuleReferences",
      "pxWarnings",
      "pyTempPlaceHolder",
      "pzIndexCount",
      "pzIndexes"
   };

   /**
    * Properties compared but not flagged as differences when "<<noflag_prop_default>>" is present.
    * These are mostly bookkeeping values such as create, update, lock and move stamps that differ
    * between copies of the same instance. Keep the entries sorted, as with the ignored list.
    */
   private static final String[] gDefaultNoFlagProperties = 
   {
         "pxCreateDateTime",
         "pxCreateOpName",
         "pxCreateOperator",
         "pxCreateSystemID",
         "pxHostId",
         "pxInsId",
         "pxInsName",
         "pxInstanceLockedBy",
         "pxInstanceLockedDateTime",
         "pxInstanceLockedKey",
         "pxInstanceLockedRuleSet",
         "pxInstanceLockedRuleSetVersion",
         "pxLimitedAccess",
         "pxMoveFromSystem",
         "pxMoveImportDateTime",
         "pxMoveImportOperId",
         "pxMoveImportOperName",
         "pxMoveOriginalKey",
         "pxMoveOriginalRuleSet",
         "pxMoveOriginalRuleSetVersion",
         "pxObjClass",
         "pxOriginalCreateDateTime",
         "pxOriginalCreateOpName",
         "pxOriginalCreateOperator",
         "pxOriginalCreateSystemID",
         "pxServerReqURI",
         "pxSiblingCount",
         "pxUpdateDateTime",
         "pxUpdateOpName",
         "pxUpdateOperator",
         "pxUpdateSystemID",
         "pyJavaClassName",
         "pyJavaGenerateTime",
         "pyXMLSignature",
         "pzIndexCount",
         "pzInsKey",
         "pzOriginalInstanceKey",
         "pzStatus"
   };

   /**
    * Static entry point that compares, merges or streams clipboard pages.
    * @param aPage1 - the first page to be compared.
    * @param aPage2 - the second page to be compared.
    * @param aControl - a map of possible control parameters. All are optional. Defaults are listed.
    * <pre>
    *      <<return_value_desired>> - "<<return_merged_page>>" or "<<return_difference_list>>" (default) or "<<return_streamed_page>>"
    *      <<ign_prop_array_sorted>> - if supplied, use that list as the SORTED properties to ignore
    *      <<ign_prop_array_unsorted>> - if supplied, use that list as the UNSORTED properties to ignore
    *      <<ign_prop_default>> - if present, use the default ignored properties set defined internally
    *      <<ignore_empty_props>> - "true" or other
    *      <<noflag_prop_array_sorted>> - if supplied, use that list as the SORTED properties to not flag
    *      <<noflag_prop_array_unsorted>> - if supplied, use that list as the UNSORTED properties to not flag
    *      <<noflag_prop_default>> - if present, use the default noflag properties set defined internally
    *      <<merge_flag_aggregates>> - "true" or other
    *      <<merge_flag_elements>> - "true" or other
    *      <<compare_technique>> - "<<compare_pega>>", "<<compare_xmlunit>>" or "<<compare_pegatest>>"
    *      <<compare_debug>> - "true" or other
    *      <<sort_properties>> - "true" or other
    *      <<list_show_scalars>> - "true" or other
    *      <<return_timings>> - if present, it is replaced by a long[] holding the three timings
    * </pre>
    * @return a List of differences, a String, or a ClipboardPage
    */
   public static Object comparePagesStub(ClipboardPage aPage1, ClipboardPage aPage2, Map aControl)
   {
      // A fresh ComparePages per call, so settings and timings from one call never leak into
      // another.
      ComparePages cp = new ComparePages();
      Object result = null;
      String    returnType = null;
      String[]  ignoreProps = null;
      String    ignoreEmpty = null;
      String[]  noFlagProps = null;
      String    flagAggregate = null;
      String    flagElements = null;
      String    compareTechnique = null;
      String    debug = null;
      String    sort = null;
      String    listExpandAggregates = null;

      // A null control map means every option keeps the ComparePages default and the result is a
      // difference list.
      if (aControl != null)
      {
          returnType = (String) aControl.get("<<return_value_desired>>");
          // A sorted list takes precedence; the unsorted list and the default key are looked at
          // only when it is absent.
          ignoreProps = (String[]) aControl.get("<<ign_prop_array_sorted>>");
          if (ignoreProps == null)
          {
              ignoreProps = (String[]) aControl.get("<<ign_prop_array_unsorted>>");
              if (ignoreProps != null)
              {
                  // The caller's array is copied before sorting so the array stored in the control
                  // map is left in its original order.
                  String[] sorted = new String[ignoreProps.length];
                  System.arraycopy(ignoreProps, 0, sorted, 0, ignoreProps.length);
                  java.util.Arrays.sort(sorted);
                  ignoreProps = sorted;
              }
              else if (ignoreProps == null && aControl.containsKey("<<ign_prop_default>>"))
              {
                  // The shared static array is passed, not a copy, so ComparePages must not modify
                  // it.
                  ignoreProps = gDefaultIgnoredProperties;
              }
          }
          ignoreEmpty = (String) aControl.get("<<ignore_empty_props>>");
          // Same precedence as the ignored list: sorted, then unsorted (copied and sorted), then
          // the internal default.
          noFlagProps = (String[]) aControl.get("<<noflag_prop_array_sorted>>");
          if (noFlagProps == null)
          {
              noFlagProps = (String[]) aControl.get("<<noflag_prop_array_unsorted>>");
              if (noFlagProps != null)
              {
                  String[] sorted = new String[noFlagProps.length];
                  System.arraycopy(noFlagProps, 0, sorted, 0, noFlagProps.length);
                  java.util.Arrays.sort(sorted);
                  noFlagProps = sorted;
              }
              else if (noFlagProps == null && aControl.containsKey("<<noflag_prop_default>>"))
              {
                  noFlagProps = gDefaultNoFlagProperties;
              }
          }
          flagAggregate = (String) aControl.get("<<merge_flag_aggregates>>");
          flagElements = (String) aControl.get("<<merge_flag_elements>>");
          compareTechnique = (String) aControl.get("<<compare_technique>>");
          debug =  (String) aControl.get("<<compare_debug>>");
          sort =  (String) aControl.get("<<sort_properties>>");
          listExpandAggregates = (String) aControl.get("<<list_show_scalars>>");
      }
      // If not defined, return a difference list
      if (returnType == null || returnType.length() == 0)
      {
          returnType = "<<return_difference_list>>";
      }

      if (ignoreProps != null)
      {
          cp.setIgnoredProperties(ignoreProps);
      }

      // Boolean options are applied only when the key is present; any value other than exactly
      // "true", including "TRUE", turns the option off.
      if (ignoreEmpty != null)
      {
          boolean doIgnore = "true".equals(ignoreEmpty);
          cp.setIgnoreEmptyProperties(doIgnore);
      }

      if (noFlagProps != null)
      {
          cp.setNoFlagProperties(noFlagProps);
      }
      if (flagAggregate != null)
      {
          boolean doIgnore = "true".equals(flagAggregate);
          cp.setFlagAggregates(doIgnore);
      }
      if (flagElements != null)
      {
          boolean doIgnore = "true".equals(flagElements);
          cp.setFlagAggregateElements(doIgnore);
      }
      if (compareTechnique != null)
      {
          // An unrecognised technique string is silently ignored and ComparePages keeps its own
          // default algorithm.
          if ("<<compare_pega>>".equals(compareTechnique))
          {
              cp.setUseAlgorithm(1);
          }
          else if ("<<compare_xmlunit>>".equals(compareTechnique))
          {
              cp.setUseAlgorithm(0);
          }
          else if ("<<compare_pegatest>>".equals(compareTechnique))
          {
              cp.setUseAlgorithm(2);
          }
      }
      if (debug != null)
      {
          boolean doDebug = "true".equals(debug);
          cp.setDebug(doDebug);
      }
      if (sort != null)
      {
          boolean doSort = "true".equals(sort);
          cp.setSortProperties(doSort);
      }
      if (listExpandAggregates != null)
      {
          boolean doexpand = "true".equals(listExpandAggregates);
          cp.setListExpandAggregateChanges(doexpand);
      }
      if ("<<return_difference_list>>".equals(returnType))
      {
          List changes = new ArrayList();
          // Nulls are passed straight through here, so this path's handling of null pages is left
          // to compareTwoPages.
          cp.compareTwoPages(aPage1, aPage2, changes);
          result = changes;
      }
      else if ("<<return_merged_page>>".equals(returnType))
      {
          // Identical references, including both null, return at once with no merge and no error.
          if (aPage1 == aPage2)
          {
              return aPage1;
          }
          else if (aPage1 != null && aPage2 != null)
          {
              // The merge works into aPage1, which is returned. Because this branch returns
              // directly, the "<<return_timings>>" update below is never done for merged pages.
              cp.mergeTwoPages(aPage1, aPage2);
              // indicate which page should survive
              return aPage1;
          }
          else
          {
              throw new IllegalArgumentException("Both pages must be non-null");
          }
      }
      else if ("<<return_streamed_page>>".equals(returnType))
      {
          // With two pages the comparison is streamed; with only one, that page is streamed alone.
          // Both null is an error.
          if (aPage1 != null && aPage2 != null)
          {
              // The 60000 passed to acquire appears to be a starting capacity; exchangeForString
              // turns the buffer into the returned String.
              StringBuffer sbTarget = StringBufferFactory.acquire(60000);
              Writer       wTarget = new StringBufferWriter(sbTarget);
              cp.compareTwoPages(aPage1, aPage2, wTarget);
              result = StringBufferFactory.exchangeForString(sbTarget);
          }
          else if (aPage1 != null)
          {
              StringBuffer sbTarget = StringBufferFactory.acquire(60000);
              Writer       wTarget = new StringBufferWriter(sbTarget);
              cp.streamOnePage(aPage1, wTarget);
              result = StringBufferFactory.exchangeForString(sbTarget);
          }
          else if (aPage2 != null)
          {
              StringBuffer sbTarget = StringBufferFactory.acquire(60000);
              Writer       wTarget = new StringBufferWriter(sbTarget);
              cp.streamOnePage(aPage2, wTarget);
              result = StringBufferFactory.exchangeForString(sbTarget);
          }
          else
          {
              throw new IllegalArgumentException("no ClipboardPage supplied");
          }
      }
      else
      {
          throw new IllegalArgumentException("Invalid value supplied for <<return_value_desired>>");
      }

      // If the client wants to know about timing, return values in the control map.
      if (aControl != null && aControl.containsKey("<<return_timings>>"))
      {
          aControl.put("<<return_timings>>", new long[]{ cp.mTime0, cp.mTime1, cp.mTime2 });
      }

      return result;
   }
}
