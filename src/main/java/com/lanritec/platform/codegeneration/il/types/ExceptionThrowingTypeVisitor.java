/*
 * Rejects every type by throwing from the shared handler, so only the visit methods a subclass
 * overrides yield a result.
 */
package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ExceptionThrowingTypeVisitor<V> extends DefaultActionTypeVisitor<V> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	protected V handle(ILType type) {
		throw new UnsupportedTypeException(type);
	}
}
