/*
 * Indexes injected QueryService instances by the type each declares through getRegistrationType,
 * and rejects any instance that is not of that type. A lookup returns the first service registered
 * under QueryService.class.
 */
package com.lanritec.platform.logicalqueryservice.internal;

import com.google.common.collect.LinkedListMultimap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.logicalqueryservice.QueryService;
import com.lanritec.platform.logicalqueryservice.QueryServiceProvider;

import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

public class QueryServiceProviderImpl implements QueryServiceProvider {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * LinkedListMultimap keeps insertion order per key, so the first entry under a key is the
     * first one registered, following the injected set's iteration order.
     */
    private final LinkedListMultimap<Class<? extends QueryService>, QueryService> queryApisForClass;

    @Inject
    public QueryServiceProviderImpl(Set<QueryService> queryApis) {
        this.queryApisForClass = LinkedListMultimap.create();
        queryApis.forEach(this::registerQueryApi);
    }

    @Override
    public Optional<QueryService> getQueryService() {
        // Matches the key QueryService.class exactly; services registered under a subtype are not
        // returned, and the result is empty when none match.
        return queryApisForClass.get(QueryService.class).stream().findFirst();
    }

    private void registerQueryApi(QueryService queryApi) {
        @SuppressWarnings("unchecked")
        Class<? extends QueryService> registrationType =  queryApi.getRegistrationType();
        @SuppressWarnings("unchecked")
        Class<? extends QueryService> queryApiClass = (Class<? extends QueryService>) queryApi.getClass();

        // The runtime class must equal the registration type or be a subtype of it. For example,
        // LogicalQueryService registered under QueryService passes; a mismatch throws
        // IllegalArgumentException and aborts construction.
        if (!registrationType.isAssignableFrom(queryApiClass)) {
            throw new IllegalArgumentException(String.format("Cannot register Query API of type %s under unrelated type %s",
                    queryApiClass.getCanonicalName(),
                    registrationType.getCanonicalName()));
        }

        queryApisForClass.put(registrationType, queryApi);
    }
}
