/*
 * Implements the module facade as a holder for four injected services: the archive broker, purger,
 * opener and schema administrator. Each getter returns the reference received at construction, and
 * no other logic runs here.
 */
package com.lanritec.platform.datastoreexecutor.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.schema.SchemaAdministrator;
import com.lanritec.platform.datastoreexecutor.Datastoreexecutor;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiveBroker;
import com.lanritec.platform.datastoreexecutor.opener.Opener;
import com.lanritec.platform.datastoreexecutor.purger.Purger;

public class DatastoreexecutorImpl implements Datastoreexecutor {
  private static final String VERSION = ModuleVersion.register("$Id:DatastoreexecutorImpl.java$");

  private final ArchiveBroker archiveBroker;
  private final Purger purger;
  private final Opener opener;
  private final SchemaAdministrator schemaAdministrator;

  /**
   * Guice calls this package-private constructor, so code outside this package gets the object
   * from the injector rather than with new.
   */
  @Inject
  DatastoreexecutorImpl(ArchiveBroker archiveBroker,
                        Purger purger, Opener opener,
                        SchemaAdministrator schemaAdministrator) {
    this.archiveBroker = archiveBroker;
    this.purger = purger;
    this.opener = opener;
    this.schemaAdministrator = schemaAdministrator;
  }

  @Override
  public ArchiveBroker getArchiveBroker() {
    return archiveBroker;
  }

  @Override
  public Purger getPurger() {
    return purger;
  }

  @Override
  public SchemaAdministrator getSchemaAdministrator() {
    return schemaAdministrator;
  }

  @Override
  public Opener getOpener() {
    return opener;
  }
}
