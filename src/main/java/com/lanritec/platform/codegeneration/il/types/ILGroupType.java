/*
 * A group collection with TEXT keys, identified by its value type alone. GROUP is the generic
 * template whose value type is a variable X bounded by VALUE. The construct method replaces X with
 * its binding and reuses this when binding changes nothing.
 */
package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public class ILGroupType extends ILCollectionType<ILGroupType> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public static final ILGroupType GROUP = new ILGroupType(new ILTypeVariable(ILValueType.VALUE, "X"));
	
	private ILGroupType(ILType valueType) {
		super(ILScalar.TEXT, valueType);
	}

	@Override
	public <V> V accept(ILTypeVisitor<V> visitor) {
		return visitor.visit(this);
	}
	
	@Override
	public boolean equals(Object obj) {
		// The constructor always fixes the key to TEXT, so comparing value types is enough.
		return obj instanceof ILGroupType &&
				valueType.equals(((ILGroupType) obj).valueType);
	}

	@Override
	public int hashCode() {
		return valueType.hashCode();
	}
	
	@Override
	public String toString() {
		return "ILGroupType<" + valueType + ">";
	}

	@Override
	public ILGroupType construct(Map<String, ILType> bindings) {
		ILType boundValueType = ILParameterizedType.bind(valueType, bindings);
		// The identity check keeps the shared GROUP instance when no binding applies to X.
		return boundValueType == valueType ? this : new ILGroupType(boundValueType);
	}
}
