/*
 * Holds the key and value types shared by list and group types. Each subclass fixes the key type
 * in its constructor and varies only the value type.
 */
package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.stream.Stream;

/**
 * Base type for the {@link ILListType} and {@link ILGroupType} instances.
 */
public abstract class ILCollectionType<C extends ILCollectionType<C>> implements ILType, ILParameterizedType<C> {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final ILType keyType;
	protected final ILType valueType;

	protected ILCollectionType(ILType keyType, ILType valueType) {
		this.valueType = valueType;
		this.keyType = keyType;
	}

	@Override
	public <T> ILConstantForm<T> getConstantForm() {
		// Collections have no constant form, so callers receive null.
		return null;
	}
	
	public ILType getValueType() {
		return valueType;
	}
	
	public ILType getKeyType() {
		return keyType;
	}
	
	@Override
	public List<String> names() {
		// Only the value type counts, and only when it is itself a type variable, so this yields
		// at most one name and never includes the key type.
		return ILTypeVariable.namesFor(Stream.of(valueType));
	}
}
