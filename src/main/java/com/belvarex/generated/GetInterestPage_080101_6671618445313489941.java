package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The FunctionImpl class for instantiating and invoking the Rule-Utility-Function rule GetInterestPage.
 *
 * @version 08-01-01
 */
public class GetInterestPage_080101_6671618445313489941 extends pega_procom_flow
    implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog =
      new com.lanritec.belvarex.priv.LogHelper(pega_procom_flow.class);

  /**
   * A method for invoking the function using an array of arguments.
   *
   * @param  aArgs an array of arguments passed to the function
   * @return the interest page
   */
  @Override
  public Object invoke(Object[] aArgs) throws Exception
  {
    com.lanritec.belvarex.pub.clipboard.ClipboardPage pzReturnValue = GetInterestPage08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[1], (com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[2] );

    return pzReturnValue;
  }

  public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage GetInterestPage08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI aTools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage currentFlow)
  {
    com.lanritec.belvarex.pub.clipboard.ClipboardPage  interestPage = myStepPage;
    // Both values are read with getString, so an unset property must come back as an empty string;
    // the length checks below rely on that and would throw on null.
    String      intPageName   = currentFlow.getString(".pyFlowInterestPage");
    String      intPageHandle = currentFlow.getString(".pyFlowInterestPageHandle");

  // First check to see if we have an interest page name
    if (intPageName.length() == 0)
    {
      // With no name and no handle, the step page is returned unchanged.
      if (intPageHandle.length() > 0)
      {
        try
        {
          // Open up the handle
          interestPage = aTools.getDatabase().open(intPageHandle, true);
        }
        // Do nothing on errors
        catch (Exception defined)
        {
        }
      }
    }
    else
    { // Is this one of our .properties?
      if (intPageName.charAt(0) == '.')
      {
        // A name starting with '.' is a page property of the step page, not a top-level clipboard
        // page.
        interestPage = myStepPage.getProperty(intPageName).getPageValue();
      }
      else
      {
      // Try and find the page
        interestPage = aTools.findPage(intPageName);

        if (interestPage != null)
        {
        // Do we have a handle?
          if (intPageHandle.length() == 0)
          {
          // No, then we must create it
            currentFlow.getProperty(".pyFlowInterestPageHandle").setValue(getInstanceHandle(aTools, interestPage));
          }
        // Do we need to switch?
          else if (! intPageHandle.equals(getInstanceHandleCompare(aTools, interestPage)))
          {
            // Switch out the current page
            interestPage = aTools.createPage("", intPageName);
            boolean    openOK = false;
            try
            {
              // Get the data into the current clipboard page
              com.lanritec.belvarex.pub.clipboard.ClipboardPage cp = aTools.getDatabase().open(intPageHandle, false);
              // See if we got a page of data
              if (cp != null)
              {
                // Replace the interest page.
                interestPage.replace(cp);
                openOK = true;
                cp = null;
              }
            }
            catch (Exception defined)
            {
              // Do nothing on errors
            }
            // If the open failed or returned null, the new empty page is removed and the step page
            // is returned instead.
            if (! openOK)
            {
              // We'll clean up by removing the page from the clipboard
              interestPage.removeFromClipboard();
              interestPage = myStepPage;
            }
          }
        }
        else
        {
          // See if we have a handle
          if (intPageHandle.length() > 0)
          {
            // Create the page for loading
            interestPage = aTools.createPage("", intPageName);
            boolean    openOK = false;
            try
            {
              // Get the data
              com.lanritec.belvarex.pub.clipboard.ClipboardPage cp = aTools.getDatabase().open(intPageHandle, false);
              // Did we get anything
              if (cp != null)
              {
                // Replace the interest page with the returned instance
                interestPage.replace(cp);
                openOK = true;
                cp = null;
              }
            }
            catch (Exception defined)
            {
              // Do nothing on the errors.
            }
            if (! openOK)
            {
              // Remove the page
              interestPage.removeFromClipboard();
              interestPage = myStepPage;
            }
          }
          else // Revert to Step Page
          {
            // Neither a page nor a handle exists, so the step page is used.
            interestPage = myStepPage;
          }
        }
      }
    }

    return interestPage;
  }

  private static final String[] pzMetadataString = {
    "GetInterestPage",
    "RULE-UTILITY-FUNCTION FLOW GETINTERESTPAGE #20180713T132449.413 GMT",
    "08-01-01",
    "20180713T132449.413 GMT",
    "Pega-ProCom",
    "Final"
  };

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Index 4 is the ruleset and index 2 the version, giving for example {"Pega-ProCom",
    // "08-01-01"}.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Links the library call site on first use and caches it in cell 0
  private static java.lang.String getInstanceHandle(com.lanritec.belvarex.pub.runtime.PublicAPI pyApi, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyPage)
  {
    // A failed link is cached as an error too, so later calls rethrow the same LinkageError
    // instead of linking again.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(linkerHandle(), MethodHandles.lookup(), "getInstanceHandleFromPage", instanceHandleType(), "pega_rules_default", "getInstanceHandleFromPage--(Activity,Page)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // The site was linked against instanceHandleType(), so invokeExact needs exactly (PublicAPI,
      // ClipboardPage) arguments and a String cast; any other static types throw
      // WrongMethodTypeException.
      return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(pyApi, pyPage);
    } catch (Throwable thrown) {
      // Rethrows any Throwable, checked ones included, without wrapping, by using an unchecked
      // generic cast.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle linkerHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType linkFunctionType() {
    return MethodType.methodType(CallSite.class,
        /*caller=*/ MethodHandles.Lookup.class,
        /*name=*/ String.class,
        /*type=*/ MethodType.class,
        /*args=*/ Object[].class);
  }

  private static MethodType instanceHandleType() {
    return MethodType.methodType(String.class,
        /*pyApi=*/ PublicAPI.class,
        /*pyPage=*/ ClipboardPage.class);
  }

  // Same call as getInstanceHandle, linked separately and cached in cell 2
  private static java.lang.String getInstanceHandleCompare(com.lanritec.belvarex.pub.runtime.PublicAPI pyApi, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyPage)
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // Links its own call site in cell 2 instead of reusing cell 0.
        linked = Linkage.keep(2, Linkage.site(linkerHandle(), MethodHandles.lookup(), "getInstanceHandleFromPage", instanceHandleType(), "pega_rules_default", "getInstanceHandleFromPage--(Activity,Page)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(pyApi, pyPage);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

    private static final class Linkage {
        /** One cell per linkage */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /** Store what we received and return it */
        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored result wins; a thread that loses the race returns the other
            // thread's Linkage, so every caller of a cell sees one value or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = (Object) bootstrap.invokeWithArguments(arguments);
                if (! (made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed to site(); a call site whose target has
                // any other type is rejected here rather than failing later at invokeExact.
                if (! ((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap must take at least a Lookup first and a name, or it is refused
                // before being invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return (Object) MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned as it is, keeping the
            // original failure.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            // Falls back to IncompatibleClassChangeError when the reflective failure matches none
            // of the specific kinds below.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());

            // The cause is the deepest of the two available: the reflective exception's own cause
            // if it has one, otherwise that exception.
            error.initCause(null == thrown.getCause() ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so this throws the original Throwable unchanged; the
            // declared RuntimeException return type is never produced.
            throw (T) thrown;
        }
    }

}
