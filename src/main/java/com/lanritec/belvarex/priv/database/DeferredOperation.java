/*
 * Declares a root interface for pending database operations and eleven nested subtypes, each
 * naming one kind of operation by the accessors it exposes. Some carry a ClipboardPage, some a
 * handle and a purpose string, and DeleteIndex also has an int index ID. Four subtypes declare no
 * methods, so code can only tell them apart by type.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface DeferredOperation {
    public static final String VERSION = ModuleVersion.register("$Id: DeferredOperation.java 0 2019-10-10 14:59:42Z - $");

    public static final String COPYRIGHT = "Copyright (c) 2003 Example Corp.";

    // ///////////////////
    // Supported types //
    // ///////////////////

    interface DeleteRuleSummaryInstance extends DeferredOperation {
    }

    interface SaveRuleSummaryInstance extends DeferredOperation {
    }

    /**
     * Both index subtypes expose a purpose, but SaveIndex carries the whole page plus the indexed
     * instance's handle, while DeleteIndex identifies its target by handle and numeric index ID.
     */
    interface SaveIndex extends DeferredOperation {
        ClipboardPage getInstance();

        String getPurpose();

        String getIndexedInstanceHandle();
    }

    interface SaveInstance extends DeferredOperation {
        ClipboardPage getInstance();

        boolean onlyIfNew();
    }

    interface DeleteIndex extends DeferredOperation {
        String getHandle();

        String getPurpose();

        int getIndexID();
    }

    interface DeleteInstance extends DeferredOperation {
        public ClipboardPage getInstance();
    }

    interface DeletePurposeForInstance extends DeferredOperation {
        String getHandle();

        String getPurpose();
    }

    interface DeleteIndexesForInstance extends DeferredOperation {
    }

    interface INativeSQLBatchOperations extends DeferredOperation {
    }

    interface SaveChangeForDeclarative extends DeferredOperation {
        public ClipboardPage getInstance();
    }

    interface DeleteChangesForDeclarative extends DeferredOperation {
        public String getHandle();
    }

}
