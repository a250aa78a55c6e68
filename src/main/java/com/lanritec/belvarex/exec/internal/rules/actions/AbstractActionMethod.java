package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class responsible for generating the Java method associated with an action.
 *
 */
public abstract class AbstractActionMethod implements ActionMethod
{
  static final private String VERSION = ModuleVersion.register ("$Id: AbstractActionMethod.java 41775 2012-12-14 22:20:30Z DevUserTwo $");

  /** the set of parameter names and types of the method */
  protected final Map<String,String>  mParameters;

  /** the assembler generating this method */
  protected final ModelAssembler      mAssembler;

  /** the type of the action */
  protected final Action.ActionType      mActionType;

  /** true if a repeat scope is to begin with this method */
  protected final boolean             mBeginRepeat;

  /** the return type of the method */
  protected final String              mReturnType;

  /** the unique name of the method */
  protected final String              mName;

  /** the context classes to add to the scope stack */
  protected final Map<String,String>    mContextClasses;

  /**
   * AbstractActionMethod constructor.
   * @param aAssembler        the assembler generating this method
   * @param aActionType        actionType defines the action
   * @param aReturnType       the return type of the method
   * @param aNamePrefix       the prefix of the method name
   * @param aParameters       the parameter set (ordered)
   * @param aContextClasses   the context classes to add to the scope stack
   * @param aBeginRepeat      if true push a new repeat scope
   */
  public AbstractActionMethod ( ModelAssembler    aAssembler,
                                Action.ActionType aActionType,
                                String            aReturnType,
                                String            aNamePrefix,
                                Map<String,String> aParameters,
                                Map<String,String> aContextClasses,
                                boolean           aBeginRepeat )
  {
    mContextClasses = aContextClasses;
    mBeginRepeat = aBeginRepeat;
    mActionType = aActionType;
    mReturnType = aReturnType;

    mAssembler = aAssembler;
    // The name comes from the assembler's unique-ID source, so two methods built with the same
    // prefix still get distinct Java names.
    mName = aAssembler.getUniqueID(aNamePrefix);

    // A TreeMap keeps parameters sorted by name, so the header and every call expression list them
    // in the same order; a duplicate name keeps only the last type put.
    mParameters = new TreeMap<>();
    // Every generated method takes the trace info parameter, even when the caller passes no
    // parameters.
    mParameters.put("pz_CurrentTraceInfo", "RuleTraceInfo");
    //if it's an embedded action, add commonly used parameters
    if ("embedded".equals(aAssembler.getCurrentRepeatType())) {
      mParameters.putAll(ActionForEach.gMethodArgTypes);
    }
    // Caller parameters are added last and so override a type of the same name given by the
    // defaults above.
    if ( aParameters != null )
      mParameters.putAll(aParameters);

    aAssembler.addImport(RuleTraceInfo.class.getName());
  }


  /**
   * Construct the method.
   */
  @Override
  public final List<ActionMethod> generate()
  {
    // Repeat type and For Each flag are saved before being changed and restored in the finally
    // block, so nested methods see their own scope and an exception cannot leak it to siblings.
    String oldRepeatType = mAssembler.getCurrentRepeatType();
    if (mBeginRepeat)
    {
      mAssembler.setCurrentRepeatType("embedded");
    }
    boolean oldIsForEach = mAssembler.isRepeatTypeForEach();
    if (mActionType == Action.ActionType.FOR_EACH_PAGE_IN)
    {
      mAssembler.setRepeatTypeIsForEach(true);
    }

    // push the method parameters onto the scope stack
    if ( mContextClasses != null )
      mAssembler.pushScopedContext(mContextClasses);

    // Stays null if methodBody throws or returns null; the return below turns null into an empty
    // list.
    List<ActionMethod> result = null;
    try
    {
      methodHeader();
      result = methodBody();
      methodFinish();
    }
    finally
    {
      // pop the parameters off the scope stack even if error
      if ( mContextClasses != null )
        mAssembler.popScopedContext();
      if (mActionType == Action.ActionType.FOR_EACH_PAGE_IN)
      {
        mAssembler.setRepeatTypeIsForEach(oldIsForEach);
        
      }
      if (mBeginRepeat)
      {
        mAssembler.setCurrentRepeatType(oldRepeatType);
      }
      
    }

    // return the embedded methods, if any
    return result != null ? result : Collections.<ActionMethod>emptyList();
  }


  /**
   * Generate the expression that calls this method with its parameter names as arguments.
   */
  public final String generateMethodCallExpression()
  {
    return generateMethodCallExpression(Collections.<String, String>emptyMap());
  }

  /**
   * Parameters named in aArgs are replaced by the mapped expression, the rest are passed by their
   * own name; e.g. parameters {a, b} with aArgs {b="x"} give "name(a, x)".
   */
  @Override
  public String generateMethodCallExpression ( Map<String, String> aArgs )
  {
    if (aArgs == null)
    {
      aArgs = Collections.<String, String>emptyMap();
    }

    StringBuffer result = StringBufferFactory.acquire(256);
    result.append(mName).append('(');
    for ( Iterator<String> i = mParameters.keySet().iterator(); i.hasNext(); )
    {
      String parameter = i.next();
      if ( aArgs.containsKey (parameter) )
        result.append(aArgs.get(parameter));
      else
        result.append(parameter);
      
      if ( i.hasNext() )
        result.append (", ");
    }
    result.append(')');
    return StringBufferFactory.exchangeForString(result);
  }

  /**
   * Construct and add the body of the method.
   * @return the list of methods generated in addition to this method
   */
  abstract protected List<ActionMethod> methodBody();


  /**
   * Add the code to complete the method.
   */
  protected void methodFinish()
  {
    mAssembler.addCode("}");
  }


  /**
   * Add the method header. This base method generates java-specific code.
   */
  protected void methodHeader()
  {
    mAssembler.addCode("private ").append(mReturnType).append(" ").append(mName).append("(");
    // Walks the same sorted map as the call expression, so argument positions always line up with
    // the declared parameters.
    for ( Iterator<Map.Entry<String,String>> i = mParameters.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry<String,String> entry = i.next();
      mAssembler.addCode(entry.getValue()).append(" ").append(entry.getKey());
      if ( i.hasNext() )
        mAssembler.addCode(", ");
    }
    mAssembler.addCode(") {\n");
  }
}
