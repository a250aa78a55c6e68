/*
 * Single entry point to the security services: JWT access, randomness, an Encryption built from a
 * given config, and JWK generator and JWT processor instances.
 */
package com.lanritec.platform.securitycore;

import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.platform.securitycore.encryption.Encryption;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;
import com.lanritec.platform.securitycore.jwt.JWKGenerator;
import com.lanritec.platform.securitycore.jwt.JWTProcessor;

public interface SecurityCore {
  
	/**
	 * Unlike the VERSION fields of the other classes, this constant is not passed to
	 * ModuleVersion.register.
	 */
	static final String VERSION = "$Id$";
	
	public JWTAccess getJWTAccess();
	
	public Random getRandom();
	
	public Encryption getEncryption(EncryptionConfig config);
	
	public JWKGenerator getJWKGeneratorInstance();

	public JWTProcessor getJWTProcessorInstance();

}
