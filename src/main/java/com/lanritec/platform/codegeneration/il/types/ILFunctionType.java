/*
 * Models a function signature as a return type plus ordered parameter types, with optional type
 * parameters. The construct method substitutes type-variable bindings into the return type and
 * each parameter through ILParameterizedType.bind. It returns this when no part changed. Equality
 * compares the return type and the parameters but ignores the type parameters. hashCode uses the
 * parameters alone, which stays consistent because equal objects have equal parameter lists.
 */
package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Represents a functional type e.g. <code>(bigDecimal, text) => text</code>
 */
public class ILFunctionType implements ILParameterizedType<ILFunctionType>, ILType {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final List<ILTypeVariable> typeParameters;
	private final List<ILType> parameters;
	private final ILType returnType;

	public ILFunctionType(List<ILTypeVariable> typeParameters, ILType returnType, List<ILType> parameters) {
		this.typeParameters = typeParameters;
		this.parameters = parameters;
		this.returnType = returnType;
	}

	public ILFunctionType(ILType returnType, List<ILType> parameters) {
		this(Collections.emptyList(), returnType, parameters);
	}

	public List<ILTypeVariable> getTypeParameters() {
		return typeParameters;
	}

	public ILType getReturnType() {
		return returnType;
	}

	public List<ILType> getParameters() {
		return parameters;
	}
	
	@Override
	public <T> ILConstantForm<T> getConstantForm() {
		return null;
	}

	@Override
	public <V> V accept(ILTypeVisitor<V> visitor) {
		return visitor.visit(this);
	}
	
	@Override
	public int hashCode() {
		return parameters.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ILFunctionType) {
			ILFunctionType o = (ILFunctionType) obj;
			return returnType.equals(o.returnType) &&
					parameters.equals(o.parameters);
		}
		return false;
	}
	
	@Override
	public String toString() {
		return String.format("ILFunctionType[returnType=%s, parameters=%s]", returnType, parameters);
	}
	
	@Override
	public ILFunctionType construct(Map<String, ILType> bindings) {
		ILType boundReturn = ILParameterizedType.bind(returnType, bindings);
		List<ILType> boundParams = new ArrayList<>();
		// Change is detected by identity: bind returns the same instance for a part it leaves
		// alone.
		boolean unchanged = boundReturn == returnType;
		for (ILType type : parameters) {
			ILType bound = ILParameterizedType.bind(type, bindings);
			unchanged = unchanged && bound == type;
			boundParams.add(bound);
		}
		
		// A rebuilt function goes through the two-argument constructor, so its type-parameter list
		// is empty.
		return unchanged ? this : new ILFunctionType(boundReturn, boundParams);
	}

	@Override
	public List<String> names() {
		// Only the parameters and the return type that are directly type variables contribute,
		// parameters first and then the return type, with duplicates kept. For example, (X, X) =>
		// Y gives [X, X, Y].
		return ILTypeVariable.namesFor(Stream.concat(parameters.stream(), Stream.of(returnType)));
	}
}
