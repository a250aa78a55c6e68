package com.lanritec.belvarex.updatemanager.comparator;

import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceDescriptor;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceFilter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.updatemanager.common.CodeDescriptor;
import com.lanritec.belvarex.updatemanager.common.HotFixEntry;
import com.lanritec.belvarex.updatemanager.dependency.DependencyUtils;
import com.lanritec.belvarex.updatemanager.scan.PRScanner;
import com.lanritec.belvarex.updatemanager.util.Constants;

/**
 * When a phase II check pointed JAR file is being setup it contains the entire
 * pega archive. This archive may be a newer or older copy than the one that's
 * already running in the server. It is possible to specify a ResourceFilter
 * when configuring a check point jar file to control whether or not to store a
 * particular resource into the newly created archive.
 * 
 * A new resource is stored when there is no existing one, or when it is found
 * to be newer than the existing resource.
 *
 */
public class ResourceFilterImpl implements ResourceFilter, Constants {

	private static final String VERSION = ModuleVersion
			.register("$Id: ResourceFilterImpl.java 183610 2016-03-24 14:29:41Z builduser $");

	
	private static final long serialVersionUID = 7546472295722676147L;

	public boolean doStoreResource(ResourceDescriptor aExistingResource,
			ResourceDescriptor aNewResource) {
		boolean isResourceNewer = false;

		// A resource with nothing existing to replace is always stored.
		if ((aExistingResource == null) && (aNewResource != null)) {
			isResourceNewer = true;
		}

		else if ((aExistingResource != null) && (aNewResource != null)) {

			String strParentClassName = aExistingResource.getClassName();
			String ChildClassName = aNewResource.getClassName();

			// If either class name is null or empty, the resource is not stored.
			if ((strParentClassName == null)
					|| ("".equals(strParentClassName))) {
				// Do Nothing
			} else if ((ChildClassName == null) || ("".equals(ChildClassName))) {
				// Do Nothing
			} else {

				com.lanritec.belvarex.updatemanager.common.CodeDescriptor objParent = new CodeDescriptor(
						aExistingResource);
				// Packages are converted from slash to dot form on both sides before comparison,
				// so both descriptors use the same form.
				objParent.setPackage(com.lanritec.belvarex.updatemanager.util.MiscUtils.replaceSlashesWithDot(objParent.getPackage()));
				objParent = PRScanner.resolveVersionStamp(objParent);

				com.lanritec.belvarex.updatemanager.common.HotFixEntry ParentHfix = new HotFixEntry(
						null, null, null, objParent);

				com.lanritec.belvarex.updatemanager.common.CodeDescriptor objChild = new CodeDescriptor(
						aNewResource);
				objChild.setPackage(com.lanritec.belvarex.updatemanager.util.MiscUtils.replaceSlashesWithDot(objChild.getPackage()));
				objChild = PRScanner.resolveVersionStamp(objChild);

				com.lanritec.belvarex.updatemanager.common.HotFixEntry ChildHfix = new HotFixEntry(
						null, null, null, objChild);

				// The existing resource is passed as parent and the new one as child, so 1 means
				// the new resource is newer.
				int returnVal = DependencyUtils.CompareHfixEntryForDependency(
						ParentHfix, ChildHfix);

				// Only a result of 1 stores the resource; equal, older and unrelated results all
				// keep the existing one.
				if (returnVal == -1) {
					isResourceNewer = false;
				}

				else if (returnVal == 0) {
					isResourceNewer = false;

				}

				else if (returnVal == 1) {
					isResourceNewer = true;

				} else if (returnVal == 100) {
					isResourceNewer = false;

				}
			}
		}

		return isResourceNewer;
	}

}
