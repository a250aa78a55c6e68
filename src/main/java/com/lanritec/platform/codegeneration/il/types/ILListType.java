/*
 * A list collection with INTEGER keys, built the same way as the group type. LIST is the template
 * over the variable X bounded by VALUE, and construct binds only the value type.
 */
package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public class ILListType extends ILCollectionType<ILListType> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public static final ILListType LIST = new ILListType(new ILTypeVariable(ILValueType.VALUE, "X"));

	private ILListType(ILType valueType) {
		super(ILScalar.INTEGER, valueType);
	}

	@Override
	public <V> V accept(ILTypeVisitor<V> visitor) {
		return visitor.visit(this);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Keys are always INTEGER, so only the value types are compared.
		return obj instanceof ILListType && valueType.equals(((ILListType) obj).valueType);
	}

	@Override
	public int hashCode() {
		return valueType.hashCode();
	}
	
	@Override
	public String toString() {
		return "ILListType<" + valueType + ">";
	}

	@Override
	public ILListType construct(Map<String, ILType> bindings) {
		ILType boundValueType = ILParameterizedType.bind(getValueType(), bindings);
		
		// getValueType returns this same field, so the identity check detects an unchanged binding
		// and reuses this.
		return boundValueType == valueType ? this : new ILListType(boundValueType);
	}

}
