/*
 * Binds the data store executor, archive broker, crawler, copier, opener, purger and schema
 * administrator interfaces to their implementations, plus a few helper classes. For the archiver
 * settings, crawler, copier and purger, the concrete class is made a singleton first and the
 * interface is linked to it, so injecting either the interface or the class yields one shared
 * instance. The executor, archive broker, opener and schema administrator get no scope in this
 * module.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.schema.SchemaAdministrator;
import com.lanritec.platform.datastoreexecutor.Datastoreexecutor;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiveBroker;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.ArchiveBrokerImpl;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.ArchiverSettingsImpl;
import com.lanritec.platform.datastoreexecutor.copier.DataCopier;
import com.lanritec.platform.datastoreexecutor.copier.internal.BuildIndexTask;
import com.lanritec.platform.datastoreexecutor.copier.internal.DataCopierImpl;
import com.lanritec.platform.datastoreexecutor.copier.internal.FileUtils;
import com.lanritec.platform.datastoreexecutor.crawler.DataCrawler;
import com.lanritec.platform.datastoreexecutor.crawler.internal.DataCrawlerImpl;
import com.lanritec.platform.datastoreexecutor.internal.DatastoreexecutorImpl;
import com.lanritec.platform.datastoreexecutor.internal.PageUtils;
import com.lanritec.platform.datastoreexecutor.opener.Opener;
import com.lanritec.platform.datastoreexecutor.opener.internal.OpenerImpl;
import com.lanritec.platform.datastoreexecutor.purger.Purger;
import com.lanritec.platform.datastoreexecutor.purger.internal.PurgerImpl;
import com.lanritec.platform.datastoreexecutor.schemaadministrator.internal.SchemaAdministratorImpl;

public class DataStoreExecutorModule extends AbstractModule {
	
  private static final String VERSION = ModuleVersion.register("$Id:DataStoreExecutorModule.java$");
	
	@Override
	protected void configure() {
		bind(BuildIndexTask.class).in(Singleton.class);
		// Scopes.SINGLETON and the Singleton annotation class apply the same scope, and this
		// method uses both forms.
		bind(ArchiverSettingsImpl.class).in(Scopes.SINGLETON);
		bind(ArchiverSettings.class).to(ArchiverSettingsImpl.class);
		bind(Datastoreexecutor.class).to(DatastoreexecutorImpl.class);
		bind(ArchiveBroker.class).to(ArchiveBrokerImpl.class);
		bind(DataCrawlerImpl.class).in(Scopes.SINGLETON);
		bind(DataCrawler.class).to(DataCrawlerImpl.class);
		bind(DataCopierImpl.class).in(Scopes.SINGLETON);
		bind(DataCopier.class).to(DataCopierImpl.class);
		bind(Opener.class).to(OpenerImpl.class);
		bind(PurgerImpl.class).in(Singleton.class);
		bind(Purger.class).to(PurgerImpl.class);
		bind(SchemaAdministrator.class).to(SchemaAdministratorImpl.class);
		// These helpers and BuildIndexTask are concrete classes bound without an interface, so
		// they are injected by their class.
		bind(PageUtils.class).in(Singleton.class);
		bind(FileUtils.class).in(Singleton.class);
	}
}
