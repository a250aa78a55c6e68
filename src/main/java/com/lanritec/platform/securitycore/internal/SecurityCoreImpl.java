/*
 * Gathers the injected security services behind one SecurityCore facade. Four getters return the
 * very instance injected at construction on every call. getEncryption instead asks the
 * EncryptionFactory on each call, so whether results are shared depends on that factory.
 */
package com.lanritec.platform.securitycore.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.platform.securitycore.JWTAccess;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.platform.securitycore.encryption.Encryption;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;
import com.lanritec.platform.securitycore.encryption.internal.factory.EncryptionFactory;
import com.lanritec.platform.securitycore.jwt.JWKGenerator;
import com.lanritec.platform.securitycore.jwt.JWTProcessor;

import javax.inject.Inject;

public class SecurityCoreImpl implements SecurityCore {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final JWTAccess jwtAccess;
    private final EncryptionFactory encryptionFactory;
    private final Random random;
    private final JWKGenerator jwkGenerator;
    private final JWTProcessor jwtProcessor;

    /**
     * Only stores the references and checks none for null, so a missing binding shows up only when
     * a getter's result is used.
     */
    @Inject
    public SecurityCoreImpl(JWTAccess jwtAccess, EncryptionFactory encryptionFactory, Random random,
                            JWKGenerator jwkGenerator, JWTProcessor jwtProcessor) {
        this.jwtAccess = jwtAccess;
        this.encryptionFactory = encryptionFactory;
        this.random = random;
        this.jwkGenerator = jwkGenerator;
        this.jwtProcessor = jwtProcessor;
    }

    @Override
    public JWTAccess getJWTAccess() {
        return jwtAccess;
    }

    /**
     * The config is passed through unchanged; the factory alone decides what is built from it.
     */
    @Override
    public Encryption getEncryption(EncryptionConfig config) {
        return encryptionFactory.create(config);
    }

    @Override
    public Random getRandom() {
        return random;
    }

    @Override
    public JWKGenerator getJWKGeneratorInstance() {
        return jwkGenerator;
    }

    @Override
    public JWTProcessor getJWTProcessorInstance() {
        return jwtProcessor;
    }
}
