/*
 * Serializes an IL tree to JSON by reflection. toJson turns nulls, scalars, enums and IL types
 * into JSON primitives, arrays and collections into JSON arrays, and maps into JSON objects. Each
 * object from the IL package becomes a JSON object with a node member plus one member per getter,
 * with the getters' values written recursively. An identity map of the objects on the current path
 * cuts cycles. Every Generator method either returns this text or compares two such texts.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.generator.GenerationResult;
import com.lanritec.platform.codegeneration.generator.Generator;
import com.lanritec.platform.codegeneration.il.GeneratedCodeMismatchException;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.codegeneration.il.types.ILType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writes the IL of a rule as JSON, so that a client can rebuild the rule's expression or data
 * transform structure from it: each IL object becomes an object naming its kind ("node") with one
 * member per property it exposes (its getters), IL objects nested, types written by name, lists as
 * arrays and maps as objects. The same IL always gives the same text; no Java class is produced.
 */
public final class JSONILGenerator implements Generator {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The generator holds no state, so one instance serves every caller. */
	public static final JSONILGenerator DEFAULT = new JSONILGenerator();

	private static final String IL_PACKAGE = "com.lanritec.platform.codegeneration.il.";

	private JSONILGenerator() {
	}

	@Override
	public String generateCode(ILNode ilNode) {
		return toJson(ilNode, new IdentityHashMap<>()).toString();
	}

	@Override
	public String generateCode(ILUnit unit, boolean compileOnThread, String engineCoreVersionFilterId) {
		return generateCode(unit);
	}

	@Override
	public GenerationResult generate(ILUnit unit, boolean compileOnThread, String engineCoreVersionFilterId) {
		return new GenerationResult(null, generateCode(unit));
	}

	/**
	 * The two texts match when they hold the same JSON, whatever their spacing.
	 */
	@Override
	public void compareElAndIlCode(String elOutput, String ilOutput, boolean stopOnError) throws GeneratedCodeMismatchException {
		// The parsed trees are compared, so member order and whitespace do not matter, but a
		// string "1" and a number 1 still differ. A parse error from either text propagates to the
		// caller.
		JsonElement el = new JsonParser().parse(elOutput);
		JsonElement il = new JsonParser().parse(ilOutput);
		if (!el.equals(il)) {
			throw new GeneratedCodeMismatchException("JSON differs: " + elOutput + " <> " + ilOutput);
		}
	}

	private static JsonElement toJson(Object value, Map<Object, Boolean> path) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		// The Enum branch comes before the ILType branch, so an IL type that is an enum is written
		// by name() rather than by toString().
		if (value instanceof String || value instanceof Character) {
			return new JsonPrimitive(value.toString());
		}
		if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		}
		if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		}
		if (value instanceof Enum) {
			return new JsonPrimitive(((Enum<?>) value).name());
		}
		if (value instanceof ILType) {
			return new JsonPrimitive(value.toString());
		}
		// Object arrays are handled by the collection branch. Primitive arrays are not expanded;
		// they fall through to the toString of the non-IL branch.
		if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
			return toJson(Arrays.asList((Object[]) value), path);
		}
		if (value instanceof Collection) {
			JsonArray array = new JsonArray();
			for (Object item : (Collection<?>) value) {
				array.add(toJson(item, path));
			}
			return array;
		}
		if (value instanceof Map) {
			JsonObject object = new JsonObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Keys are written with String.valueOf, so a null key becomes the member "null". A
				// later key with the same text replaces the earlier member.
				object.add(String.valueOf(entry.getKey()), toJson(entry.getValue(), path));
			}
			return object;
		}
		if (!value.getClass().getName().startsWith(IL_PACKAGE)) {
			return new JsonPrimitive(value.toString());
		}
		// An object already being written higher up the tree is not written again.
		if (path.put(value, Boolean.TRUE) != null) {
			return new JsonPrimitive(value.toString());
		}
		try {
			JsonObject object = new JsonObject();
			object.addProperty("node", value.getClass().getSimpleName());
			Method[] getters = value.getClass().getMethods();
			// getMethods returns methods in no set order, so sorting by name keeps the output
			// stable. Sorting also puts getX before isX, and the has check keeps the first of
			// them; the same check stops a getNode getter from overwriting the node member.
			Arrays.sort(getters, Comparator.comparing(Method::getName));
			for (Method getter : getters) {
				String name = propertyName(getter);
				if (name != null && !object.has(name)) {
					object.add(name, toJson(read(getter, value), path));
				}
			}
			return object;
		} finally {
			path.remove(value);
		}
	}

	/**
	 * The property a public getter reads (getName gives "name", isChecked "checked"), or null for
	 * any other method.
	 */
	private static String propertyName(Method method) {
		if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
			return null;
		}
		String name = method.getName();
		// The is prefix counts only when the result is a primitive boolean, so an isX that returns
		// Boolean is skipped; get counts for any result type. A method named just get or is gives
		// no property. Methods declared by Object, such as getClass, are dropped by the check
		// above.
		int prefix = name.startsWith("get") ? 3 : name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0;
		if (prefix == 0 || name.length() == prefix) {
			return null;
		}
		return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
	}

	private static Object read(Method getter, Object target) {
		try {
			// setAccessible lets a public getter declared in a non-public class be invoked. Any
			// failure, including an exception thrown by the getter itself, becomes an
			// IllegalStateException that names the getter.
			getter.setAccessible(true);
			return getter.invoke(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to read " + getter.getName() + " of " + target, e);
		}
	}
}
