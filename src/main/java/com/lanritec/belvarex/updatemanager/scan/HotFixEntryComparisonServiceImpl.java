package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.deploy.internal.inventory.InventoryInstanceAbstract;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus.HotFixEntryInstallStatus;
import com.lanritec.belvarex.updatemanager.common.Catalog;
import com.lanritec.belvarex.updatemanager.common.CodeDescriptor;
import com.lanritec.belvarex.updatemanager.common.HotFixEntry;
import com.lanritec.belvarex.updatemanager.comparator.SCMVersion;
import com.lanritec.belvarex.updatemanager.dependency.DependencyUtils;

import java.util.Date;
import java.util.Iterator;

/**
 * Decides whether a single hotfix entry, either a rule or data instance or a code file, is already
 * present in an inventory. Each method returns only INSTALLED, SUPERSEDED or NOT_INSTALLED.
 */
public class HotFixEntryComparisonServiceImpl implements HotFixEntryComparisonService {
	private static final String VERSION =
        ModuleVersion.register("$Id: HotFixEntryComparisonServiceImpl.java 183610 2016-03-24 14:29:41Z DavisWalsh $");

    private final Catalog mCatalog;

	/**
	 * Default constructor. Includes code to determine jars that should be removed in jar substitution scenarios and
	 * must have a catalog set in order to function properly. 
	 * 
	 * @param catalog The catalog used to look up removed jars.
	 */
	public HotFixEntryComparisonServiceImpl(Catalog catalog) {
		// Must be non-null before the code overload reaches the removed-jar lookup, because that
		// lookup dereferences it whenever the code is missing from the inventory.
		mCatalog = catalog;
	}
	
	/**
	 * Compares the data from a rule (or data instance) present in the hotfix to the rule (or data instance) with
	 * the same key present in the inventory, if it is present.
	 * 
	 * @param entry The entry representing the rule (or data instance).
	 * @param inventory The inventory to compare against.
	 * @return The install status of the hotfix entry.
	 * @throws IllegalStateException If the entry does not represent a rule (or data instance).
	 */
	@Override
	public HotFixEntryInstallStatus getInstallStatus(HotFixEntry entry, Inventory inventory)
	{
		// First check if they are the same instance; if so, can just compare them directly.
		IParInventory.IInventoryInstance instanceFromHotfix = entry.getRuleDetails();
		
		// A null here means the entry carries code rather than a rule, so the rule overload cannot
		// be used for it.
		if(instanceFromHotfix == null) {
			throw new IllegalStateException("entry is not a rule hotfix");
		}
		
		HotFixEntryInstallStatus status = null;
		
		// Looking up the exact key first skips the linear scan below whenever the key matches
		// exactly.
		if(inventory.contains(instanceFromHotfix.getKey())) {
			InventoryInstanceAbstract instanceFromInventory = (InventoryInstanceAbstract) inventory.get(instanceFromHotfix.getKey());
			int iStatus = instanceFromInventory.compareTo((InventoryInstanceAbstract) instanceFromHotfix);
			
			// A nonzero comparison leaves status null, which ends as NOT_INSTALLED. Only instances
			// that compare equal go on to the date check.
			if(iStatus == 0) {
				status = getStatusFromUpdateDateTime((InventoryInstanceAbstract) instanceFromHotfix, instanceFromInventory);
			}
		} else {
			// Now check if they share the same class and relative key (e.g. perhaps the instance just moved classes?)
			// Only the first instance with a matching name is compared.
			Iterator<InventoryInstanceAbstract> iterInv = inventory.iterator();
			while(iterInv.hasNext()) {
				InventoryInstanceAbstract instanceFromInventory = iterInv.next();
				// This scan is linear in the inventory size and stops at the first name match,
				// even if that match fails the comparison.
				if(DependencyUtils.compareRuleName(instanceFromInventory, instanceFromHotfix)) {
					int iStatus = instanceFromInventory.compareTo((InventoryInstanceAbstract) instanceFromHotfix);
					
					if(iStatus == 0) {
						status = getStatusFromUpdateDateTime(instanceFromHotfix, instanceFromInventory);
					}
					
					break;
				}
			}
		}
		
		//If we still haven't determined status, it should be NOT_INSTALLED.
		if(status == null) {
			status = HotFixEntryInstallStatus.NOT_INSTALLED;
		}
		
		return status;
	}

	/**
	 * Returns the status of the parent rule instance based on its update date time compared with 
	 * another rule instance that the parent has the same key to.
	 * 
	 * @param parentInstance The parent rule instance whose status is being assessed.
	 * @param instanceToCompareTo The rule instance that the parent rule instance is being compared to.
	 * @return INSTALLED if the parent rule instance update date time is equal to that of the child.
	 * 		   (and so all the other key values...),
	 * 		   SUPERSEEDED if the parent rule instance update date time is before that of the child,
	 * 		   NOT_INSTALLED otherwise.
	 */
	private HotFixEntryInstallStatus getStatusFromUpdateDateTime(
																	Inventory.InventoryInstance parentInstance, 
																	Inventory.InventoryInstance instanceToCompareTo) {
		Date parentDate = parentInstance.getDateTime();
	    Date compareToDate = instanceToCompareTo.getDateTime();
	    
	    // Date.equals compares milliseconds, so a 1 ms difference is not treated as INSTALLED.
	    // Either date being null throws NullPointerException.
	    if(parentDate.equals(compareToDate)) {
	        return HotFixEntryInstallStatus.INSTALLED;
	    } else if(compareToDate.after(parentDate)) {
	        return HotFixEntryInstallStatus.SUPERSEDED;
	    }
	    
		return HotFixEntryInstallStatus.NOT_INSTALLED;
	}
	
	/**
	 * Compares the code information from a hotfix entry against the provided inventory to determine its install 
	 * status.
	 * 
	 * @param entry The hotfix entry representing the code.
	 * @param inv The inventory of code files to compare the code in the hotfix entry.
	 * @return INSTALLED if the versions or the hashes are equal,
	 *         SUPERSEDED if the inventory holds a newer version or a later modified file,
	 *         NOT_INSTALLED otherwise
	 */
	@Override
	public HotFixEntryInstallStatus getInstallStatus(HotFixEntry entry, CodeInventory inv)
	{
		if(entry == null) {
			throw new IllegalStateException("entry cannot be null");
		}
	    
		if(inv == null) {
			throw new IllegalStateException("inv cannot be null");
		}
		
		// This is checked only after the null checks, so a null entry reports its own message and
		// not this one.
		if(!entry.isValidForScanner()) {
			throw new IllegalStateException("entry is not valid for scanner");
		}
		
	    CodeDescriptor codeFromEntry = entry.getCodeDetails();
	    
	    String jarName = codeFromEntry.getJar();
	    // A missing jar name becomes "" so the lookup and the removed-jar comparison never see
	    // null.
	    jarName = (jarName == null) ? "" : jarName;
	    
	    CodeDescriptor codeFromInventory = inv.get(codeFromEntry.getCodeset(), 
												   codeFromEntry.getCodesetVersion(), 
												   codeFromEntry.getClassName(), 
												   jarName, 
												   codeFromEntry.getPackage());
	    
	    if(codeFromInventory == null) {
	    	// Each removed-jar string is taken as "oldJar:newJar". A string with no colon makes
	    	// indexOf return -1, and substring(0, -1) then throws.
	    	for(String s : mCatalog.getRemovedJars(entry.getTargetProduct(),
	    										   entry.getTargetRelease())) {
	    		String removedJar = s.substring(0, s.indexOf(":"));
	    		
	    		// Only the first removed entry whose jar matches decides the result. Later entries
	    		// with the same jar are ignored.
	    		if(removedJar.equals(jarName)) {
	    			// The jar that corresponds to the class is no longer used for the given product and so the
	    			// new jar should be checked.
	    			String replacingJar = s.substring(s.indexOf(":") + 1, s.length());
	    			
	    			// If the replacement jar is present, the class is assumed to ship there in a
	    			// newer form, so it counts as SUPERSEDED.
	    			if(inv.hasJar(replacingJar)) {
	    				return HotFixEntryInstallStatus.SUPERSEDED;
	    			} else {
	    				return HotFixEntryInstallStatus.NOT_INSTALLED;
	    			}
	    		}
	    	}
	    	
	    	return HotFixEntryInstallStatus.NOT_INSTALLED;
	    }
	    
		// OTHERJAR and OTHERFILE entries never use SCM versions. Their SHA1 and date logic is the
		// same as the fallback in the else branch.
		if (entry.getType().equals("OTHERJAR") == true || entry.getType().equals("OTHERFILE") == true) {
			// A null hash on the entry never counts as a match, even if the inventory hash is also
			// null.
			if (codeFromEntry.getSHA1Hash() != null && codeFromEntry.getSHA1Hash().equals(
					codeFromInventory.getSHA1Hash())) {
				return (HotFixEntryInstallStatus.INSTALLED);
			} else if (codeFromInventory.getLastModified() != null && codeFromEntry.getLastModified() != null
					&& codeFromInventory.getLastModified().after(codeFromEntry.getLastModified())) {
				return (HotFixEntryInstallStatus.SUPERSEDED);
			}
			
			return (HotFixEntryInstallStatus.NOT_INSTALLED);
		} else {
			//check to see if version info is present
			if ((codeFromEntry.isVersionPresent()) && (codeFromInventory.isVersionPresent()))
			{
				SCMVersion verFromEntry = codeFromEntry.getSCMVersion();
				SCMVersion verFromInventory = codeFromInventory.getSCMVersion();
				
				return (getStatusFromSCMVersions(verFromEntry, verFromInventory));
			}
			
			if (codeFromEntry.getSHA1Hash() != null && codeFromEntry.getSHA1Hash().equals(
					codeFromInventory.getSHA1Hash())) {
				return (HotFixEntryInstallStatus.INSTALLED);
			} else if (codeFromInventory.getLastModified() != null && codeFromEntry.getLastModified() != null
					&& codeFromInventory.getLastModified().after(codeFromEntry.getLastModified())) {
				return (HotFixEntryInstallStatus.SUPERSEDED);
			}
			
			return (HotFixEntryInstallStatus.NOT_INSTALLED);
		}
	}

	/**
	 * Get install status for a code file, make use of the SCM version info.
	 * They come in either from the HotfixDefs, or from the previous hotfix installed.
	 * 
	 * @param versionFromEntry The SCM version of the code in the hotfix entry.
	 * @param versionFromInventory The SCM version of the code in the inventory.
	 * @return SUPERSEDED if the inventory version is newer, INSTALLED if equal, NOT_INSTALLED otherwise
	 */
	private HotFixEntryInstallStatus
	getStatusFromSCMVersions(SCMVersion versionFromEntry, SCMVersion versionFromInventory) {
		// A negative result means the entry's version is older than the inventory's. For example,
		// entry 5 against inventory 7 gives SUPERSEDED.
		int compareValue = versionFromEntry.compareTo(versionFromInventory);

		if (compareValue < 0) {
			return (HotFixEntryInstallStatus.SUPERSEDED);
		} else if (compareValue == 0) {
		    return(HotFixEntryInstallStatus.INSTALLED);
		}
		return (HotFixEntryInstallStatus.NOT_INSTALLED);
	}
}
