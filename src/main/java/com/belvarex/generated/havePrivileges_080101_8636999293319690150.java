/*
 * Decides whether access to a rule page is granted by checking its pyPrivilegeList. An empty list,
 * or an entry with a blank privilege name, grants access outright; otherwise entries are tested in
 * order until one passes. Each test calls the HavePrivilege function with the thread's PublicAPI,
 * the privilege name, the privilege class (falling back to the page's pyClassName) and the page.
 * That call goes through a method handle linked on first use. The nested Linkage class caches the
 * call site in cell 0 and the linker handle in cell 1, each as a value or as the LinkageError that
 * prevented it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class havePrivileges_080101_8636999293319690150 extends pega_rules_default implements Function
{
      private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

      public Object invoke(Object[] aArgs) throws Exception
      {
         boolean pzReturnValue = havePrivileges08_01_01((ClipboardPage) aArgs[0]);
         return pzReturnValue;
      }

      public static final boolean havePrivileges08_01_01(ClipboardPage RulePage)
      {
            // tools stays null when no thread context is bound, and is passed to HavePrivilege as
            // it is.
            com.lanritec.belvarex.pub.runtime.PublicAPI tools = null;
            com.lanritec.belvarex.pub.context.PRThread thisThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
            if (thisThread != null)
            {
                 tools = thisThread.getPublicAPI();
            }

            // Both values are read once before the loop. strClassName is the default class for
            // entries whose pyPrivilegeClass is empty.
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty privilegeList = RulePage.getProperty("pyPrivilegeList");
            String strClassName = RulePage.getString("pyClassName");

            // With no privileges listed the rule is unrestricted, so access is granted without
            // calling HavePrivilege.
            if (privilegeList.size() == 0)
            {
                 return true;
            }
            thisThread.getDictionary();
            boolean hasSecurity = false;
            String nextPrivValue = null;
            String nextPrivClass = null;
            // Entries are checked in list order, and the loop stops at the first granted
            // privilege, so later entries are not evaluated.
            java.util.Iterator iter = privilegeList.iterator();
            while (iter.hasNext())
            {
                 com.lanritec.belvarex.pub.clipboard.ClipboardProperty nextPrivProp = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) iter.next();
                 com.lanritec.belvarex.pub.clipboard.ClipboardPage nextPrivPage = nextPrivProp.getPageValue();
                 nextPrivValue = nextPrivPage.getString(".pyPrivilegeName");
                 // A null or empty privilege name grants access at once, even if earlier entries
                 // were already denied.
                 if ((nextPrivValue == null) || nextPrivValue.equals(""))
                 {
                          return true;
                 }

                 nextPrivClass = nextPrivPage.getString(".pyPrivilegeClass");
                 // For example, an entry naming privilege P with an empty class is checked as P
                 // against the page's own pyClassName.
                 if (nextPrivClass.equals(""))
                 {
                          nextPrivClass = strClassName;
                 }

                 // One granted entry is enough. If the first of two entries is denied and the
                 // second granted, the method returns true on the second pass.
                 hasSecurity = invokeHavePrivilege(tools, nextPrivValue, nextPrivClass, RulePage);
                 if (hasSecurity)
                 {
                          return true;
                 }
           }
           // This line is reached only after every entry was checked and denied, so the value
           // returned here is always false.
           return hasSecurity;
     }

         private static final String pzMetadataString[] = {"havePrivileges", "RULE-UTILITY-FUNCTION DEFAULT HAVEPRIVILEGES #20180713T131436.772 GMT", "08-01-01", "20180713T131436.772 GMT", "Pega-RULES",  "Yes"};

         public final String[] pzGetMetaData()
         {
                return (pzMetadataString);
         }

         public static String[] getRuleSetForUnqualifiedVersion()
         {
                 return (new String[] {pzMetadataString[4], pzMetadataString[2]} );
         }

         // Calls the HavePrivilege function through a lazily linked call site
         private static boolean invokeHavePrivilege(com.lanritec.belvarex.pub.runtime.PublicAPI activity1, java.lang.String privName2, java.lang.String privClass3, com.lanritec.belvarex.pub.clipboard.ClipboardPage rulePage4)
         {
             Linkage linked = Linkage.cells.get(0);
             if (linked==null)
            try
            {
                // HavePrivilege is bound with the four-argument descriptor
                // (Activity,String,String,Page). site checks the returned target against
                // targetType before it is cached in cell 0.
                linked = Linkage.keep(0, Linkage.site(linkerHandle(), MethodHandles.lookup(), "HavePrivilege" , targetType(), "pega_rules_default", "HavePrivilege--(Activity,String,String,Page)"), null);
            }
            catch (LinkageError e)
            {
                linked = Linkage.keep(0, null, e);
            }
            try
            {
                // get rethrows a cached linking error. invokeExact needs the boolean return and
                // the PublicAPI, String, String, ClipboardPage parameters exactly as targetType
                // declares them.
                return (boolean) ((CallSite)linked.get()).getTarget().invokeExact(activity1,privName2,privClass3,rulePage4);
             }
             catch (Throwable Throwable)
             {
                 // Whatever HavePrivilege or the linking raised is rethrown unwrapped, checked
                 // exceptions included.
                 throw Linkage.pass(Throwable);
             }
        }
         private static MethodHandle linkerHandle()
         {
            // Cell 1 holds the linkFunction handle found once by findStatic. Later calls reuse it
            // or rethrow its cached failure.
            Linkage linked = Linkage.cells.get(1);
            if (linked==null)
            try
            {
                java.lang.invoke.MethodHandle linker = MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType());
                linked = Linkage.keep(1, linker, null);
            }
            catch (ReflectiveOperationException e)
            {
                // failure maps the reflective exception to a LinkageError of the matching kind;
                // for example, NoSuchMethodException becomes NoSuchMethodError.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            }
            catch (LinkageError e)
            {
                linked = Linkage.keep(1, null, e);
            }
            // A cached failure is thrown here, so site never receives a missing bootstrap handle.
            return (MethodHandle)linked.get();
         }
        private static MethodType linkerType()
        {
            Class<?>[] parameters = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }
        private static MethodType targetType()
        {
            // The parameter order must mirror the invokeExact call in invokeHavePrivilege, or site
            // throws WrongMethodTypeException.
            Class<?>[] parameters = new Class[] {PublicAPI.class,String.class,String.class,ClipboardPage.class};
            return MethodType.methodType(boolean.class, parameters);
        }
        // Caches each linked value or its linkage failure, first writer wins
        private static final class Linkage
        {
            /**
             * A null cell means linking has not been tried yet. A filled cell is never replaced.
             */
            static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
            final Object value;
            final LinkageError error;

            Linkage(Object pValue, LinkageError pError){value = pValue;error = pError;}

            static Linkage keep(int pIndex, Object pValue, LinkageError pError)
            {
                // compareAndSet stores only into an empty cell. Reading the cell back makes every
                // racing thread use the first stored Linkage.
                cells.compareAndSet(pIndex, null, new Linkage(pValue, pError));
                return cells.get(pIndex);
            }
            Object get()
            {
                if (error != null) throw error;
                return value;
            }
            static Object site(MethodHandle bootstrap, Object... arguments)
            {
                try
                {
                    Object result = bootstrap.invokeWithArguments(arguments);
                    if (!(result instanceof CallSite))
                        throw new ClassCastException();
                    // arguments[2] is the MethodType from targetType, because the caller passes
                    // the lookup, the name, the type and then the two descriptor strings.
                    if (!( (CallSite)result).getTarget().type().equals(arguments[2]))
                        throw new WrongMethodTypeException();
                    return result;
                }
                catch (Error e)
                {
                    throw e;
                }
                catch (Throwable ex)
                {
                    // Non-Error failures, including the ClassCastException and
                    // WrongMethodTypeException thrown above, become BootstrapMethodError, so the
                    // caller's LinkageError catch caches them.
                    throw new BootstrapMethodError(ex);
                }
            }
            static Object constant(MethodHandle bootstrap, Object... arguments)
            {
                try
                {
                    if ((bootstrap.type().parameterCount()>= 2) && (bootstrap.type().parameterType(0)== MethodHandles.Lookup.class))
                        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    throw new BootstrapMethodError();
                }
                catch (Error e)
                {
                    throw e;
                }
                catch (Throwable ex)
                {
                    throw new BootstrapMethodError(ex);
                }
            }

            static LinkageError failure(ReflectiveOperationException e)
            {
                // A LinkageError already held as the cause is reused directly. Otherwise the
                // default is IncompatibleClassChangeError, narrowed by exception class.
                if (e.getCause()instanceof LinkageError) return (LinkageError) e.getCause();
                LinkageError result = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
                // The cause is the underlying cause when there is one; otherwise it is the
                // reflective exception itself.
                result.initCause(e.getCause()==null?e:e.getCause());
                return result;
            }
            static <T extends Throwable> RuntimeException pass(Throwable ex) throws T
            {
                // The erased cast throws the Throwable as it is. The declared RuntimeException
                // return is only there so callers can write throw pass(...).
                throw (T)ex;
            }
        }
     }
