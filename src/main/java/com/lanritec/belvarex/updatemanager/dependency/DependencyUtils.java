package com.lanritec.belvarex.updatemanager.dependency;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.deploy.internal.inventory.ParInventory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.updatemanager.common.CodeDescriptor;
import com.lanritec.belvarex.updatemanager.common.HotFixEntry;
import com.lanritec.belvarex.updatemanager.comparator.SCMVersion;

/**
 * DependencyUtils is used for all the sub routines that needs to evaluate one
 * object with respect to another object
 */

public class DependencyUtils {

	/**
	 * Results are named from the parent's point of view: RELATION means the child is newer,
	 * DEPENDENCY means the parent is newer.
	 */
	public final static int INT_RELATION = 1;
	public final static int INT_SAME = 0;
	public final static int INT_DEPENDENCY = -1;
	public final static int INT_NO_RELATION = 100;

	private static final String VERSION = ModuleVersion.register("$Id: DependencyUtils.java 183610 2016-03-24 14:29:41Z builduser $");

	private static final char START_OF_DATETIME = '#';

	/**
	 * Returns INT_RELATION, INT_SAME or INT_DEPENDENCY when the RuleSet names match, and -2 when
	 * they differ. It also returns 0 when a version is missing on either side.
	 */
	public static int evaluateRuleSetMatch(String strOriginal, String strDependent, boolean aCompareVersion) {
		// Return: -1 , 0,1,-2

		int isDependent = 0;

		String strSplitOriginal[] = strOriginal.split(":");
		String strSplitDependent[] = strDependent.split(":");

		// RuleSet same
		if (strSplitOriginal[0].trim().equalsIgnoreCase(strSplitDependent[0].trim())) {

			// if versions are not compared, a matching RuleSet name counts as related
			if (!aCompareVersion) {
				isDependent = INT_RELATION;
			} 
			else {
				// If a version is missing on either side, the result stays 0, the same value as an
				// equal match.
				if ((strSplitOriginal.length > 1) && (strSplitDependent.length > 1)) {
					if (strSplitDependent.length == strSplitOriginal.length) {
						isDependent = compareRuleSetVersion(strSplitOriginal[1].trim(), strSplitDependent[1].trim());
					} else {
						// Version strings with different numbers of ':' parts are treated as equal
						// rather than compared.
						isDependent = INT_SAME;
					}
				}
			}
		}

		else {
			isDependent = -2;
		}

		return isDependent;
	}

	public static boolean compareRuleName(Inventory.InventoryInstance tmpObj, Inventory.InventoryInstance HfixObj) {
		return areKeysEquivalentUpToOptionalDateTime(tmpObj.getKey(), HfixObj.getKey());
	}

	public static boolean compareRuleNameLegacy(ParInventory.InstanceInfo tmpObj, ParInventory.InstanceInfo HfixObj) {
		return areKeysEquivalentUpToOptionalDateTime(tmpObj.getKey(), HfixObj.getKey());
	}
	
	/**
	 * Keys must match exactly up to the first position where both hold '#'; whatever follows is
	 * ignored. Keys of different lengths never match.
	 */
	private static boolean areKeysEquivalentUpToOptionalDateTime(String key1, String key2) {
	    
	    if (key1.length() != key2.length())
	        return false;
	    
        for (int i = 0; i < key1.length(); i++) {
            
            char a = key1.charAt(i);
            char b = key2.charAt(i);
            
            if (a == START_OF_DATETIME && b == START_OF_DATETIME)
                return true; // Stop compare when the date time starts
            
            if (a != b)
                return false;
        }
        return true;
	}

	/**
	 * Compare two rule set versions of the form major-minor-patch.
	 * 
	 * @param ParentVersion
	 * @param DependentVersion
	 * @return 1 if ParentVersion is higher, -1 if it is lower, 0 if both are
	 *         equal
	 */

	public static int compareRuleSetVersion(String ParentVersion, String DependentVersion) {
		// Expects exactly three numeric '-' separated parts, for example "07-10-05"; fewer parts
		// throw ArrayIndexOutOfBoundsException, and extra parts are ignored.
		String strParentSplit[] = ParentVersion.split("-");
		String strDependentSplit[] = DependentVersion.split("-");

		int isParentHigher = 0;

		if (Integer.parseInt(strParentSplit[0]) > Integer.parseInt(strDependentSplit[0])) {

			isParentHigher = 1;
		}

		else if (Integer.parseInt(strParentSplit[0]) < Integer.parseInt(strDependentSplit[0])) {

			isParentHigher = -1;
		}

		else if (Integer.parseInt(strParentSplit[0]) == Integer.parseInt(strDependentSplit[0])) {
			if (Integer.parseInt(strParentSplit[1]) > Integer.parseInt(strDependentSplit[1])) {

				isParentHigher = 1;
			}

			else if (Integer.parseInt(strParentSplit[1]) < Integer.parseInt(strDependentSplit[1])) {

				isParentHigher = -1;
			}

			else if (Integer.parseInt(strParentSplit[1]) == Integer.parseInt(strDependentSplit[1])) {
				if (Integer.parseInt(strParentSplit[2]) > Integer.parseInt(strDependentSplit[2])) {

					isParentHigher = 1;
				}

				else if (Integer.parseInt(strParentSplit[2]) < Integer.parseInt(strDependentSplit[2])) {

					isParentHigher = -1;
				}

				else if (Integer.parseInt(strParentSplit[2]) == Integer.parseInt(strDependentSplit[2])) {
					isParentHigher = 0;
				}
			}
		}
		return isParentHigher;
	}

	public static boolean isLeftVersionEqualOrNewer(SCMVersion leftVersion, SCMVersion rightVersion) {
		// A result of 0 counts as equal or newer, so identical versions return true.
		return leftVersion.compareTo(rightVersion) >= 0;
	}

	/**
	 * Compare two svn or cvs versions in following manner.
	 * 
	 * IF PARENT AND DEPENDENT'S VERSION HAVE SAME REPOSITORY WE COMPARE THERE
	 * REVISON NUMBER, CVS WITH CVS AND SVN WITH SVN. IF NOT, HIGHER PRIORITY
	 * IS GIVEN TO SVN THAN CVS.
	 *
	 * @param firstRevision
	 *            Parent Version
	 * @param secondRevision
	 *            Dependent Version
	 * @result : True : If the parent revision is equal or newer than the
	 *         dependent version
	 */
	@Deprecated /* this is legacy code. Please use isLeftVersionEqualOrNewer, which takes SCM Version objects */
	public static boolean isRevisionNumberHigherOrEqual(String firstRevision, String secondRevision) {

		boolean isParentHigher = true;

		// Version strings with dots are treated as CVS and strings without dots as SVN. In a mixed
		// pair, the SVN side is taken as newer.
		if (firstRevision.contains(".") && secondRevision.contains(".")) {
			isParentHigher = compareCVSVersion(firstRevision, secondRevision);
		}

		else if (!firstRevision.contains(".") && !(secondRevision.contains("."))) {
			isParentHigher = compareSVNVersion(firstRevision,
					secondRevision);
		}

		else if (secondRevision.contains(".")) {
			isParentHigher = true;
		}

		else {
			isParentHigher = false;
		}
		return isParentHigher;
	}

	/**
	 * compare two revision number in SVN
	 * 
	 * @param parentVersion
	 * @param dependentVersion
	 * @return boolean wheather parent is latest or equal
	 */

	@Deprecated
	private static boolean compareSVNVersion(String parentVersion, String dependentVersion) {

		boolean isGreater = false;
		try {

			int parentVer = Integer.parseInt(parentVersion);
			int depVer = Integer.parseInt(dependentVersion);

			if (parentVer >= depVer) {
				isGreater = true;
			} else {
				isGreater = false;
			}
		} catch (Exception ex) {
			// On a parse failure the trace is printed and false is returned, so the parent is
			// treated as older.
			ex.printStackTrace();
		}

		return isGreater;
	}

	/**
	 * compare two CVS Versions and return true is parent version is latest else
	 * false
	 * 
	 * @param ParentVersion
	 * @param DependentVersion
	 * @return parent Version is latest or not
	 */

	@Deprecated
	public static boolean compareCVSVersion(String ParentVersion, String DependentVersion) {

		String strParentSplit[] = ParentVersion.trim().split("\\.");
		String strDependentSplit[] = DependentVersion.trim().split("\\.");
		int maxlength = 0;
		int currentValue = 0;
		boolean isParentVerLenthier = false;
		boolean isParentHigher = false;
		boolean isValueReached = false;

		// When all shared segments are equal, a parent of equal or greater length counts as
		// higher. So equal versions return true.
		if (strParentSplit.length >= strDependentSplit.length) {
			maxlength = strDependentSplit.length;
			isParentVerLenthier = true;
		} else {
			maxlength = strParentSplit.length;
			isParentVerLenthier = false;
		}

		while (currentValue < maxlength) {
			if (Integer.parseInt(strParentSplit[currentValue]) > Integer.parseInt(strDependentSplit[currentValue])) {
				// Parent Version is higher to dependent
				isParentHigher = true;
				isValueReached = true;
				break;

			} else if (Integer.parseInt(strParentSplit[currentValue]) < Integer.parseInt(strDependentSplit[currentValue])) {
				// Parent Version lower
				isParentHigher = false;
				isValueReached = true;
				break;

			} else if (Integer.parseInt(strParentSplit[currentValue]) == Integer.parseInt(strDependentSplit[currentValue])) {
				currentValue++;
			}
		}

		if (!isValueReached) {
			if (isParentVerLenthier) {
				isParentHigher = true;
			} else {
				isParentHigher = false;
			}
		}

		return isParentHigher;
	}

	/**
	 * compare two HFIX entries of the same type and report how they relate
	 * 
	 * @param ParentHfix
	 *            Parent HFIX
	 * @param ChildHfix
	 *            Child HFIX
	 * @return 1 : Child is newer than ParentHfix, 0 : both same, -1 :
	 *         ParentHfix is newer (or, for versioned code, equal or newer),
	 *         100 : no relation found
	 */
	public static int CompareHfixEntryForDependency(HotFixEntry ParentHfix, HotFixEntry ChildHfix) {
		// The result stays INT_NO_RELATION when the types differ, the type is unrecognized, or any
		// key, codeset, version, class or package check fails.
		int ReturnStatus = INT_NO_RELATION;
		IParInventory.IInventoryInstance tmpObj = null;
		IParInventory.IInventoryInstance HfixObj = null;

		CodeDescriptor tmpCode = null;
		CodeDescriptor HfixCode = null;

		if (ChildHfix.getType().equals(ParentHfix.getType())) {

			if (ParentHfix.getType().equals("RULE")) {

				HfixObj = ParentHfix.getRuleDetails();
				tmpObj = ChildHfix.getRuleDetails();
				
				// An exact key match, ignoring case, is tried first. Otherwise keys are matched up
				// to the date-time part, and that match also needs equal RuleSet versions.
				if ((HfixObj.getKey() != null) && (tmpObj.getKey() != null) && (HfixObj.getKey().equalsIgnoreCase(tmpObj.getKey()))){
					if (HfixObj.getDateTime().before(tmpObj.getDateTime())) {
						ReturnStatus = INT_RELATION;
					} else if (HfixObj.getDateTime().equals(tmpObj.getDateTime())) {
						ReturnStatus = INT_SAME;
					} else {
						ReturnStatus = INT_DEPENDENCY;
					}
				}
				else if (compareRuleName(tmpObj, HfixObj)) {
					int evalRuleSetResult = evaluateRuleSetMatch(HfixObj.getRuleSet(), tmpObj.getRuleSet(), true);
					// Only a result of 0 from evaluateRuleSetMatch counts here; it covers equal
					// versions as well as a missing or differently shaped version part.
					if (evalRuleSetResult == 0) {
						if (HfixObj.getDateTime().before(tmpObj.getDateTime())) {
							ReturnStatus = INT_RELATION;
						} else if (HfixObj.getDateTime().equals(tmpObj.getDateTime())) {
							ReturnStatus = INT_SAME;
						} else {
							ReturnStatus = INT_DEPENDENCY;
						}
					}
				}
			} else if (ParentHfix.getType().equals("CODE")) {

				HfixCode = ParentHfix.getCodeDetails();
				tmpCode = ChildHfix.getCodeDetails();

				if ((HfixCode.getCodeset() != null) && (tmpCode.getCodeset() != null)) {

					if ((HfixCode.getCodeset().equalsIgnoreCase(tmpCode.getCodeset())) && (HfixCode.getCodesetVersion() != null)
							&& (tmpCode.getCodesetVersion() != null)) {
						if ((HfixCode.getCodesetVersion().equalsIgnoreCase(tmpCode.getCodesetVersion()))) {

							if ((HfixCode.getClassName().equals(tmpCode.getClassName())) && (HfixCode.getPackage() != null)
									&& (tmpCode.getPackage() != null) && (HfixCode.getPackage().equals(tmpCode.getPackage()))) {
								// If both sides carry SCM versions, those decide the order. An
								// equal version gives INT_DEPENDENCY, never INT_SAME.
								if (HfixCode.isVersionPresent() && tmpCode.isVersionPresent()) {
									
									// Perform a more fine-grained Comparision between the SCM Types
									if (isLeftVersionEqualOrNewer(HfixCode.getSCMVersion(), tmpCode.getSCMVersion())) {
										ReturnStatus = INT_DEPENDENCY;
									} else {
										ReturnStatus = INT_RELATION;
									}
								} else {
									// Without SCM versions on both sides, last-modified timestamps
									// decide the order, and equal times give INT_SAME.
									if (HfixCode.getLastModified().before(tmpCode.getLastModified())) {
										ReturnStatus = INT_RELATION;
									} else if (HfixCode.getLastModified().equals(tmpCode.getLastModified())) {
										ReturnStatus = INT_SAME;
									} else {
										ReturnStatus = INT_DEPENDENCY;
									}
								}
							}
						}
					}
				}

			} else if (ParentHfix.getType().equals("OTHERJAR")) {

				tmpCode = ChildHfix.getCodeDetails();
				HfixCode = ParentHfix.getCodeDetails();

				if ((HfixCode.getCodeset() != null) && (tmpCode.getCodeset() != null)) {

					if ((HfixCode.getCodeset().equalsIgnoreCase(tmpCode.getCodeset())) && (HfixCode.getCodesetVersion() != null)
							&& (tmpCode.getCodesetVersion() != null)) {
						// JAR and file entries need only codeset, codeset version and class name
						// to match; the package is not compared.
						if ((HfixCode.getCodesetVersion().equalsIgnoreCase(tmpCode.getCodesetVersion()))
								&& (tmpCode.getClassName().equals(HfixCode.getClassName()))) {
							if (tmpCode.getLastModified().after(HfixCode.getLastModified())) {
								ReturnStatus = INT_RELATION;
							} else if (tmpCode.getLastModified().equals(HfixCode.getLastModified())) {
								ReturnStatus = INT_SAME;
							} else {
								ReturnStatus = INT_DEPENDENCY;

							}
						}
					}
				}

			} else if (ParentHfix.getType().equals("OTHERFILE")) {

				tmpCode = ChildHfix.getCodeDetails();
				HfixCode = ParentHfix.getCodeDetails();

				if ((HfixCode.getCodeset() != null) && (tmpCode.getCodeset() != null)) {

					if ((HfixCode.getCodeset().equalsIgnoreCase(tmpCode.getCodeset())) && (HfixCode.getCodesetVersion() != null)
							&& (tmpCode.getCodesetVersion() != null)) {
						if ((HfixCode.getCodesetVersion().equalsIgnoreCase(tmpCode.getCodesetVersion()))

								&& (tmpCode.getClassName().equals(HfixCode.getClassName()))) {
							if (tmpCode.getLastModified().after(HfixCode.getLastModified())) {
								ReturnStatus = INT_RELATION;
							} else if (tmpCode.getLastModified().equals(HfixCode.getLastModified())) {
								ReturnStatus = INT_SAME;
							} else {
								ReturnStatus = INT_DEPENDENCY;
							}

						}
					}
				}
			}

		}

		return ReturnStatus;
	}

}
