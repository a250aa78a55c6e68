/*
 * Checks that OnDemandTypeLookup, built from a package and imports over a TypeEnvironment,
 * resolves source type names into qualified names and JVM generic signatures. It also checks that
 * AntlrImportFactory splits import text into name parts with an on-demand flag.
 */
package com.lanritec.jtr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.jtr.antlr.AntlrImportFactory;
import com.lanritec.jtr.types.Import;

import org.junit.Test;

public class OnDemandTypeLookupTest {

	/** Names exist when the class loader finds them. */
	private static final TypeEnvironment CLASSES = new TypeEnvironment() {
		@Override
		protected boolean exists(String[] parts, int length) {
			try {
				Class.forName(String.join(".", java.util.Arrays.copyOf(parts, length)), false, getClass().getClassLoader());
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	};

	@Test
	public void resolvesGenericTypeThroughImports() {
		OnDemandTypeLookup lookup = new OnDemandTypeLookup.Builder(CLASSES).setPackage("com.example").addImport("java.util.*").build();
		// Map is found through java.util.* and String through java.lang; int[] stays a primitive
		// array.
		Type type = lookup.resolve("Map<String, ? extends java.util.List<int[]>>");

		StringBuilder qualified = new StringBuilder();
		type.buildQualified(qualified);
		assertEquals("java.util.Map<java.lang.String, ? extends java.util.List<int[]>>", qualified.toString());
		StringBuilder signature = new StringBuilder();
		type.buildSignature(signature);
		// In the signature, classes become L...; with slashes, ? extends becomes +, and int[]
		// becomes [I.
		assertEquals("Ljava/util/Map<Ljava/lang/String;+Ljava/util/List<[I>;>;", signature.toString());
	}

	@Test
	public void nestedClassAndUnboundedWildcard() {
		OnDemandTypeLookup lookup = new OnDemandTypeLookup.Builder(CLASSES).setPackage("com.example").addImport("java.util.Map").build();
		StringBuilder signature = new StringBuilder();
		lookup.resolve("Map.Entry<?, ? super Integer>[][]").buildSignature(signature);
		// Map.Entry resolves to the nested Map$Entry; an unbounded ? becomes *, ? super becomes -,
		// and each [] adds a leading [.
		assertEquals("[[Ljava/util/Map$Entry<*-Ljava/lang/Integer;>;", signature.toString());
	}

	@Test
	public void parsesImports() {
		Import onDemand = new AntlrImportFactory().parse("java.util.*", false);
		assertTrue(onDemand.isOnDemand());
		// The trailing * is not kept among the parts; isOnDemand records it instead.
		assertArrayEquals(new String[] {"java", "util"}, onDemand.getParts());

		Import single = new AntlrImportFactory().parse("java.util.List", false);
		assertFalse(single.isOnDemand());
		assertArrayEquals(new String[] {"java", "util", "List"}, single.getParts());
	}
}
