package com.lanritec.platform.indexer.internal.publication.facade.relevant;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.internal.infrastructure.facade.InstanceSelector;

/**
 * Reads the relevant information from the instances of a specific class
 */
public interface RelevantInformationReader {

    /**
     * Name of the class whose instances are read
     *
     * @return source class name
     */
    String getSourceClassName();

    /**
     * Prepares instance selector for the specific class
     * @return instance selector
     */
    InstanceSelector prepareInstanceSelector();

    /**
     * Converts clipboard page to relevant information
     * @param clipboardPage clipboard page
     * @return relevant information
     */
    RelevantInformation extract(ClipboardPage clipboardPage);
}
