package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.PositionalParameters;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * Utility methods for substituting positional parameters and clipboard
 * property values into localized strings.
 */
public class LocalizationUtil
{
  private static final String VERSION = ModuleVersion.register("$Id: LocalizationUtil.java 99510 2014-07-29 19:30:49Z AuthorA $");

  private static final LogHelper oLog = new LogHelper(URLAccessUtil.class);

  private IExecutable mExec;
  private IPRThread mThread;

  /**
   * Creates a new instance of LocalizationUtil
   * @param exec instance of IExecutable
   */
  public LocalizationUtil(IExecutable exec)
  {
    mExec = exec;
    mThread = (IPRThread) exec.getThread();
  }

  /**
   * Applies any positional parameters (values substituted directly into the target message)
   * to the supplied string.<br><br>
   * Directives are delimited by the literal sequence \t. A numeric directive is
   * replaced with the matching positional parameter; any other non-empty directive
   * is treated as a clipboard property reference. A directive may be followed by a
   * space and a stream name used to format the value.
   *
   * @param aLocalizedVal  the translatable string containing the directives
   * @param aVal The original property value parameter
   * @param aProperty Name of the property
   * @return the message with the substitution(s)
   * @exception JspException
   */
  public String applyPositionalParameters(String aLocalizedVal,
                                          String aVal,
                                          String aProperty)
    throws JspException
  {
    // A null aLocalizedVal fails here with a NullPointerException before any buffer is acquired.
    int len = aLocalizedVal.length();
    // Capacity is twice the template length to leave room for substituted values; the buffer goes
    // back to the factory in the finally block.
    StringBuilder msg = StringBuilderFactory.acquire(len*2);

    // The delimiter is the literal two-character sequence \t
    PositionalParameters mPositionalParameters = new PositionalParameters("\\t");
    try {
      mPositionalParameters.reset(aLocalizedVal);

      // Each pass appends the literal text before a directive, then the directive's value; the
      // loop ends when the parser reports done, either before or after a directive.
      for (;;) {  // breaks inside
        msg.append(mPositionalParameters.getNextText());

        if (mPositionalParameters.done())
          break;

        String formatter = "";
        String directive = null;
        boolean isParameter = false;

        directive = mPositionalParameters.getNextDirective();
        String name = directive;

        // A null directive means the text after a delimiter could not be parsed, so the whole
        // template is reported as malformed.
        if (directive ==  null)
          throw new JspTagException("Unable to parse next directive from malformed localizedValue ('" + aLocalizedVal + "')");

        if (directive.length() > 0) {
          int pos = directive.indexOf(" ");
          if (pos > -1) {
            // Only the first space splits the directive: the name comes before it and the stream
            // name after it.
            formatter = mPositionalParameters.getJustFormatter(directive, pos);
            name = mPositionalParameters.getJustDirective(directive, pos);
            // A stream name that itself contains a space is discarded, so the value is formatted
            // with the stream name the dictionary gives.
            if ( formatter != null && formatter.length() > 1 && formatter.indexOf(" ") > -1 )
              formatter = "";
          }

          // Names starting with '.' are always property references; any other name is a parameter
          // only if it parses as an integer.
          isParameter = ((name.length() > 0) && (name.charAt(0) != '.'));
          if ( isParameter )
          {
            try {
              // If this succeeds it's a parameter, not a clip page ref
              Integer.parseInt(name);
            } catch
              (NumberFormatException nfe) {
              isParameter = false;
              // Clearing the name means nothing is appended for this directive.
              name = "";
              // Not a positional parameter; fall back to the original value
              aLocalizedVal = aVal;
            }
          }
        }


        // An empty directive, or one dropped above, adds no text.
        if (name.length() > 0) {
          ClipboardProperty prop = null;
          if (isParameter) {
            if (mPositionalParameters != null) {
              // The parameter text is placed on a temporary page as .pyLabel so it can be
              // formatted through the same stream path as a real property.
              ClipboardPage parentPage = mExec.createPage("@baseclass", "");
              parentPage.putString(".pyLabel", mPositionalParameters.getPositionalParameter(name));
              prop = parentPage.getProperty(".pyLabel");
            }
          }
          else {
            prop = mExec.getProperty(name);
          }
          // The formatter starts as "" and is only reassigned by getJustFormatter, so the
          // dictionary overload runs only if that call returns null.
          if (formatter == null)
            aVal = getFormattedString(prop, aProperty);
          else
            aVal = getFormattedString(prop, formatter, aProperty);

          msg.append(aVal);
        }

        if (mPositionalParameters.done())
          break;
      }
    } finally {
      // This runs even when an exception is thrown, so the buffer is always released; on a normal
      // exit it becomes the return value.
      aLocalizedVal = StringBuilderFactory.exchangeForString(msg);
    }

    return aLocalizedVal;
  }

  /**
   * Formats the supplied property using the supplied stream spec.
   *
   * @param aProp the property to format
   * @param aStreamName the stream spec
   * @param aProperty the property name
   * @return the formatted string or null
   * @exception JspException
   */
  private String getFormattedString(ClipboardProperty aProp,
                                    String aStreamName,
                                    String aProperty)
    throws JspException
  {
    String formattedString = doFormattedProperty(aProp,
                                           aStreamName,
                                           aProperty,
                                           null);
    return formattedString;
  }

  /**
   * Formats the supplied property using the stream name the dictionary
   * defines for it.
   *
   * @param aProp the property to format
   * @param aProperty the property name
   * @return the formatted string or null
   * @exception JspException
   */
  private String getFormattedString(ClipboardProperty aProp,
                                    String aProperty)
    throws JspException
  {
    // The dictionary is asked for the stream name here, before doFormattedProperty sees the
    // property.
    String streamName = mThread.getDictionary().getStreamName(aProp);

    String formattedString = doFormattedProperty(aProp,
                                           streamName,
                                           aProperty,
                                           null);
    return formattedString;
  }

  /**
   * Formats the supplied property using the supplied streamSpec, or, if none is
   * provided, the stream from the property definitions, the dictionary or "Default".
   * @param aProperty the property to format
   * @param aStreamSpec if provided, streamSpec to be used to format the property
   * @param aOriginalName the original name
   * @param paramPage the parameter page
   * @return the formatted stream
   * @throws JspTagException
   */
  private String doFormattedProperty(ClipboardProperty aProperty, String aStreamSpec, String aOriginalName, ParameterPage paramPage)
    throws JspTagException
  {
    IStreamBuilderTools context;
    GeneratedJava genCode;
    // The thread context is saved before any stream runs so the finally block can restore it, even
    // when formatting fails.
    IExecutable previousContext = mThread.retrieveContext();
    StreamBuilderTools sbTools = new StreamBuilderTools(mExec);
    PRStackFrame stackFrame = null;
    LiteweightPropertyDefinition definition = null;


    boolean allowInput;

    try
    {
      allowInput = sbTools.hasInputEnabled();
      // A null property gives null; the finally block still restores the context, and no stack
      // frame has been pushed yet.
      if (aProperty == null)
        return null;

      // Get name of stream to use
      if (aStreamSpec == null || aStreamSpec.length() == 0)
      {

        // Look up the property definitions using the original (unsubstituted) name
        ClipboardPage parent = aProperty.getParentPage();
        if (parent != null)
        {
          if (sbTools.getPropertyDefinitions() != null)
          {
            // The lookup uses the name as written in the template together with the parent page's
            // class, not the name of a substituted property.
            String indexName = PREngineProvider.getGen().getStreamTools().buildPropDefIndex(aOriginalName, parent.getClassName());

            definition = (LiteweightPropertyDefinition) sbTools.getPropertyDefinitions().get(indexName);
            if (definition != null)
            {
              aStreamSpec = definition.getRuleHTMLProperty();
            }
          }
        }

        // Order of fallback: explicit spec, then the property definition, then the dictionary,
        // then "Default".
        if (aStreamSpec == null || aStreamSpec.length() == 0)
        {
          aStreamSpec = mThread.getDictionary().getStreamName(aProperty);
          if (aStreamSpec == null || aStreamSpec.length() == 0)
          {
            aStreamSpec = "Default";
          }
        }
      }

      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-HTML-Property");
      keys.putString("pyStreamName", aStreamSpec);
      // The rule key picks the input or non-input form of the stream from the current input
      // setting.
      keys.putString("pzInput", (allowInput) ? "Display" : "NoInput");

      if(paramPage != null)
        stackFrame = sbTools.pushStackFrame(paramPage, sbTools.getPrimaryPage(), true /*limited context */, false /* page is not clipboard */, PRStackFrame.Type.GET_STREAM, aStreamSpec, aStreamSpec);
      else
        stackFrame = sbTools.pushStackFrame(null, sbTools.getPrimaryPage(), true /*limited context */, false /* page is not clipboard */, PRStackFrame.Type.GET_STREAM, aStreamSpec, aStreamSpec);

      // Built from the thread's current context, which may differ from the saved one once the
      // frame is pushed.
      context = PREngineProvider.getSession().ctorStreamBuilderTools(mThread.retrieveContext());
      //get the generated java builder
      genCode = PREngineProvider.getGen().get(context, keys, "Stream");

      StreamBuilder thisBuilder;
      if (genCode instanceof RuleContainer) {
      	// A rule container lends out a builder instance, which must be returned after use; a plain
      	// generated class is used directly and its reuse flag is reset afterwards.
      	thisBuilder  = (StreamBuilder)((RuleContainer) genCode).borrowInstance(context);
      } else
      {
        thisBuilder = (StreamBuilder) genCode;
      }


      context.putActive(aProperty);

      // Input mode is switched off before execution so the value is rendered as text.
      context.setModeInput(false);
      thisBuilder.execute();

      if (genCode instanceof RuleContainer)
      {
        ((RuleContainer)genCode).returnInstance(thisBuilder);
      }
      else
        PREngineProvider.getGen().resetFUAReusableInUse((IPRThread)mExec.getThread(), genCode);

      // The output is read after the builder has been released but before the finally block
      // restores the context.
      return context.getCurrentStream();
    }
    catch (FirstUseAssemblerException fuaEx)
    {
      throw new JspTagException(fuaEx.toString());
    } finally {
       // The context is restored before the frame is popped.
       mThread.updateContext(previousContext);

       if (stackFrame != null) {
         sbTools.popStackFrame(stackFrame, false);
       }
    }
  }

}
