/*
 * Generates Java source for rule implementations and for Thunk classes that choose among rule
 * resolution candidates, then compiles both through the assembler's compileClass. buildThunk gets
 * the rule's resolution candidates from the data layer and builds a fresh assembler for each one.
 * It calls buildImplementation to emit and compile that candidate's class, then writes the
 * resulting class names into an array initializer inside the Thunk source it compiles.
 * buildImplementation settles the package declaration and derives the final class name, optionally
 * hashed and shortened for Windows path limits. It then renames the class throughout the source
 * and compiles it. The class loader and output paths are static state set by initialize, and both
 * builders bracket their work in a cache build section on the caller's thread.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.SimpleRuleCandidateIterator;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.PRCodeConstants;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.InitialConfiguration;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

/**
Generates and compiles the Java classes for rules:
 - the implementation class of a rule
 - the Thunk (when Rule Resolution is involved)

 This class is statically initialized through initialize().
**/

public class FUABuilder
{
	private static final String VERSION        = ModuleVersion.register("$Id: FUABuilder.java 90851 2014-05-26 19:15:43Z sampleuser $");
	private static final LogHelper oLog             = new LogHelper( FUABuilder.class );
	private static final Class[]    oCtorArgs       = { PegaAPI.class };
	/**
	 * Set only by initialize and read through getClassLoader; it stays null until initialize runs.
	 */
	private static PRClassLoader oClassLoader;

	protected static PRClassLoader getClassLoader() { return oClassLoader; }

	/**
	 * Evaluated once at class load, so the session and its node must already be reachable the
	 * first time this class is touched. It is true only when the system type is exactly
	 * "emergency", which turns on the source override in buildImplementation.
	 */
	static private final boolean HACKABLE_GENERATED_JAVA = "emergency".equals(PREngineProvider.getSession().static_PRNodeImpl().getSystemType());

	private FUABuilder() {}	// never to be instantiated!

	static final boolean isHackable() { return HACKABLE_GENERATED_JAVA; }
	/**
	 * Root directory for compiled classes, set by initialize; applyOSPathLimits measures its
	 * length on Windows, so it must be set before any build.
	 */
	static private String gTempPathClasses;
	static final String getTempPathClasses() { return gTempPathClasses; }
	/**
	 * Root directory for generated source files, set by initialize; it is read only when
	 * HACKABLE_GENERATED_JAVA is true.
	 */
	static private String gTempPathSources;
	static final String getTempPathSources() { return gTempPathSources; }

	static final private String oPackageId 		= "com.belvarex.generated.";
	static final private String oPackagePath 	= "com\\pegarules\\generated\\";


	// Replaces every occurrence of aMarker in aSource with aClassName, working from the end.
	// The marker must not be part of the class name itself.
	private static final void replaceClassName( StringBuffer aSource, String aMarker, String aClassName )
	{
		// Working from the last match leftward means each insertion only shifts text to the right
		// of the positions still to be searched, so earlier match positions stay valid. Once pos
		// is 0 the next search starts at -1 and lastIndexOf returns -1, ending the loop. Example:
		// marker "X" in "aXbX" with name "Foo" becomes "aXbFoo" and then "aFoobFoo".
		int pos = aSource.lastIndexOf( aMarker );
		int markerLen = aMarker.length();
		for ( ; pos > -1; pos = aSource.lastIndexOf( aMarker, pos - 1 ) )
		{
			aSource.delete( pos, pos + markerLen );
			aSource.insert( pos, aClassName );
		}
	}

	/**
	 * Read once at class load; a null value is treated like any non-Windows system.
	 */
	private static final String osName = System.getProperty("os.name");

	// max filename length for windows
	static final private int	kWINDOWS_FILENAME_LIMIT = 255;
	// max path length, without the class name, for which truncating the class name is still attempted
	static final private int	kWINDOWS_PATHLENGTH_SUGGESTED_LIMIT = 205;
	// room left for the appended '_' and digest of a truncated class name
	static final private int	cLEN_ADDON = 33;
	
	/**
	 * On Windows, shortens the class name (appending a digest of the full name) when the
	 * path of the class file would exceed the file name limit.
	 * 
	 * @param packagePath: the package path, separated by backslashes
	 * @param className
	 * @throws FirstUseAssemblerException
	 */
	private static String applyOSPathLimits( String packagePath, String className ) throws FirstUseAssemblerException
	{
		// Only Windows hosts are checked; on any other system, or when os.name is unset, the name
		// is returned unchanged.
		if ( osName != null && osName.startsWith("Windows") )
		{
			// check filename/path lengths when running on windows.
			int lenWithoutClassname = gTempPathClasses.length() + packagePath.length() + ".class".length();
			int classNameLen = className.length();

			// The measured length covers the classes root, the package path and the ".class"
			// suffix. If that part alone exceeds 205 characters, the build fails rather than
			// truncating, since a cut name plus its 33-character addon would leave at most 17
			// characters of the original name.
			if( ( lenWithoutClassname + classNameLen ) > kWINDOWS_FILENAME_LIMIT )
			{
				if(lenWithoutClassname > FUABuilder.kWINDOWS_PATHLENGTH_SUGGESTED_LIMIT)
				{
					throw new FirstUseAssemblerException(
						"Filename length of generated class file would exceed filesystem limits:\n"
						+ gTempPathClasses + packagePath + File.separator + className + ".class"
						);
				}

				// truncate the classname and append a digest of the full name
				int allowedClassNameLen    = FUABuilder.kWINDOWS_FILENAME_LIMIT - lenWithoutClassname - cLEN_ADDON;
					
				// Worked example: a classes root of 100, a package path of 30 and ".class" give
				// 136. A 150-character name brings the total to 286, which is over 255. Because
				// 136 is within 205, the name is cut to 255 - 136 - 33 = 86 characters, followed
				// by '_' and the digest of the full original name.
				StringBuilder temp = StringBuilderFactory.acquire(512);
				temp.append(className.substring(0,allowedClassNameLen)).append("_").
					 append(PREngineProvider.getExec().getPRCryptoUtils().digestString(className));
				String newClassname = StringBuilderFactory.exchangeForString(temp);

				if (oLog.isDebugEnabled())
					oLog.debug("Truncated generated class name from " + className + " to " + newClassname + " to fit filesystem limits");

				className = newClassname;
			}
		}

		return className;
	}
	

	/**
	 * From the PegaAPI and partially constructed assembler, generate Java, compile it and
	 * return the class name of the generated Java
	 *
	 * @param aFUA - the partially constructed assembler
	 * @return String - the class name of the generated Java
	 **/
	protected static final String buildImplementation (PegaAPI aCaller, Assembler aFUA, String aPackageName, String aClassName, boolean aHashRequired)
		throws FirstUseAssemblerException
	{
		// Stays null only when an exception is thrown; a normal return carries the
		// package-qualified name.
		String generatedJavaClassName = null;

		final CacheContainer cContainer = PREngineProvider.getData().getCacheContainer();
		// Marks the caller's thread as inside an assembly cache build section. The returned prior
		// setting is restored by the outer finally, whether the build succeeds or fails.
		final boolean origCacheSetting = cContainer.startAssemblyOrOtherCacheBuildSection(aCaller.getThread());
		
		try
		{
			final ClipboardPage stepPage = aCaller.getStepPage();
			final String stepClass;
			// stepClass is null when there is no step page and the empty string when the page has
			// no class name, so null alone signals a missing page.
			if (stepPage == null)
			{
				stepClass = null;
			}
			else
			{
				String pageClass = stepPage.getClassName();
				stepClass = (pageClass == null) ? "" : pageClass;
			}

			// Check if the Rule is from an Inheritance enabled defining class
			if ( aFUA.getDefiningClass().usesInheritance() )
			{
				// getClassName() gets the Inheritance applied Instance Name for the Access Rule
				aFUA.getClassName (stepClass);
			}

			// A manager without a database ends the build here with an IllegalStateException,
			// before any source is produced.
			if ( ((FUAManagerImpl)aFUA.getManager()).mDatabase == null )
				throw new IllegalStateException("the following line needs to be fixed before this code will work correctly");

			// The step page is pushed only when one exists, using the step class computed above.
			if (stepPage != null)
				aFUA.pushStepPage (null, stepClass, true, false);

			((FUAManagerImpl)aFUA.getManager()).mRuntime	= true;

			StringBuffer code = null;
			try
			{
				// placeholder Java name until the real class name is known
				((FUAManagerImpl)aFUA.getManager()).mJavaName = "[this:is:not:a:classname]";
				
				// A pooled buffer with room for 100K characters receives the whole source. It is
				// released in the inner finally even when assembly or compilation throws.
				code = StringBufferFactory.acquire(1024 * 100);
				// getClassSource writes the source into code and returns the class name it used
				// there; replaceClassName later swaps that name for the final one.
				String savedClassName = aFUA.getClassSource (code, (IExecutable) aCaller);
				// Fewer than 10 characters counts as no source. The check also guarantees that the
				// 8-character "package " prefix read below lies within the buffer.
				if ( code.length() < 10 )
				{
					oLog.error("Failed assembly of " + aClassName + " produced no java source");
					throw new FirstUseAssemblerException("FUABuilder-FailAssembly\t" + aClassName + "\tproduced no java source");
				}
				String packageId = code.substring(0, "package ".length());
				String packagePath;
				// When the source begins with a package declaration, its end is the first ';' at
				// index 8 through 99. If none is found by index 99, the build aborts.
				if( packageId.equals("package ") )
				{
					int packageEnd = "package ".length();
					while( packageEnd < 100 )
					{
						if( code.charAt(packageEnd) == ';' ){ break; }
						++packageEnd;
					}
					if( packageEnd > 99 )
						throw new FirstUseAssemblerException("FUABuilder-FailAssembly\t" + aClassName + "\tcould not find the end of the package name in the generated source.");
					packageId = code.substring( "package ".length(), packageEnd );
					// keep the package name up to and including its last '.'
					packageId = packageId.substring( 0, packageId.lastIndexOf('.') + 1 );
					// The package path turns dots into backslashes on every OS, matching the
					// backslash-separated path that applyOSPathLimits measures.
					packagePath = packageId.replace( '.', '\\' );
					// If the declared package differs from the requested one, the text between
					// "package " and the ';' is overwritten with aPackageName, so the compiled
					// class is declared in the requested package.
					if( !packageId.equals(aPackageName) )
					{
						packageId = aPackageName;
						packagePath = packageId.replace( '.', '\\' );
						code.replace( "package ".length(), packageEnd, aPackageName );
					}
				}
				else
				{
					// no package declared: insert the requested one
					packageId = aPackageName;
					// aPackageName supplies both the inserted declaration and packagePath, so the
					// path check and the source agree.
					packagePath = packageId.replace( '.', '\\' );
					code.insert(0, StringUtils.concat(0, "package ", aPackageName, ";\n"));
				}

				String classIdentityHash = "";
				// With aHashRequired, the name gets '_' plus the manager's rule list, so
				// implementations that share one class name (as buildThunk requests) can receive
				// distinct names. Otherwise aClassName is used as is.
				if( aHashRequired )
				{
					classIdentityHash = StringUtils.concat(0, "_", ((FUAManagerImpl)aFUA.getManager()).getRuleList(false, aFUA));
					generatedJavaClassName = StringUtils.concat(0, aClassName, classIdentityHash);
				}
				else
				{
					generatedJavaClassName = aClassName;
				}
				// Shortening runs after the hash suffix is appended, so on Windows a long suffix
				// can be cut and covered by the digest instead.
				generatedJavaClassName = applyOSPathLimits( packagePath, generatedJavaClassName );

				// Every occurrence of the name returned by getClassSource is replaced, so the
				// declared class matches the name handed to the compiler.
				replaceClassName( code, savedClassName, generatedJavaClassName );
				// savedClassName now holds the bare final name, which the override file name below
				// is built from.
				savedClassName = generatedJavaClassName;
								
				StringBuilder temp = StringBuilderFactory.acquire(512);
				temp.append(packageId).append(".").append(generatedJavaClassName);
				// The qualified name is packageId, a dot and the class name; it is passed to
				// compileClass, stored on the manager and returned.
				generatedJavaClassName = StringBuilderFactory.exchangeForString(temp);
				

				((FUAManagerImpl)aFUA.getManager()).mJavaName = generatedJavaClassName;

				// on emergency systems an existing source file in the generated java path replaces the generated source
				if( HACKABLE_GENERATED_JAVA )
				{
					BufferedReader in = null;
					// The override path is the sources root, then packagePath, File.separator, the
					// final class name and ".java". FileStorageManager maps it to a real path
					// before the existence check.
					String javaSourceName = StringUtils.concat(0, gTempPathSources, packagePath, File.separator, savedClassName, ".java" );
					javaSourceName = FileStorageManager.getRealPathForFile(javaSourceName);
					File javaSourceFile = new File( javaSourceName );
					try
					{
						// read everything from the file
						if (javaSourceFile.exists()) {
							in = new BufferedReader( new FileReader( javaSourceFile ) );
							// The character buffer is sized from the file length in bytes, and the
							// file is read with a single read call into it.
							int len = (int)javaSourceFile.length(); // length of file...
							char[] buffer = new char[len];
							len = in.read(buffer);
							// The assembled source is discarded only after the file has been
							// opened and read. An exception before this point therefore leaves the
							// generated source in place for compilation.
							code.setLength(1);
							code.setLength(0);
							code.append( buffer );
							buffer = null;
						}
					}
					catch( FileNotFoundException fnf ) {} // ignored, the generated source is used
					catch( IOException ioe ) {} // ignored, the generated source is used
					finally { try { if ( in != null ) { in.close(); } in = null; } catch ( IOException aIOEx ) {} }
				}

				// Formatting is applied to whichever source survived, generated or overridden,
				// immediately before compiling.
				JavaGenerationUtilImpl.formatJavaSource(code);

				// substring copies the buffer into a new String, so releasing the pooled buffer in
				// the finally cannot affect the compile input.
				JavaCompilationResults result = aFUA.compileClass(generatedJavaClassName, code.substring(0, code.length()));

				// A FAIL result becomes a FirstUseAssemblerException carrying the compiler
				// messages when present, or otherwise a message naming mJavaName. It is logged
				// before being thrown.
				if ( result.is("FAIL") )
				{
					String message = "Failed to generate " + ((FUAManagerImpl)aFUA.getManager()).mJavaName;
					FirstUseAssemblerException err = new FirstUseAssemblerException(result.getMessages().orElse(message));
					oLog.error( message, err );
					throw err;
				}
			}
			finally
			{
				StringBufferFactory.release(code);
			}
		} finally
		{
			// Runs after the buffer release and restores the cache setting captured at the start,
			// whether the build succeeded or threw.
			cContainer.endAssemblyOrOtherCacheBuildSection(aCaller.getThread(), origCacheSetting);
		}
		return generatedJavaClassName;
	}


	/**
	Generate a Thunk: a class holding the rule resolution candidates of a rule, which at run time
	selects the matching candidate and invokes its implementation.
	The implementation of each candidate is generated and compiled through buildImplementation().

	@param aFUA		- which rule
	@param aPackageName - the package of the generated classes
	@param aClassName  - the class name of the Thunk
	
	@return boolean - true
	
	**/
	protected static boolean buildThunk (PegaAPI aCaller, Assembler aFUA, String aPackageName, String aClassName)
		throws FirstUseAssemblerException
	{
		// Resolution inputs come from the rule's keys: pxObjClass gives the rule type and
		// pyClassName the class to resolve on. pzInput is copied into every candidate's keys
		// below.
		ClassMap classMap = PREngineProvider.getData().getClassMap();
		EngineClassDefinition.I ruleType = null;
		EngineClassDefinition.I resolveOnClass = null;
		String pzInput = aFUA.getKeys().getString("pzInput");

		final CacheContainer cContainer = PREngineProvider.getData().getCacheContainer();
		// This cache build section wraps the two class lookups and is ended in their finally. The
		// outer finally calls endAssemblyOrOtherCacheBuildSection with the same saved setting as
		// well.
		final boolean origCacheSetting = cContainer.startAssemblyOrOtherCacheBuildSection(aCaller.getThread());

		try
		{
			ruleType = classMap.getDef(aFUA.getKeys().getString("pxObjClass"));
			resolveOnClass = classMap.getDef(aFUA.getKeys().getString("pyClassName"));
		}
		catch (BadClassDefinitionException e)
		{
			// A bad class definition stops thunk generation before any candidate is built.
			throw new FirstUseAssemblerException("failed to get class definitions?!???", e);
		}
		finally
		{
			cContainer.endAssemblyOrOtherCacheBuildSection(aCaller.getThread(), origCacheSetting);
		}
		
		StringBuilder codeBody = null;
		// codeCandidates collects the array entries. codeBody is acquired only after all
		// candidates are built, so it may still be null when the finally releases both.
		StringBuilder codeCandidates = StringBuilderFactory.acquire(1024);
		SimpleRuleCandidateIterator candidateItr = null;

		try
		{
			int candidateCount = 0;

			InstanceNameAPI inAPI = PREngineProvider.getData().getInstanceName();
			String ruleInstanceName = inAPI.getInstanceName(aFUA.getKeys(), aFUA.getDefiningClass());
			// Candidates are fetched for the rule's instance name on the resolve-on class, using
			// the database held by aFUA's manager.
			candidateItr = PREngineProvider.getData().invokeRuleResolutiongetRuleCandidateIterator(ruleType, ruleInstanceName, resolveOnClass,(EngineDatabase) (((FUAManagerImpl)aFUA.getManager()).mDatabase) );

			RuleCandidate candidate = null;
			String implementationClassName;
			while (candidateItr.hasNext())
			{
				candidateCount++;
				// A separator precedes every entry but the first, so the entries form a
				// comma-separated array initializer.
				if (candidateCount > 1)
				{
					codeCandidates.append(",\n");
				}
				candidate = candidateItr.next();

				// find the RulesAspects Assembler for this rule

				RulesAspect aaRef = RulesAspectCache.getAspect (aCaller.getThread(),
					                                           aFUA.getDefiningClass(),
					                                           aFUA.getAspect()
					                                          );

				// Each candidate gets a fresh assembler for the same defining class and aspect as
				// aFUA. It is marked as part of thunk generation and keyed by the candidate's own
				// page, so buildImplementation assembles that candidate.
				Assembler assembler = FUAManagerImpl.getFUAInstance( null,
					                                                aFUA.getDefiningClass(),
					                                                aaRef,
					                                                null
					                                               );

				assembler.setInThunkGeneration(true);
				// the candidate's page becomes the keys of the new assembler
				assembler.setKeys(candidate.getPage((EngineDatabase) aCaller.getDatabase(), false));
				// pzInput from the requesting rule replaces whatever the candidate page held, so
				// every candidate is assembled with the same input value.
				assembler.getKeys().putString("pzInput", pzInput);

				assembler.getRootJavaClassName(); 

				// Each implementation is compiled now with hashing on, and its package-qualified
				// name goes into the Thunk source. A failure here throws before any Thunk is
				// compiled.
				implementationClassName = FUABuilder.buildImplementation( aCaller, assembler, aPackageName, aClassName, true);

				// Each entry is a getRuleCandidate call with fourteen arguments: ruleset name,
				// ruleset version, instance class, object class (empty when null), handle and
				// availability constant. Then come start and end dates, five circumstance values
				// and the implementation class name. Example: with no start or end date, the two
				// date arguments are written as "null, null, ".
				codeCandidates.append("\t\t\t").
					// arguments describing the candidate for the Thunk's RuleCharacteristics object
					append("mThunk.getRuleCandidate(").
					append("\"").append(candidate.getRuleset().getName()).append("\", ").
					append("\"").append(candidate.getRuleset().getVersionString()).append("\", ").
					append("\"").append(candidate.getInstanceClass()).append("\", ").
					append("\"").append((candidate.getObjectClass() == null) ? "" : candidate.getObjectClass()).append("\", ").
					append("\"").append(candidate.getHandle()).append("\", ").
					append("\"").append((candidate.getAvailabilityConstant(candidate.getAvailability()))).append("\", ").
					append(nullOrWrap(candidate.getStartDate())).append(nullOrWrap(candidate.getEndDate())).

					// circumstancing of the candidate
					append(nullOrWrap(candidate.getCircumstanceType().toString())).
					append(nullOrWrap(candidate.getCircumstanceProperty())).
					append(nullOrWrap(candidate.getCircumstanceVal())).
					append(nullOrWrap(candidate.getCircumstanceDateProperty())).
					append(nullOrWrapLast(candidate.getCircumstanceDate())).
	
					// the name of the actual Java implementation Class
					append(", \"").append( implementationClassName ).append("\"").
					append(")");
			}
			if ( candidateCount < -1)
			{
				return false;
			}

			// The class text is built only after every candidate compiled, because the constructor
			// embeds the finished candidate entries.
			codeBody = StringBuilderFactory.acquire(1024*4);

			// The aspect name maps to ids 1 to 8 through getAspectId. That id selects the
			// interface, imports, signature, invocation and default return for the generated
			// class.
			int aspectId = getAspectId(aFUA.getAspect());

			// The generated class implements ThunkAccess and the aspect interface and keeps its
			// package name and PegaAPI context. Its constructor builds the RuleCharacteristics
			// array from the entries above and hands it to mThunk.initialize, together with the
			// name derived from the instance name.
			codeBody.append(PRCodeConstants.sCopyright.toString()).
			  append("package ").append(aPackageName).append(";\n\n").
			  append("import com.lanritec.belvarex.priv.PegaAPI;\n").
			  append("import com.lanritec.belvarex.priv.LogHelper;\n").
			  append("import com.lanritec.belvarex.priv.generator.Thunk;\n").
			  append("import com.lanritec.belvarex.pub.runtime.GeneratedJava;\n").
 			  append("import com.lanritec.belvarex.priv.database.RuleCharacteristics;\n").
			  append("import com.lanritec.belvarex.pub.database.BadRulesetException;\n").
			  append("import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;\n").
			  append("import com.lanritec.belvarex.pub.database.BadClassDefinitionException;\n").
			  // additional imports here, depending on the type of Generated Java
			  append(getAspectSpecialImports( aspectId )).
			  append("\n").
			  append("/* The 'Thunk'\n").
			  append("// * Used to apply Rule Resolution to the process of executing generated java\n").
			  append(" * for rules. This class should be a singlton and should also contain a cache of relations\n").
			  append(" * between the requests and first level candidates for each particular ApplicationContext\n */\n").
			  append("\n").
			  append("\n").
			  append("public class ").append(aClassName).
			  append(" implements ").append("com.lanritec.belvarex.priv.generator.ThunkAccess, ").append(getAspectInterface( aspectId )).append(" {").append("\n").
			  append("\n").
			  append("\tprivate String mPackageName = \"").append(aPackageName).append("\";\n").
			  append("\tprivate PegaAPI pega;\n").
			  append("\tprivate Thunk mThunk;\n").
			  append("\n").
			  append("\tprivate static final LogHelper oLog = new LogHelper(" + aClassName + ".class);").
			  append("\tpublic ").append(aClassName).append( "( PegaAPI aContext )" ).append(" throws BadRulesetException, BadClassDefinitionException {\n").
			  append(	"\t\tpega = aContext;\n\n").
			  append(	"\t\tmThunk = aContext.getThunk();\n").
			  append(	"\n").
			  append(	"\t\t// the next few entries are pre-built during thunk generation //").append("\n").
			  append(	"\t\tRuleCharacteristics candidateList[] = {").append("\n").
			  append(	codeCandidates);

			  // what remains
			  codeBody.append("\n").
				 append("\t\t};").append("\n").append("\t\t// end of pre-built data //").append("\n").
				 append("").append("\n").
				 append("\t\tmThunk.initialize(\"" + inAPI.getNameFromInheritanceInstanceName(ruleInstanceName) + "\", candidateList);").append("\n").

			    append("\t}").append("\n\n" );

			  // On every call, the generated aspect method selects this caller's candidates, picks
			  // one at run time and asks mThunk for the implementation instance.
			  codeBody.append("\tpublic ").append(getAspectSignature( aspectId )).append(" {\n").
				 append("\t\t// This may be done once if the result can be cached for the accessing user/ApplicationContext").append("\n").
				 append("\t\tObject candidates = mThunk.selectMyCandidates( pega );").append("\n").
				 append("").append("\n").
				 append("\t\t// This must be done each time - it is handling the run-time RR selection (circ)").append("\n").
				 append("\t\tRuleCharacteristics candidate = mThunk.selectFromMyCandidates( pega, candidates );").append("\n").
				 append("").append("\n").
				 append("\t\t// getInstance should also handle caching of instances (ideally rule implementations will be reused or singletons)").append("\n").
				 append("\t\tGeneratedJava impl = mThunk.getInstance( mPackageName, \"" + aFUA.getAspect() + "\", candidate, pega );").append("\n").
				 append("\t\t");

			  // aspects returning a value return a default when no implementation is found
			  String returnStatement = getAspectHandleReturn( aspectId );
			  // Aspects with a return value (ids 2, 3, 7 and 8) emit a default return when no
			  // instance is found. Void aspects emit the call only when impl is not null. Example
			  // for When, id 8: "if( impl == null ) { return  false; } else { return
			  // ((...WhenBlock) impl).evaluate(); }".
			  if ( returnStatement.length() > 0 )
			  {
				codeBody.append("if( impl == null ) {\n").
					append(		"\t\t\t").append(returnStatement).append( getAspectHandleReturnValue( aspectId )).append( ";").append( "\n" ).
					append(	"\t\t} else {\n");
			  }
			  else
			  {
				codeBody.append("if( impl != null ) {\n");
			  }

			  codeBody.append(		"\t\t\t").append(returnStatement).append("((").append(getAspectInterface( aspectId )).append(") impl).").append(getAspectInvoke( aspectId )).append(";").append("\n").
			  	append(	"\t\t}\n").
				 append("\t}\n\n" ).

			  append("\tpublic String noteChange( String aInsKey ) { return mThunk.noteChange(aInsKey); }\n").
			  append("}\n\n");

			// The Thunk is compiled under aPackageName plus aClassName. A FAIL result is only
			// logged here, and the method still returns true.
			JavaCompilationResults result = aFUA.compileClass(
				StringUtils.concat(0, aPackageName, ".", aClassName),
				codeBody.substring(0, codeBody.length())
			);

			if ( result.is("FAIL") )
			{
				oLog.error("Failed to generate " + aClassName);
			}
		}
		catch (PRException pre)
		{
			// Any PRException raised while resolving, assembling or compiling candidates is
			// wrapped in a FirstUseAssemblerException.
			throw new FirstUseAssemblerException("failed to get rules?!???", pre);
		}
		finally
		{
			// Both pooled builders are released and the cache setting restored whether generation
			// succeeded or threw.
			StringBuilderFactory.release(codeBody);
			StringBuilderFactory.release(codeCandidates);
			codeBody = null;
			codeCandidates = null;
			cContainer.endAssemblyOrOtherCacheBuildSection(aCaller.getThread(), origCacheSetting);
		}
		return true;
	}

	private static String nullOrWrap( String aSource )
	{
		// Formats one argument of a generated call: a quoted value followed by ", ", or a bare
		// null followed by ", ". Example: abc becomes "abc", followed by a comma and a space.
		return (aSource == null) ? "null, " : StringUtils.concat(0, "\"", aSource, "\", ");
	}
	private static String nullOrWrap( Date aSource )
	{
		// Same as the String form, with the date first rendered by
		// PRDateFormat.formatInternalDateTime.
		return (aSource == null) ? "null, " : StringUtils.concat(0, "\"", PRDateFormat.formatInternalDateTime(aSource), "\", ");
	}
	private static String nullOrWrapLast( Date aSource )
	{
		// Formats the final circumstance argument without a trailing separator, since the caller
		// appends its own comma before the implementation class name.
		return (aSource == null) ? "null" : StringUtils.concat(0, "\"", PRDateFormat.formatInternalDateTime(aSource), "\"");
	}

// Interfaces, signatures and invocations supporting the various rules execution aspects

	private static String getAspectInterface( int aAspectId )
	{
		// Maps ids from getAspectId to runtime interfaces; ids 1, 2 and 5 (Action, Alias, Model)
		// all use Activity. An unknown id, including -1, returns an explanatory text that is
		// written into the generated source where a type is expected.
		String prefix = "com.lanritec.belvarex.pub.runtime.";

		switch (aAspectId)
		{
			case 1: return prefix+"Activity";
			case 2: return prefix+"Activity";
			case 3: return prefix+"RuleDeclareCollection";
			case 4: return prefix+"EditInput";
			case 5: return prefix+"Activity";
			case 6: return prefix+"StreamBuilder";
			case 7: return prefix+"EditValidate";
			case 8: return prefix+"WhenBlock";
		}
		return "invalid aspect (" + aAspectId + ") specified";
		}

	private static String getAspectSignature( int aAspectId )
		{
		// Signature of the method the Thunk implements for each aspect; it must agree with
		// getAspectInvoke, getAspectHandleReturn and the interface from getAspectInterface.
		switch (aAspectId)
		{
			case 1: return "void perform()";
			case 2: return "Object getValue()";
			case 3: return "List getRules()";
			case 4: return "void assign(ClipboardProperty theProperty, String theValue)";
			case 5: return "void perform()";
			case 6: return "void execute()";
			case 7: return "boolean evaluate(ClipboardProperty theProperty)";
			case 8: return "boolean evaluate() throws IndeterminateConditionalException";
		}
		return "invalid aspect (" + aAspectId + ") specified";
		}

	private static String getAspectInvoke( int aAspectId )
		{
		// Call expression forwarded to the implementation. Its argument names match the parameters
		// declared in getAspectSignature, so the Thunk passes its own arguments straight through.
		switch (aAspectId)
		{
			case 1: return "perform()";
			case 2: return "getValue()";
			case 3: return "getRules()";
			case 4: return "assign(theProperty, theValue)";
			case 5: return "perform()";
			case 6: return "execute()";
			case 7: return "evaluate(theProperty)";
			case 8: return "evaluate()";
		}
		return "invalid aspect (" + aAspectId + ") specified";
		}

	private static String getAspectHandleReturn( int aAspectId )
		{
		// Returns "return " only for aspects whose signatures return a value (ids 2, 3, 7 and 8).
		// An empty result makes buildThunk emit the void form, while an unknown id's non-empty
		// text selects the returning form.
		switch (aAspectId)
		{
			case 1: return "";
			case 2: return "return ";
			case 3: return "return ";
			case 4: return "";
			case 5: return "";
			case 6: return "";
			case 7: return "return ";
			case 8: return "return ";
		}
		return "invalid aspect (" + aAspectId + ") specified";
		}

	private static String getAspectHandleReturnValue( int aAspectId )
		{
		// Default used when no implementation is found, with a leading space: null for object
		// results and false for boolean ones.
		switch (aAspectId)
		{
			case 1: return "";
			case 2: return " null";
			case 3: return " null";
			case 4: return "";
			case 5: return "";
			case 6: return "";
			case 7: return " false";
			case 8: return " false";
		}
		return "invalid aspect (" + aAspectId + ") specified";
		}

	private static String getAspectSpecialImports( int aAspectId )
		{
		// Extra imports for the signature's parameter and exception types: ids 4, 7 and 8 need
		// ClipboardProperty, and id 8 also needs IndeterminateConditionalException.
		switch (aAspectId)
			{
			case 1: return "";
			case 2: return "";
			case 3: return "";
			case 4: return "//Special for Edit Validate!\nimport com.lanritec.belvarex.pub.clipboard.ClipboardProperty;\n";
			case 5: return "";
			case 6: return "";
			case 7: return "//Special for Edit Validate!\nimport com.lanritec.belvarex.pub.clipboard.ClipboardProperty;\n";
			case 8: return "//Special for When Blocks!\nimport com.lanritec.belvarex.pub.clipboard.ClipboardProperty;\n" + 
			 			   "import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;\n";
			}
		return "invalid aspect (" + aAspectId + ") specified";
	}

	// Each entry of the list is 11 characters wide, so the position of the aspect name
	// divided by 11 gives its id; -1 if the aspect is not in the list.
	private static int getAspectId( String aAspect )
{
		// Example: "Alias" begins in the third 11-character slot, so its index divided by 11 is 2,
		// and "When" begins in the ninth, giving 8. indexOf matches any substring, so a partial
		// name such as "Valid" also maps to 7.
		String aspectList =
				",         ,Action    ,Alias     ,Collection,Input     ,Model     ,Stream    ,Validate  ,When      ,";
	int idx = aspectList.indexOf(aAspect);
	if ( idx < 0 )
		{
		return -1;
		}
	return idx / 11;

		}


	/**
	 * Sets the class loader and the paths for generated classes and sources.
	 *
	 **/
	public static final void initialize( PRClassLoader aClassLoader )
	{
		// Must run before any build: the paths read here feed applyOSPathLimits and the source
		// override, and the class loader is exposed through getClassLoader. Calling it again
		// replaces all three values.
		oClassLoader = aClassLoader;
		gTempPathClasses = InitialConfiguration.getGeneratedClassesPath();
		gTempPathSources = InitialConfiguration.getGeneratedJavaPath();
	}

}
