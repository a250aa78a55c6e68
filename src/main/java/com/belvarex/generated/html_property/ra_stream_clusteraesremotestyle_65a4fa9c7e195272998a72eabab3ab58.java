/*
 * Renders a small HTML badge showing a property value. `execute` prepares the page context and
 * stream state and runs the rule prolog; `performStream` then writes a coloured div by comparing
 * the active property's value with a fix version fetched through the ObtainValue library function.
 * The rule key, JSP base class and property definitions are swapped in for the run and restored in
 * a finally block. `cleanForReuse` rebinds all per-request state so one instance can serve later
 * requests. ObtainValue is reached through a call site that is linked on first use and cached,
 * together with any linkage failure, in a two-slot static array shared by all instances.
 */
package com.belvarex.generated.html_property;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class ra_stream_clusteraesremotestyle_65a4fa9c7e195272998a72eabab3ab58
    extends
      StreamBuilderBase
    implements
      StreamBuilder,
      FUASupport,
      FUAReusable,
      WebAllowable
{

  private static final LogHelper oLog = new LogHelper( "Rule_HTML_Property.ClusterAESRemoteStyle.Stream" );

  /**
   * Filled lazily by `execute` the first time it runs after `cleanForReuse`, and set back to null
   * there, so each reuse captures the caller's stream properties afresh.
   */
  private Map mParentStreamProperties = null;

         /**
          * Field initializers such as the null `controlRuntimeUtilities` run before this body, so
          * the value assigned here is the one that sticks.
          */
         public ra_stream_clusteraesremotestyle_65a4fa9c7e195272998a72eabab3ab58( PegaAPI aContext )
  {
    cleanForReuse( aContext );
     controlRuntimeUtilities = tools.getControlUtilities();
  }

  public boolean isAllowedInWeb(){  return true;  }

               protected  String pz_CurrentRuleKey;
               private IControlRuntimeUtilities controlRuntimeUtilities = null;
  private  static String pxUniqueStreamHash = "3ca8d98755dface1055d6a247c871806a507f3a7";
  private  boolean pxIsNonTemplateStream = false;
  private  char previousTemplatingStatus = '\0';
/**
 * The outer finally releases the page context and returns the request even when the prolog, the
 * dispatch or the render fails. Errors from the inner block arrive here already wrapped and go to
 * `handleError`.
 */
public void execute( )
{
  previousTemplatingStatus = '\0';
  pzAuto.beginStream( pega );
  initRequiredPages();
  pageContext = pega.getJSPFactory().getPageContext( mHttpServlet, request, mStreamResponse, null, true, 0, true );
  application = pageContext.getServletContext();
  out = pageContext.getOut();
  session = pageContext.getSession();
  mStreamResponse.setContentType( "text/html;charset=UTF-8"  );
  try
  {
    // Each value replaced below is saved first, and the inner finally puts it back, so a stream
    // nested inside another leaves its parent's rule key, base class and property definitions
    // intact.
    String     prevRuleKey        = pz_CurrentRuleKey;
                pz_CurrentRuleKey = "RULE-HTML-PROPERTY CLUSTERAESREMOTESTYLE #20210617T022347.065 GMT";
    String     prevClass          = mStreamResponse.getJspBaseClass();
    mStreamResponse.setJspBaseClass( "Rule-HTML-Property" );
    Map        prevPropDefs       = mStreamResponse.getPropertyDefinitions();
    mStreamResponse.setPropertyDefinitions( oPropDefinitions );
    if( mParentStreamProperties == null )
    {
      mParentStreamProperties = pega.getStreamProperties();
      // An empty map stands in when the context has none, so the null check above succeeds only
      // once per reuse.
      if( mParentStreamProperties == null ) mParentStreamProperties = Collections.EMPTY_MAP;
    }
    pega.setStreamProperties( oStreamProperties );
    // Read-only means neither input nor editable output is enabled; in that case input mode is
    // switched off for the whole render.
    boolean    ro = !tools.hasInputEnabled() && !tools.hasEditableEnabled();
    if( ro ) pega.setModeInput( false );
    try
    {
      // A false prolog or a handled dispatch returns before rendering, but the inner finally still
      // restores state and runs the epilog.
      if( !pega.streamProlog( oTraceInfo ) ) return;
      if( pzDispatchToInvokedMethod() ) return;
      performStream();
    }
    catch( Throwable thr )
    {
        oLog.error( pzAuto.getException().getSectionMsg(), thr );

        // The section message from the auto-stream runtime is prefixed to the cause's message, and
        // the original throwable is kept as the cause.
        throw new PRRuntimeException( pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr );
    }
    finally
    {
      mStreamResponse.setPropertyDefinitions( prevPropDefs );
      mStreamResponse.setJspBaseClass( prevClass );
      pz_CurrentRuleKey = prevRuleKey;
      pega.streamEpilog( oTraceInfo, false );
    }
  }
  catch( Throwable ex )
  {
    handleError( ex );
  }
  finally
  {
    pzAuto.finishStream();
    if( pega.getJSPFactory() != null ) pega.getJSPFactory().releasePageContext( pageContext ); 
    pega.returnHTTPServletRequest( request );
  }
}

  public void fuaInit()
{
}

  public void fuaDestroy()
{
}

  public String[] getUsedRules()
{
    // Returns the shared static array itself, not a copy.
    return oDependencies;
}

  /**
   * Entries take the form class:name, listing the preprocess activity and this property rule
   * itself.
   */
  private static final String oDependencies[] = new String[] {
  "Rule-Obj-Activity:PZASSEMBLEPREPROCESS"
 ,"Rule-HTML-Property:CLUSTERAESREMOTESTYLE"
  };

  public DependentRuleInfo[] getDependentRuleInfos()
{
    return oDependentRuleInfos;
}

  public static String getFUAContentHash()
{
    return "9b7fb685fb76c57d40efe03918f5aeb5";
}

  public String getDefinitionAppliesToClass()
{
    return "";
}

  public String getAspect()
{
    return "Stream";
}

  private static final DependentRuleInfo oDependentRuleInfos[] = new DependentRuleInfo[] {
  new DependentRuleInfo( "PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-", true, "Rule-HTML-Property", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1 )
 ,new DependentRuleInfo( "CLUSTERAESREMOTESTYLE", "Rule-HTML-Property", "", false, "", "PegaAES", "09-01-01", "RULE-HTML-PROPERTY CLUSTERAESREMOTESTYLE #20210617T022347.065 GMT", "CLUSTERAESREMOTESTYLE", true, false, "ABSOLUTE_CLASSLESS", -1355241797 )
  };

  /**
   * Writes the doctype, then one div whose background shows the state: lightgreen when the value
   * is at or above the fix version, gold when it is below, and white when the value is null. Each
   * tooltip and the value are printed through `out`, while the surrounding markup goes through
   * `tools.appendString`.
   */
  private void performStream()
  throws Throwable
{
    tools.appendString( "<!DOCTYPE html> <html> " );
    ClipboardProperty prop = tools.getActive();
    String value = prop.getStringValue();
    // The version holds at most the first 5 characters of the active property's text.
    String activeText = tools.getActive().toString();
    // For example, an active text of "09-01-03" gives "09-01", and "abc" stays "abc" because the
    // length caps the end index.
    String version = activeText.substring( 0, Math.min( 5, activeText.length() ) );
    // A fresh page carries the current version into ObtainValue, which reads it to find the fix
    // version.
    ClipboardPage StepPage = tools.createPage( "PegaAES-", null );
    StepPage.putString( ".PegaCurrentVersion", version );
    String tooltip = "You are using Latest...";
    String patchVersion = "";
    if( value != null )
    {
      patchVersion = obtainValue( tools, StepPage, "PegaAESRemoteFixVersion" );
      // `String.compareTo` compares characters one by one, not numerically. So "09-01-12" against
      // "09-01-09" is positive and gives green, while "9-1-2" against "10-01-01" is also positive
      // because '9' sorts after '1'.
      if( value.compareTo( patchVersion ) >= 0 )
      {
        tools.appendString( " <div style='background-color: lightgreen;' nowrap title='" );
        out.print( tooltip );
        tools.appendString( "'>" );
        out.print( value );
        tools.appendString( "</div> " );
      }
      else
      {
        tooltip = "Latest is " + patchVersion + "...";
        tools.appendString( " <div style='background-color: gold;' nowrap title='" );
        out.print( tooltip );
        tools.appendString( "'>" );
        out.print( value );
        tools.appendString( " </div> " );
      }
    }
    else
    {
      tooltip = "NA - Check with PDC Team...";
      tools.appendString( " <div style='background-color: white;color: black;' nowrap title='" );
      out.print( tooltip );
      tools.appendString( "'>" );
      out.print( value );
      tools.appendString( " </div> " );
    }

}

  /**
   * Null here means the stream response runs with no property definitions while this rule streams.
   */
  private static final Map oPropDefinitions = null;
  /**
   * Installed as the context's stream properties by `execute`; the map is static, so every
   * instance and request shares the same entries.
   */
  private static final Map oStreamProperties    ;
  static {
    oStreamProperties = new HashMap();
    oStreamProperties.put( "pyRuleAvailable", "Yes" );
    oStreamProperties.put( "pyCircumstanceDateProp", "" );
    oStreamProperties.put( "pyCircumstanceVal", "" );
    oStreamProperties.put( "pyMethodStatus", "" );
    oStreamProperties.put( "pyClassName", "" );
    oStreamProperties.put( "pyCircumstanceProp", "" );
    oStreamProperties.put( "pzInsKey", "RULE-HTML-PROPERTY CLUSTERAESREMOTESTYLE #20210617T022347.065 GMT" );
    oStreamProperties.put( "pxObjClass", "Rule-HTML-Property" );
    oStreamProperties.put( "pyCircumstanceDate", "" );
    oStreamProperties.put( "pyRuleEnds", "" );
    oStreamProperties.put( "pyRuleStarts", "" );
    oStreamProperties.put( "pyJavaGenerateAPIVersion", "04-02" );
    oStreamProperties.put( "pyXMLType", "" );
    oStreamProperties.put( "pyRuleSet", "PegaAES" );
    oStreamProperties.put( "pyCorrType", "" );
    oStreamProperties.put( "pyStreamName", "ClusterAESRemoteStyle" );
    oStreamProperties.put( "pyRuleSetVersion", "09-01-01" );
  }
  private static final RuleTraceInfo  oTraceInfo        = new RuleTraceInfo( "RULE-HTML-PROPERTY CLUSTERAESREMOTESTYLE #20210617T022347.065 GMT", "ClusterAESRemoteStyle", "PegaAES", "09-01-01", "20210617T022347.065 GMT" );

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
{
    return oTraceInfo;
}

  public static String[] getRuleSetForUnqualifiedVersion()
{
    // Builds a new two-element array on each call, holding the ruleset name then its version.
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
}

  /**
   * The context must implement `StreamBuilderToolKit`, `PegaStreamAPI` and `JSPResponse`, or the
   * casts throw `ClassCastException`. A null context casts through to null fields, skips the
   * runtime lookups and leaves the servlet and request null.
   */
  public void cleanForReuse( PegaAPI aContext )
{
    tools              = (StreamBuilderToolKit) aContext;
    pega               = (PegaStreamAPI) aContext;
    if (pega != null) {
      pzAuto             = pega.getAutoStreamRuntime();
    }
    else {
      pzAuto             = null;
    }
    mParentTag         = null;
    mStreamResponse    = (JSPResponse) tools;
    mHttpServlet       = (aContext == null) ? null : ((HttpServlet) aContext.getHttpServlet());
    request            = (aContext == null) ? null : ((HttpServletRequest) aContext.getHttpServletRequest());
    mParentStreamProperties = null;
    pz_CurrentRuleKey       = null;
    if (pega != null) {
      pega.setTrackMissingProperties("Rule-HTML-Property");
    }
}

    // Calls the ObtainValue library function, linking it on first use through the engine's linkage handler
    private static String obtainValue(PublicAPI api, ClipboardPage page, String name)
    {
        // Slot 0 caches the linked ObtainValue call site. Concurrent first callers may each try to
        // link, but `keep` keeps only the first stored result.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null)
        {
            try
            {
                linked = CallLinkage.keep(0,
                        CallLinkage.site(linker(), MethodHandles.lookup(), "ObtainValue", obtainValueType(),
                        "pega_rules_decisiontable", "ObtainValue--(Activity,Page,String)"), null);
            }
            catch (LinkageError error)
            {
                // A failed link is cached, so every later call rethrows the same error instead of
                // retrying.
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try
        {
            // `invokeExact` needs the static types to match exactly: `PublicAPI`, `ClipboardPage`
            // and `String` in, with the result cast to `String`. `site` has already checked that
            // the target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(api, page, name);
        }
        catch (Throwable thrown)
        {
            // Rethrows whatever the target threw, checked exceptions included, without wrapping
            // it.
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle linker()
    {
        // Slot 1 caches the bootstrap handle found on the engine's linkage handler, or the error
        // met while looking it up.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()),
                        null);
            }
            catch (ReflectiveOperationException error)
            {
                // Reflective lookup failures are turned into the matching `LinkageError` so they
                // can be cached and rethrown like link errors.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap shape: lookup, name, method type and a varargs array of static
     * arguments, returning a `CallSite`.
     */
    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType obtainValueType()
    {
        Class<?>[] parameters = { PublicAPI.class, ClipboardPage.class, String.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallLinkage
    {
        /**
         * Index 0 holds the ObtainValue call site and index 1 holds the bootstrap handle. Each
         * slot is written at most once, by compare-and-set from null.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        // Stores the first linkage result for a cell; later results are discarded
        static CallLinkage keep(int index, Object value, LinkageError error)
        {
            // If another thread already filled the slot, the new result is dropped and the stored
            // one is returned, so all callers see one outcome.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get()
        {
            // A cached failure is rethrown each time the entry is read.
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name, type and extra arguments. The result must be a
         * `CallSite` whose target type equals `args[2]`, the requested method type. Errors pass
         * through unchanged, and any other throwable becomes a `BootstrapMethodError`.
         */
        static Object site(MethodHandle bootstrap, Object... args)
        {
            try
            {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a `Lookup`. Its result
         * is passed through an identity handle of the class in `args[2]`, which checks or converts
         * it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A `LinkageError` cause is returned as is. Otherwise the exception type picks the error:
         * `IllegalAccessException` gives `IllegalAccessError`, `NoSuchMethodException` gives
         * `NoSuchMethodError`, `NoSuchFieldException` gives `NoSuchFieldError`, and any other
         * gives `IncompatibleClassChangeError`. The cause is kept either way.
         */
        static LinkageError failure(ReflectiveOperationException re)
        {
            if (re.getCause() instanceof LinkageError)
            {
                return (LinkageError) re.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(re.getMessage());
            }
            if (re instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(re.getMessage());
            }
            if (re instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(re.getMessage());
            }
            error.initCause((re.getCause() == null) ? re : re.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }

}
