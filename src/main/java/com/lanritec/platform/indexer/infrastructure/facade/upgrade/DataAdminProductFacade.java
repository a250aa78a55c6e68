package com.lanritec.platform.indexer.infrastructure.facade.upgrade;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Facade over internal Pega upgrade services (DataAdminProduct).
 */
public interface DataAdminProductFacade {
    /**
     * Returns the current data admin product page.
     */
    ClipboardPage fetchCurrentDataAdminProductInstance();

    void writePage(ClipboardPage page);

    /**
     * True while the cluster is being upgraded.
     */
    boolean isClusterUpgrading();
}
