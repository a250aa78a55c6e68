/*
 * Resolves which datagrid backend the module uses from the 'datagrid/provider' environment
 * setting. The constructor reads the setting through the injected Configuration, maps the text to
 * a DataGridProvider with getByValue and logs the choice. The result is held in one mutable field:
 * getDatagridProvider reads it, and overrideDatagridProvider can replace it at any later time.
 */
package com.lanritec.platform.datagrid;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;

public class DataGridConfiguration {

	private static final LogHelper oLog = new LogHelper("DataGrid-Provider");

	/**
	 * Each constant stores its setting text in lower case, and getByValue compares the requested
	 * text against that stored text.
	 */
	public static enum DataGridProvider {
		UNDEFINED("undefined"), STANDALONE("standalone"), HAZELCAST("hazelcast"), REDIS("redis");
		private static final String VERSION = ModuleVersion.register("$Id:$");

		private String value;

		DataGridProvider(String value) {
			this.value = value.toLowerCase();
		}

		/**
		 * Matching ignores case, so "Redis" yields REDIS. Unknown text such as "memcached", or
		 * null, matches no constant, is logged and yields UNDEFINED.
		 */
		public static DataGridProvider getByValue(String requestedProvider) {

			for (DataGridProvider provider : DataGridProvider.values()) {
				if (provider.getValue().equalsIgnoreCase(requestedProvider)) {
					return provider;
				}
			}

			oLog.infoForced(
					String.format("Could not find datagrid provider " + "for given value of 'datagrid/provider': %s. "
							+ "Using default value: '%s'", requestedProvider, UNDEFINED.getValue()));
			return UNDEFINED;

		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * The default text is "undefined", which getByValue matches directly to UNDEFINED.
	 */
	public static EnvironmentSetting<String> DATAGRID_PROVIDER = EnvironmentSettings.env("datagrid/provider",
			DataGridProvider.UNDEFINED.getValue(), EnvironmentSettings.describe("Backing datagrid technology provider"));

	private DataGridProvider dataGridProvider;

	@Inject
	public DataGridConfiguration(Configuration envConfig) {
		Preconditions.checkNotNull(envConfig);
		dataGridProvider = DataGridProvider.getByValue(envConfig.get(DATAGRID_PROVIDER));
		oLog.infoForced(String.format("Datagrid module is using %s datagrid provider", dataGridProvider.getValue()));
	}

	public DataGridProvider getDatagridProvider() {
		return this.dataGridProvider;
	}

	public void overrideDatagridProvider(DataGridProvider provider) {
		this.dataGridProvider = provider;
		oLog.infoForced("Datagrid module overridden to use %s datagrid provider", provider.getValue());
	}

}
