package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.lang.reflect.Method;

public class pxRegisterHandler_080101__4306471691353531513 extends pega_rules_pulse implements Function
{

  private static final LogHelper oLog = new LogHelper( pega_rules_pulse.class );

  /**
    * <p>
    *  Function invocation entry point from the execution engine.
    * </p>
    *
    * @param aArgs  The array of arguments passed by the caller.
    *
    * @return       Invocation result.
    *
    * @throws       Exception if an error occurs.
    */
  public Object invoke( Object [] aArgs ) throws Exception
  {
    // The boolean result is boxed because the engine expects an Object.
    boolean pzReturnValue =
    pxRegisterHandler08_01_01( ( String ) aArgs[0],
(String ) aArgs[1] );


    return Boolean.valueOf( pzReturnValue );
  }

  /**
    * <p>
    *  Register handlers for a Rule-Library to receive pulse
    * </p>
    *
    * @param rulesetName String value of Rule-Library's ruleset name
    * @param pulseType String value of Pulse Type
    *
    * @return boolean value of registration success
    */
  public static final  boolean pxRegisterHandler08_01_01(String rulesetName, String pulseType)
  {
    // The shared argument-type array is filled once, on first call: four String parameters for
    // pyHandlePulse.
    if (ARG_TYPES == null) {
      ARG_TYPES = new Class[4];
      ARG_TYPES[0] = String.class;
      ARG_TYPES[1] = String.class;
      ARG_TYPES[2] = String.class;
      ARG_TYPES[3] = String.class;
    }

    // Empty or null names can never be registered.
    if (rulesetName == null || rulesetName.equals("") ||
        pulseType == null || pulseType.equals("")) { return false; }

    Class clazz = null;

    Method method = null;

    boolean newTypeOnly = false;

    // A pulse type may belong to only one ruleset; the same pair registered again simply succeeds.
    if (REGISTERED_LIBRARIES.containsKey(rulesetName)) {
      // if this ruleset / library is already registered,
      // maybe we don't have to do anything
      if (REGISTERED_TYPES.containsKey(pulseType)) {
        // if this pulse type is already registered AND
        // was registered for the provided Rule-Library
        // then success... otherwise it belongs to another ruleset
        if (REGISTERED_LIBRARIES.get(rulesetName)
                == REGISTERED_TYPES.get(pulseType)) {
          return true;
        } else {
          oLog.error("Can't register pulse type '"
                  + pulseType + "' for '"
                  + rulesetName + "' since is already registered to "
                  + "annother ruleset!");
          return false;
        }
      } else {
        // already registered, only need to change the type registration
        newTypeOnly = true;
      }
    } else if (REGISTERED_TYPES.containsKey(pulseType)) {
      // the ruleset (library) is not registered here but the type is!
      // report an error message since the type should be unique
      // but the registration attempt has come from another ruleset!
      oLog.error("The pulse type '" + pulseType + "' is already registered!");
      oLog.error("and may not be reregistered for ruleset '"
              + rulesetName + "'.");
      return false;
    }

    if (newTypeOnly) {
      // already registered, so we can just get back the method...
      method = (Method) REGISTERED_LIBRARIES.get(rulesetName);
      if (method == null) {
        return false; }
    } else {
      // build the class name
      String pulseClassName = "com.belvarex.generated." + rulesetName +
              "_PulseExtension";
      // convert - to _ for class name match
      pulseClassName = pulseClassName.replaceAll("-", "_");
      // force lowercase
      pulseClassName = pulseClassName.toLowerCase();

      try {
        clazz = Class.forName(pulseClassName);
      } catch (ClassNotFoundException e) {
        oLog.error("failed to locate pulse class during registration: "
                + pulseClassName + "'");
        oLog.error("be sure the Rule-Utility-Library "
                + "for this class has been loaded.");
        return false; }
      if (clazz == null) {
        oLog.error("failed to locate pulse class during registration: "
                + pulseClassName + "'");
        oLog.error("be sure the Rule-Utility-Library "
                + "for this class has been loaded correctly.");
        return false;
      }

      // load / save the method...
      try {
        // for the default method name / arg sets
        method = clazz.getMethod("pyHandlePulse", ARG_TYPES); }
      catch (SecurityException e) {
        oLog.error("security issue accessing: '" + clazz.getName() + "'", e); }
      catch (NoSuchMethodException e) {
        oLog.error("failed to locate pyHandlePulse method"
                + " in the Rule-Utility-Library: '" + clazz.getName() + "'");
        oLog.error("be sure the Rule-Utility-Library is "
                + "correctly defined (see Rule-Utility-Library"
                + " 'pega_engine_pzpulse' usage notes).");
      }
      // Reached after a security or missing-method error, which is only logged above.
      if (method == null) { return false; }

      // register the ruleset with the class method in HashMap...
      REGISTERED_LIBRARIES.put(rulesetName, method);
    }

    // register the type with class method in HashMap...
    REGISTERED_TYPES.put(pulseType, method);

    return true;
  }


  // Rule metadata
  private final static String[] pzMetadataString =
    {
        "pxRegisterHandler",
        "RULE-UTILITY-FUNCTION PULSE PXREGISTERHANDLER #20180713T131441.468 GMT",
        "08-01-01",
        "20180713T131441.468 GMT",
        "Pega-RULES",
        "Final"
    };

  // Accessor for the above metadata
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  // Ruleset name and rule version
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String []{ pzMetadataString[4], pzMetadataString[2] };
  }

}
