package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * <p>
 * A Singleton utility class which is responsible for generating and returning action tokens for a given property of
 * current page context.
 */
public class UIComponentActTokenGenerator {

  /**
   * Created lazily by getUIActionTokenGenerator. It holds no state, and all context comes from the
   * current thread.
   */
  private static UIComponentActTokenGenerator uiActTokenGen;

  private UIComponentActTokenGenerator() {

  }

  /**
   * Double-checked creation under the class lock, so concurrent first callers usually share one
   * instance.
   */
  public static UIComponentActTokenGenerator getUIActionTokenGenerator() {
    if (uiActTokenGen == null) {
      synchronized(UIComponentActTokenGenerator.class) {
        if (uiActTokenGen == null) {
          uiActTokenGen = new UIComponentActTokenGenerator();
        }
      }
    }
    return uiActTokenGen;
  }

  /**
   * Returns action tokens or references for the given property of current page.
   *
   * @param propertyName
   *            A property of the current page
   * @return Returns action token or reference of the property.
   */
  public String generateActionToken(String propertyName) {
    // Trim for exact key matches
    propertyName = propertyName.trim();
    String tokendProperty = propertyName;
    String lPropertyName = propertyName.toLowerCase();
    IUIComponentRuntime uiRuntime = getUIComponentRuntime();
    boolean isTemplateRendering = uiRuntime.isTemplateRendering();

    // During template rendering, client-side tokens are produced and most references are
    // registered for change tracking. Otherwise, plain server references are returned.
    if (isTemplateRendering) {
      String toBeTracked = propertyName;
      if (propertyName.startsWith(".")) {
        // Example: ".Name" becomes "$CTX$.Name", which resolves against the client context. It is
        // tracked as ".Name".
        tokendProperty = "$CTX$" + propertyName;
      } else if ("primary".equals(lPropertyName) || lPropertyName.startsWith("primary.")) {
        tokendProperty = uiRuntime.generatePrimaryKeyToken(propertyName);
        // Bare "primary" is tracked under its own name. A dotted path is tracked by its generated
        // reference.
        if (!"primary".equals(lPropertyName)) {
          toBeTracked = uiRuntime.generatePrimaryKeyReference(propertyName);
        }
      } else if (lPropertyName.startsWith("param.")) {
        // A parameter reference makes the runtime context tree dynamic
        uiRuntime.getRuntimeContextTree().markAsDynamic();
        // Example: "param.foo" becomes "foo". The 6 is the length of "param.", and the prefix
        // match ignores case.
        tokendProperty = propertyName.substring(6); // Remove the "param." part in the context path of "param.{tokenKey}"
      } else if ("parent".equals(lPropertyName) || lPropertyName.startsWith("parent.")) {
        tokendProperty = uiRuntime.generateParentsKeyToken(propertyName);
        if (!"parent".equals(lPropertyName)) {
          toBeTracked = uiRuntime.generateParentsKeyReference(propertyName);
        }
      } else if ("top".equals(lPropertyName) || lPropertyName.startsWith("top.")) {
        tokendProperty = uiRuntime.generateTopKeyToken(propertyName);
        if (!"top".equals(lPropertyName)) {
          toBeTracked = uiRuntime.generateTopKeyReference(propertyName);
        }
      } else {
        // Any other name is resolved on the current page via the PublicAPI property reference.
        tokendProperty = getTools().getProperty(propertyName).getReference();
      }
      // Parameters and bare parent or top are never tracked. Bare "primary" and all other names
      // are tracked.
      if (!(propertyName.toLowerCase().startsWith("param.") || "parent".equalsIgnoreCase(propertyName)
          || "top".equalsIgnoreCase(propertyName))) {
        getUIComponentRuntime().getRuntimeContextTree().addChangeTrackProperty(toBeTracked);
      }

    } else {
      if (lPropertyName.equals("primary") || lPropertyName.startsWith("primary.")) {
        tokendProperty = uiRuntime.generatePrimaryKeyReference(propertyName);
      } else if (lPropertyName.startsWith("param.")) {
        tokendProperty = propertyName.substring(6); // Remove the "param." part in the context path of "param.{tokenKey}"
      } else if (lPropertyName.equals("parent") || lPropertyName.startsWith("parent.")) {
        tokendProperty = uiRuntime.generateParentsKeyReference(propertyName);
      } else if (lPropertyName.equals("top") || lPropertyName.startsWith("top.")) {
        tokendProperty = uiRuntime.generateTopKeyReference(propertyName);
      } else {
        tokendProperty = getTools().getProperty(propertyName).getReference();
      }
    }

    return tokendProperty;
  }

  /**
   * Returns the action token for primary page
   *
   * @return Returns action token for primary page.
   */
  public String generateActionTokenForPage() {
    return generateActionTokenForPage(true);
  }

  /**
   * Returns the action token for step page
   *
   * @return Returns action token for step page.
   */
  public String generateActionTokenForStepPage() {
    return generateActionTokenForPage(false);
  }

  private String generateActionTokenForPage(boolean isPrimaryPage) {
    String tokendProperty = "";
    IUIComponentRuntime uiRuntime = getUIComponentRuntime();

    if (uiRuntime.isTemplateRendering()) {
      // In template rendering, primary and step pages both map to the same context token.
      tokendProperty = "$CTX$";
    } else {
      tokendProperty = isPrimaryPage ? getTools().getPrimaryPage().getReference()
          : getTools().getStepPage().getReference();
    }

    return tokendProperty;
  }

  /**
   * Returns the AutoStreamRuntime instance for the current session
   *
   * @return An instance of the AutoStreamRuntime interface
   */
  private IAutoStreamRuntime getAutoStreamRuntime() {
    // AutoStreamRuntime lives on the PegaStreamAPI
    PegaAPI aContext = (PegaAPI) getTools();
    PegaStreamAPI pega = (PegaStreamAPI) aContext;

    return pega.getAutoStreamRuntime();
  }

  /**
   * Returns the user's current PublicAPI instance
   *
   * @return A PublicAPI instance
   */
  private PublicAPI getTools() {
    return ThreadContainer.get().getPublicAPI();
  }

  /**
   * Returns the template rendering runtime
   *
   * @return Returns an instance of IUIComponentRuntime
   */
  private IUIComponentRuntime getUIComponentRuntime() {
    return getAutoStreamRuntime().getUIComponentRuntime();
  }
}
