package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.cache.AssemblyCacheStats;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.generation.internal.assembly.JavaGenerationUtilImpl;
import com.lanritec.belvarex.generation.internal.compiler.PRCompilerPoolImpl;
import com.lanritec.belvarex.generation.internal.compiler.PRCompilerUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.platform.codegeneration.ClassNameGenerationResult;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyClassNameGenerator;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Common behavior for assembling rules into Java source, naming the generated classes and compiling them.
 */
public class AssemblerFunctions {
	private static final String VERSION = ModuleVersion.register("$Id: AssemblerFunctions.java 128711 2015-03-19 11:10:40Z UserOne $");
	private static final LogHelper oLog = new LogHelper(AssemblerFunctions.class);

	protected static final String PACKAGE_PREFIX_FOR_ASSEMBLED_JAVA = "com.belvarex.generated.";
	protected static final String PACKAGE_PATH_PREFIX_FOR_ASSEMBLED_JAVA = "com\\pegarules\\generated\\"; //$NON-NLS-1$
	protected static final String RELOAD_SNAPSHOT_NAME = "recent"; //$NON-NLS-1$
	protected static final boolean HACKABLE_GENERATED_JAVA
	= "emergency".equals(
			PREngineProvider.getSession().static_PRNodeImpl().getSystemType()
			);

	protected LogHelper parentLogHelper = null;
	protected AssemblyCacheStats assemblyStats = null;

	protected static String gTempPathClasses;
	protected static String gTempPathSources;

	private AssemblerFunctions() { /* suppress default constructor */
	}

	public AssemblerFunctions(LogHelper aLoghelper) {
		this(aLoghelper, RuleAssemblyStats.getRuleAssemblyStats());
	}

	public AssemblerFunctions(LogHelper aLoghelper, AssemblyCacheStats stats) {
		parentLogHelper = aLoghelper;
		assemblyStats = stats;
	}

	/**
	 * @param aCaller - the prexecutable whose rule set list should be used
	 * by the assembler
	 */
	public String assembleRule(IExecutable aCaller,
			Assembler aFUA,
			String aStartingAssembledClassName,
			StringBuffer code,
			double[] totalRuleAssemblyTime, String aInApplicationName, String aInApplicationVersion) throws FirstUseAssemblerException {
		return assembleRule(aCaller, aFUA, aStartingAssembledClassName, code, totalRuleAssemblyTime,aInApplicationName, aInApplicationVersion, null);
	}
	/**
	 * This method sets the current (loading) java name into the FUA manager, then begins the assembly. After assembly has
	 * occurred, there is some additional post-assembly processing and checks done.
	 * The time spent on java assembly is added to totalRuleAssemblyTime.
	 *
	 * @return the fully qualified class name if generated java is hackable, otherwise null.
	 * @param aCaller - the prexecutable whose rule set list should be used
	 * by the assembler
	 */
	public String assembleRule(IExecutable aCaller,
			Assembler aFUA,
			String aStartingAssembledClassName,
			StringBuffer code,
			double[] totalRuleAssemblyTime, String aInApplicationName, String aInApplicationVersion,
			ClassNameGenerationResult aResult) throws FirstUseAssemblerException {
		((FUAManagerImpl) aFUA.getManager()).mJavaName = aStartingAssembledClassName;
		PRThread thread = aCaller.getThread();
		IAuthorization authorization = (IAuthorization) thread.getAuthorization();
		// Swaps in the application's ruleset list only when both application name and version are
		// given; a non-null return is the list that must be put back afterwards.
		RulesetList originalRSL = modifyRuleSetListContext(aFUA, aInApplicationName, aInApplicationVersion, thread, authorization);
		String savedClassName = null;
		try {
			// Any exception from assembly is only logged; savedClassName stays null and the empty
			// buffer is then rejected by validateCodeBuffer.
			savedClassName = aFUA.getClassSource(code, aCaller);
		} catch (Exception e) {
			oLog.error(e);
		} finally {
			// Restores the caller's ruleset list even when getClassSource throws, so the thread
			// never keeps the application's list after assembly.
			if (originalRSL != null) {
				authorization.alterRuleSetList(4, originalRSL.toListOfStrings(), true);
			}
		}
		// Each array holds two timing components that are added pairwise into the caller's totals;
		// a null totals array skips the accumulation.
		double [] javaAssembleTime = aFUA.getDeltaJavaAssembleTime();
		if( totalRuleAssemblyTime != null){
			totalRuleAssemblyTime[0] += javaAssembleTime[0];
			totalRuleAssemblyTime[1] += javaAssembleTime[1];
		}
		if (!aFUA.isTransientRuleImpl()) {
			assemblyStats.mNumAssemblies.getAndIncrement(); //count assemblies of non-transient rules
		}
		// Validation runs before the class name is computed, because the generated name is derived
		// from the assembled code.
		validateCodeBuffer(aStartingAssembledClassName, code);
		ClassNameGenerationResult classNameGenerationResult = aResult;
		if (classNameGenerationResult == null) {
			// Here we calculate on our own the name of the class and appropriate package
			ClassNameInputs aInputs = PRModulesProvider.get().getExecutionEngine().getClassNameGeneratorFactory()
					.createStandardInputs(
							/*Assembled code*/ code,
							/*RuleIdentifier*/ aFUA.getRootJavaClassName().toString(),
							/*RuleSetList*/ aFUA.getManager().getRuleList(false, aFUA),
									/*applicationID*/ aFUA.getPackageQualifierName(),
									/*isTransient*/ aFUA.isTransientRuleImpl());
			// The generator is looked up lazily once per instance and reused for later assemblies.
			if (mClassNameGenerator == null) {
				mClassNameGenerator = PRModulesProvider.get().getExecutionEngine().getAssemblyClassNameGenerator();
			}
			classNameGenerationResult = mClassNameGenerator.computeClassName(aInputs);
		}
		// Now it is time to insert the package qualifier into the assembled source
		insertPackageQualifier(code, classNameGenerationResult.getPackageIdentifier());
		replaceClassName(code, savedClassName, classNameGenerationResult.getClassName());
		((FUAManagerImpl) aFUA.getManager()).mJavaName = classNameGenerationResult.getClassNameWithPackage(); // make sure the abstract rule uses the packaged name instead
		aFUA.getManager().summarizeGeneratedMethods(classNameGenerationResult.getClassNameWithPackage()); // record the generated methods under the packaged name
		if (isHackable()) { // only return the name if it's hackable
			return classNameGenerationResult.getFullyQualifiedClassName();
		}
		return null;
	}

	/**
	 * Prepends the package identifier to the assembled source.
	 * @param aCodeBuffer The assembled source code
	 * @param packageIdentifier The package declaration to insert
	 */
	private void insertPackageQualifier(StringBuffer aCodeBuffer, String packageIdentifier) {
		aCodeBuffer.insert(0, packageIdentifier);
	}

	private void validateCodeBuffer(String aStartingAssembledClassName, StringBuffer aCodeBuffer) throws FirstUseAssemblerException {
		// Fewer than 10 characters is treated as no source at all; this also guarantees the
		// 8-character substring below is in range.
		if (aCodeBuffer.length() < 10) {
			parentLogHelper.error("Failed assembly of " + aStartingAssembledClassName + " produced no java source");
			throw new FirstUseAssemblerException("FUACache-FailAssembly\t" + aStartingAssembledClassName + "\tproduced no java source");
		}
		// a leading package declaration must end within the first 100 characters
		String packageId = aCodeBuffer.substring(0, 8);
		if (packageId.equals("package ")) { //$NON-NLS-1$
			int c = 8;
			int limit = 100;
			// Scans positions 8 to 99 for the semicolon; with a buffer shorter than 100 characters
			// and no semicolon, charAt throws StringIndexOutOfBoundsException.
			while ((c < limit) && (aCodeBuffer.charAt(c) != ';')) {
				c++;
			}
			// c reaches 100 only when no semicolon was found in the first 100 characters.
			if (c > (limit - 1)) {
				throw new FirstUseAssemblerException("FUACache-FailAssembly\t" + aStartingAssembledClassName + "\tcould not find the end of the package name in the generated source.");
			}
		}
	}

	/**
	 * Changes the ruleset list in the current authorization object based on the arguments. If the arguments point to a
	 * specific named application and version, the ruleset list in the current authorization object is changed to the
	 * one defined for that application. If either argument is null, then application specific changes are not done.
	 *
	 * @return Returns the original ruleset list in place. Can be null.
	 */
	private RulesetList modifyRuleSetListContext(Assembler aFUA,
			String aInApplicationName, String aInApplicationVersion, PRThread thread,
			IAuthorization authorization) {
		RulesetList originalRSL = null;
		if (aInApplicationName != null && aInApplicationVersion != null) {
			RulesetList ruleSetListForApplication = null;
			try {
				ruleSetListForApplication = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForApplication(thread, aInApplicationName, aInApplicationVersion, null, null);
			} catch (InvalidConfigurationException e) {
				// A configuration failure is rethrown unchecked, so assembly stops before the
				// ruleset list is changed.
				throw new PRRuntimeException("Caught exception while trying to get ruleset list information for specified application " + aInApplicationName + " " + aInApplicationVersion + " during assembly of " + aFUA.getKeys(), e);
			}
			originalRSL = authorization.getRuleSets();
			// The passed boolean is false here and true on restore in assembleRule; both calls use
			// the same first argument, 4.
			authorization.alterRuleSetList(4, ruleSetListForApplication.toListOfStrings(), false);
		}
		return originalRSL;
	}

	/**
	 * @return a valid java-format class name based on the identifier. Does NOT append a package identifier.
	 */
	protected static final String getJavaClassName(String aIdentifier, String aPrefix) {
		StringBuilder buf = StringBuilderFactory.acquire(256);
		// Pipes and tabs become underscores and the result is lowercased, e.g. identifier "A|B"
		// with prefix "ra" gives "raa_b".
		buf.append(aPrefix).append(StringUtils.toLowerCase(null,aIdentifier.replace('|', '_').replace('\t', '_')));
		return StringBuilderFactory.exchangeForString(buf);
	}

	public String getJavaClassName(String aIdentifier) {
		return getJavaClassName(aIdentifier, "ra");
	}

	/**
	 * This method just basically swaps out the old class name with the new class name
	 */
	protected static final void replaceClassName(StringBuffer aSource, String aMarker, String aClassName){
		// Replaces from the end backwards so earlier positions are not shifted by a replacement of
		// different length; a null marker throws NullPointerException.
		int pos = aSource.lastIndexOf(aMarker);
		int markerLen = aMarker.length();
		while(pos > -1) {
			aSource.delete(pos, pos+markerLen);
			aSource.insert(pos, aClassName);
			// Searching from pos-1 also stops a class name that contains the marker from being
			// matched again.
			pos = aSource.lastIndexOf(aMarker, pos-1);
		}
	}

	protected boolean isHackable() {
		return AssemblerFunctions.HACKABLE_GENERATED_JAVA;
	}

	/**
	 * Replaces the source from the hackable file if generated java is hackable, formats the source in 'code'
	 * and compiles it through the compiler pool.
	 *
	 * @return the compilation results.
	 */
	public JavaCompilationResults writeJavaFileAndCompileForResults(String aClassName,
			StringBuffer code,
			final String hackableFileName, IPRThread aOnThread, boolean isTransient) {
		if (isHackable()) {
			// When hackable, the source on disk, if present, replaces the assembled code before
			// formatting and compiling.
			writeHackableFile(code, hackableFileName);
		}
		JavaGenerationUtilImpl.formatJavaSource(code);
		JavaCompilationResults results =
			PRCompilerPoolImpl.compileClass(aClassName, code.substring(0, code.length()), aOnThread, isTransient);

		assemblyStats.mNumCompiles.getAndIncrement(); //increase our counter of java compilations
		if (parentLogHelper.isDebugEnabled()) {
			parentLogHelper.debug("FUACache: " + "Creating implementation of '" + aClassName + "' from rulebase"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return results;
	}

	public JavaCompilationResults writeJavaFileAndCompile(String aClassName,
			Assembler aFUA,
			StringBuffer code,
			double[] totalRuleAssemblyTime,
			final String hackableFileName) throws FirstUseAssemblerException {
		if (isHackable()) {
			writeHackableFile(code, hackableFileName);
		}
		JavaGenerationUtilImpl.formatJavaSource(code);
		JavaCompilationResults results =
			aFUA.compileClass(aClassName, code.substring(0, code.length()));
		// On failure only an error is logged; the results are still returned to the caller.
		if(results.is(JavaCompilationResults.JavaCompilationStatus.FAIL))
			oLog.error("The rule which attempted to use a non-accessible jar during rule compilation is: \"" + aClassName+"\". Please see error above for non-accessible jar information." );
		double [] javaCompileTime = aFUA.getDeltaJavaCompileTime();
		if(totalRuleAssemblyTime != null){
			totalRuleAssemblyTime[0] += javaCompileTime[0];
			totalRuleAssemblyTime[1] += javaCompileTime[1];
		}
		assemblyStats.mNumCompiles.getAndIncrement(); //increase our counter of java compilations
		if (parentLogHelper.isDebugEnabled()) {
			parentLogHelper.debug("FUACache: " + "Creating implementation of '" + aClassName + "' from rulebase"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return results;
	}


	/**
	 * Replaces the contents of 'code' with the java source file at hackableFileName, if that file exists.
	 */
	private void writeHackableFile(StringBuffer code, final String hackableFileName) {
		String absoluteFilePath = FileStorageManager.getRealPathForFile(hackableFileName);
		if (absoluteFilePath != null && !absoluteFilePath.equals("")) {
			File javaSourceFile = new File(absoluteFilePath);

			// Failures to find or read the java file are quietly ignored.
			BufferedReader in = null;
			try {
				if (javaSourceFile.exists()) {
					in = new BufferedReader(new FileReader(javaSourceFile));
					// The file length sizes the buffer; a file grown after this point is truncated
					// to the original length.
					int len = (int) javaSourceFile.length();
					char buffer[] = new char[len];
					// read until the buffer is full or the file ends
					int read = 0;
					int count;
					while (read < len && (count = in.read(buffer, read, len - read)) > 0) {
						read += count;
					}
					// reset the StringBuffer to zero length, keeping the capacity
					code.setLength(1);
					code.setLength(0);
					// Only the characters actually read are appended, so a short read yields a
					// shorter source.
					code.append(buffer, 0, read);
				}
			} catch(FileNotFoundException fnfe) {
			} catch(IOException ioe) {
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					in = null;
				} catch(IOException ioe) {
				}
			}
		}
	}

	public String getGeneratedJavaSourceCode(String aAssembledClassName) {

		String sourceCode = null;

		char[] javaSource = PRCompilerUtil.getJavaSource(aAssembledClassName);
		if (javaSource != null) {
			sourceCode = new String(javaSource);
		}
		// Logged even when no source was found and null is returned.
		if (parentLogHelper.isInfoEnabled()) {
			parentLogHelper.info("read java for " + aAssembledClassName + " from miniboot table");
		}
		return sourceCode;
	}
	private AssemblyClassNameGenerator mClassNameGenerator;
}
