package com.lanritec.jtr;

import com.google.common.base.Preconditions;
import com.lanritec.jtr.types.Import;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves a simple or partly qualified type name using the compilation unit's package and
 * imports.
 */
public class EnvironmentResolver {

	/** java.lang is imported by default */
	private static final Import JAVA_LANG = new Import(new String[]{"java", "lang"}, true);

	private final LinkedHashSet<Import> onDemandImports;
	private final Set<Import> qualifiedImports;
	private final TypeEnvironment environment;
	private final Import packageImport;

	public EnvironmentResolver(TypeEnvironment environment, ImportFactory importer, String packageName, List<String> imports) {
		this.onDemandImports = new LinkedHashSet<>(imports.size());
		this.qualifiedImports = new HashSet<>(imports.size());
		this.packageImport = importer.parse(packageName, true);

		this.environment = environment;

		for (String name : imports) {
			Import imp = importer.parse(name, false);
			if (imp.isOnDemand()) {
				onDemandImports.add(imp);
			} else {
				qualifiedImports.add(imp);
			}
		}

		// java.lang is added last, so it is searched after the explicit on-demand imports.
		this.onDemandImports.add(JAVA_LANG);
	}

	/**
	 * The checks run in the order single-type imports, own package, then on-demand imports; a
	 * match at an earlier step hides later ones.
	 */
	public String[] resolve(String[] parts) {
		Preconditions.checkArgument(parts.length > 0, "Unable to resolve an empty name");

		// 1. check if the name is fully qualified
		String[] result = environment.find(parts);
		if (result != null) {
			return result;
		}

		// 2. check if the name can be found from a single-type-import
		result = findInQualifiedImports(parts);
		if (result != null) {
			return result;
		}

		// 3. check if the name can be found in the package of the compilation unit
		result = findInPackage(parts);
		if (result != null) {
			return result;
		}

		// 4. check if the name can be found in any of the type-import-on-demands
		result = findInUnqualifiedImports(parts);
		// A name found nowhere, or found in more than one on-demand import, is returned unchanged.
		if (result == null) {
			// otherwise return the name as given
			return parts;
		}

		//for case 4 we return result
		return result;
	}

	private String[] findInQualifiedImports(String[] parts) {
		String[] resolved = null;
		for (Import imp : qualifiedImports) {
			String[] qualified = imp.qualify(parts);
			if (qualified != null) {
				String[] r = environment.find(qualified);
				if (r != null) {
					// There is more than one qualifiedImport that resolves successfully
					if (resolved != null) {
						// Two single-type imports that both resolve the name are an error rather
						// than a choice.
						throw new UnresolvedTypeException(parts);
					}
					resolved = r;
				}
			}
		}
		return resolved;
	}

	private String[] findInPackage(String[] parts) {
		return environment.find(packageImport.qualify(parts));
	}

	private String[] findInUnqualifiedImports(String[] parts) {
		String[] resolved = null;
		for (Import imp : onDemandImports) {
			String[] qualified = imp.qualify(parts);
			String[] r = environment.find(qualified);

			//if more than one class (same name) is found, we mark as ambiguous
			if (r != null) {
				//return ambiguous
				if (resolved != null) {
					// An ambiguous on-demand match gives null here, which the caller treats as
					// unresolved.
					return null;
				}
				resolved = r;
			}
		}
		return resolved;
	}

}
