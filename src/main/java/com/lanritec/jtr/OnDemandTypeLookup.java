package com.lanritec.jtr;

import com.google.common.base.Preconditions;
import com.lanritec.jtr.antlr.AntlrImportFactory;
import com.lanritec.jtr.antlr.AntlrTypeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Implements a resolver for use by anyone in need of Type data.  This is intended
 * to provide a means by which arbitrary code (not necessarily from this library) can
 * marshal all Java type resolution and building through a single interface and configuration set.
 */
public class OnDemandTypeLookup {

	/**
	 * setPackage must be called before build; imports are optional.
	 */
	public static class Builder {
		private final TypeEnvironment environment;
		private final List<String> imports = new ArrayList<>();
		private String packageName;

		public Builder(TypeEnvironment environment) {
			this.environment = environment;
		}

		public Builder setPackage(String name) {
			Preconditions.checkArgument(name != null && !name.isEmpty(), "A non-empty package name is required");
			this.packageName = name;
			return this;
		}

		public Builder addImport(String imp) {
			Preconditions.checkArgument(imp != null && !imp.isEmpty(), "Imports must be non-zero in length");
			this.imports.add(imp);
			return this;
		}

		public Builder addImport(Collection<String> imps) {
			// An empty collection is rejected even though adding no imports would be harmless.
			Preconditions.checkArgument(imps != null && !imps.isEmpty(), "Imports must be non-zero in length");
			this.imports.addAll(imps);
			return this;
		}

		public OnDemandTypeLookup build() {
			Preconditions.checkState(packageName != null, "The package name is required");
			ImportFactory importFactory = new AntlrImportFactory();
			EnvironmentResolver resolver = new EnvironmentResolver(environment, importFactory, packageName, imports);
			TypeFactory typeFactory = new AntlrTypeFactory(resolver);
			return new OnDemandTypeLookup(typeFactory);
		}

	}

	/**
	 * Results are cached by the exact input string, so "List" and "java.util.List" are cached
	 * separately.
	 */
	private final ConcurrentMap<String, Type> cache = new ConcurrentHashMap<>();
	private final TypeFactory factory;

	public OnDemandTypeLookup(TypeFactory factory) {
		this.factory = factory;
	}

	public Type resolve(String name) throws UnresolvedTypeException {
		Type result = cache.get(name);
		// Two threads may both parse the same name; the later put wins, which is harmless because
		// both results come from the same factory.
		if (result == null) {
			result = factory.parse(name);
			// Null results are not cached, so they are parsed again on each call.
			if (result != null) {
				cache.put(name, result);
			}
		}
		return result;
	}

}
