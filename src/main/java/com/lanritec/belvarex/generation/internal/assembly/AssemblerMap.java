package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is intended to map old Assembly Generators to the new ones.
 * 
 */
public final class AssemblerMap
{
    private static final String   VERSION = 
        ModuleVersion.register("$Id: AssemblerMap.java 105186 2014-09-16 18:11:49Z RodrigoBismonte $");
    /**
     * Keys are old generator class names and values are their replacements. It is filled once in
     * the static block and only read afterwards.
     */
    private static final Map<String, String> oMap;

    static
    {
        oMap = new HashMap<String, String>();
        
        oMap.put("com.lanritec.belvarex.engine.generator.ActivityAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.ActivityAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.AppRuleAssembler",
                 "com.lanritec.belvarex.generation.internal.assembly.AppRuleAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.EditInputAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.EditInputAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.EditValidateAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.EditValidateAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.InferAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.InferAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.ModelAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.ModelAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.ParseXMLAssembler",
                 "com.lanritec.belvarex.integration.engine.internal.mapping.xml.ParseXMLAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.PropertyAliasAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.PropertyAliasAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.RuleAssembler",
                 "com.lanritec.belvarex.generation.internal.assembly.RuleAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.RuleCollectionAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.RuleCollectionAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.RuleDeclareConstraintsAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.RuleDeclareConstraintsAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.RuleDeclareExpressionsAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.RuleDeclareExpressionsAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.RuleDeclareOnChangeAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.RuleDeclareOnChangeAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.RuleDeclareWhenAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.RuleDeclareWhenAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.RuleObjValidateAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.RuleObjValidateAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.RuleScriptAntAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.RuleScriptAntAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.StreamBuilderAssembler",
                 "com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.TransformAssembler",
                 "com.lanritec.belvarex.integration.engine.internal.mapping.TransformAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.WhenAssembler",
                 "com.lanritec.belvarex.exec.internal.rules.WhenAssembler");
        // Duplicate key; it stores the same value as the earlier InferAssembler entry, so the map
        // is unchanged.
        oMap.put("com.lanritec.belvarex.engine.generator.InferAssembler",
        "com.lanritec.belvarex.exec.internal.rules.InferAssembler");
        oMap.put("com.lanritec.belvarex.engine.generator.StageAssembler",
                "com.lanritec.belvarex.exec.internal.rules.StageAssembler");
    }

    /**
     * This method accepts a name of an old generator and provides the name of the
     * corresponding new Assembly Generator.
     * If no mapping exists, it returns null.
     */
    public static final String getName(String aOldName)
    {
        // Null for any name without a mapping, including null input, which a HashMap accepts as a
        // key.
        String sName = oMap.get(aOldName);

        return sName;
    }

    /**
     * This method accepts a name of an old generator and attempts to provide the actual
     * class associated with the corresponding new Assembly Generator.
     * If no mapping exists, it will attempt to load the class by the Name passed in.
     *
     * @param aOldName The class name of the old Assembler Generator.
     *
     * @return A class object if the given or mapped class exists.  Otherwise a
     *         CNFEx is thrown.
     *
     * @throws ClassNotFoundException If the input name and the mapped name are not found,
     *                                a <code>ClassNotFoundException</code> is thrown.
     */
    public static Class get(String aOldName) throws ClassNotFoundException
    {
        // Lookup order: the given name, then the mapped name, then the given name through the
        // external relay, and finally the mapped name through the relay.
        try
        {
            // First try to load the class by the name passed in.
            return Class.forName(aOldName);
        }
        catch(ClassNotFoundException cnfEx)
        {
            String sMatchKey = oMap.get(aOldName);
            if(sMatchKey != null)
            {
                try
                {
                     // A failure here is ignored so that the relay can still be tried with the
                     // original name.
                     return Class.forName(sMatchKey);
                }
                catch(ClassNotFoundException cnfEx2)
                {
                    // This is okay, just continue looking for another way to load
                    // the class.
                }
            }

            // Try loading the class by the name passed in through the external assembler relay.
            try
            {
                return RelayToExternalAssembler.classForName(aOldName);
            }
            catch(ClassNotFoundException cnfEx3)
            {
                // This is okay, just continue on.
            }

            // Maybe the class is found if we load it with the mapped name?
            if(sMatchKey == null)
            {
                // If it is not in the map or it does not exist with the name
                // that was passed in, just pass along the first exception.
                throw cnfEx;
            }
            // The last attempt, so its ClassNotFoundException goes to the caller.
            return RelayToExternalAssembler.classForName(sMatchKey);
        }
    }
}
