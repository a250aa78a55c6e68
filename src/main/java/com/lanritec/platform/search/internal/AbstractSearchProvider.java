/*
 * Gives search providers two shared start-up helpers: a null check on the settings, and a loader
 * for three scripts. The loader reads each script from the classpath under scripts/ and passes its
 * name and text to the subclass's executeScriptRequest, in the order all-of, one-of, then integer
 * comparison. A subclass calls loadPainlessScriptsToCluster only once whatever
 * executeScriptRequest talks to is ready.
 */
package com.lanritec.platform.search.internal;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.SettingsConfiguration;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.MissingResourceException;

public abstract class AbstractSearchProvider implements SearchProvider {
	
	private static final String VERSION = ModuleVersion.register ("$Id:$");

	private static final String NATIVE_ONEOF_SCRIPT_CONST = "native_oneof_script";
	private static final String NATIVE_ALLOF_SCRIPT_CONST = "native_allof_script";
	private static final String NATIVE_INTEGERCOMPARISION_SCRIPT_CONST = "native_integercomparision_script";
	public static final String SCRIPTS_RESOURCEPATH = "scripts/";
	

	protected void validateSettings (SettingsConfiguration settingsConfig) {
		if (null == settingsConfig)
			throw new NullPointerException("Cannot initialize search functionality.SettingsConfiguration cannot be null.");
	}

	/**
	 * Each constant is both the script id sent to executeScriptRequest and the resource file name,
	 * so renaming one means renaming the file too. A failure on any script stops the sequence, and
	 * the later scripts are not sent.
	 */
	protected void loadPainlessScriptsToCluster() {
		executeScriptRequest(NATIVE_ALLOF_SCRIPT_CONST, readResource(SCRIPTS_RESOURCEPATH + NATIVE_ALLOF_SCRIPT_CONST, Charsets.UTF_8));
		executeScriptRequest(NATIVE_ONEOF_SCRIPT_CONST, readResource(SCRIPTS_RESOURCEPATH + NATIVE_ONEOF_SCRIPT_CONST, Charsets.UTF_8));
		executeScriptRequest(NATIVE_INTEGERCOMPARISION_SCRIPT_CONST, readResource(SCRIPTS_RESOURCEPATH + NATIVE_INTEGERCOMPARISION_SCRIPT_CONST, Charsets.UTF_8));
	}

	protected abstract void executeScriptRequest(String scriptType, String scriptContent);

	/**
	 * Guava's getResource throws IllegalArgumentException when the path is not on the classpath,
	 * and that is not caught here. Only an IOException while reading becomes a
	 * MissingResourceException, with the path as its key.
	 */
	private String readResource(String resourcePath, Charset charset) {
		try {
			URL url = Resources.getResource(resourcePath);
			return Resources.toString(url, charset);
		} catch (IOException e) {
			throw new MissingResourceException("Cannot initialize search functionality. Script resource file not found.", resourcePath, e.getLocalizedMessage());
		}
	}
}
