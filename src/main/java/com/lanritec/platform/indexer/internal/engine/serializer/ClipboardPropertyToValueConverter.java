/*
 * Selects a PropertyValueProvider for each clipboard property and returns the value it produces. A
 * provider registered under the property's name wins, then one registered under its type
 * character, then the default given to the builder. The Builder fills the lookup maps, and build()
 * freezes them into immutable copies, so a converter never changes after construction. tryToValue
 * adds a recovery path: when the chosen provider throws InvalidValueException, it removes the most
 * severe status message through the thread facade and retries with the default provider.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueProvider;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Converts {@link ClipboardProperty} into its serialized form value
 */
public class ClipboardPropertyToValueConverter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PropertyValueProvider defaultPropertyValueProvider;
    /**
     * Keyed by the character returned by ClipboardProperty.getType(); it is used only when no name
     * entry matches.
     */
    private final Map<Character, PropertyValueProvider> propertyValueProvidersByType;
    private final Map<String, PropertyValueProvider> propertyValueProvidersByName;
    /**
     * Used only inside tryToValue after a failed conversion, so the facade is obtained on demand,
     * not at construction.
     */
    private final Supplier<PRThreadFacade> thread;

    private ClipboardPropertyToValueConverter(final Builder builder) {
        // A null default provider fails here with NullPointerException when build() is called, not
        // when builder() is.
        this.defaultPropertyValueProvider = Objects.requireNonNull(builder.defaultPropertyValueProvider);
        // ImmutableMap.copyOf rejects null keys and values, so a null type, name or provider
        // passed to the Builder makes build() throw.
        this.propertyValueProvidersByType = ImmutableMap.copyOf(builder.propertyValueProvidersByType);
        this.propertyValueProvidersByName = ImmutableMap.copyOf(builder.propertyValueProvidersByName);
        this.thread = builder.thread;
    }

    /**
     * Each get() on this supplier wraps the container returned by ThreadContainer.get() at that
     * moment in a new PRThreadFacadeImpl.
     */
    public static Builder builder(final PropertyValueProvider defaultPropertyValueProvider) {
        return new Builder(defaultPropertyValueProvider, () -> new PRThreadFacadeImpl(ThreadContainer.get()));
    }

    public static Builder builder(final PropertyValueProvider defaultPropertyValueProvider,
                                  final Supplier<PRThreadFacade> threadFacadeSupplier) {
        return new Builder(defaultPropertyValueProvider, threadFacadeSupplier);
    }

    /**
     * Converts {@link ClipboardProperty} using the provider registered for its name, then for its type,
     * then the default provider.
     *
     * @param clipboardProperty initialized property
     * @return serialized value
     */
    public Object toValue(final ClipboardProperty clipboardProperty) {
        return getPropertyValueProviderByName(clipboardProperty).valueOf(clipboardProperty);
    }

    /**
     * The type lookup is evaluated eagerly as the getOrDefault fallback, even when a name entry
     * exists. Example: a property named "total" of type 'D' uses the "total" provider if one is
     * registered, otherwise the 'D' provider, otherwise the default.
     */
    private PropertyValueProvider getPropertyValueProviderByName(final ClipboardProperty clipboardProperty) {
        return propertyValueProvidersByName.getOrDefault(
                clipboardProperty.getName(),
                getPropertyValueProviderByType(clipboardProperty));
    }

    private PropertyValueProvider getPropertyValueProviderByType(final ClipboardProperty clipboardProperty) {
        return propertyValueProvidersByType
                .getOrDefault(clipboardProperty.getType(), defaultPropertyValueProvider);
    }

    /**
     * Only InvalidValueException triggers the retry; any other exception from the chosen provider
     * propagates unchanged.
     */
    public Object tryToValue(final ClipboardProperty clipboardProperty) {
        Object value;
        try {
            value = toValue(clipboardProperty);
        } catch (InvalidValueException nfe) {
            // Fall back to the default provider and drop the status message left by the failed conversion.
            thread.get().removeMostSevereStatusMessage();
            value = defaultPropertyValueProvider.valueOf(clipboardProperty);
        }

        return value;
    }

    /**
     * Collects providers in mutable maps; a later add for the same type or name replaces the
     * earlier entry.
     */
    public static class Builder {

        private final PropertyValueProvider defaultPropertyValueProvider;
        private final Map<Character, PropertyValueProvider> propertyValueProvidersByType = new HashMap<>();
        private final Map<String, PropertyValueProvider> propertyValueProvidersByName = new HashMap<>();

        private final Supplier<PRThreadFacade> thread;

        private Builder(final PropertyValueProvider defaultPropertyValueProvider,
                        final Supplier<PRThreadFacade> threadFacadeSupplier) {
            this.defaultPropertyValueProvider = defaultPropertyValueProvider;
            this.thread = threadFacadeSupplier;
        }

        public Builder addAll(Map<Character, PropertyValueProvider> propertyValueProviders) {
            this.propertyValueProvidersByType.putAll(propertyValueProviders);
            return this;
        }

        public Builder add(Character propertyType, PropertyValueProvider propertyValueProvider) {
            this.propertyValueProvidersByType.put(propertyType, propertyValueProvider);
            return this;
        }

        /**
         * Overload resolution picks by argument type, so add('D', p) registers by type and
         * add("D", p) registers by name.
         */
        public Builder add(String propertyName, PropertyValueProvider propertyValueProvider) {
            this.propertyValueProvidersByName.put(propertyName, propertyValueProvider);
            return this;
        }

        public ClipboardPropertyToValueConverter build() {
            return new ClipboardPropertyToValueConverter(this);
        }
    }
}
