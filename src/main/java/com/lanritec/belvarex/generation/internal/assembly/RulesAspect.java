package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.lang.reflect.Constructor;

/**
 * A data carrier class to handle the mapping and required data to generate a
 * proper Assembler Aspect results.
 */
public class RulesAspect {

	/**
	 * Registered module version string.
	 */
	private static final String VERSION = ModuleVersion
			.register("$Id: RulesAspect.java 69310 2013-09-19 17:51:46Z EdBlack $");

	/**
	 * The name of the class this aspect is defined on.
	 */
	private final String mAppliesTo;

	/**
	 * The name of the aspect within its class.
	 */
	private final String mAspectName;

	/**
	 * Contains the property this Aspect sources its value(s) from on its
	 * source. Provided as a hint and reference to the FirstUseassembler. May be
	 * left as undefined/null, and FUAs are free to ignore this.
	 */
	private final String mSourceProperty;
	
	/**
	 * Indicates that this aspect is also a Relay Assembler
	 */
	private final boolean mHasRelayDef;

	/**
	 * Determines if the constructor belongs to a legacy instance, or to a
	 * FUA/JavaClass indirect instance
	 */
	private final boolean mLegacyDef;

	/**
	 * Holds the Java constructor for the FirstUseAssembler instance we are to
	 * build.
	 */
	private final Constructor mConstructor;

	/**
	 * Static array holding the constructor argument types expected on
	 * Assembler classes.
	 */
	private static final Class[] oCtorArgs = { FirstUseAssembler.class };
	
	/**
	 * Constructs an instance of the data block.
	 * 
	 * @param aAspectDefinition
	 *            the rule page that defines the assembler aspect.
	 * 
	 * @throws FirstUseAssemblerException
	 *             if a failure occurs instantiating the FUA.
	 */
	protected RulesAspect(StringMap aAspectDefinition)
			throws FirstUseAssemblerException {
		// Rule-defined aspects are never legacy; toString picks its wording from this flag.
		mLegacyDef = false; // If we are defining this with a rule, then we know
		// its not legacy.
		mAppliesTo = aAspectDefinition.getString("pyClassName");
		mAspectName = aAspectDefinition.getString("pyPurpose");
		// Name checks run before any class lookup, so a malformed page fails fast. The message may
		// print "null" for the missing part, since it concatenates the raw values.
		if (mAppliesTo == null || mAppliesTo.equals("")) {
			throw new IllegalArgumentException("Malformed Assembler Aspect definition "
					+ mAppliesTo + "." + mAspectName + "("
					+ aAspectDefinition.getString("pzInsKey")
					+ ") - Missing Applies To Class");
		}
		if (mAspectName == null || mAspectName.equals("")) {
			throw new IllegalArgumentException("Malformed Assembler Aspect definition "
					+ mAppliesTo + "." + mAspectName + "("
					+ aAspectDefinition.getString("pzInsKey")
					+ ") - Missing Aspect Name");
		}
		// Only the implementation type "FUA" is accepted. Any other value, including null, is
		// rejected here with an unchecked exception, not a FirstUseAssemblerException.
		if (!"FUA".equals(aAspectDefinition.getString("pyImplementationType"))) {
			throw new UnsupportedOperationException(
					"Aspects only support FUA/JavaClass generation");
		}
		final String sJavaClassName = aAspectDefinition.getString("pyJavaGenerator");
		if (sJavaClassName == null || sJavaClassName.equals("")) {
			throw new IllegalArgumentException("Malformed Assembler Aspect definition "
					+ mAppliesTo + "." + mAspectName + "("
					+ aAspectDefinition.getString("pzInsKey")
					+ ") - Missing Java Generation Class");
		}
		// A ClassNotFoundException is wrapped with it kept as the cause. RulesAspectCache inspects
		// that cause to decide whether to log a warning and skip the entry or to rethrow.
		Class cAsmRef = null;
		try {
			cAsmRef = AssemblerMap.get(sJavaClassName);
		} catch (ClassNotFoundException cnfEx) {
			throw new FirstUseAssemblerException("Class not found error obtaining Assembler for Aspect "
							+ mAppliesTo + "." + mAspectName, cnfEx);
		}
		try {
			// The assembler class must expose a public constructor taking exactly one
			// FirstUseAssembler (see oCtorArgs). Without one, construction fails with
			// NoSuchMethodException wrapped.
			mConstructor = cAsmRef.getConstructor(oCtorArgs);
		} catch (SecurityException secEx) {
			throw new FirstUseAssemblerException("Security Error obtaining Assembler for Aspect "
							+ mAppliesTo + "." + mAspectName, secEx);
		} catch (NoSuchMethodException nsmEx) {
			throw new FirstUseAssemblerException("No such method error obtaining Assembler for Aspect "
							+ mAppliesTo + "." + mAspectName, nsmEx);
		}
		// Oh so hacky check to see if there is a relay
		// defined for this property
		boolean hasRelayDef = false;
		// A relay is assumed whenever the relay lookup returns a constructor other than the direct
		// one. Reference comparison is intended. In the rule-based form any failure here is
		// swallowed, leaving hasRelayDef false.
		try {
			if (RelayToExternalAssembler.getConstructorFor(this, cAsmRef.getName()) != mConstructor)
				hasRelayDef = true;
		} catch (Exception ex) { // whatever it is, if it's bad, we're not going
			// to have it.
			// ignored.
		}
		mHasRelayDef = hasRelayDef;
		// Rule pages carry no source property, so it is always null for rule-based aspects.
		mSourceProperty = null;
	}

	/**
	 * Constructs an instance of the data block.
	 * 
	 * @param aClassDef
	 *            - the class the aspect is defined on.
	 * @param aAspectName
	 *            the name of the aspect within the class
	 * @param aJavaGeneratorClass
	 *            the name of the class that implements the First Use Assembler
	 *            aspect
	 * @param aSourceProperty
	 *            the property on the source being used
	 * 
	 * @throws FirstUseAssemblerException
	 *             if a failure occurs instantiating the FUA, or if there are
	 *             malformed parameters.
	 */
	protected RulesAspect(String aClassDef, String aAspectName,
			String aJavaGeneratorClass, String aSourceProperty)
			throws FirstUseAssemblerException {
		mAppliesTo = aClassDef;
		// Set before validation, but a failed check throws, so no partial instance escapes.
		mLegacyDef = true; //Otherwise we know its legacy
		mAspectName = aAspectName;
		mSourceProperty = aSourceProperty;
		// The messages quote aClassDef, which may be null or empty here.
		if (mAppliesTo == null || mAppliesTo.equals("")) {
			throw new IllegalArgumentException(
					"Malformed Assembler Aspect definition in Class Definition "
							+ aClassDef + " - Unknown or Unspecified Class");
		}
		if (mAspectName == null || mAspectName.equals("")) {
			throw new IllegalArgumentException(
					"Malformed Assembler Aspect definition in Class Definition "
							+ aClassDef + " - Missing Aspect Name");
		}
		// The generator class name comes from element 0 of the class's generator definition. The
		// cache passes element 1 as the source property.
		if (aJavaGeneratorClass == null || aJavaGeneratorClass.equals("")) {
			throw new IllegalArgumentException(
					"Malformed Assembler Aspect definition in Class Definition "
							+ aClassDef + " - Missing Java Generation Class");
		}
		Class cAsmRef = null;
		try {
			cAsmRef = AssemblerMap.get(aJavaGeneratorClass);
		} catch (ClassNotFoundException cnfEx) {
			throw new FirstUseAssemblerException("Class not found error obtaining Assembler for Aspect "
							+ aAspectName + " defined on class " + aClassDef,
					cnfEx);
		}
		try {
			mConstructor = cAsmRef.getConstructor(oCtorArgs);
		} catch (SecurityException secEx) {
			throw new FirstUseAssemblerException("Security Error obtaining Assembler for Aspect "
							+ aAspectName + " defined on class " + aClassDef,
					secEx);
		} catch (NoSuchMethodException nsmEx) {
			throw new FirstUseAssemblerException("No such method error obtaining Assembler for Aspect "
							+ aAspectName + " defined on class " + aClassDef,
					nsmEx);
		}
		// Oh so hacky check to see if there is a relay
		// defined for this property.
		boolean hasRelayDef = false;
		// Unlike the rule-based constructor, a failing relay lookup here is not ignored. It aborts
		// construction with a FirstUseAssemblerException.
		try {
			if (RelayToExternalAssembler.getConstructorFor(this, cAsmRef.getName()) != mConstructor)
				hasRelayDef = true;
		} catch (Exception ex) {
			throw new FirstUseAssemblerException("Unexpected exception looking for external assembler", ex);
		}
		mHasRelayDef = hasRelayDef;
	}

	/**
	 * Returns the constructor to be used in constructing the requested FUA
	 * instance.
	 * 
	 * @return The constructor reference.
	 */
	public final Constructor getConstructor() {
		return mConstructor;
	}

	/**
	 * Returns the class the aspect is defined on
	 * 
	 * @return The class the aapects are defined on
	 */
	public final String getAppliesTo() {
		return mAppliesTo;
	}

	/**
	 * Returns the name of the aspect in question.
	 * 
	 * @return The aspect name.
	 */
	public final String getAspectName() {
		return mAspectName;
	}

	/**
	 * Returns the name of the property on the source object being used.
	 * 
	 * @return The source property name, possibly null.
	 */
	public final String getSourceProperty() {
		return mSourceProperty;
	}

	/**
	 * Returns whether this aspect also has a relay definition.
	 * 
	 * @return true if a relay assembler is defined for this aspect.
	 */
	public final boolean hasRelayDefinition() {
		return mHasRelayDef;
	}
	
	/**
	 * Returns the formal string representation of the object.
	 * 
	 * @see java.lang.Object#toString()
	 * @return the formal string representation of the object.
	 */
	public String toString() {
		final StringBuilder sbMessage = new StringBuilder(128);
		if (this.mLegacyDef) {
			sbMessage.append("Legacy Format Aspect \"")
					.append(mAspectName)
					.append("\" definition for ")
					.append(mAppliesTo);
		} else {
			sbMessage.append("Assembler Aspect ")
				.append(mAppliesTo)
				.append(".")
				.append(mAspectName);
		}
		sbMessage.append(" [")
			.append(mConstructor.getClass().getName())
			.append(", ")
			.append(mSourceProperty)
			.append("]");
		return sbMessage.toString();
	}
}
