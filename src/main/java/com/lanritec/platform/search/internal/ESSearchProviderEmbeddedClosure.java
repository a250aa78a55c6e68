/*
 * Carries the provider, settings and plugin classes given to it, and when run passes them to the
 * provider's invokeES and returns the Node it gets back.
 */
package com.lanritec.platform.search.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.PrivilegedAction;
import java.util.List;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;

/**
 * Builds and starts the embedded node inside AccessController.doPrivileged when a security
 * manager is installed.
 */
class ESSearchProviderEmbeddedClosure implements PrivilegedAction<Node> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ESSearchProviderEmbedded provider;
	private final Settings settings;
	private final List<Class<? extends Plugin>> plugins;

	ESSearchProviderEmbeddedClosure(ESSearchProviderEmbedded provider, Settings settings, List<Class<? extends Plugin>> plugins) {
		this.provider = provider;
		this.settings = settings;
		this.plugins = plugins;
	}

	@Override
	public Node run() {
		// Returns whatever invokeES gives and lets its exceptions pass up to the caller of run.
		return provider.invokeES(settings, plugins);
	}
}
