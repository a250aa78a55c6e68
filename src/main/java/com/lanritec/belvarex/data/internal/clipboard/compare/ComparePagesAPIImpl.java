/*
 * Turns a control map of string keys into settings on a new ComparePages instance, then runs one
 * of three operations: build a difference list, merge the second page into the target in place, or
 * stream one or both pages as text. Each option is applied only when its key holds a non-null
 * value, so absent keys keep the ComparePages defaults. StaticHelper exposes the static entry
 * point through the ComparePagesAPI.StaticI interface. If the caller seeds the timings key, the
 * same map is written back with three elapsed times after a list or streamed result.
 */
package com.lanritec.belvarex.data.internal.clipboard.compare;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ComparePagesAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.IComparePagesAPI;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A stub for the static function that can compare two pages.
 * </p>
 */
public class ComparePagesAPIImpl implements IComparePagesAPI {

	static final private String VERSION = ModuleVersion.register("$Id: ComparePagesAPIImpl.java 43633 2013-01-14 17:57:48Z devuser1 $");
	
	/**
	 * Default set of ignored properties
	 */
	static final private String[] gDefaultIgnoredProperties = new String[] {
		"pxListSubscript", "pxRuleReferences", "pxWarnings", "pyTempPlaceHolder", "pzIndexCount", "pzIndexes",
	};
	
	/**
	 * Default set of properties whose differences are not flagged
	 */
	private static final String[] gDefaultNoFlagProperties = new String[] {
		"pxCreateDateTime", "pxCreateOpName", "pxCreateOperator", "pxCreateSystemID", 
		"pxHostId", "pxInsId", "pxInsName", "pxInstanceLockedBy", "pxInstanceLockedDateTime", 
		"pxInstanceLockedKey", "pxInstanceLockedRuleSet", "pxInstanceLockedRuleSetVersion", "pxLimitedAccess",
		"pxMoveFromSystem", "pxMoveImportDateTime", "pxMoveImportOperId", "pxMoveImportOperName", 
		"pxMoveOriginalKey", "pxMoveOriginalRuleSet", "pxMoveOriginalRuleSetVersion", "pxObjClass",
		"pxOriginalCreateDateTime", "pxOriginalCreateOpName", 
		"pxOriginalCreateOperator", "pxOriginalCreateSystemID", "pxServerReqURI", "pxSiblingCount",
		"pxUpdateDateTime", "pxUpdateOpName", 
		"pxUpdateOperator", "pxUpdateSystemID", "pyJavaClassName", "pyJavaGenerateTime",
		"pyXMLSignature", "pzIndexCount", "pzInsKey", "pzOriginalInstanceKey", "pzStatus",
	};
	
	/**
	 * <p>
	 * Compares, merges or streams two pages as directed by the control map.
	 * </p>
	 * 
	 * @param clipboardPageTarget
	 *            the target page
	 * @param clipboardPageMerge
	 *            the merge page
	 * @param aControl
	 *            the control map
	 * @return the difference list, the merged page or the streamed text
	 */
	public static Object comparePagesStub(ClipboardPage clipboardPageTarget, ClipboardPage clipboardPageMerge, Map aControl) {

		// A fresh instance per call keeps settings from one control map out of the next call.
		ComparePages cp = new ComparePages();
		Object result = null;
		String returnType = null;
		String[] ignoreProps = null;
		String ignoreEmpty = null;
		String[] noFlagProps = null;
		String flagAggregate = null;
		String flagElements = null;
		String compareTechnique = null;
		String debug = null;
		String sort = null;
		String listExpandAggregates = null;
		
		// process the controlling hash map.
		
		if (aControl != null) {
			returnType = (String) aControl.get("<<return_value_desired>>");
			ignoreProps = (String[]) aControl.get("<<ign_prop_array_sorted>>");
			// The sorted key wins: when it is present the unsorted key is not consulted, and its
			// array is passed on as given, without any check of its order.
			if (ignoreProps == null) {
				ignoreProps = (String[]) aControl.get("<<ign_prop_array_unsorted>>");
				if (ignoreProps != null) {
					// Sorting a copy leaves the caller's array in its original order.
					String[] sorted = new String[ignoreProps.length];
					System.arraycopy(ignoreProps, 0, sorted, 0, ignoreProps.length); 
					Arrays.sort(sorted);
					ignoreProps = sorted;
				} else if (ignoreProps == null && aControl.containsKey("<<ign_prop_default>>")) {
					// Only the presence of the default key matters; its value is never read, and
					// the shared static array is passed on directly.
					ignoreProps = gDefaultIgnoredProperties;	
				}				
			}
			ignoreEmpty = (String) aControl.get("<<ignore_empty_props>>");
			noFlagProps = (String[]) aControl.get("<<noflag_prop_array_sorted>>");
			if (noFlagProps == null) {
				noFlagProps = (String[]) aControl.get("<<noflag_prop_array_unsorted>>");
				if (noFlagProps != null) {
					String[] sorted = new String[noFlagProps.length];
					System.arraycopy(noFlagProps, 0, sorted, 0, noFlagProps.length); 
					Arrays.sort(sorted);
					noFlagProps = sorted;
				} else if (noFlagProps == null && aControl.containsKey("<<noflag_prop_default>>")) {
					noFlagProps = gDefaultNoFlagProperties;	
				}				
			}
			flagAggregate = (String) aControl.get("<<merge_flag_aggregates>>");
			flagElements = (String) aControl.get("<<merge_flag_elements>>");
			compareTechnique = (String) aControl.get("<<compare_technique>>");
			debug = (String) aControl.get("<<compare_debug>>");
			sort = (String) aControl.get("<<sort_properties>>");
			listExpandAggregates = (String) aControl.get("<<list_show_scalars>>");
		}
		
		// A missing or empty return type selects the difference list.
		if (returnType == null || returnType.length() == 0) {
			returnType = "<<return_difference_list>>";
		}
		
		if (ignoreProps != null) {
			cp.setIgnoredProperties(ignoreProps);
		}
		
		if (ignoreEmpty != null) {
			// Only the exact string "true" enables the option; any other non-null value, such as
			// "TRUE" or "yes", disables it.
			boolean doIgnore = "true".equals(ignoreEmpty);
			cp.setIgnoreEmptyProperties(doIgnore);
		}
		
		if (noFlagProps != null) {
			cp.setNoFlagProperties(noFlagProps);
		}
		
		if (flagAggregate != null) {
			boolean doIgnore = "true".equals(flagAggregate);
			cp.setFlagAggregates(doIgnore);
		}
		
		if (flagElements != null) {
			boolean doIgnore = "true".equals(flagElements);
			cp.setFlagAggregateElements(doIgnore);
		}
		
		if (compareTechnique != null) {
			// An unrecognised technique string leaves the algorithm setting unchanged.
			if ("<<compare_pega>>".equals(compareTechnique)) {
				cp.setUseAlgorithm(1);
			} else if ("<<compare_xmlunit>>".equals(compareTechnique)) {
				cp.setUseAlgorithm(0);
			} else if ("<<compare_pegatest>>".equals(compareTechnique)) {	
				cp.setUseAlgorithm(2);
			}
		}
		
		if (debug != null) {
			boolean doDebug = "true".equals(debug);
			cp.setDebug(doDebug);
		}
		
		if (sort != null) {
			boolean doSort = "true".equals(sort);
			cp.setSortProperties(doSort);
		}
		
		if (listExpandAggregates != null) {
			boolean doexpand = "true".equals(listExpandAggregates);
			cp.setListExpandAggregateChanges(doexpand);
		}
		
		if ("<<return_difference_list>>".equals(returnType)) {
			List changes = new ArrayList();
			// Null pages are handed to compareTwoPages without any check here.
			cp.compareTwoPages(clipboardPageTarget, clipboardPageMerge, changes);
			result = changes;
		} else if ("<<return_merged_page>>".equals(returnType)) {
			
			// Identity comparison, so two nulls also return here, yielding null rather than the
			// exception below.
			if (clipboardPageTarget == clipboardPageMerge) {
				// no work to be done: target to be returned as result
				return clipboardPageTarget;
			} 
			if (clipboardPageTarget == null || clipboardPageMerge == null) {
				throw new IllegalArgumentException("Both pages must be non-null");
			}
			// The target is changed in place and returned directly, so this branch skips the
			// timings write-back at the end.
			cp.mergeTwoPages(clipboardPageTarget, clipboardPageMerge);
			return clipboardPageTarget;
		} else if ("<<return_streamed_page>>".equals(returnType)) {
			// With both pages the comparison is streamed; with only one, that page alone is
			// streamed; with neither, an exception is thrown.
			if (clipboardPageTarget != null && clipboardPageMerge != null) {
				// The builder is obtained from StringBuilderFactory with an initial capacity of
				// 60000 and converted to the String result by exchangeForString once writing ends.
				StringBuilder sbTarget = StringBuilderFactory.acquire(60000);
				Writer wTarget = (Writer) PREngineProvider.getExec().ctorStringBuilderWriter(sbTarget);
				cp.compareTwoPages(clipboardPageTarget, clipboardPageMerge, wTarget);
				result = StringBuilderFactory.exchangeForString(sbTarget);
			} else if (clipboardPageTarget != null) {
				StringBuilder sbTarget = StringBuilderFactory.acquire(60000);
				Writer wTarget = (Writer) PREngineProvider.getExec().ctorStringBuilderWriter(sbTarget);
				cp.streamOnePage(clipboardPageTarget, wTarget);
				result = StringBuilderFactory.exchangeForString(sbTarget);
			} else if (clipboardPageMerge == null) {
				throw new IllegalArgumentException("no ClipboardPage supplied");
			} else {
				StringBuilder sbTarget = StringBuilderFactory.acquire(60000);
				Writer wTarget = (Writer) PREngineProvider.getExec().ctorStringBuilderWriter(sbTarget);
				cp.streamOnePage(clipboardPageMerge, wTarget);
				result = StringBuilderFactory.exchangeForString(sbTarget);
			}
		} else {
			// Any other return-type value is rejected before timings are recorded.
			throw new IllegalArgumentException("Invalid value supplied for <<return_value_desired>>");
		}
		// The timings are written only if the caller already put the key in the map; the value is
		// replaced by a long array. Each time is multiplied by 1e9 and truncated, e.g. 0.25
		// becomes 250000000.
		if (aControl != null && aControl.containsKey("<<return_timings>>")) {
			aControl.put("<<return_timings>>", 
					new long[] { (long)(cp.mTime0*1e9), (long)(cp.mTime1*1e9), (long) (cp.mTime2*1e9), });
		}
		return result;
	}
	
	/**
	 * Adapter that lets callers reach the static method through an instance of the interface.
	 */
	static public class StaticHelper implements ComparePagesAPI.StaticI {

		@Override
		public Object comparePagesStub(ClipboardPage aPage1, ClipboardPage aPage2,
				Map aControl) {
			// Delegates unchanged, so all control-map handling and exceptions are those of the
			// static method.
			return ComparePagesAPIImpl.comparePagesStub(aPage1, aPage2, aControl);
		}
		
	}
}
