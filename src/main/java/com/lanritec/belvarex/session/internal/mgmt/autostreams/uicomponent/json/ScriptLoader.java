/*
 * Gathers what UI components need on the client (script files, bundles, rendered HTML fragments
 * and inline scripts) and writes it out when a template is rendered. includeScripts and
 * includeInlineScript queue items in instance lists, the emit methods write them either into the
 * auto runtime's static template body or straight into the stream, and clear resets the queues.
 * extractScripts cuts script blocks out of rendered HTML and hands them to the UI engine's
 * non-template script list, which emitNonTemplateScripts later writes out and empties.
 * emitTemplateDeferedScripts runs the emit steps in a fixed order: everything else first, then the
 * renderer call, then the non-template scripts.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IStaticContentRuntime;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.priv.runtime.IUIComponentUtils;
import com.lanritec.belvarex.priv.runtime.IUIEngine;
import com.lanritec.belvarex.priv.runtime.ui.IScriptLoader;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentDefaults;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects the script files, bundles, HTML fragments and inline scripts that UI components depend on and emits them
 * during template rendering. Also extracts non-template script blocks from rendered streams.
 */
public class ScriptLoader implements IScriptLoader {

  private static final String VERSION = ModuleVersion
      .register("$Id: ScriptLoader.java 203710 2016-08-18 09:31:06Z jsmith $");
  /**
   * A removed script block is replaced by this one space; extractScripts uses its length to
   * correct the loop index and the buffer length.
   */
  private static final String SCRIPTTAG_REPLACEMENT = " ";
  /**
   * Used both as the static block type requested from the auto runtime and as the lowercase tag
   * name matched in isScriptAtIndex.
   */
  private static final String SCRIPTTAG_NAME = "script";

  /**
   * Supplies the auto runtime, stream tools, logger and render state that every method here uses.
   */
  private IUIComponentRuntime uiComponentRuntime;
  /**
   * Only-once keys already scheduled by this loader, checked before the auto runtime's own
   * doOnlyOnce check.
   */
  ArrayList<String> included = new ArrayList<String>();

  ArrayList<IStaticContentRuntime> scriptsToLoad = new ArrayList<IStaticContentRuntime>();
  /**
   * Holds HTML that was already rendered when the dependency was included, not fragment names.
   */
  ArrayList<String> fragmentsToLoad = new ArrayList<String>();
  List<String> inlineScripts = new ArrayList<String>();

  /**
   * Only disableNTScriptsExtraction changes this, and only to false; clear does not reset it.
   */
  private boolean ntScriptsExtraction = true;

  public ScriptLoader(IUIComponentRuntime uiComponentRuntime) {
    this.uiComponentRuntime = uiComponentRuntime;
  }

  @Override
  public void includeScripts(IUIComponent uiComponent) {

    // The cast means only AbstractUIComponent instances can be passed without a
    // ClassCastException.
    AbstractUIComponent aUiComponent = (AbstractUIComponent) uiComponent;

    // A custom only-once key lets components with different names share one dependency set;
    // without one the component name is the key.
    String onlyOnceName = null;
    if (aUiComponent.getCustomOnlyOnce() != null) {
      onlyOnceName = aUiComponent.getCustomOnlyOnce();
    } else {
      onlyOnceName = aUiComponent.getName();
    }

    // We might already have this one scheduled
    if (!included.contains(onlyOnceName) && uiComponentRuntime.getAutoRuntime().doOnlyOnce(onlyOnceName)) {

      TemplateDependency depScript = aUiComponent.getTemplateDependency();

      if (depScript != null) {

        IStaticContentRuntime scriptToLoad = uiComponentRuntime.getAutoRuntime().getStaticBlock(SCRIPTTAG_NAME);
        boolean bAdded = false;

        if (depScript.getBundles() != null) {
          for (String bundle : depScript.getBundles()) {
            scriptToLoad.addBundle(bundle);
            bAdded = true;
          }
        }

        if (depScript.getScripts() != null) {
          for (String script : depScript.getScripts()) {
            scriptToLoad.addFile(script);
            bAdded = true;
          }
        }

        // The key is recorded only when the component has a template dependency, even if that
        // dependency lists no bundles or files.
        included.add(onlyOnceName);
        // A static block with no bundle or file is dropped, so an empty dependency queues nothing
        // to emit.
        if (bAdded) {
          scriptsToLoad.add(scriptToLoad);
        }
      }
    }

    Map<String, TemplateDependency> additionalScripts = aUiComponent.getAdditionalDependencies();

    // Each additional dependency has its own key, so one shared by several components is queued
    // only for the first of them.
    for (String key : additionalScripts.keySet()) {
      if (!included.contains(key) && uiComponentRuntime.getAutoRuntime().doOnlyOnce(key)) {
        IStaticContentRuntime scriptToLoad = uiComponentRuntime.getAutoRuntime().getStaticBlock(SCRIPTTAG_NAME);
        boolean bAdded = false;

        TemplateDependency depScript = additionalScripts.get(key);

        if (depScript.getScripts() != null) {
          for (String script : depScript.getScripts()) {
            scriptToLoad.addFile(script);
            bAdded = true;
          }
        }

        if (depScript.getBundles() != null) {
          for (String script : depScript.getBundles()) {
            scriptToLoad.addBundle(script);
            bAdded = true;
          }
        }

        if (depScript.getHtmlFragment() != null) {
          // The fragment is rendered right away as a Rule-HTML-Fragment stream named by the
          // dependency, and the resulting string is queued.
          StringMap streamParams = new HashStringMap();
          streamParams.putString("pxObjClass", "Rule-HTML-Fragment");
          streamParams.putString("pyStreamName", depScript.getHtmlFragment());

          fragmentsToLoad.add(uiComponentRuntime.getStreamTools().getStream(streamParams, null));
        }

        if (bAdded) {
          scriptsToLoad.add(scriptToLoad);
        }

        included.add(key);

      }
    }
  }

  @Override
  public boolean isTemplateScriptReorderEnabled() {
    return true;
  }

  @Override
  public void emitTemplateDeferedScripts() {

    // Outside template rendering none of the deferred scripts are written.
    if (!uiComponentRuntime.isTemplateRendering()) {
      return;
    }

    // Skip the scripts if the stream is in packaging mode, unless it is a mobile client
    boolean pxIsMobileClient = getUIEngine().getWhenEvaluator().evaluate("pxIsMobileClient");
    // In packaging mode the scripts are left out for every client except a mobile one.
    if (((PegaAPI) uiComponentRuntime.getStreamTools()).getPackageRuntime().canPackage() &&
     !pxIsMobileClient) {
      return;
    }

    String skipPortalChrome = uiComponentRuntime.getStreamTools().getParamValue("skipPortalChrome");
    String dcSPA = uiComponentRuntime.getStreamTools().getRootParamValue("isDCSPA");

    String isMDC = uiComponentRuntime.getStreamTools().getRootParamValue("isMDC");

    // The scripts are not needed if "skipPortalChrome", "isDCSPA" or "isMDC" is true
    if (!"true".equals(skipPortalChrome) &&
     !"true".equals(dcSPA) && !"true".equals(isMDC)) {

      // Emit everything, insert the deferred static body content, then append the renderer
      // script followed by the NT scripts.
      uiComponentRuntime.emitAll();
      uiComponentRuntime.getAutoRuntime().insertTemplateDeferredStaticBodyContent();

      uiComponentRuntime.getScriptLoader().emitTemplateRendererScript();
      uiComponentRuntime.getScriptLoader().emitNonTemplateScripts();

    }
  }

  @Override
  public void emitTemplateScripts(boolean hasJSStaticContentOptimization) {

    // When there is no metadata and nothing queued, even the template-scripts wrapper is left out.
    if (uiComponentRuntime.isMetaDataEmpty() && scriptsToLoad.isEmpty() && fragmentsToLoad.isEmpty()
     && inlineScripts.isEmpty()) {
      return;
    }

    // With the optimization on, deferred static content is not enabled here and queued files,
    // bundles and fragments are not emitted below; only inline scripts and the metadata tree go
    // out.
    if (!hasJSStaticContentOptimization) {

      uiComponentRuntime.getAutoRuntime().enableDeferredStaticContent();

    } else {
      uiComponentRuntime.getLogger().debug(
       "    JS Preflight Optimization is on: not calling auto enableDeferredStaticContent()");
    }

    uiComponentRuntime.getAutoRuntime().addStaticTemplateBodyAtEnd("<div template-scripts>");

    // When the window name starts with 'yuiIO', this installs an onerror handler that returns
    // true, which stops the browser reporting script errors in that window.
    uiComponentRuntime.getAutoRuntime().addStaticTemplateBodyAtEnd(
     "<script>if ( window.name && window.name.indexOf('yuiIO') == 0 ){"
      + "window.onerror=function(){return true}}</script>");

    if (!hasJSStaticContentOptimization) {

      if (!scriptsToLoad.isEmpty()) {
        for (IStaticContentRuntime scriptToLoad : scriptsToLoad) {
          // Mark the script block to be moved to the end of the template body
          scriptToLoad.setTemplateMoveToEnd(true);
          scriptToLoad.emitContent();
        }
      }

      for (String fragment : fragmentsToLoad) {
        uiComponentRuntime.getAutoRuntime().addStaticTemplateBodyAtEnd(fragment);
      }
    }

    // Append in-line scripts.
    for (String inlineScript : inlineScripts) {
      uiComponentRuntime.getAutoRuntime().addStaticTemplateBodyAtEnd(inlineScript);
    }

    StringBuilder sb = new StringBuilder();

    // The JSON metadata tree is written straight into a call to addMetadataTree, so it must be a
    // valid JavaScript expression.
    sb.append("<script>").append("pega.ui.jittemplate.addMetadataTree(")
     .append(uiComponentRuntime.getMetadataTreeAsJson()).append(");").append("</script>");

    uiComponentRuntime.getAutoRuntime().addStaticTemplateBodyAtEnd(sb.toString());

    // Closes the wrapper opened above; every addition between the two goes to the end of the
    // template body in call order.
    uiComponentRuntime.getAutoRuntime().addStaticTemplateBodyAtEnd("</div>");
  }

  @Override
  public void emitTemplateScriptsImmediate(boolean hasJSStaticContentOptimization) {

    if (uiComponentRuntime.isMetaDataEmpty() && scriptsToLoad.isEmpty() && fragmentsToLoad.isEmpty()
     && inlineScripts.isEmpty()) {
      return;
    }

    // Same output as emitTemplateScripts, but appended straight to the stream and without marking
    // script blocks to move to the end.
    uiComponentRuntime.getStreamTools().appendString("<div template-scripts>");

    uiComponentRuntime.getStreamTools().appendString(
     "<script>if ( window.name && window.name.indexOf('yuiIO') == 0 ){"
      + " window.onerror=function(){return true}}</script>");

    if (!hasJSStaticContentOptimization) {

      if (!scriptsToLoad.isEmpty()) {
        for (IStaticContentRuntime scriptToLoad : scriptsToLoad) {
          scriptToLoad.emitContent();
        }
      }

      for (String fragment : fragmentsToLoad) {
        uiComponentRuntime.getStreamTools().appendString(fragment);
      }
    }

    for (String inlineScript : inlineScripts) {
      uiComponentRuntime.getStreamTools().appendString(inlineScript);
    }

    StringBuilder sb = new StringBuilder();

    sb.append("<script>").append("pega.ui.jittemplate.addMetadataTree(")
     .append(uiComponentRuntime.getMetadataTreeAsJson()).append(");").append("</script>");

    uiComponentRuntime.getStreamTools().appendString(sb.toString());

    uiComponentRuntime.getStreamTools().appendString("</div>");

    // Non-template scripts follow the wrapper, and the script and fragment queues are emptied so a
    // later emit does not write them a second time.
    emitNonTemplateScripts();
    scriptsToLoad.clear();
    fragmentsToLoad.clear();
  }

  @Override
  public void includeNonTemplateScripts(String ntScript) {
    // The script is stored on the UI engine's component utils, not in this loader, so clear does
    // not drop it.
    getUIEngine().getUIComponentUtils().addNonTemplateScript(ntScript);
  }

  @Override
  public void emitNonTemplateScripts() {
    IUIComponentUtils utils = getUIEngine().getUIComponentUtils();
    List<String> scripts = utils.getNonTemplateScripts();
    for (String nsScript : scripts) {
      uiComponentRuntime.getStreamTools().appendString(nsScript);
    }
    // Clearing after writing means each non-template script is emitted once.
    utils.clearNonTemplateScripts();
  }

  /**
   * Adds the non-template scripts to the end of the static body.
   */
  private void emitNonTemplateScripts_MoveToEnd() {
    IUIComponentUtils utils = getUIEngine().getUIComponentUtils();
    List<String> scripts = utils.getNonTemplateScripts();
    for (String nsScript : scripts) {
      uiComponentRuntime.getAutoRuntime().addStaticBodyAtEnd(nsScript);
    }
    utils.clearNonTemplateScripts();
  }

  @Override
  public void emitComponentDefaultsScript() {
    String fileName = UIComponentDefaults.getDefaultsFileName();
    PegaAPI pega = (PegaAPI) uiComponentRuntime.getTools();
    // Looks for an assembled webwb js file for the defaults; when none exists, one is built from
    // the default source plus the constants and registered.
    List<String> scriptList = pega.getStaticContentUtils().getAssembledFileNames("webwb", fileName, "js");
    if (scriptList.size() <= 0) {
      // Creates a new Assembled File rule holding the component defaults and constants
      StringBuilder componentDefaultSrc = new StringBuilder(UIComponentDefaults.getDefaultJsSource());
      componentDefaultSrc.append(UIComponentConstants.getSourceString());
      ClipboardPage rulePage = pega.createPage("System-Static-Content", "TemplateDefaultsJS");
      uiComponentRuntime.getTools().applyModel(rulePage, null, "pyDefault");
      rulePage.putString("pyBaseFileName", fileName);
      rulePage.putString("pyFileName", fileName);
      rulePage.putString("pyFileType", "js");
      rulePage.putString("pyFileSource", componentDefaultSrc.toString());
      rulePage.putString("pyApplicationName", "webwb");
      try {
        pega.getStaticContentUtils().registerAssembledFile(rulePage);
        // Now should be found
        scriptList = pega.getStaticContentUtils().getAssembledFileNames("webwb", fileName, "js");
        if (scriptList.size() <= 0) {
          // unexpected
          uiComponentRuntime.getLogger().error("Template default file creation failed.");
          return;
        } else {
          fileName = scriptList.get(0);
        }
      } catch (Exception e) {
        uiComponentRuntime.getLogger().error(e);
        return;
      }
    } else {
      fileName = scriptList.get(0);
    }
    // Emit its reference.
    StringBuilder file = new StringBuilder();
    StringBuilder filePath = new StringBuilder();
    // For a found name such as abc the path is webwb/abc.js?sysgen=1, used both as the script src
    // and as the cache manifest URL.
    filePath.append("webwb").append("/").append(fileName).append(".js?sysgen=1");
    file.append("<script type=\"text/javascript\"").append(" src=\"").append(filePath).append("\"></script>");
    uiComponentRuntime.getStreamTools().appendString(file.toString());
    uiComponentRuntime.getAutoRuntime().addCacheManifestURL(filePath.toString());
  }

  /**
   * Adds the script block that triggers the template renderer.
   */
  @Override
  public void emitTemplateRendererScript() {
    uiComponentRuntime.getStreamTools().appendString("<script>pega.ui.jittemplate.renderUI();</script>");
  }

  /*
   * ---------------------------------------------------------------------------------- Script extraction
   * -----------------------------------------------------------------------------------
   */

  private boolean isScriptAtIndex(StringBuilder htmlBuilder, int startIndex) {

    // Needs at least one character after the tag name, so a buffer ending exactly with "script"
    // does not match.
    if (startIndex + SCRIPTTAG_NAME.length() >= htmlBuilder.length()) {
      return false;
    }

    for (int i = 0; i < SCRIPTTAG_NAME.length(); i++) {
      // Only the buffer character is lowercased and the constant is lowercase, so "SCRIPT" and
      // "Script" match too.
      if (Character.toLowerCase(htmlBuilder.charAt(startIndex + i)) != SCRIPTTAG_NAME.charAt(i)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public String extractScripts(String stream) {
    // The extraction edits a copy of the string, so the caller's value is left unchanged.
    StringBuilder out = new StringBuilder(stream);

    extractScripts(out, 0);

    return out.toString();
  }

  /**
   * Cuts the script blocks found from {@code fromIndex} on out of the stream, replacing each with a single space, and
   * registers them as non-template scripts. Script tags inside HTML comments are left in place.
   */
  @Override
  public void extractScripts(StringBuilder stream, int fromIndex) {
    if (!uiComponentRuntime.isTemplateRendering()) {
      return;
    }

    if (!ntScriptsExtraction) {
      return;
    }

    StringBuilder htmlBuilder = stream;
    StringBuilder stBuilder = new StringBuilder();

    int length = htmlBuilder.length();

    int scriptOpenStart = -1;
    int scriptCloseStart = -1;
    int commentStart = -1;

    // length and i are corrected after each cut because the buffer shrinks while it is scanned.
    for (int i = fromIndex; i < length; i++) {

      if (commentStart != -1) {
        // Inside an HTML comment everything is skipped until "-->"; i then rests on '>' and the
        // loop step moves past it.
        if (i + 2 < length && htmlBuilder.charAt(i) == '-' && htmlBuilder.charAt(i + 1) == '-'
         && htmlBuilder.charAt(i + 2) == '>') {
          commentStart = -1;
          i += 2;
        }

      } else if (htmlBuilder.charAt(i) == '<' && scriptCloseStart == -1) {

        // On "<!--" i rests on the second '-', so the next check starts after the comment opener.
        if (i + 3 < length && htmlBuilder.charAt(i + 1) == '!' && htmlBuilder.charAt(i + 2) == '-'
         && htmlBuilder.charAt(i + 3) == '-') {
          commentStart = i;
          i += 3;
        } else if (i + 1 < length && htmlBuilder.charAt(i + 1) == '/') {
          // We have a close tag see if its a script tag
          if (scriptOpenStart != -1 && isScriptAtIndex(htmlBuilder, i + 2)) {
            // Remember where the closing tag starts; the block is cut out at its '>'.
            scriptCloseStart = i;
            // With '<' at i, "</script" spans eight characters, so i rests on its last 't' and the
            // scan goes on looking for the closing '>'.
            i += SCRIPTTAG_NAME.length() + 1;
          }
        } else {
          // An opening tag is recorded with i left on its last 't'; attributes after it are
          // scanned over as plain text.
          if (isScriptAtIndex(htmlBuilder, i + 1)) {
            scriptOpenStart = i;
            i += SCRIPTTAG_NAME.length();
          }
        }

      } else if (scriptOpenStart != -1 && scriptCloseStart != -1 && htmlBuilder.charAt(i) == '>') {
        // Once the closing tag's '>' is reached, the whole block from '<script' through that '>'
        // is saved and replaced by one space.
        stBuilder.append(htmlBuilder.subSequence(scriptOpenStart, i + 1));
        htmlBuilder.replace(scriptOpenStart, i + 1, SCRIPTTAG_REPLACEMENT);
        // Example: block from 10 to 40 is 31 characters; length drops by 31 and then gains 1, and
        // i goes to 9 then 10, the space, so scanning resumes at 11.
        length -= i + 1 - scriptOpenStart;
        i -= i + 1 - scriptOpenStart;
        i += SCRIPTTAG_REPLACEMENT.length();

        length += SCRIPTTAG_REPLACEMENT.length();
        scriptOpenStart = -1;
        scriptCloseStart = -1;
      }
    }

    // All blocks cut in this pass are joined and registered as one non-template script entry.
    includeNonTemplateScripts(stBuilder.toString());
  }

  private IUIEngine getUIEngine() {
    // The UI engine is reached through the tools object, which must be a PegaAPI for the cast to
    // succeed.
    return ((PegaAPI) uiComponentRuntime.getTools()).getUIEngine();
  }

  @Override
  public void disableNTScriptsExtraction() {
    ntScriptsExtraction = false;
  }

  @Override
  public void includeInlineScript(String inlineScript) {
    inlineScripts.add(inlineScript);
  }

  /**
   * Resets only the four queues; ntScriptsExtraction and the non-template scripts held by the UI
   * engine are not touched.
   */
  public void clear() {
    included.clear();
    scriptsToLoad.clear();
    fragmentsToLoad.clear();
    inlineScripts.clear();
  }

}
