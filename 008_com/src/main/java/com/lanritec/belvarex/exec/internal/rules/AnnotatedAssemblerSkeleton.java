package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

/**
 * Base for assemblers whose generated perform() method runs the rule's .JavaSource text unchanged
 * and records a dependency on one fixed Rule-Message instance.
 */
public class AnnotatedAssemblerSkeleton extends Assembler implements JavaGenerator
{
	private static final String VERSION = ModuleVersion.register(
	"$Id: AnnotatedAssemblerSkeleton.java 90774 2014-05-26 06:19:19Z JaneRoe $");

	/** Internal logger instance. */
	private static final LogHelper oLog = new LogHelper(AnnotatedAssemblerSkeleton.class);
	
	/**
	 * Keys of the instance whose change invalidates code built by this assembler; it is filled
	 * once in the static block and returned as is, so callers share the same map.
	 */
	static private final StringMap gInvalidatingInstanceKeys;
	static private final String gUniqueAssemblerId;

	static
	{
		gInvalidatingInstanceKeys = new HashStringMap();
		gInvalidatingInstanceKeys.putString("pxObjClass","Rule-Message");
		gInvalidatingInstanceKeys.putString("pyClassName","@baseclass");
		gInvalidatingInstanceKeys.putString("pyRuleSet","RandDAssemblerSample");
		gInvalidatingInstanceKeys.putString("pyRuleSetVersion","01-01-01");
		gInvalidatingInstanceKeys.putString("pxCreateDateTime","20120618T193526.229 GMT");
		gInvalidatingInstanceKeys.putString("pxUpdateDateTime","20120618T193704.531 GMT");
		gInvalidatingInstanceKeys.putString("pyMessageName","com.lanritec.belvarex.exec.internal.rules.AnnotatedAssemblerSkeleton");
		// Id passed to noteAdditionalDependency by callers of emitAssemblerDependency; changing it
		// changes which dependency the manager records.
		gUniqueAssemblerId="AnnotatedAssemblerSample-20120511-001";
	
	}
	
	/**
	 * Returns the shared static map itself, so a caller that writes to it changes the keys for
	 * every later caller.
	 */
	public static StringMap getAssemblerDependency() 
	{
		return gInvalidatingInstanceKeys;
	}

	public AnnotatedAssemblerSkeleton( FirstUseAssembler aFUA )
	{
		super((Assembler) aFUA);
	}

	/**
	 * Provide the string that describes the actual interfaces this assembler must
	 * implement. For example, <code>"DecisionTable, FUASupport"</code>.
	 **/
	public String getInterfaceName()
	{
		return "Activity, FUASupport";
	}

	/**
	 * @return null; no pages and classes are declared.
	 **/
	public String getPagesAndClassesName()
	{
		return null;
	}

	/**
	 * @return null; no constructor body is generated.
	 **/
	public String getConstructorBody()
	{
		return null;
	}

	/**
	 * Generates the call. Without a method name the keys are collected into a
	 * StringMap and passed to tools.doAction(); otherwise the named method is called.
	 **/
	public void methodCall( String aMethodName, ExpressionMap aKeys )
	{
		if (aMethodName == null)
		{
			// A unique local name keeps two calls emitted into the same generated method from
			// declaring the same variable twice.
			String keys=getUniqueID("keys");
			addImport("com.lanritec.belvarex.pub.util.StringMap");
			addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
			addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
			// The map comes from a thread-local factory and is released after doAction, so every
			// acquire in the emitted code is paired with a release.
			addCode("StringMap ").append(keys).append(" = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
			Iterator iter = aKeys.keySet().iterator();
			while (iter.hasNext())
			{
				String keyName=(String)iter.next();
				addCode(keys).append(".putString(\"").append(keyName).append("\", ");
				// The key's value is emitted as a Java expression that is evaluated at run time,
				// not copied in as a literal.
				aKeys.getExpression(keyName).addExpression(true, false);
				addCode(");\n");
			}
			addCode("tools.doAction(").append(keys).append(", tools.getStepPage(), tools.getParameterPage());\n");
			addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(").append(keys).append(");\n");
		}
		else
		{
			// A named call is emitted with no arguments, so the keys are ignored on this path.
			addCode(aMethodName).append("()");
		}
	}

	/**
	 * Generates the header of the perform() method.
	 **/
	public void methodHeader()
	{
		addCode("public void perform() {\n");
	}

	/**
	 * @see Assembler#methodAccess
	 *
	 * @return always 0.
	 **/
	public byte methodAccess( ExpressionMap aKeys )
	{
		// Both branches emit the same doAction call, so the inlining setting has no effect on the
		// output here.
		if ( noInlining() )
		{
			methodCall(null, aKeys);
			return 0;
		}
		else
		{
			methodCall(null, aKeys);
			return 0;
		}
	}

	/**
	 * Generate some code for defaulting out a missing method. This implementation
	 * generates a call to FUAUtil.throwUnresolvedAssemblyError().
	 *
	 * @param aMsgDescr A description of the error to issue at execution time.
	 **/
	public void methodAbsent( String aMsgDescr )
	{
		addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
		// The message is emitted as a Java string expression, so quotes and backslashes in it
		// cannot break the generated source.
		newStringExpression(aMsgDescr, true).addExpression(true, false);
		addCode(",this);\n");
	}
	
	/**
	 * Generate the body for the method. This implementation places the
	 * .JavaSource property here unchanged.
	 **/
	public void methodBody( int aCircumstanceCount )
	{
		addCode(getDefinition().getString(".JavaSource")).append('\n');
	}

	/**
	 * Closes perform() before the init and destroy methods are emitted, because they must sit at
	 * class level and not inside perform().
	 */
	public void methodFinish()
	{
		addCode("}\n");
		
		generateInit();
		generateDestroy();
		
		addImport("com.belvarex.generated.*");
	}

	/**
	 * @return null; no local parameters are used.
	 **/
	public String getLocalParametersName()
	{
		return null;
	}

	/**
	 * @return null; no parameters are used.
	 **/
	public String getParametersName()
	{
		return null;
	}

	public String getDefinedPrimaryPageClass()
	{
		String primaryClass=getDefinition().getStringIfPresent("pyClassName");
		// Rules with no pyClassName fall back to @baseclass.
		return primaryClass==null ? "@baseclass" : primaryClass;
	}

	public void methodInit()
	{
		throw new UnsupportedOperationException();
	}

	public void methodClose()
	{
		throw new UnsupportedOperationException();
	}

	public void methodCallVersion( String aVersion )
	{
		throw new UnsupportedOperationException();
	}

	public String methodVersionHeader( int aVersion )
	{
		throw new UnsupportedOperationException();
	}

	public void methodVersionFinish( int aVersion )
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Reads the full instance for the given keys from the current thread's database. If there is
	 * no thread, the read fails, or it returns null, the given keys are returned in its place, so
	 * the result is never null unless aKeys is null.
	 */
	static public StringMap computeAssemblerDependency(StringMap aKeys)
	{
		StringMap derivedKeys=null;
		PRThread thread=ThreadContainer.get();
		if(thread != null)
		{
			Database db=thread.getDatabase();
			try
			{
				derivedKeys=db.open(aKeys, false);
			}
			catch ( DatabaseException e )
			{
				oLog.warn("Problem reading dependent instance", e);
			}
		}
		if(derivedKeys==null)
		{
			// Fall back to the given keys when the instance could not be read.
			return aKeys;
		}
		else
		{
			return derivedKeys;
		}
	}
	
	/**
	 * Notes the assembler id as an additional dependency and records the rule
	 * dependency information of the instance identified by the given keys.
	 */
	public void emitAssemblerDependency(String aUniqueAssemblerId, StringMap aInvalidatingInstanceKeys)
	{
		// The assembler id is noted first, so it is recorded even when the class lookup below
		// fails.
		getManager().noteAdditionalDependency(aUniqueAssemblerId);
		StringMap dependentInstance=computeAssemblerDependency(aInvalidatingInstanceKeys);
		RuleDependencyInformation dinfo = PREngineProvider.getGen().createRuleDependencyInfo();
		// When the read fell back to the bare keys, these fields come from the static key map and
		// not from the stored instance.
		dinfo.setRequestedObjClass(dependentInstance.getString("pxObjClass"));
		dinfo.setRequestedClassName(dependentInstance.getString("pyClassName"));
		dinfo.setRuleSet(dependentInstance.getString("pyRuleSet"));
		dinfo.setRulesetVersion(dependentInstance.getString("pyRuleSetVersion"));
		dinfo.setUpdateDateTime(dependentInstance.getString("pxUpdateDateTime"));
		String objClassName=dependentInstance.getString("pxObjClass");
		EngineClassDefinition.I classDef=null;
		try
		{
			InstanceNameAPI inAPI=PREngineProvider.getData().getInstanceName();
			classDef=PREngineProvider.getData().getClassMap().getDef(objClassName);
			dinfo.setFamilyName(inAPI.getFamilyName(classDef,dependentInstance));
			dinfo.setInsKey(inAPI.getHandle(dependentInstance, classDef, (EngineDatabase)getDatabase()));
			this.noteInstanceUsed(dinfo);
		}
		catch ( BadClassDefinitionException e )
		{
			// Failures are only logged, so assembly goes on without the instance-used record.
			oLog.error("Problem emitting assembler dependency information",e);
		}
		catch ( DatabaseException e )
		{
			oLog.error("Problem emitting assembler dependency information",e);
		}
	}
}
