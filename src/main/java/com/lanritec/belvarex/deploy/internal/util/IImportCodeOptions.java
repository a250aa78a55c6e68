package com.lanritec.belvarex.deploy.internal.util;

import com.google.common.base.Optional;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceFilter;
import com.lanritec.belvarex.priv.deploy.importable.ImportCodeOptions;

/**
 * Code import options, with an optional filter on which resources are imported.
 */
public interface IImportCodeOptions extends ImportCodeOptions {
    String VERSION = "$Id: $";

    /**
     * Set the resourceFilter
     * @param  resourceFilter the resource filter to set
     */
    public void setResourceFilter(ResourceFilter resourceFilter);

    /**
     * Get the resource filter, if it is set
     * @return  resource filter if set, absent otherwise
     */
    public Optional<ResourceFilter> getResourceFilter();
    
    /**
     * Narrows the return type so copies keep the filter accessors.
     */
    @Override
    public IImportCodeOptions copy();
}
