/*
 * Binds the core security services: JWT fetching, JWT access and processing, JWK generation, a
 * random-value source and an assisted-inject encryption factory. All of these bound services
 * except SecurityCore and the encryption factory are singletons, so one injector shares one
 * instance of each.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.platform.securitycore.JWTAccess;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.platform.securitycore.encryption.Encryption;
import com.lanritec.platform.securitycore.encryption.internal.EncryptionImpl;
import com.lanritec.platform.securitycore.encryption.internal.factory.EncryptionFactory;
import com.lanritec.platform.securitycore.internal.JWTAccessImpl;
import com.lanritec.platform.securitycore.internal.JWTFetcher;
import com.lanritec.platform.securitycore.internal.JWTFetcherProvider;
import com.lanritec.platform.securitycore.internal.RandomImpl;
import com.lanritec.platform.securitycore.internal.SecurityCoreImpl;
import com.lanritec.platform.securitycore.internal.jwt.JWTJWKGenerator;
import com.lanritec.platform.securitycore.internal.jwt.JWTProcessorImpl;
import com.lanritec.platform.securitycore.jwt.JWKGenerator;
import com.lanritec.platform.securitycore.jwt.JWTProcessor;

public class SecurityCoreModule extends AbstractModule {

    /**
     * Constant VERSION.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure() {
        // The singleton scope applies to the provider's result, so JWTFetcherProvider's get() runs
        // at most once per injector and its JWTFetcher is reused.
        bind(JWTFetcher.class).toProvider(JWTFetcherProvider.class).in(Singleton.class);
        bind(JWTAccess.class).to(JWTAccessImpl.class).in(Singleton.class);
        // With no scope here, each injection of SecurityCore yields a new SecurityCoreImpl unless
        // that class declares its own scope.
        bind(SecurityCore.class).to(SecurityCoreImpl.class);
        // Random is the platform type from the imported util package, not java.util.Random.
        bind(Random.class).to(RandomImpl.class).in(Singleton.class);
        // EncryptionFactory creates a new EncryptionImpl on each call using that call's assisted
        // arguments, so Encryption objects are not shared.
        install(new FactoryModuleBuilder()
                .implement(Encryption.class, EncryptionImpl.class)
                .build(EncryptionFactory.class));
        bind(JWKGenerator.class).to(JWTJWKGenerator.class).in(Singleton.class);
        bind(JWTProcessor.class).to(JWTProcessorImpl.class).in(Singleton.class);
    }
}
