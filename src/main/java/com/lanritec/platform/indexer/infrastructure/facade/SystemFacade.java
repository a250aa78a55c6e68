package com.lanritec.platform.indexer.infrastructure.facade;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.clipboard.property.Page;

public interface SystemFacade {

    /**
     * Adds application and engine markers to store with the data, to indicate when it was generated.
     *
     * @param instancePage Page for annotating.
     */
    void populateChangeInformation(Page instancePage);

    /**
     * Overload for model pages; it adds the same application and engine markers as the Page
     * variant.
     */
    void populateChangeInformation(ClipboardPage modelPage);
}
