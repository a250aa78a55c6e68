/*
 * Builds an immutable DataSourceConfiguration for a data source identified by a
 * JndiDataSourceIdentity. Callers fill a JndiConfigurationBuilder through its chainable setters
 * and call build, which hands the builder to the package-visible constructor; that constructor
 * copies each builder field into a final field. Settings never set stay null, or false for the
 * skip flag. The quoted-column setting is stored as text and only interpreted when
 * useQuotedColumnNames is called.
 */
package com.lanritec.platform.datastore.connection.config.jdbc;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;

@Deprecated
public class JndiConfiguration implements DataSourceConfiguration {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final JndiDataSourceIdentity dataSourceIdentity;
    private final String useQuotedColumnNames;
    private final String exceptionsToIgnore;
    private final String customInfoDataPage;
    private final boolean skipUnmappedColumns;

    /**
     * Package-visible, so code outside the package goes through build. Later changes to the
     * builder do not affect a configuration already built, because the values are copied here.
     */
    @VisibleForTesting
    JndiConfiguration(JndiConfigurationBuilder builder) {
        dataSourceIdentity = builder.dataSourceIdentityBuilder;
        useQuotedColumnNames = builder.useQuotedColumnNamesBuilder;
        exceptionsToIgnore = builder.exceptionsToIgnoreBuilder;
        customInfoDataPage = builder.customInfoDataPageBuilder;
        skipUnmappedColumns = builder.skipUnmappedColumnsBuilder;
    }

    @Override
    public DataSourceIdentity identity() {
        return dataSourceIdentity;
    }

    /**
     * Defaults to true: only a value equal to "false" ignoring case turns quoting off, so "FALSE"
     * gives false while null, "no" or "0" all give true.
     */
    @Override
    public boolean useQuotedColumnNames() {
        return !"false".equalsIgnoreCase(useQuotedColumnNames);
    }

    /**
     * Shows only the identity, using its own toString; with a data source named jdbc/app this
     * gives { "ID": { "dataSource": "jdbc/app"}}.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ \"ID\": %s}");
        return String.format(sb.toString(), dataSourceIdentity);
    }

    @Override
    public String exceptionsToIgnore() {
        return exceptionsToIgnore;
    }

    /**
     * Always null; this configuration defines no prefix.
     */
    @Override
    public String prefix() {
        return null;
    }

    @Override
    public String customInfoDataPage() {
        return customInfoDataPage;
    }

    @Override
    public boolean skipUnmappedColumns() {
        return skipUnmappedColumns;
    }

    /**
     * Mutable with no synchronization; each setter returns the same builder so calls can be
     * chained, and build may be called repeatedly to get independent instances from the current
     * values.
     */
    public static class JndiConfigurationBuilder {
        private JndiDataSourceIdentity dataSourceIdentityBuilder;
        private String useQuotedColumnNamesBuilder;
        private String exceptionsToIgnoreBuilder;
        private String customInfoDataPageBuilder;
        private boolean skipUnmappedColumnsBuilder;

        public JndiConfigurationBuilder setDataSource(JndiDataSourceIdentity dataSource) {
            this.dataSourceIdentityBuilder = dataSource;
            return this;
        }

        public JndiConfigurationBuilder setUseQuotedColumnNames(String useQuotedColumnNames) {
            this.useQuotedColumnNamesBuilder = useQuotedColumnNames;
            return this;
        }

        public JndiConfigurationBuilder setExceptionsToIgnore(String exceptionsToIgnore) {
            this.exceptionsToIgnoreBuilder = exceptionsToIgnore;
            return this;
        }

        public JndiConfigurationBuilder setCustomInfoDataPage(String customInfoDataPage) {
            this.customInfoDataPageBuilder = customInfoDataPage;
            return this;
        }

        public JndiConfigurationBuilder setSkipUnmappedColumns(boolean skipUnmappedColumns) {
            this.skipUnmappedColumnsBuilder = skipUnmappedColumns;
            return this;
        }

        public JndiConfiguration build() {
            return new JndiConfiguration(this);
        }
    }
}
