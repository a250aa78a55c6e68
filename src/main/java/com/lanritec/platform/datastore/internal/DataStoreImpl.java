/*
 * Gives access to the injected physical data store configuration and holds a shared catalogue of
 * data-store error messages. Each message is keyed by a message ID, tied to a class name, and
 * carries a template with %s placeholders. Instances come from the injector through the
 * package-private constructor, and getStores returns the same PhysicalDataStores object it was
 * given. The catalogue is built once when the class is initialised. It is reached through the
 * static messageFinder accessor, so callers can look up these messages without an instance.
 */
package com.lanritec.platform.datastore.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataStore;
import com.lanritec.platform.datastore.connection.config.PhysicalDataStores;
import com.lanritec.platform.message.Message;
import com.lanritec.platform.message.MessageFinder;

import javax.inject.Inject;

public final class DataStoreImpl implements DataStore
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Message IDs used as keys in the catalogue below. The connection and duplicate-key messages
	 * are attached to CLASS_BASECLASS. All the configuration messages are attached to
	 * Data-Admin-DB-Name instead.
	 */
	public static final String 
			CLASS_BASECLASS = "@baseclass",
			MSG_DATABASE_BADCONNECTION = "DataStore-Connection-Bad",
			MSG_DATABASE_DUPKEY = "DataStore-DuplicateKey",
			MSG_DATABASE_BADCONFIGURATION = "DataStore-Configuration-Bad",
			MSG_CONFIG_URL_AND_DATA_SOURCE = "DataStore-Configuration-URLAndDataSource",
			MSG_CONFIG_REDUNDANT_SETTING = "DataStore-Configuration-RedundantConfigurationSetting",
			MSG_CONFIG_NEITHER_SETTING_DEFINED = "DataStore-Configuration-NeitherConfigurationSettingDefined",
			MSG_CONFIG_STANDARD_CONFIG_DOES_NOT_MATCH_SECONDARY_PURPOSE = "DataStore-Configuration-ConfigurationPurposeMismatch",
			MSG_CONFIG_SETTING_NOT_DEFINED = "DataStore-Configuration-SettingNotDefined",
			MSG_CONFIG_SETTING_CUSTOMINFODATAPAGE_DEFINED = "DataStore-Configuration-CustomInfoDataPageDefined",
            MSG_CONFIG_SETTING_SKIPUNMAPPEDCOLUMNS_DEFINED = "DataStore-Configuration-SkipUnmappedColumnsDefined";

	/**
	 * Initialised when the class loads, before any instance exists, so messageFinder() works
	 * without an injected DataStoreImpl.
	 */
	private static MessageFinder messageFinder = createMessageFinder();

	private final PhysicalDataStores physicalDataStores;

	@Inject
	DataStoreImpl(PhysicalDataStores physicalDataStores)
	{
		this.physicalDataStores = physicalDataStores;
	}

	@Override
	public PhysicalDataStores getStores()
	{
		return this.physicalDataStores;
	}

	public static MessageFinder messageFinder()
	{
		return messageFinder;
	}

	private static MessageFinder createMessageFinder()
	{
		// Each Message pairs a class name, one of the IDs above and a template. The number of %s
		// placeholders sets how many arguments a caller supplies. For example, the
		// redundant-setting template takes five: the DB name, then two setting name and value
		// pairs. The URL-and-data-source template takes three, and the purpose-mismatch template
		// takes four.
		return new MessageFinder.Builder()
				.add(new Message(CLASS_BASECLASS, MSG_DATABASE_BADCONNECTION, "Datasource: %s"))
				.add(new Message(CLASS_BASECLASS, MSG_DATABASE_DUPKEY, "Duplicate key exception: %s"))				
				.add(new Message("Data-Admin-DB-Name", MSG_DATABASE_BADCONFIGURATION,
					"New JDBC configuration builder cannot handle config: %s"))
				.add(new Message("Data-Admin-DB-Name", MSG_CONFIG_URL_AND_DATA_SOURCE,
					"Data-Admin-DB-Name \"%s\" has both a JDBC URL (\"%s\") and a JNDI-named data source (\"%s\") specified (either in the instance or in prconfig)"))
				.add(new Message("Data-Admin-DB-Name", MSG_CONFIG_REDUNDANT_SETTING,
					"Data-Admin-DB-Name \"%s\" has two configuration settings defined which map to the same functionality: \"%s\" with value \"%s\" and \"%s\" with value \"%s\""))
				.add(new Message("Data-Admin-DB-Name", MSG_CONFIG_NEITHER_SETTING_DEFINED,
					"Data-Admin-DB-Name \"%s\" should have either the  \"%s\" setting defined or the \"%s\" setting defined, but neither are defined"))	
				.add(new Message("Data-Admin-DB-Name", MSG_CONFIG_STANDARD_CONFIG_DOES_NOT_MATCH_SECONDARY_PURPOSE,
					"Data-Admin-DB-Name \"%s\" is configured to connect using \"%s\" for standard connections, however the configuration for the \"%s\" connections is set to use \"%s\""))					
				.add(new Message("Data-Admin-DB-Name", MSG_CONFIG_SETTING_NOT_DEFINED,
					"Data-Admin-DB-Name \"%s\" does not have setting  \"%s\" defined"))					
                .add(new Message("Data-Admin-DB-Name", MSG_CONFIG_SETTING_CUSTOMINFODATAPAGE_DEFINED,
                    "Data-Admin-DB-Name \"%s\" have customInfoDataPage setting defined which is not applicable"))
                .add(new Message("Data-Admin-DB-Name", MSG_CONFIG_SETTING_SKIPUNMAPPEDCOLUMNS_DEFINED,
                    "Data-Admin-DB-Name \"%s\" have skipUnmappedColumns setting defined which is applicable only for external database"))	
			.build();				
	}
}
