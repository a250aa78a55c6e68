/*
 * Masks the variable parts of one stack trace line with "*". Lines naming the
 * com.belvarex.generated package lose their trailing underscore-separated segment and their source
 * line number. "Caused by" lines keep only their first two colon-separated fields. Any other line
 * is cut just after the first listed package prefix it contains, and a line matching none of these
 * comes back unchanged.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.HashSet;
import java.util.Set;

public class FormatStackTraceLine_090101_6016740553163858982 extends pegaaes_pegaaes implements Function
{
  private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = FormatStackTraceLine09_01_01((String)aArgs[0]);
    return pzReturnValue;
  }


public static final String FormatStackTraceLine09_01_01(String StackTraceLine)
{

    String ret = StackTraceLine;
    String [] splits;
    String replaceBy = "*";

    // HashSet order is unspecified, so if a line contains both prefixes, which one cuts it is not
    // fixed.
    Set<String> methods = new HashSet<>();
    methods.add("sun.reflect.");
    methods.add("com.lanritec.belvarex.data.internal.clipboard.");

    // A null line throws NullPointerException here.
    if (ret.indexOf("com.belvarex.generated") != -1)
    {
        // For example, "at com.belvarex.generated.Foo_0801_987.run(Foo_0801_987.java:42)" splits
        // into "at com", "belvarex", "generated", "Foo_0801_987", "run(Foo_0801_987" and
        // "java:42)", so index 4 is "run(Foo_0801_987".
        splits = ret.split("\\.");

        // Replace the last "_" part of the 5th section, e.g. rulename_hashvalue
        if ((splits.length > 4) && (splits[4] != null))
        {
            String [] hashs = splits[4].split("_");

            if (hashs.length > 0)
            {
                String hash = hashs[hashs.length - 1];
                // replace swaps every occurrence, giving "at
                // com.belvarex.generated.Foo_0801_*.run(Foo_0801_*.java:42)". The length check
                // covers splits such as "___", which return an empty array.
                ret = ret.replace(hash, replaceBy);
            }
        }

        // Replace the line number
        if (ret.indexOf(".java:") != -1)
        {
            // pre ends just after the first ".java:", and post starts at the first ")" after it,
            // so the example becomes "...Foo_0801_*.java:*)".
            String pre = ret.substring(0, ret.indexOf(".java:") + 6);

            splits = ret.split("\\.java:");

            String post = splits[1].substring(splits[1].indexOf(")"));

            ret = pre + replaceBy + post;
        }

    }
    else
    {

        // the following two cases are hard-coded

        if (ret.indexOf("Caused by") != -1)
        {
            splits = ret.split("\\:");
            int slen = splits.length;

            if (slen > 2)
            {
                // For example, "Caused by: java.io.IOException: disk full" becomes "Caused by:
                // java.io.IOException: *", with the second field keeping its leading space. A line
                // with only one colon stays unchanged.
                ret = splits[0] + ": " + splits[1] + ": " + replaceBy;
            }

        }
        else // aka for not "Caused by", check if entry matched the given java pkgs
        {
            for (String method : methods)
            {
                if (ret.indexOf(method) != -1)
                {
                    // For example, "at sun.reflect.NativeMethodAccessorImpl.invoke0(Native
                    // Method)" becomes "at sun.reflect.*"; break stops at the first matching
                    // prefix.
                    ret = ret.substring(0, ret.indexOf(method) + method.length()) + replaceBy;
                    break;
                }
            }
        }
    }

    return ret;
}


	//
	// Class Name: FormatStackTraceLine
	//    RuleSet: PegaAES      Version: 09-01-01
	//
private static final String[] pzMetadataString = new String[] {"FormatStackTraceLine","RULE-UTILITY-FUNCTION PEGAAES FORMATSTACKTRACELINE--(STRING) #20210617T022801.753 GMT","09-01-01","20210617T022801.753 GMT","PegaAES","Yes"};


public final String[] pzGetMetaData(){return pzMetadataString;}

public static String[] getRuleSetForUnqualifiedVersion () {

  return new String[]  { pzMetadataString[4] ,
                         pzMetadataString[2] };
}
}
