/*
 * Collects script references and inline script text during UI rendering and emits them in separate
 * groups. Template scripts can be emitted immediately, deferred, or together, and non-template
 * scripts, component defaults and the template renderer each have their own emit call. Script text
 * can also be extracted, either returned as a String or appended to a StringBuilder for a given
 * file id.
 */
package com.lanritec.belvarex.priv.runtime.ui;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.IUIComponent;

public interface IScriptLoader
{
    public static final String VERSION = ModuleVersion.register("$Id: IScriptLoader.java 0 2019-10-10 14:59:49Z - $");

    void includeNonTemplateScripts(final String ntScripts);

    boolean isTemplateScriptReorderEnabled();
    
    public void emitTemplateScriptsImmediate(boolean bNoploaderSet);

    public void emitTemplateDeferedScripts();

    public void emitTemplateScripts(boolean bNoploaderSet);

    public void includeScripts(IUIComponent uiComponent);

    public void includeInlineScript(final String script);

    public void emitNonTemplateScripts();

    public void emitComponentDefaultsScript();
    
    public void emitTemplateRendererScript();

    public String extractScripts(String script);

    public void extractScripts(StringBuilder builder, int fileId);

    public void disableNTScriptsExtraction();
}
