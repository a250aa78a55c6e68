/*
 * Reads configuration properties from a clipboard page found by name through the supplied
 * PublicAPI, optionally narrowed by lookup parameters. The page is looked up again on every
 * getProperty call, with no caching of its own, so it is usually wrapped by
 * CachingPlatformConfiguration through the caching registry.
 */
package com.lanritec.belvarex.monitor.internal.observability.configuration;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.monitor.internal.observability.PlatformConfiguration;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Data page backed {@link PlatformConfiguration}.
 */
public class DataPagePlatformConfiguration implements PlatformConfiguration {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Supplier<? extends PublicAPI> apiSupplier;
    private final String pageName;
    /**
     * Not final because the three-argument constructor assigns it after delegating; null means
     * look up by name only.
     */
    private ParameterPage pageLookupCriteria;

    /**
     * Creates a new instance.
     *
     * @param apiSupplier public API supplier
     * @param pageName page name
     */
    public DataPagePlatformConfiguration(Supplier<? extends PublicAPI> apiSupplier, String pageName) {
        // Fails with IllegalArgumentException for a null, empty or whitespace-only page name.
        Preconditions.checkArgument(StringUtils.isNotBlank(pageName));
        this.apiSupplier = Objects.requireNonNull(apiSupplier);
        this.pageName = pageName;
    }

    /**
     * Creates a new instance.
     *
     * @param apiSupplier public API supplier
     * @param pageName page name
     * @param pageLookupCriteria page lookup criteria
     */
    public DataPagePlatformConfiguration(Supplier<? extends PublicAPI> apiSupplier,
                                         String pageName,
                                         ParameterPage pageLookupCriteria) {
        this(apiSupplier, pageName);
        this.pageLookupCriteria = pageLookupCriteria;
    }

    @Override
    public Optional<String> getProperty(String propertyName) {
        // The supplier is called on each lookup, so the API instance current at that moment is
        // used.
        ClipboardPage configuration = (pageLookupCriteria == null)
                ? apiSupplier.get().findPage(pageName)
                : apiSupplier.get().findPage(pageName, pageLookupCriteria);
        // Yields empty both when no page is found and when getStringIfPresent gives null for the
        // property.
        return Optional.ofNullable(configuration)
                .map(c -> c.getStringIfPresent(propertyName));
    }
}
