package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public interface ILParameterizedType<T extends ILType & ILParameterizedType<T>> {
	String VERSION = ModuleVersion.register("$Id:$");

	T construct(Map<String, ILType> bindings);

	/**
	 * Collectors.toMap throws IllegalStateException when two variables share a name, and
	 * NullPointerException when a bound is null.
	 */
	default T construct(List<ILTypeVariable> bindings) {
		return construct(bindings.stream().collect(Collectors.toMap(ILTypeVariable::getName, ILTypeVariable::getBound)));
	}

	default T construct(ILTypeVariable... bindings) {
		return construct(Arrays.asList(bindings));
	}
	
	List<String> names();

	/**
	 * Replaces type variables named in bindings, recursing into nested parameterized types. A
	 * variable with no binding is left as it is.
	 */
	static ILType bind(ILType type, Map<String, ILType> bindings) {
		return type.accept(new DefaultActionTypeVisitor<ILType>() {
			@Override
			protected ILType handle(ILType type) {
				if (type instanceof ILParameterizedType<?>) {
					return ((ILParameterizedType<?>) type).construct(bindings);
				}
				return type;
			}

			@Override
			public ILType visit(ILTypeVariable typeVariable) {
				ILType binding = bindings.get(typeVariable.getName());
				if (binding == null) {
					return typeVariable;
				}
				
				// The binding is visited in turn, so a binding that mentions other variables is
				// resolved too. Within its own binding a variable is no longer replaced, so a
				// binding that mentions the same name keeps it as it is.
				Map<String, ILType> rest = new HashMap<>(bindings);
				rest.remove(typeVariable.getName());
				return bind(binding, rest);
			}
		});
	}
}
