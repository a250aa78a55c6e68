/*
 * Checks, while a flow rule is being edited, that every flow action named by the flow's assignment
 * shapes exists as a flow action rule in the flow's class. It does the same for the flow actions
 * named by connectors leaving assignment or invoke shapes. When a flow action is missing, it
 * attaches an error message to the property that names it. The entry method walks the shapes and
 * classifies each one through a call site that is linked at run time and cached in a two-cell
 * array. It records each checked name on the assembler context page, so a name is looked up at
 * most once per context. The remaining helpers build and memoize that linkage and turn reflective
 * failures into linkage errors.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FlowActionMethods_080501__149342129526516175 extends pega_processengine_flowfua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

  /**
   * Arguments are unpacked by position as assembler, public API and context page; the target has
   * no result, so null is always returned.
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    FlowActionMethods08_05_01((FirstUseAssembler)aArgs[0],(PublicAPI)aArgs[1],(ClipboardPage)aArgs[2]);
    return null;
  }


public static final void FlowActionMethods08_05_01(FirstUseAssembler fua, PublicAPI tools, ClipboardPage aAssemblerContext)
{
	//
	// ########################################################################
	// Checks that the flow actions referenced by the flow's assignments and
	// connectors exist (First Use Assembly methods)
	// ########################################################################
	//
	// local variables
	ClipboardPage pgFlowAction;

	ClipboardPage flowDefinitionPage = fua.getDefinition();

	// This page is the shared record of checked names. Each name is stored under "ACTION_" plus
	// the name, and all three loops below consult it, so a name used by several shapes or
	// connectors is looked up, and reported, only at its first occurrence.
	ClipboardPage ctx = aAssemblerContext.getPage("pyAssemblerContext");

	// only check authoring information while editing
	if( !fua.isEditing() )
	{
		return;
	}

	// if the rule status is blocked do not process.
	if(flowDefinitionPage.getString(".pyRuleAvailable").equals("Blocked"))
	{
		return;
	}

	// One key map serves every lookup. The class and class name are fixed here, and only
	// pyActionName is overwritten before each openRule call, so every action is searched for in
	// the flow's own class.
	HashStringMap mapFlowAction = new HashStringMap();

	mapFlowAction.putString("pxObjClass","Rule-Obj-FlowAction");
	mapFlowAction.putString("pyClassName", flowDefinitionPage.getString(".pyClassName"));


	// Each shape's subscript is its name, which step two matches against each connector's pyFrom.
	ClipboardProperty pyShapeInfo = flowDefinitionPage.getProperty(".pyModelProcess.pyShapes");

	Iterator taskEnum = pyShapeInfo.iterator();
	while( taskEnum.hasNext() )
	{
		ClipboardProperty taskRef = (ClipboardProperty) taskEnum.next();
		ClipboardPage task = taskRef.getPageValue();
        String taskName = task.getSubscript();

		// if the shape is an assignment shape check the local action
		String taskType = getTaskTypeLinked(task);

		// STEP 1: Checking if Local action are corrected or not.
		if( taskType.equals("ASSIGNMENT") )
		{
			// the process version is 5.4 or greater: local actions are kept as pages.
			if( flowDefinitionPage.getProperty(".pyJavaGenerateVersion").toDouble() >= 5.4  )
			{
				Iterator actions = task.getProperty(".pyLocalActionsPL").iterator();

				while( actions.hasNext() )
				{
				  ClipboardProperty cpLocalAction = (ClipboardProperty) actions.next();
          ClipboardPage pgLocalAction = cpLocalAction.getPageValue();

          ClipboardProperty localActionProp = pgLocalAction.getProperty(".pyActionName");

          // Messages go on the action-name property itself, so an error shows on the field that
          // names the action.
          ClipboardProperty errorProp = localActionProp;

					String actionName = localActionProp.getStringValue().trim();



					// Blank or whitespace-only names are skipped without any message, since trim
					// leaves them empty.
					if( actionName.equals("") )
					{
						continue;
					}

					try
					{
						// A name already on the context was checked earlier, possibly for another
						// shape, and is skipped. Otherwise it is recorded before the lookup, so
						// even a name whose lookup fails is not checked again.
						if ( ctx.getIfPresent("ACTION_"+actionName) != null)
						{
							continue;
						}
						else
						{
							ctx.putString("ACTION_"+actionName,actionName);
						}

					}
					catch( InvalidReferenceException e)
					{
						// A name that cannot form a property reference on the context page is
						// reported and never looked up.
						errorProp.addMessage("Property-InvalidReference"+'\t'+actionName);
						continue;
					}

					mapFlowAction.putString("pyActionName", actionName);

					try
					{
					  pgFlowAction = fua.openRule(mapFlowAction, false);

						// A null page means no flow action of that name exists in the class. The
						// message key and the text are joined by a tab, for example
						// "Rule-Obj-FlowAction MyClass.Submit".
						if ( pgFlowAction == null )
						{
							String errMessage = "Database-Instance-NotFound" + '\t' + "Rule-Obj-FlowAction " + mapFlowAction.getString("pyClassName") + "." + mapFlowAction.getString("pyActionName");
							errorProp.addMessage(errMessage);
						}
					}
					catch( DatabaseException de )
					{
						// A database failure is reported with the exception text, and the loop
						// moves on to the next action.
						errorProp.addMessage(de.getMessage());
					}
				}
			}
			else
			{
				// In this layout each element is the action-name property itself, so it also
				// serves as the error target.
				Iterator actions = task.getProperty(".pyLocalActions").iterator();

				while( actions.hasNext() )
				{
				  ClipboardProperty localActionProp = (ClipboardProperty) actions.next();

				  ClipboardProperty errorProp = localActionProp;

					String actionName = localActionProp.getStringValue().trim();

					if( actionName.equals("") )
					{
						continue;
					}

					try
					{
						if ( ctx.getIfPresent("ACTION_"+actionName) != null)
						{
							continue;
						}
						else
						{
							ctx.putString("ACTION_"+actionName,actionName);
						}

					}
					catch( InvalidReferenceException e)
					{
						errorProp.addMessage("Property-InvalidReference"+'\t'+actionName);
						continue;
					}

					mapFlowAction.putString("pyActionName", actionName);

					try
					{
						pgFlowAction = fua.openRule(mapFlowAction, false);

						if ( pgFlowAction == null )
						{
							String errMessage = "Database-Instance-NotFound" + '\t' + "Rule-Obj-FlowAction " + mapFlowAction.getString("pyClassName") + "." + mapFlowAction.getString("pyActionName");
							errorProp.addMessage(errMessage);
						}
					}
					catch( DatabaseException de )
					{
						errorProp.addMessage(de.getMessage());
					}
				}
			}
		}

		// STEP 2 : Now if the current shape is an assignment or invoke. Loop through connectors and check for correct expression
		if( taskType.equals("ASSIGNMENT") || taskType.equals("INVOKE") )
		{
			// The whole connector list is rescanned once for each assignment or invoke shape,
			// keeping only connectors whose pyFrom equals this shape's name.
			ClipboardProperty pyConnectors =
        flowDefinitionPage.getProperty(".pyModelProcess.pyConnectors");

			Iterator itConnectors = pyConnectors.iterator();


			while ( itConnectors.hasNext() )
			{
				ClipboardProperty cpConnector = (ClipboardProperty) itConnectors.next();

				ClipboardPage pgConnector = cpConnector.getPageValue();

				if ( pgConnector.getString(".pyFrom").equals(taskName) )
				{

          // The connector's pyExpression is treated as a flow action name and shares the same
          // record, so a name already checked as a local action is not checked again here.
          ClipboardProperty connectorActionProp = pgConnector.getProperty(".pyExpression");

          ClipboardProperty errorProp = connectorActionProp;

					String actionName = connectorActionProp.getStringValue().trim();

					if( actionName.equals("") )
					{
						continue;
					}

					try
					{
						if ( ctx.getIfPresent("ACTION_"+actionName) != null)
						{
							continue;
						}
						else
						{
							ctx.putString("ACTION_"+actionName,actionName);
						}

					}
					catch( InvalidReferenceException e)
					{
						errorProp.addMessage("Property-InvalidReference"+'\t'+actionName);
						continue;
					}

					mapFlowAction.putString("pyActionName", actionName);

					try
					{
						pgFlowAction = fua.openRule(mapFlowAction, false);

						if ( pgFlowAction == null )
						{
							// Connector misses use their own message key, which carries only the
							// action name and not the class.
							String errMessage = "pyFlowActionInstanceNotFound" + '\t' + mapFlowAction.getString("pyActionName");
							errorProp.addMessage(errMessage);
						}
					}
					catch( DatabaseException de )
					{
						errorProp.addMessage(de.getMessage());
						pgFlowAction = null;
					}
				}
			}
		}
	}
}


	//
	// Class Name: FlowActionMethods
	//    RuleSet: Pega-ProcessEngine      Version: 08-05-01
	//
private static final String[] pzMetadataString = new String[] {"FlowActionMethods","RULE-UTILITY-FUNCTION FLOWFUA FLOWACTIONMETHODS #20200528T084214.982 GMT","08-05-01","20200528T084214.982 GMT","Pega-ProcessEngine","Final"};


/**
 * Returns the shared array itself, so a caller that changes it changes it for every caller.
 */
public final String[] pzGetMetaData(){return pzMetadataString;}

public static String[] getRuleSetForUnqualifiedVersion () {

  // Builds a new array on each call, holding the ruleset name (index 4) followed by the version
  // (index 2).
  return new String[]  { pzMetadataString[4] ,
                         pzMetadataString[2] };
}


//
// Utility method for getTaskType
//
private static String getTaskTypeLinked(ClipboardPage arg0)
{
    CallSite cs = null;

    // Fetch the resolved call site for this method from cell 0 of the CallSiteLinkage cell array. If it isn't there,
    // invoke the bootstrap method helper to resolve the call site and keep it in the cell. Either way, the call site's
    // target method handle is used to do the actual method invocation.
    CallSiteLinkage csl = CallSiteLinkage.cells.get(0);
    if (csl == null)
    {
        try
        {
            // The bootstrap receives this class's lookup, the name "getTaskType", the type
            // (ClipboardPage)String and then two descriptor strings. site rejects any target whose
            // type differs, so the invokeExact below matches it exactly.
            csl = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "getTaskType",
                                                               taskTypeMethodType(), "pega_procom_flowfua",
                                                               "getTaskType--(ClipboardPage)"), null);
        }
        catch (LinkageError e)
        {
            // A linkage failure is cached in the cell too, so every later call rethrows the same
            // error instead of retrying the bootstrap.
            csl = CallSiteLinkage.keep(0, null, e);
        }
    }

    // Get the call site reference from the CallSiteLinkage, and use the target method handle of that call site to invoke the method.
    try
    {
        cs = (CallSite) csl.get();
        // invokeExact requires the call's static type to be exactly (ClipboardPage)String, which
        // the String cast and the parameter supply; changing either throws
        // WrongMethodTypeException.
        return (String)cs.getTarget().invokeExact(arg0);
    }
    catch (Throwable t) {
        // pass rethrows the original throwable unchanged, checked or not; the throw keyword here
        // only satisfies the compiler.
        throw CallSiteLinkage.<RuntimeException>pass(t);
    }
}


//
// Utility method for bootstrapHandle
//
private static MethodHandle bootstrapHandle()
{
    // Cell 1 memoizes the bootstrap handle under the same keep-or-reuse rule as cell 0. A
    // reflective failure is first mapped to the matching LinkageError so it can be cached and
    // rethrown.
    CallSiteLinkage csl = CallSiteLinkage.cells.get(1);
    if (csl == null)
    {
        try
        {
            csl = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                                              IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null);
        }
        catch (ReflectiveOperationException e)
        {
            csl = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
        }
        catch (LinkageError e)
        {
            csl = CallSiteLinkage.keep(1, null, e);
        }
    }
    return (MethodHandle)csl.get();
}


//
// Utility method for bootstrapType
//
private static MethodType bootstrapType()
{
    // The type (Lookup, String, MethodType, Object[]) returning CallSite; findStatic only finds
    // linkFunction if it has exactly this type.
    Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, params);
}


//
// Utility method for taskTypeMethodType
//
private static MethodType taskTypeMethodType()
{
    // The exact type the linked getTaskType target must have: it takes a ClipboardPage and returns
    // a String.
    Class<?>[] params = new Class<?>[] { ClipboardPage.class };
    return MethodType.methodType(String.class, params);
}




//
// See CallSiteLinkage.site for details about how the call sites are resolved. Here we
// only provide the data structure and the necessary helper methods.
//
private static final class CallSiteLinkage
{
    /**
     * Two cells: index 0 holds the getTaskType call site and index 1 the bootstrap handle. Adding
     * another linked call needs a larger array.
     */
    final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);
    /**
     * Holds a resolved value or the error that stopped resolution; get decides which one applies.
     */
    final Object value;
    final LinkageError error;


    CallSiteLinkage(Object value, LinkageError error)
    {
        this.value = value;
        this.error = error;
    }


    static CallSiteLinkage keep(int cell, Object value, LinkageError error)
    {
        // compareAndSet only fills an empty cell. When threads race, the first stored linkage wins
        // and every caller gets that one back, discarding its own.
        cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
        return cells.get(cell);
    }


    Object get()
    {
        if (error != null) {
            throw error;
        }
        return value;
    }


    static Object site(MethodHandle bootstrap, Object... args)
    {
        try
        {
            // args is the lookup, the name, the type and then any extras; args[2] is the expected
            // method type checked below.
            Object site = (Object) bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
                // Both checks throw non-Error exceptions, which the Throwable handler wraps in
                // BootstrapMethodError.
                throw new ClassCastException();
            }
            else if (!((CallSite)site).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return site;
        }
        catch (Error e) {
            // Errors, linkage errors included, pass through unwrapped so they can be cached as
            // they are.
            throw e;
        }
        catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }


    static Object constant(MethodHandle bootstrap, Object... args)
    {
        try
        {
            // The bootstrap must take at least a Lookup first and one more argument; args[2] is
            // then the Class the constant is converted to.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            Class<?> type = (Class<?>)args[2];
            Object constant = bootstrap.invokeWithArguments(args);
            // Passing the result through an identity handle of that type converts it, so a value
            // that does not fit the type fails and is wrapped below.
            return MethodHandles.identity(type).invoke(constant);
        }
        catch (Error e) {
            throw e;
        }
        catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }


    static LinkageError failure(ReflectiveOperationException e)
    {
        // A LinkageError already carried as the cause is returned directly.
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
        }

        // The default is IncompatibleClassChangeError, which the checks below narrow; for example,
        // NoSuchMethodException becomes NoSuchMethodError. The cause is set to the original cause
        // when there is one, otherwise to the exception itself.
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
        }
        error.initCause((e.getCause() == null) ? e : e.getCause());
        return error;
    }


    static <T extends Throwable> RuntimeException pass(Throwable t) throws T
    {
        // The cast to T is erased at run time, so t is thrown as it is, without wrapping; the
        // method never returns normally.
        throw (T)t;
    }
}
}
