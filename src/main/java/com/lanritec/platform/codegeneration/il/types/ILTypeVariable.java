package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Represents a generic variable type. May be bound to a specific type (at
 * certain points in the processor). This class should be treated as immutable.
 */
public class ILTypeVariable implements ILType {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final ILType bound;
	private final String name;

	/**
	 * Keeps only the elements that are type variables, in stream order, and drops all others.
	 */
	public static List<String> namesFor(Stream<ILType> variables) {
		return variables
				.filter(ILTypeVariable.class::isInstance)
				.map(ILTypeVariable.class::cast)
				.map(ILTypeVariable::getName)
				.collect(Collectors.toList());
	}
	
	public ILTypeVariable(ILType bound, String name) {
		this.bound = bound;
		this.name = name;
	}
	
	public static ILTypeVariable typeVar(ILType bound, String name) {
		return new ILTypeVariable(bound, name);
	}

	@Override
	public <T> ILConstantForm<T> getConstantForm() {
		return null;
	}

	@Override
	public <V> V accept(ILTypeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	public String getName() {
		return name;
	}

	public ILType getBound() {
		return bound;
	}

	@Override
	public String toString() {
		return String.format("ILTypeVariable<%s extends %s>", name, bound);
	}
}
