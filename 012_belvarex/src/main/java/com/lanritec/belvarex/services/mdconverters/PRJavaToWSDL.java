package com.lanritec.belvarex.services.mdconverters;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.MetadataConverterPlugin;
import com.lanritec.belvarex.services.ServiceHelper;
import com.lanritec.belvarex.util.PRClassLoaderUtils;

import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Metadata converter plugin that lists the constructors and methods of a java
 * class and stores the user's selections on the work page for connector rule
 * generation.
 * 
 */

public class PRJavaToWSDL implements MetadataConverterPlugin {
	/**
	 * Copyright statement.
	 */
	public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	/**
	 * Version stamp.
	 */
	public final static String VERSION = ModuleVersion.register("$Id: PRJavaToWSDL.java,v 1.27 2006/05/05 11:57:16 asmith Exp $");

	private final static LogHelper oLog = new LogHelper(PRJavaToWSDL.class);

	/**
	 * The hash map key for accessing the initial parameters group definition.
	 */
	private final static String INIT_PARAM_KEY = "INITIAL_PARAMETERS";

	/**
	 * The parameter key for the java class name.
	 */
	private final static String INIT_PARAM_VALUE = "JavaClass";

	/**
	 * The translatable label for the java class name.
	 */
	private final static String INIT_PARAM_LABEL = "Java Class";

	private final static String INIT_PARAM_TOOLTIP = "The package-qualified java class name";

	/**
	 * The constructor list key and contents.
	 */
	private final static String PARAM_CONSTRUCTORS = "Constructors";

	/**
	 * The method list key and contents.
	 */
	private final static String PARAM_METHODS = "Methods";

	private final static String[] mLookupParams = new String[] { PARAM_CONSTRUCTORS, // 0
			PARAM_METHODS, // 1
	};

	// Text descriptions of lookup lists.
	private final static String DESC_CONSTRUCTORS = "Select constructors from the list below.";

	private final static String DESC_METHODS = "Select methods from the list below.";

	// Textual instructions about each step
	private final static String INST_JAVA_CLASS = "Select the java class that will be used for generating connector rules.";

	private final static String INST_CONSTRUCTORS = "Select the java object constructors that will result in generated connector rules.";

	private final static String INST_METHODS = "Select the java object methods that will result in generated connector rules.";

	// Help URIs about each step of this plugin.
	private final static String HELP_JAVA_CLASS = "tools/metadataconverter/java1.htm";

	private final static String HELP_CONSTRUCTORS = "tools/metadataconverter/java2.htm";

	private final static String HELP_METHODS = "tools/metadataconverter/java4.htm";

	/**
	 * The usual java.lang class prefix.
	 */
	private final static String JAVA_LIB_PREFIX = "java.lang.";

	/**
	 * Plugin initialization parameters.
	 */
	private final static HashMap gInitParamDescriptions = new HashMap();

	private final static HashMap gInitParamFriendlyNames = new HashMap();

	private final static List gRequiredInitParams = new ArrayList();

	static {
		/*
		 * The java class name input parameter.
		 */
		gInitParamDescriptions.put(INIT_PARAM_VALUE, INIT_PARAM_TOOLTIP);
		gInitParamFriendlyNames.put(INIT_PARAM_VALUE, INIT_PARAM_LABEL);
		gRequiredInitParams.add(INIT_PARAM_VALUE);
	}

	/**
	 * The public API adapter.
	 */
	private PublicAPI mPublicAPI = null;

	/**
	 * The java class being worked with.
	 */
	private Class mJavaClass = null;

	/**
	 * Return type map keyed by method signature.
	 */
	private HashMap mReturnTypeMap = new HashMap();

	/**
	 * Default constructor.
	 */
	public PRJavaToWSDL() {
		if (oLog.isDebugEnabled()) {
			oLog.debug("Constructing the Java-to-WSDL document metadata converter plugin.");
		}
	}

	/**
	 * A method that will be invoked to set the PublicAPI object that should be
	 * used within the plugin
	 */
	public void setPRAPIHandle(Object aPRAPIHandle) {
		mPublicAPI = (PublicAPI) aPRAPIHandle;
	}

	/**
	 * Returns text identifying this plugin.
	 */
	public String getPluginInfo() {
		return "PRJava2WSDL";
	}

	/**
	 * Returns the format this plugin targets.
	 */
	public String getTargetFormat() {
		return "WSDL";
	}

	/**
	 * Returns a Map describing the names of the parameters that must be set to
	 * initialize this plug-in in the key and the descriptions of the intended
	 * value in the value. (Keys and Values are both Strings.)
	 */

	public HashMap getInitParameterDescriptions() {
		// The shared static maps and list are returned directly, so a change by one caller is seen
		// by all instances.
		return gInitParamDescriptions;
	}

	/**
	 * Returns a Map providing the "friendly" names for the parameters in
	 * getInitParameterDescriptions, in the key. (Keys and Values are both
	 * Strings.)
	 */
	public HashMap getInitParameterFriendlyNames() {
		return gInitParamFriendlyNames;
	}

	/**
	 * Returns a List with the names of the required parameters that must be
	 * initialized (no legal default is available).
	 */
	public List getRequiredInitParameters() {
		return gRequiredInitParams;
	}

	/**
	 * Add the parameters that are needed for processing. Loads the named java
	 * class and stores its name and the derived service name in the work page.
	 */
	public void addParameters(HashMap aParameters) throws Exception {
		// Get the name of the java class to work with.
		String javaClassName = (String) aParameters.get(INIT_PARAM_VALUE);
		// A missing JavaClass entry gives null here, which throws NullPointerException rather than
		// this PRException.
		if (javaClassName.length() == 0) {
			throw new PRException("You must specify the name of a java class.");
		}

		// Check that the java class is known.
		try {
			// If loading fails, mJavaClass keeps its earlier value, which is null on a new
			// instance.
			mJavaClass = PRClassLoaderUtils.loadClass(javaClassName);
		} catch (ClassNotFoundException ex) {
			throw new PRException("The specified java class is not in the application classpath.", ex);
		}

		// Store the java class name in the work page.
		ClipboardPage workPage = mPublicAPI.findPage("IfGenWorkPage");
		workPage.putString("JavaClassName", javaClassName);

		// Use the tail of the java class name to seed the service name.
		int pos = javaClassName.lastIndexOf('.');
		// The text after the last dot becomes the service name, for example "com.x.Foo" gives
		// "Foo". When there is no dot, lastIndexOf gives -1, so substring(0) keeps the whole name.
		workPage.putString("ServiceName", javaClassName.substring(pos + 1));
	}

	/**
	 * Provides a Map of the initial parameter names to alternative markup. This
	 * plugin has none and returns null.
	 */
	public HashMap getInitialParameterAlternativeMarkup() {
		return null;
	}

	/**
	 * Provides the default values for the initial parameters. This plugin has
	 * none and returns null.
	 */
	public HashMap getInitialParameterDefaultValues() {
		return null;
	}

	/**
	 * Returns a Map describing the processing parameters. This plugin has none
	 * and returns null.
	 */
	public HashMap getProcessingParameterDescriptions() {
		return null;
	}

	/**
	 * Returns a Map providing the "user friendly" names for the processing
	 * parameters. This plugin has none and returns null.
	 */
	public HashMap getProcessingParameterFriendlyNames() {
		return null;
	}

	/**
	 * Return a List with the names of the required processing parameters. This
	 * plugin has none and returns null.
	 */
	public List getRequiredProcessingParameters() {
		return null;
	}

	/**
	 * Provides a Map of the processing parameter names to alternative markup.
	 * This plugin has none and returns null.
	 */
	public HashMap getProcessingParameterAlternativeMarkup() {
		return null;
	}

	/**
	 * Provides the default values for the processing parameters. This plugin has
	 * none and returns null.
	 */
	public HashMap getProcessingParameterDefaultValues() {
		return null;
	}

	/**
	 * This plugin needs no further processing steps, so this always returns
	 * false.
	 */
	public boolean moreProcessingParameters(HashMap aProcessingParameters) throws Exception {
		// Always false, so no further processing step is ever offered.
		return false;
	}

	/**
	 * Return instructions for the named processing phase.
	 */
	public String getInstructions(String aStepName) throws Exception {
		String stepText;
		if (INIT_PARAM_KEY.equals(aStepName)) {
			stepText = INST_JAVA_CLASS;
		} else if (PARAM_CONSTRUCTORS.equals(aStepName)) {
			stepText = INST_CONSTRUCTORS;
		} else if (PARAM_METHODS.equals(aStepName)) {
			stepText = INST_METHODS;
		} else {
			// The step names are INIT_PARAM_KEY plus the two lookup parameters, and any other name
			// is an error.
			throw new PRException('\'' + aStepName + "' is not a valid step.");
		}
		return stepText;
	}

	/**
	 * Return the URI corresponding to help text about the named processing phase.
	 */
	public String getHelpURI(String aStepName) throws Exception {
		String uriText;
		if (INIT_PARAM_KEY.equals(aStepName)) {
			uriText = HELP_JAVA_CLASS;
		} else if (PARAM_CONSTRUCTORS.equals(aStepName)) {
			uriText = HELP_CONSTRUCTORS;
		} else if (PARAM_METHODS.equals(aStepName)) {
			uriText = HELP_METHODS;
		} else {
			throw new PRException('\'' + aStepName + "' is not a valid step.");
		}
		return uriText;
	}

	/**
	 * Return a string array of optional parameter names for which a lookup list is
	 * available. The initial parameters are not included.
	 */
	public String[] getLookupParameters() {
		// Index 0 is constructors and index 1 is methods. The shared array is returned directly,
		// so a caller that changes it changes it for every instance.
		return mLookupParams;
	}

	/**
	 * Return a descriptive phrase about the named lookup parameter.
	 */
	public String getLookupParameterDescription(String aParamName) throws Exception {
		if (PARAM_CONSTRUCTORS.equals(aParamName)) {
			return DESC_CONSTRUCTORS;
		} else if (PARAM_METHODS.equals(aParamName)) {
			return DESC_METHODS;
		} else {
			throw new PRException('\'' + aParamName + "' is not a valid lookup parameter.");
		}
	}

	/**
	 * Return true if selection of multiple lookup values is permitted for the
	 * named lookup parameter.
	 */
	public boolean LookupParameterHasMultipleValues(String aParamName) throws Exception {
		// Both lists allow more than one selection.
		if (PARAM_CONSTRUCTORS.equals(aParamName)) {
			return true;
		} else if (PARAM_METHODS.equals(aParamName)) {
			return true;
		} else {
			throw new PRException('\'' + aParamName + "' is not a valid lookup parameter.");
		}
	}

	/**
	 * Return a list of strings describing the selection values for a named lookup
	 * parameter.
	 */
	public List getLookupParameterValues(String aParamName) throws Exception {
		if (oLog.isInfoEnabled()) {
			oLog.info("Getting selection values for lookup parameter '" + aParamName + "'");
		}

		// Return a list of the possible values.
		if (PARAM_CONSTRUCTORS.equals(aParamName)) {
			return getConstructorSignatures();
		} else if (PARAM_METHODS.equals(aParamName)) {
			return getMethodSignatures();
		} else {
			throw new PRException('\'' + aParamName + "' is not a valid lookup parameter.");
		}
	}

	/**
	 * Add the user's lookup parameter selection list and store it in the
	 * appropriate work page property.
	 */
	public void addLookupParameter(String aParamName, List aValues) throws Exception {
		if (oLog.isInfoEnabled()) {
			oLog.info("Setting selected values for lookup parameter '" + aParamName + "'");
		}

		// Cleanup the values list by removing any entries that are empty strings.
		List values = trimList(aValues);

		// Put the values onto an appropriate page.
		ClipboardPage workPage = mPublicAPI.findPage("IfGenWorkPage");
		if (PARAM_CONSTRUCTORS.equals(aParamName)) {
			workPage.putObject("ConstructorList", values);
		} else if (PARAM_METHODS.equals(aParamName)) {
			workPage.putObject("MethodList", values);
			// The return types are looked up in mReturnTypeMap, which only getMethodSignatures
			// fills. The methods list must have been fetched before this, or every entry here is
			// null. Entries stay in the same order as MethodList.
			workPage.putObject("ReturnTypeList", getMethodReturnTypes(values));
		} else {
			throw new PRException('\'' + aParamName + "' is not a valid lookup parameter.");
		}
	}

	/**
	 * Does nothing; this plugin writes no converted output.
	 */
	public void convert(HashMap aTransformParams, Writer aWriter) throws Exception {
	}

	/**
	 * Builds sorted constructor signatures in the form Name(Type1,Type2), for example
	 * "Foo(String,int)".
	 */
	private List getConstructorSignatures() {
		/*
		 * Create signature strings for each constructor. The format of the
		 * signature is Name(ParamType1,ParamType2,ParamType3).
		 */
		Constructor[] ctors = mJavaClass.getConstructors();
		List ctorList = new ArrayList();
		for (int i = 0; i < ctors.length; i++) {
			Constructor c = ctors[i];
			String ctorName = c.getName();
			int pos = ctorName.lastIndexOf('.');
			// getName gives the package-qualified class name, for example "a.b.Foo" becomes "Foo".
			// A class in the default package has no dot and keeps its name as is.
			if (pos > 0) {
				ctorName = ctorName.substring(pos + 1);
			}
			ctorList.add(createSignature(ctorName, c.getParameterTypes()));
		}

		// Sort the list.
		Collections.sort(ctorList);

		return ctorList;
	}

	/**
	 * Builds method signatures, sorted instance methods followed by sorted static methods, and
	 * records each return type as it goes.
	 */
	private List getMethodSignatures() {
		/*
		 * Create signature strings for each method. The format of the signature is
		 * Name(ParamType1,ParamType2,ParamType3). Static methods are listed after
		 * the instance methods.
		 */
		Method[] methods = mJavaClass.getMethods();
		List methodList = new ArrayList(methods.length);
		List staticList = new ArrayList();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];

			// Produce the signature.
			String methodSignature = null;
			if (Modifier.isStatic(m.getModifiers())) {
				// Mark as static method.
				methodSignature = createSignature("static " + m.getName(), m.getParameterTypes());
				staticList.add(methodSignature);
			} else {
				methodSignature = createSignature(m.getName(), m.getParameterTypes());
				methodList.add(methodSignature);
			}

			// Remember the return type.
			mReturnTypeMap.put(methodSignature, normalizeTypeName(m.getReturnType()));
		}

		// Sort both lists.
		Collections.sort(methodList);
		Collections.sort(staticList);
		// Static methods go after all instance methods, with each group sorted on its own. This
		// holds even where a plain sort would put "static ..." before a method name that sorts
		// later.
		methodList.addAll(staticList);

		return methodList;
	}

	/**
	 * Maps each selected signature to the return type remembered when the method list was built.
	 */
	private List getMethodReturnTypes(List aMethodList) {
		// Construct a list of method return types from the remembered method
		// signatures.
		int methodCount = aMethodList.size();
		List typeList = new ArrayList(methodCount);

		for (int i = 0; i < methodCount; i++) {
			String methodSignature = (String) aMethodList.get(i);
			// A selection that getMethodSignatures never produced adds null, which keeps this list
			// the same length as the selection list.
			typeList.add(mReturnTypeMap.get(methodSignature));
		}
		return typeList;
	}

	/**
	 * Builds Name(T1,T2), with no spaces and "()" when there are no parameters.
	 */
	private static String createSignature(String aName, Class[] aParamTypes) {
		// Every buffer taken here must be given back by the release below.
		StringBuffer buf = StringBufferFactory.acquire(1024);
		buf.append(aName);
		buf.append('(');

		// Compile the data types of each parameter.
		for (int i = 0; i < aParamTypes.length; i++) {
			// Separate parameters with commas.
			if (i > 0) {
				buf.append(',');
			}

			// Add the parameter type.
			buf.append(normalizeTypeName(aParamTypes[i]));
		}
		buf.append(')');
		// The text is copied into a String before the buffer goes back to the factory, because the
		// buffer may be reused after release.
		String result = buf.substring(0, buf.length());
		StringBufferFactory.release(buf);
		return result;
	}

	/**
	 * Return the normalized type name for a parameter. java.lang.String is shown
	 * without its package and array types are decoded; other names are returned
	 * as is.
	 */
	private static String normalizeTypeName(Class aType) {
		String typeName = aType.getName();
		// Only java.lang.String is shortened. Other types, including other java.lang types, keep
		// their full names.
		if (typeName.equals("java.lang.String")) {
			return "String";
		} else if (typeName.charAt(0) == '[') {
			return ServiceHelper.decodeArrayType(typeName);
		} else {
			// Everything else is shown as is
			return typeName;
		}
	}

	/**
	 * Returns a List containing all the non-empty entries from the given list.
	 */
	private static List trimList(List aValues) {
		List newList = new ArrayList();
		for (int i = 0; i < aValues.size(); i++) {
			// The cast assumes every entry is a String, so any other type throws
			// ClassCastException. Null entries and empty strings are dropped, and the order of the
			// rest is kept.
			String val = (String) aValues.get(i);
			if (val != null && val.length() > 0) {
				newList.add(val);
			}
		}
		return newList;
	}
}
