package com.lanritec.belvarex.generation.internal.library;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

import net.openhft.hashing.LongHashFunction;

/**
 * Builds generated class and method names for function rules so that Pega overloads map to
 * distinct Java names.
 */
public class LibraryFunctionNameGenerator
{
    // This constant is used for (basic) version management of the class file 
    private final static String VERSION = ModuleVersion.register("$Id: LibraryFunctionNameGenerator.java 188767 2016-04-21 18:45:55Z devuser1 $");
    private final static LogHelper oLog = new LogHelper(LibraryFunctionNameGenerator.class);

    // disable instantiation
    private LibraryFunctionNameGenerator()
    {
    }

    /**
     * Generates a unique class name for the given function rule
     * @param aFunctionPage page to calc from
     * @param aLiveCopy true if live, false if test
     * @return generated class name
     */
    public static String getUniqueGeneratedClassName(ClipboardPage aFunctionPage, boolean aLiveCopy)
    {
        String libraryName = aFunctionPage.getString("pyLibraryName");
        String functionName = aFunctionPage.getString("pyMethodName");
        String functionRuleset = aFunctionPage.getString("pyRuleSet");
        String functionVersion = aFunctionPage.getString("pyRuleSetVersion");
        
        // The library ruleset comes with any branch or project suffix removed.
        String libraryRuleset = getLibraryRulesetFromFunction(aFunctionPage);
        
        String signature;
        {
            StringBuilder signatureBuf = StringBuilderFactory.acquire();
            signatureBuf.append("(");
            ClipboardProperty methodParams = aFunctionPage.getProperty("pyParametersDefinition");
    
            for (Iterator paramsItr = methodParams.iterator(); paramsItr.hasNext();)
            {
                ClipboardPage paramPage = ((ClipboardProperty) paramsItr.next()).getPageValue();
    
                String paramType = paramPage.getString(".pyParameterType");
    
                //sometimes param type had empty spaces in it and that prevented matching logic from working correctly
                while (paramType.contains(" ")) 
                {
                    paramType = paramType.replace(" ", "");
                }
                signatureBuf.append(paramType).append(","); 
            }
    
            //only remove the trailing comma if there were params
            if (!methodParams.isEmpty() ) 
                signatureBuf.deleteCharAt(signatureBuf.length() - 1);
    
            signatureBuf.append(")");
            signature = StringBuilderFactory.exchangeForString(signatureBuf);
        }
        
        String useClassName = "";
        StringBuilder useClassBuf = StringBuilderFactory.acquire();

        LongHashFunction hasher = LongHashFunction.xx();
        //concatenate ruleset name tokens, library name, method name, ruleset version
        String digest = Long.toString(hasher.hashChars(libraryRuleset +  "_" + libraryName + "_" + functionRuleset + "_" + functionName + "_"+ functionVersion.replace("-", "") + signature));

        //replace illegal java class name characters
        digest = digest.replace("+", "_");
        digest = digest.replace("-", "_");
        digest = digest.replace("/", "_");
        digest = digest.replace("=", "");
        
        if (!aLiveCopy)
            useClassBuf.append("test_");
        
        //at most 34 chars of name
        useClassBuf.append(functionName);
        // Example: a test copy has "test_" followed by at most 29 characters of the name, since
        // the limit of 34 includes the prefix.
        if (useClassBuf.length() > 34)
            useClassBuf.setLength(34);
        useClassBuf.append("_").append(functionVersion.replace("-", ""));
        useClassBuf.append("_").append(digest);

        // Only a long version string can push the name past 64 characters, and then the digest is
        // cut short.
        if (useClassBuf.length() > 64)
        {
            oLog.error("oops, truncating hash code... " + useClassBuf.toString());
            useClassBuf.setLength(64);
        }
        
        useClassName = StringBuilderFactory.exchangeForString(useClassBuf);
        return useClassName;
    }

    protected static void setFunctionName(ClipboardPage aFuncPage)
    {
        ClipboardProperty funcName = aFuncPage.getIfPresent(".pyFunctionName");
        ClipboardProperty methodName = aFuncPage.getIfPresent("pyMethodName");
        String fName = "";
        String mName = "";
        
        if (funcName != null) 
        {
            fName = funcName.getStringValue();
        }
        
        if (methodName != null)
        {
            mName = methodName.getStringValue();
        }

        int index = fName.indexOf("--");
        // An existing non-empty pyMethodName is always kept; only a missing or empty one is filled
        // in from pyFunctionName.
        if (methodName == null || "".equals(methodName.getStringValue()))
        {
            if (index != -1)
            {
                //if the function rule name is suffixed with decoration guid, we need to strip it to identify name we expose for matching
                mName = fName.substring(0, index);
            }
            else
            {
                //otherwise just use the rule name
                mName = fName;
            }
        }
        
        //put this method name into the function page so our matching logic has it as the baseline name
        aFuncPage.putString("pyMethodName", mName);
    }

    /**
     * this method generates a unique method name corresponding to a Rule-Utility-Function
     * when overloading is not allowed in Java, but is supported in Pega
     * @param aFuncName rule name
     * @param aMethodParams method parameters
     * @return unique overload function name
     */
    public static String getUniqueFunctionName(String aFuncName, ClipboardProperty aMethodParams)
    {
        return getUniqueFunctionName(aFuncName, aMethodParams, PREngineProvider.getExec().getPRCryptoUtils());
    }
    public static String getUniqueFunctionName(String aFuncName, ClipboardProperty aMethodParams, PRCryptoUtils prCryptoUtils)
    {
        StringBuilder functionName = getFunctionSignature(aFuncName, aMethodParams);
        int markerPos = aFuncName.indexOf("--");

        int index = functionName.length();
        int limit = 64;
        //names over the limit keep a prefix and replace the rest with its digest
        if (index > limit)
        {
            int cutPoint = limit - 32;
            // If the "--" marker would fall in the cut tail, the cut moves back 2 characters and
            // "--" is added to the prefix, so the marker stays in the name.
            boolean moveMarker = markerPos >= cutPoint - 2;
            if (moveMarker)
                cutPoint -= 2;

            String prefix = functionName.toString().substring(0, cutPoint);
            if (moveMarker)
                prefix = StringUtils.concat(0, prefix, "--");

            // Example: a 70-character signature keeps its first 32 characters, and the remaining
            // 38 are replaced by their digest.
            String encoded = prCryptoUtils.digestString(functionName.toString().substring(cutPoint));
            functionName.setLength(0);
            functionName.append(prefix).append(encoded);
        }

        return StringBuilderFactory.exchangeForString(functionName);
    }

    protected static String getLibraryRulesetFromFunction(ClipboardPage aFunctionPage)
    {
        String libraryRuleset = aFunctionPage.getStringIfPresent("pyOwner");
        // Fallback order is pyOwner, then pxInstanceLockedRuleSet, then pyRuleSet; a blank pyOwner
        // counts as missing.
        if (libraryRuleset == null || libraryRuleset.trim().length() == 0)
        {
            libraryRuleset = aFunctionPage.getString("pxInstanceLockedRuleSet");
            if (libraryRuleset == null || libraryRuleset.length() == 0)
            {
                libraryRuleset = aFunctionPage.getString("pyRuleSet");
            }
        }
        return LibraryFunctionNameGenerator.getLibraryRulesetFromLibraryRulesetName(libraryRuleset);
    }

    static StringBuilder getFunctionSignature(String aFuncName, ClipboardProperty aMethodParams)
    {
        StringBuilder functionName = StringBuilderFactory.acquire();
        functionName.append(aFuncName).append("(");

        ClipboardPage paramPage;
        for (Iterator paramsItr = aMethodParams.iterator(); paramsItr.hasNext();)
        {
            paramPage = ((ClipboardProperty) paramsItr.next()).getPageValue();
            functionName.append(paramPage.getString(".pyParameterType").trim()).append(",");
        }

        //without params, the name is closed as "name()"; otherwise the last char is replaced by ")"
        if (aMethodParams.isEmpty())
        {
            functionName.append(")");
        }
        else
        {
            functionName.deleteCharAt(functionName.length() - 1);
            functionName.append(")");
        }
        return functionName;
    }

    protected static String getLibraryRulesetFromLibraryRulesetName(String aLibraryRuleset)
    {
        String rulesetName = aLibraryRuleset;
        if (aLibraryRuleset.length() > 0)
        {
            // A "_Branch_" suffix takes priority over "_PROJ"; for example "MyRS_Branch_x" becomes
            // "MyRS".
            int idx = aLibraryRuleset.indexOf("_Branch_");
            if (idx < 0)
            {
                idx = aLibraryRuleset.indexOf("_PROJ");
            }
            
            if (idx >= 0) 
            {
                rulesetName = aLibraryRuleset.substring(0, idx);
            }
        }
        
       return rulesetName; 
    }
}
