/*
 * Generates the Java source of an activity that runs a build script through a builder object and
 * copies its results back onto pages. The caller drives three steps in order: methodHeader adds
 * imports and opens perform(), methodBody writes the body, and methodFinish closes it and adds
 * init and destroy code. While writing the body, methodBody calls two private helpers that switch
 * output to class-level support code. There they emit methods that build file-mapping lists and a
 * decrypted property map from page lists on the rule definition, and the body then calls those
 * emitted methods. Assemblers built from one another share a single RSAContext.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Most JavaGenerator hooks only append text through addCode and addImport, so the order in which
 * the caller invokes them decides the shape of the generated class.
 */
public class RuleScriptAntAssembler extends Assembler implements JavaGenerator {
	/** Module version string */
	public static final String VERSION = ModuleVersion.register("$Id: RuleScriptAntAssembler.java 0 2019-10-10 14:59:01Z - $");
			
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	
	// payload holds values we need to share between multiple copies of the
	// assembler
	private final RSAContext mContext;

	/**
	 * Constructor
	 */
	public RuleScriptAntAssembler(FirstUseAssembler aFromFUA) {
		// The cast means the argument must really be an Assembler, whatever its declared
		// interface.
		super((Assembler) aFromFUA);

		// Copies of this assembler reuse the first one's context, so the primary page class is
		// read from the rule at most once per family, unless pyClassName is null and is read
		// again.
		if (aFromFUA instanceof RuleScriptAntAssembler) {
			mContext = ((RuleScriptAntAssembler) aFromFUA).mContext;
		} else {
			// no parent - assume we're the first assembler in the hierarchy
			// -- initialize data that will be held across assemblers
			mContext = new RSAContext();
		}
	}

	/** context between families of assemblers */
	protected class RSAContext {

		/**
		 * Null until getDefinedPrimaryPageClass first reads pyClassName from the rule definition.
		 */
		public String mPrimaryPageClass;
	}

	private String createFileResolverMethod(String desiredMethodName,
			String baseDirectory, String mappingsProperty,
			String localFileProperty, String remoteFileProperty, int nCircum) {
		// The generated method name carries the circumstance count, so with desiredMethodName
		// "createInputGlobalFileMap" and nCircum 2 it becomes "createInputGlobalFileMap_cirum2".
		String methodName = desiredMethodName + "_cirum" + nCircum;
		
		// Each element of this page list is one mapping page holding a local path, a remote path
		// and an optional Condition.
		Iterator itFileMappings = getDefinition().getProperty(mappingsProperty).iterator();
		
		// focus on class-level support code
		focusOnSupport();

		// write method header
		addCode("private List ").append(methodName).append("() {\n");

		// get step page
		addCode("ClipboardPage myStepPage = tools.getStepPage();\n");
		
		// baseDirectory is spliced in as a Java expression, not a literal, so it is evaluated when
		// the generated method runs.
		addCode("File rootDirectory = new File(").append(baseDirectory)
				.append(");\n");
		addCode("List mappings = new ArrayList();\n");
		addCode("String localFileString = null;\n");
		addCode("String remoteFileString = null;\n");
		addCode("File localFile = null;\n\n");

		while (itFileMappings.hasNext()) {
			// Emitted for every mapping page, including pages skipped below because both paths are
			// empty, so one mapping's values never carry over into the next.
			addCode("localFileString = remoteFileString = null;\n");
			
			ClipboardPage pageMapping = ((ClipboardProperty) itFileMappings.next()).getPageValue();
			
			ClipboardProperty propLocalFile;
			ClipboardProperty propRemoteFile;

			propRemoteFile = pageMapping.getProperty(remoteFileProperty);
			propLocalFile = pageMapping.getProperty(localFileProperty);
			// Only a mapping whose local and remote text are both non-empty gets a conditional
			// block. When both are empty the mapping is silently ignored.
			if (propRemoteFile.getStringValue().length() > 0
					&& propLocalFile.getStringValue().length() > 0) {
				ClipboardProperty pxCondition = pageMapping
						.getProperty("Condition");
				String javaCondition = "true";
				CodeGenerator gc = null;
				// A blank Condition leaves javaCondition as "true", so the mapping always applies.
				if (!pxCondition.getStringValue().trim().equals("")) {
					gc = getBooleanForExpression(pxCondition.getStringValue(),
							pxCondition, false);
					javaCondition = gc.getTertiary();
				}
				addCode("if (").append(javaCondition).append(
						") { // begin file map conditional\n");


				// These paths are expressions evaluated at run time. The generated code therefore
				// checks the results again, because an expression can still yield null or an empty
				// string.
				CodeGenerator gcLocal = getStringForExpression(
						propLocalFile.getStringValue(), propLocalFile, true);
				addCode("localFileString = ").append(gcLocal.getTertiary())
						.append(";\n");
				addCode("if (localFileString != null && localFileString.length() > 0) {\n");
				addCode("localFile = new File(localFileString);\n");
				// A relative local path is resolved against rootDirectory, so "out/a.txt" becomes
				// rootDirectory/out/a.txt, while an absolute path is used as is.
				addCode("if (!localFile.isAbsolute()) {\n");
				addCode("localFile = new File(rootDirectory, localFileString);\n");
				addCode("}\n");

				CodeGenerator gcRemote = getStringForExpression(propRemoteFile
						.getStringValue(), propRemoteFile, true);
				addCode("remoteFileString = ")
						.append(gcRemote.getTertiary()).append(";\n");
				addCode("if (remoteFileString != null && remoteFileString.length() > 0) {\n");
				addCode("mappings.add(new FileMapping(localFile, remoteFileString));\n");
				addCode("} else {\n");
				// The error text names the source expression, escaped into a Java string literal,
				// together with the empty run-time value it produced.
				addCode(
						"throw new PRRuntimeException(\"Empty run-time value in mapping. ")
						.append(
								StringUtils
										.escapeIntoJavaString(propRemoteFile
												.getStringValue())).append(
								" has invalid value '\" + remoteFileString + \"'\");\n");
				addCode("}\n");
				addCode("} else {\n");
				addCode(
						"throw new PRRuntimeException(\"Empty run-time value in mapping. ")
						.append(
								StringUtils
										.escapeIntoJavaString(propLocalFile
												.getStringValue())).append(
								" has invalid value '\" + localFileString + \"'\");\n");
				addCode("}\n");
				// When the condition is false at run time, the mapping is skipped and only logged
				// at debug level with its local path expression.
				addCode("} else { // end file map conditional\n");
				addCode("oLog.debug(\"Not evaluating: ").append(
						StringUtils.escapeIntoJavaString(pageMapping
								.getProperty(localFileProperty)
								.getStringValue())).append("\");\n");
				addCode("}\n");
			} else {
				// Exactly one of the two paths is set. A message is attached to the missing
				// property, and the generated method is closed straight after an unconditional
				// throw, so it never reaches a return statement.
				if (propRemoteFile.getStringValue().length() > 0) {
					// remote file given without a local file
					propLocalFile.addMessage("pzRAMissingLocalFile");
					addCode(
							"throw new PRRuntimeException(\"Invalid file mapping.\");\n")
							.append("}\n");
					restoreFocus();
					// Returning here means later mapping pages are not emitted at all.
					return methodName;
				} else if (propLocalFile.getStringValue().length() > 0) {
					// local file given without a remote file
					propRemoteFile.addMessage("pzRAMissingRemoteFile");
					addCode(
							"throw new PRRuntimeException(\"Invalid file mapping.\");\n")
							.append("}\n");
					restoreFocus();
					return methodName;
				}
			}
		}
		// Closes the generated method when every mapping was complete or empty on both sides. With
		// no mapping pages at all, it returns an empty list.
		addCode("return mappings;\n")
				.append("}\n");

		restoreFocus();

		return methodName;
	}
	
	private String createMappingMethod(String desiredMethodName,
			String mappingListProperty, String fromProperty,
			String toProperty, int nCircum) {
		// Uses the suffix "_circum", so with count 2 this yields
		// "createInputPropertiesMap_circum2".
		String methodName = desiredMethodName + "_circum" + nCircum;
		
		// focus on class-level support code
		focusOnSupport();

		// write method header
		addCode("private Map ").append(methodName).append("() {\n");

		// get step page
		addCode("ClipboardPage myStepPage = tools.getStepPage();\n");

		// Each mapped value passes through this crypto object's decrypt at run time before it is
		// stored.
		addCode("com.lanritec.belvarex.pub.crypto.IPRCrypto crypto = tools.getPRCrypto();\n");
		
		Iterator itMappingPage = getDefinition().getProperty(mappingListProperty).iterator();

		addCode("String keyString = null;");
		addCode("Map mappings = new HashMap();\n");
		while (itMappingPage.hasNext()) {
			// The key is reset for each mapping so that a previous mapping's key cannot leak into
			// the next one.
			addCode("keyString = null;\n");
			ClipboardProperty piPage = (ClipboardProperty) itMappingPage.next();
			ClipboardPage pageMapping = piPage.getPageValue();
			
			ClipboardProperty propMappingKey = pageMapping
					.getProperty(fromProperty);
			CodeGenerator gcMapKey = getStringForExpression(propMappingKey
					.getStringValue(), propMappingKey, true);
			addCode("keyString = ").append(gcMapKey.getTertiary()).append(";\n");
			// An empty or null run-time key skips the entry with a warning rather than failing. A
			// repeated key overwrites the earlier entry, because HashMap.put keeps the last value.
			addCode("if (keyString != null && keyString.length() > 0) {\n");
			ClipboardProperty propMappingValue = pageMapping
					.getProperty(toProperty);
			CodeGenerator gcMapValue = getStringForExpression(propMappingValue
					.getStringValue(), propMappingValue, true);
			addCode("mappings.put(keyString, crypto.decrypt(").append(gcMapValue.getTertiary()).append("));\n");
			addCode("} else {\n");
			addCode("oLog.warn(\"Skipping property mapping due to empty key: ").append(StringUtils.escapeIntoJavaString(propMappingKey.getStringValue())).append("\");\n");
			addCode("}\n");
		}
		addCode("return mappings;\n")
				.append("}\n");

		restoreFocus();

		return methodName;
	}

	/**
	 * No constructor body is generated.
	 * 
	 * @return String -- always null
	 */
	public String getConstructorBody() {
		// Returning null here means no constructor body is emitted for the generated class.
		return null;
	}

	/**
	 * Get the primary page class, taken from the rule's pyClassName
	 * and cached in the shared context.
	 *
	 * @return String -- the primary page class name
	 */
	public String getDefinedPrimaryPageClass() {
		// The cache is checked against null, so a rule without pyClassName is asked again on every
		// call.
		if (mContext.mPrimaryPageClass == null) {
			// context does not already hold the value -- ask the rule
			mContext.mPrimaryPageClass = getDefinition().getString("pyClassName");
		}
		return mContext.mPrimaryPageClass;
	}

	/**
	 * Get the interfaces implemented by the generated class
	 *
	 * @return String -- the names of the interfaces implemented by the generated class
	 */
	public String getInterfaceName() {
		return "Activity, FUASupport";
	}

	/**
	 * Get the name of the local parameters definition
	 *
	 * @return String -- always null
	 */
	public String getLocalParametersName() {
		return null;
	}

	/**
	 * Get the name of the pages and classes definition
	 *
	 * @return String -- the name of the pages and classes property
	 */
	public String getPagesAndClassesName() {
		return ".pyPagesAndClasses";
	}

	/**
	 * Get the name of the incoming parameters page definition
	 * This is the name of a class that represents incoming parameters
	 *
	 * @return String -- the name of the parameters page definition
	 */
	public String getParametersName() {
		return ".pyParameters";
	}	

	/**
	 * Generates code that throws an UnresolvedAssemblyError with the given
	 * message.
	 * 
	 * @param msgUnresolvedRule
	 *            message describing the unresolved rule
	 */
	public void methodAbsent(String msgUnresolvedRule) {
		addCode("throw new UnresolvedAssemblyError(")
		.append("");
	newStringExpression(msgUnresolvedRule, true).addExpression(
			true, false);
		addCode(");\n");

		addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
	}

	/**
	 * Creates java code invoking this activity with the given keys.
	 * 
	 * @param keys
	 *            list of parameter keys
	 *            
	 * @return byte -- always 0
	 */
	public byte methodAccess(ExpressionMap keys) {
		// Passing a null method name selects the branch of methodCall that builds a key map and
		// invokes the activity through tools.doActivity.
		methodCall(null, keys);

		return 0;
	}
	
	/**
	 * Generate the main logic block for a step <p>
	 * Note: subclasses often override the methodHeader and methodBody methods.
	 * 
	 * @param aCircumstanceCount the number of circumstances selected for this rule
	 * 
	 * @see #methodHeader
	 * @see #methodBody
	 */
	public void methodBody(int aCircumstanceCount) {
		// getTertiary yields Java source text, not a value. That text is spliced into the
		// generated code and evaluated there at run time.
		CodeGenerator rpxEndPointG = getJavaForExpression("Param.rpxEndPoint", (ClipboardProperty) null, (CodeGenerator) getStringWithVariableCodeGenerator(), true);
		String rpxEndPoint = rpxEndPointG.getTertiary();
		
		// The global root comes from a declared configuration value, while the session root below
		// is computed per session by a utility call in the generated code.
		CodeGenerator rpxGlobalRefG = getStringForExpression("Declare_AntConfig.globalRootPath", null, false);
		String rpxGlobalRoot = rpxGlobalRefG.getTertiary();

		String rpxSessionRoot = "(LocalRPXUtils.getLocalSessionPath(tools))";
		
		// Declared outside the try so that the finally block emitted at the end can close it.
		addCode("Builder builder = null;\n");
		
		// This try is closed by the finally block emitted at the very end of the method, which
		// wraps everything the body generates.
		addCode("try{\n");
		
		addCode("builder = LocalRPXUtils.createRPXBuilder(tools, ").append(rpxEndPoint).append(");\n");

		// Global input mappings resolve relative local paths against the global root, and session
		// input mappings do so against the session path.
		String globalInFileMap = createFileResolverMethod(
				"createInputGlobalFileMap", rpxGlobalRoot,
				"inputGlobalFileMappings",
				"localFilePath", "remoteFilePath", aCircumstanceCount);
		addCode("List inputGlobalFiles = ").append(globalInFileMap)
				.append("();\n");

		String sessionInFileMap = createFileResolverMethod(
				"createInputSessionFileMap", rpxSessionRoot,
				"inputSessionFileMappings",
				"localFilePath", "remoteFilePath", aCircumstanceCount);
		addCode("List inputSessionFiles = ").append(sessionInFileMap)
				.append("();\n");
		
		// Read now but used only when execute is emitted, where its text becomes a string
		// expression for the file source argument.
		ClipboardProperty propFileSource = getDefinition().getProperty("pyFileSource");
				
		// Ant target
		CodeGenerator scriptNameG = getJavaForExpression("Param.rpxTarget", (ClipboardProperty) null, (CodeGenerator) getStringWithVariableCodeGenerator(), true);
		String scriptName = scriptNameG.getTertiary();
		
		// The emitted map pairs each targetProperty key with the decrypted sourceValue and is
		// passed to execute as the build properties.
		String propertyMap = createMappingMethod(
				"createInputPropertiesMap", "inputPropertyMappings",
				"targetProperty", "sourceValue",
				aCircumstanceCount);
		
		addCode("Map inputProperties = ").append(propertyMap).append("();\n");

		addCode("BuildResult result = null;\n");		
		addCode("boolean success = false;\n");

		addCode("try {\n");
		
		addCode("builder.setGlobalInputFiles(inputGlobalFiles);\n");
		addCode("builder.setSessionInputFiles(inputSessionFiles);\n");

		// Failure to hand the input files to the builder aborts the activity with a runtime
		// exception that wraps the IOException.
		addCode("} catch (IOException e) {\n");
		addCode("oLog.error(\"Could not map input files.\", e);\n");
		addCode("throw new PRRuntimeException(\"Could not map input files: \" + e.getMessage(), e);\n");
		addCode("}\n");

		addCode("try {\n");
		
		addCode("result = builder.execute(");
		// addExpression writes straight into the code stream, so it must run between the two
		// addCode calls around it to land inside the argument list.
		newStringExpression(propFileSource.getStringValue(), true).addExpression(true, false);
		// A null or empty target expression passes null as the target array, otherwise the target
		// is passed as a one-element array; the expression text is evaluated up to three times.
		addCode(", inputProperties, (")
		.append(scriptName).append(" == null || ").append(scriptName).append(".length() == 0) ? null : new String[] { ").append(scriptName).append(" });\n");
		
		addCode("} catch (Exception e) {\n");
		addCode("oLog.error(\"Unknown build error.\", e);\n");
		addCode("throw new PRRuntimeException(\"Unknown build error: \" + e.getMessage(), e);\n");
		addCode("}\n");


		// A null result is treated as an impossible state and aborts, so later code can assume
		// result is non-null.
		addCode("if (result == null) {\n");
		addCode("oLog.error(\"Unexpected state. Ant Builder did not return a value.\");\n");
		addCode("throw new PRRuntimeException(\"Unexpected state. Ant Builder did not return a value.\");\n");
		addCode("}\n");
		
		// A throwable inside the result does not abort the activity. It marks the step as failed,
		// and success stays false.
		addCode("if (result.getThrowable() != null) {\n");
		addCode("Throwable e = result.getThrowable();\n");
		addCode("tools.getStepStatus().set(ProcessingStatus.SEVERITY_FAIL, \"Error executing script: \" + e.getMessage(), null);\n");
		addCode("oLog.error(\"Error executing script\", e);\n");
		addCode("success = false; //redundant\n");
		addCode("} else {\n");
		addCode("success = true;\n");
		addCode("}\n");
		
		// One timestamp is shared by the status page and the job log page.
		addCode("String sEventTimeStamp = tools.getDateTimeUtils().getCurrentTimeStamp();\n");

		CodeGenerator rpxOutputPageG = getJavaForExpression("Param.rpxOutputPage", (ClipboardProperty) null, (CodeGenerator) getStringWithVariableCodeGenerator(), true);
		String rpxOutputPage = rpxOutputPageG.getTertiary();

		CodeGenerator rpxJobIdG = getJavaForExpression("Param.rpxJobId", (ClipboardProperty) null, (CodeGenerator) getStringWithVariableCodeGenerator(), true);
		String rpxJobId = rpxJobIdG.getTertiary();

		// The status page is created only when the output page name evaluates to a non-empty
		// string. Its statusCode is "0" on success and "1" otherwise.
		addCode("if (").append(rpxOutputPage).append(" != null && ").append(rpxOutputPage).append(".length() != 0) {\n");
		addCode("ClipboardPage cpStatusPage = tools.createPage(\"Code-Script-Output\", ").append(rpxOutputPage).append(");\n");
		addCode("cpStatusPage.putString(\"pxCreateDateTime\", sEventTimeStamp);\n");
		addCode("cpStatusPage.putString(\"statusCode\", success ? \"0\" : \"1\");\n");
		addCode("if (").append(rpxJobId).append(" != null && ").append(rpxJobId).append(".length() != 0) {\n");
		addCode("cpStatusPage.putString(\"jobId\", ").append(rpxJobId).append(");\n");
		addCode("}\n");

		CodeGenerator rpxOutputOnSuccessG = getBooleanForExpression("Param.rpxOutputOnSuccess", null, true);
		CodeGenerator rpxOutputOnFailureG = getBooleanForExpression("Param.rpxOutputOnFailure", null, true);				
		
		// Messages and errors are copied only when the matching success or failure flag parameter
		// is true. Either flag can apply, depending on the outcome.
		addCode("if ((").append(rpxOutputOnSuccessG.getTertiary()).append(" && success) || (").append(rpxOutputOnFailureG.getTertiary()).append(" && !success)) {\n");
		addCode("cpStatusPage.putString(\"messages\", result.getMessages());\n");
		addCode("cpStatusPage.putString(\"errors\", result.getErrors());\n");
		addCode("}\n");
		addCode("}\n");

		// A job log page is written only when a job id is given. A database failure there is
		// logged along with the page XML and does not stop the activity.
		addCode("if (").append(rpxJobId).append(" != null && ").append(rpxJobId).append(".length() != 0) {\n");
		addCode("ClipboardPage cpLogOutput = tools.createPage(\"Log-RPXJobOutput\", null);\n");		
		addCode("ClipboardPage cpOperator = tools.findPage(\"OperatorID\");\n");
		addCode("if (cpOperator != null) {\n");
		addCode("cpLogOutput.putString(\"pxCreateOperator\", cpOperator.getString(\"pyUserIdentifier\"));\n");
		addCode("cpLogOutput.putString(\"pxCreateOpName\", cpOperator.getString(\"pyUserName\"));\n");
		addCode("}\n");

		addCode("cpLogOutput.putString(\"pxCreateDateTime\", sEventTimeStamp);\n");
		addCode("cpLogOutput.putString(\"pyLabel\", \"").append(StringUtils.escapeIntoJavaString(getDefinition().getString("pyLabel"))).append("\");\n");
		addCode("cpLogOutput.putString(\"jobId\", ").append(rpxJobId).append(");\n");
		addCode("cpLogOutput.putString(\"statusCode\", success ? \"0\" : \"1\");\n");
		addCode("cpLogOutput.putString(\"stdOut\", result.getMessages());\n");
		addCode("cpLogOutput.putString(\"stdErr\", result.getErrors());\n");
		addCode("try{\n");
		addCode("tools.getDatabase().save(cpLogOutput, true, false);\n");
		addCode("} catch (DatabaseException dbEx) {\n");
		addCode("oLog.error(\"Failed to save output for job: \" + ").append(rpxJobId).append(", dbEx);\n");
		addCode("oLog.error(\"Job Output: \" + cpLogOutput.getXML());\n");
		addCode("}\n");
		addCode("}\n");


		// Output properties and output files are mapped back only after a successful build.
		addCode("if (success) {\n");
		addCode("Map antProps = result.getProperties();\n");
		Iterator propOIt = getDefinition().getProperty("outputPropertyMappings").iterator();
		while (propOIt.hasNext()) {
			ClipboardPage pageOM = ((ClipboardProperty) propOIt.next()).getPageValue();
			// for each output mapping, put a temporary javaOfSource property
			// reading the Ant property, generate the property set from it,
			// then remove the temporary property
			
			String sourceValue = pageOM.getString("sourceValue", true).trim();
			// For a sourceValue of build.version this emits a containsKey check for
			// "build.version" and a temporary javaOfSource of
			// @java("antProps.get(\"build.version\").toString()").
			sourceValue = StringUtils.stripQuotes(sourceValue);
			addCode("if (antProps.containsKey(\"" + sourceValue + "\")) {\n");
			pageOM.putString("javaOfSource", "@java(\"antProps.get(\\\"" + sourceValue + "\\\").toString()\")");
			// The temporary property is read as an expression source by generateJavaForPropertySet
			// and then removed, so the definition page is left as it was.
			addCode(generateJavaForPropertySet(pageOM.getProperty("targetProperty"), pageOM.getProperty("javaOfSource")));
			pageOM.remove("javaOfSource");
			// For an empty sourceValue no else branch is emitted, so an absent key is skipped
			// without an error.
			if (sourceValue.length() > 0) {				
				addCode("} else {\n");
				addCode("oLog.error(\"Could not map output property \\\"").append(sourceValue).append("\\\"\");\n");
				addCode("throw new PRRuntimeException(\"Could not map output property \\\"").append(sourceValue).append("\\\"\");\n");
			}
			addCode("}\n");
		}

		addCode("try {\n");
		// Output mappings reuse the same resolver helper, with global and session roots, and both
		// run inside one try that turns an IOException into a runtime exception.
		String globalOutFileMap = createFileResolverMethod(
				"createOutputGlobalFileMap", rpxGlobalRoot,
				"outputGlobalFileMappings",
				"localFilePath", "remoteFilePath", aCircumstanceCount);
		addCode("List outputGlobalFiles = ").append(globalOutFileMap)
				.append("();\n");
		addCode("builder.getGlobalOutputFiles(outputGlobalFiles);\n");

		String sessionOutFileMap = createFileResolverMethod(
				"createOutputSessionFileMap", rpxSessionRoot,
				"outputSessionFileMappings",
				"localFilePath", "remoteFilePath", aCircumstanceCount);
		addCode("List outputSessionFiles = ").append(sessionOutFileMap)
				.append("();\n");
		addCode("builder.getSessionOutputFiles(outputSessionFiles);\n");

		addCode("} catch (IOException e) {\n");
		addCode("oLog.error(\"Error mapping output files.\", e);\n");
		addCode("throw new PRRuntimeException(\"Error mapping output files: \" + e.getMessage(), e);\n");
		addCode("}\n");
		addCode("}\n");
				
		addCode("} finally {\n");
		// builder is null when createRPXBuilder failed, and close errors are logged only at debug
		// level so that they do not hide the outcome of the build.
		addCode("if (builder != null) {\n");
		addCode("try {\n");
		addCode("builder.close();\n");
		addCode("} catch (Exception e) {\n");
		addCode("oLog.debug(\"Problem closing a PegaRPX builder.\", e);\n");
		
		addCode("}\n"); //Close
		addCode("}\n");
		addCode("}\n");
	}

	/**
	 * Name of method to be invoked in the body of an activity
	 * 
	 * @param aMethodName
	 *            this is the name of the activity
	 * @param aKeys
	 *            this is any values passed to the activity upon invocation
	 */
	public void methodCall(String aMethodName, ExpressionMap aKeys) {
		// A null name builds a pooled StringMap, fills it from aKeys, calls tools.doActivity with
		// the step and parameter pages, and then releases the map.
		if (aMethodName == null) {
			String keys = getUniqueID("keys");
			// The buffer collects literal text between expressions and is flushed before each
			// addExpression, which writes straight to the code stream and so keeps the output in
			// order.
			StringBuilder keyBuffer = StringBuilderFactory.acquire(256);
			keyBuffer.append("StringMap ")
				.append(keys)
				.append(" = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
			addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
			Iterator iter = aKeys.keySet().iterator();
			while (iter.hasNext()) {
				String keyName = (String) iter.next();
				keyBuffer.append(keys)
					.append(".putString(\"")
					.append(keyName)
					.append("\", ");
				addCode(keyBuffer.toString());
				// Clearing the buffer after each flush prevents text that was already emitted from
				// being written a second time.
				keyBuffer.setLength(0);
				aKeys.getExpression(keyName).addExpression(true, false);
				// This closing text stays buffered and is flushed either at the next key or by
				// exchangeForString after the loop. With no keys, only the declaration line is
				// emitted.
				keyBuffer.append(");\n");
			}
			addCode(StringBuilderFactory.exchangeForString(keyBuffer));
			addCode("tools.doActivity(")
			.append(keys)
			.append(", ")
			.append("tools.getStepPage(), tools.getParameterPage());\n");
			addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(").append(keys).append(");\n");
		} else {
			// With a name, only a bare call expression is emitted, with no semicolon and no
			// arguments.
			addCode(aMethodName).append("()");
		}
	}

	public void methodCallVersion(String version) {
		// Versioned generation is not supported, and any call fails at once.
		throw new UnsupportedOperationException();
	}

	public void methodClose() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Generate the ending tag for a step <p>
	 * Note: subclasses often override the methodInit, methodBody, methodClose
	 * and methodFinish methods.
	 * 
	 * @see #methodInit
	 * @see #methodBody
	 * @see #methodClose
	 */
	public void methodFinish() {
		// Close method
		addCode("}\n");
		// Runs after perform() is closed, so the init and destroy code lands at class level.
		generateInit();
		generateDestroy();
	}

	/**
	 * Generate the begin tag for a step <p>
	 * Note: subclasses often override the methodInit, methodBody, methodClose
	 * and methodFinish methods.
	 * 
	 * @see #methodInit
	 * @see #methodBody
	 * @see #methodClose
	 */
	public void methodHeader() {
		// The imports cover the builder types and the collection and file classes used by both the
		// body and the support methods generated later.
		addImport("com.lanritec.pegarpx.controller.BuilderFactory");
		addImport("com.lanritec.pegarpx.controller.LocalRPXUtils");
		addImport("com.lanritec.pegarpx.shared.FileMapping");
		addImport("com.lanritec.pegarpx.shared.BuildResult");
		addImport("com.lanritec.pegarpx.shared.Builder");
		addImport("javax.net.ssl.SSLContext");
		addImport("java.io.IOException");
		addImport("java.util.ArrayList");
		addImport("java.util.HashMap");
		addImport("java.util.List");
		addImport("java.util.Map");
		addImport("java.io.File");

		// Opens perform(), which stays open until methodFinish emits its closing brace.
		addCode("\npublic void perform() {\n");
		addCode("ClipboardPage myStepPage = tools.getStepPage();\n");
	}

	public void methodInit() {
		throw new UnsupportedOperationException();
	}

	public void methodVersionFinish(int n) {
		throw new UnsupportedOperationException();
	}	

	public String methodVersionHeader(int n) {
		throw new UnsupportedOperationException();
	}
}
