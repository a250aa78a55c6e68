/*
 * Declares the executors module's entry interface, through which callers reach each of its backend
 * providers by a separate getter.
 */
package com.lanritec.platform.datastoreexecutor;

import com.lanritec.belvarex.priv.database.schema.SchemaAdministrator;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiveBroker;
import com.lanritec.platform.datastoreexecutor.opener.Opener;
import com.lanritec.platform.datastoreexecutor.purger.Purger;

/**
* Entry point for executors module. Getter methods for backend providers.
*/
public interface Datastoreexecutor {
    /**
     * Interface fields are implicitly public, static and final, so every implementation shares
     * this one constant.
     */
    String VERSION="$IdDatastoreexecutor.java$";
    ArchiveBroker getArchiveBroker();
    Purger getPurger();
    Opener getOpener();
    SchemaAdministrator getSchemaAdministrator();
}
