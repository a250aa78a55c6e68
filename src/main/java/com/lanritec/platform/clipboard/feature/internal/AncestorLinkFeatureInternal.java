/*
 * Adds internal accessors to the ancestor-link feature: the parent as a PropertyInternal, and the
 * outermost page, optionally stopping below pages of an excluded class prefix.
 */
package com.lanritec.platform.clipboard.feature.internal;

import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;

public interface AncestorLinkFeatureInternal extends AncestorLinkFeature
{
	PropertyInternal getParentProperty();

	PageInternal getTopLevelPage();
	PageInternal getTopLevelPage(String aExcludeClass);
	
}
