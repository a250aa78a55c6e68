/*
 * Declares helpers for UI templating: a template-rendering flag with separate enable and disable
 * calls, and a list of non-template script strings that callers add to, read back as a List and
 * clear. The rest are String-to-String transforms for parents, top and primary key references and
 * tokens, plus token resolution.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface IUIComponentUtils {

    public static final String VERSION = ModuleVersion.register("$Id: IUIComponentUtils.java 203873 2016-07-18 09:00:34Z AlexMorgan $");

    /**
     * @param refPageName
     */
    public void removeComponentPage(String refPageName);

    /**
     * @return boolean
     */
    public boolean isTemplateRendering();

    public void enableTemplateRendering();

    public void disableTemplateRendering();

    /**
     * @param script
     */
    public void addNonTemplateScript(String script);

    /**
     * @return List
     */
    public List<String> getNonTemplateScripts();

    /**
     * clear all scripts
     */
    public void clearNonTemplateScripts();
    
    /**
     * These ten methods match IUIComponentRuntime's by name and parameter types, though neither
     * interface extends the other, so one method can serve both in a class implementing each.
     */
    public String generateParentsKeyReference(String text);
    
    public String generateTopKeyReference(String text);

    public String generatePrimaryKeyReference(String text);
    
    public String generateParentsKeyToken(String text);

    public String generateTopKeyToken(String text);

    public String generatePrimaryKeyToken(String text);

    public String replaceParentsKeyToken(String text);
    
    public String resolveTokensInString(String text);
    
    public String getResolvedRefernce(String token);
    
    public String generateTokensForString(String text);

}
