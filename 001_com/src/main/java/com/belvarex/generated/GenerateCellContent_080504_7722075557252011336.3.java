package com.belvarex.generated;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GenerateCellContent_080504_7722075557252011336 extends pega_uiengine_harness implements Function
{

  //----------Begin Java---------//
private static MethodType type$11()
{
return MethodType.methodType(
String.class, new Class[] {
ClipboardPage.class, String.class
});
}

private static String site$24(
String p0,
String p1,
String p2,
String p3,
boolean p4,
String p5,
ClipboardPage p6)
{
try {
// Cell 26 links pzGenerateInclude only on the first call. site$25 to site$27 link the same target,
// but each keeps its own cell and links on its own.
Object linked = Linkage$.cells.get(25);
if (linked == null) {
try {
linked = Linkage$.keep(
25,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(),
"pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"),
null);
} catch (LinkageError error) {
// A failed link is stored as well, so the next call rethrows the same error without running the
// bootstrap again.
linked = Linkage$.keep(25, null, error);
}
}
// The cast to String and the argument types must match type$8() exactly. invokeExact compares the
// call's static types with the target type and throws WrongMethodTypeException on any difference.
return  (String)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3,p4,p5,p6);
}
catch (Throwable thrown) {
// Every failure is rethrown unchanged, including cached LinkageErrors and checked exceptions from
// the target.
throw Linkage$.pass(thrown);
}
}

private static String site$25(
String p0,
String p1,
String p2,
String p3,
boolean p4,
String p5,
ClipboardPage p6)
{
try {
// Cell 26 belongs only to this site, separate from the identical call in site$24.
Object linked = Linkage$.cells.get(26);
if (linked == null) {
try {
linked = Linkage$.keep(
26,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(),
"pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(26, null, error);
}
}
return  (String)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3,p4,p5,p6);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static String site$26(
String p0,
String p1,
String p2,
String p3,
boolean p4,
String p5,
ClipboardPage p6)
{
try {
Object linked = Linkage$.cells.get(27);
if (linked == null) {
try {
linked = Linkage$.keep(
27,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(),
"pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(27, null, error);
}
}
return  (String)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3,p4,p5,p6);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static String site$27(
String p0,
String p1,
String p2,
String p3,
boolean p4,
String p5,
ClipboardPage p6)
{
try {
Object linked = Linkage$.cells.get(28);
if (linked == null) {
try {
linked = Linkage$.keep(
28,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(),
"pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(28, null, error);
}
}
return  (String)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3,p4,p5,p6);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static String site$28(
String p0)
{
try {
// Cell 29 links pzNormalizeKey with type$1(). site$45 links the same target in cell 46.
Object linked = Linkage$.cells.get(29);
if (linked == null) {
try {
linked = Linkage$.keep(
29,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzNormalizeKey", type$1(),
"pega_uiengine_grid", "pzNormalizeKey--(String)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(29, null, error);
}
}
return  (String)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static ClipboardPage site$29(
ClipboardProperty p0)
{
try {
// The result is cast to ClipboardPage. type$4() must return exactly ClipboardPage for invokeExact
// to accept the call.
Object linked = Linkage$.cells.get(30);
if (linked == null) {
try {
linked = Linkage$.keep(
30,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzCheckAutoGenControl", type$4(),
"pega_uiengine_pzcontrol", "pzCheckAutoGenControl--(ClipboardProperty)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(30, null, error);
}
}
return  (ClipboardPage)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$30(
ClipboardPage p0,
StringBuffer p1,
ClipboardPage p2,
boolean p3,
ClipboardPage p4)
{
try {
// The call uses type$12(), which returns void. No cast is applied, so the target must also return
// void.
Object linked = Linkage$.cells.get(31);
if (linked == null) {
try {
linked = Linkage$.keep(
31,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateControl", type$12(),
"pega_uiengine_pzcontrol", "pzGenerateControl--(ClipboardPag958d4b4f290980cf271de20e4a2e7f6e"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(31, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3,p4);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static MethodType type$12()
{
return MethodType.methodType(
void.class, new Class[] {
ClipboardPage.class, StringBuffer.class, ClipboardPage.class, boolean.class, ClipboardPage.class
});
}

private static void site$31(
StringBuffer p0,
ClipboardPage p1,
StringBuffer p2)
{
try {
// This site uses type$13(), shared with the other GenerateHTMLPropertyParams sites, each of which
// has its own cell.
Object linked = Linkage$.cells.get(32);
if (linked == null) {
try {
linked = Linkage$.keep(
32,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateHTMLPropertyParams", type$13(),
"pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(32, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static MethodType type$13()
{
return MethodType.methodType(
void.class, new Class[] {
StringBuffer.class, ClipboardPage.class, StringBuffer.class
});
}

private static void site$32(
StringBuffer p0,
ClipboardPage p1,
StringBuffer p2)
{
try {
Object linked = Linkage$.cells.get(33);
if (linked == null) {
try {
linked = Linkage$.keep(
33,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateHTMLPropertyParams", type$13(),
"pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(33, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$33(
ClipboardPage p0,
ClipboardPage p1,
boolean p2,
ClipboardPage p3)
{
try {
Object linked = Linkage$.cells.get(34);
if (linked == null) {
try {
linked = Linkage$.keep(
34,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateControlAction", type$14(),
"pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(34, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static MethodType type$14()
{
return MethodType.methodType(
void.class, new Class[] {
ClipboardPage.class, ClipboardPage.class, boolean.class, ClipboardPage.class
});
}

private static void site$34(
StringBuffer p0,
ClipboardPage p1,
StringBuffer p2)
{
try {
Object linked = Linkage$.cells.get(35);
if (linked == null) {
try {
linked = Linkage$.keep(
35,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateHTMLPropertyParams", type$13(),
"pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(35, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$35(
StringBuffer p0,
ClipboardPage p1,
StringBuffer p2)
{
try {
Object linked = Linkage$.cells.get(36);
if (linked == null) {
try {
linked = Linkage$.keep(
36,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateHTMLPropertyParams", type$13(),
"pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(36, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$36(
StringBuffer p0,
ClipboardPage p1,
boolean p2)
{
try {
// GenerateClientEventParams is linked with type$15(). The boolean stays primitive, since
// invokeExact would reject a boxed Boolean.
Object linked = Linkage$.cells.get(37);
if (linked == null) {
try {
linked = Linkage$.keep(
37,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientEventParams", type$15(),
"pega_uiengine_harness", "GenerateClientEventParams--(StringBuffer,ClipboardPage,boolean)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(37, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static MethodType type$15()
{
return MethodType.methodType(
void.class, new Class[] {
StringBuffer.class, ClipboardPage.class, boolean.class
});
}

private static void site$37(
StringBuffer p0,
ClipboardPage p1,
boolean p2)
{
try {
Object linked = Linkage$.cells.get(38);
if (linked == null) {
try {
linked = Linkage$.keep(
38,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientEventParams", type$15(),
"pega_uiengine_harness", "GenerateClientEventParams--(StringBuffer,ClipboardPage,boolean)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(38, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$38(
ClipboardPage p0,
StringBuffer p1,
ClipboardPage p2,
boolean p3,
ClipboardPage p4)
{
try {
Object linked = Linkage$.cells.get(39);
if (linked == null) {
try {
linked = Linkage$.keep(
39,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateControl", type$12(),
"pega_uiengine_pzcontrol", "pzGenerateControl--(ClipboardPag958d4b4f290980cf271de20e4a2e7f6e"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(39, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3,p4);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$39(
ClipboardPage p0,
ClipboardPage p1,
boolean p2,
ClipboardPage p3)
{
try {
Object linked = Linkage$.cells.get(40);
if (linked == null) {
try {
linked = Linkage$.keep(
40,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateControlAction", type$14(),
"pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(40, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$40(
StringBuffer p0,
ClipboardPage p1,
StringBuffer p2)
{
try {
Object linked = Linkage$.cells.get(41);
if (linked == null) {
try {
linked = Linkage$.keep(
41,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateHTMLPropertyParams", type$13(),
"pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(41, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$41(
StringBuffer p0,
ClipboardPage p1,
StringBuffer p2)
{
try {
Object linked = Linkage$.cells.get(42);
if (linked == null) {
try {
linked = Linkage$.keep(
42,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateHTMLPropertyParams", type$13(),
"pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(42, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$42(
StringBuffer p0,
ClipboardPage p1,
boolean p2)
{
try {
Object linked = Linkage$.cells.get(43);
if (linked == null) {
try {
linked = Linkage$.keep(
43,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientEventParams", type$15(),
"pega_uiengine_harness", "GenerateClientEventParams--(StringBuffer,ClipboardPage,boolean)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(43, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$43(
StringBuffer p0,
ClipboardPage p1,
boolean p2)
{
try {
Object linked = Linkage$.cells.get(44);
if (linked == null) {
try {
linked = Linkage$.keep(
44,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientEventParams", type$15(),
"pega_uiengine_harness", "GenerateClientEventParams--(StringBuffer,ClipboardPage,boolean)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(44, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static boolean site$44(
String p0)
{
try {
// This site links IsNotJSP with type$2(). The result is cast to the primitive boolean to match the
// target's return type exactly.
Object linked = Linkage$.cells.get(45);
if (linked == null) {
try {
linked = Linkage$.keep(
45,
Linkage$.site(handle$0(), MethodHandles.lookup(), "IsNotJSP", type$2(),
"pega_procom_harness", "IsNotJSP--(String)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(45, null, error);
}
}
return  (boolean)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static String site$45(
String p0)
{
try {
Object linked = Linkage$.cells.get(46);
if (linked == null) {
try {
linked = Linkage$.keep(
46,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzNormalizeKey", type$1(),
"pega_uiengine_grid", "pzNormalizeKey--(String)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(46, null, error);
}
}
return  (String)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$46(
ClipboardProperty p0,
StringBuffer p1,
String p2)
{
try {
// pzIsFormattedControl returns void, per type$16(). The call's effects go through the passed
// StringBuffer and arguments, not through a return value.
Object linked = Linkage$.cells.get(47);
if (linked == null) {
try {
linked = Linkage$.keep(
47,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzIsFormattedControl", type$16(),
"pega_uiengine_harness", "pzIsFormattedControl--(ClipboardProperty,StringBuffer,String)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(47, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static MethodType type$16()
{
return MethodType.methodType(
void.class, new Class[] {
ClipboardProperty.class, StringBuffer.class, String.class
});
}

private static void site$47(
ClipboardProperty p0,
StringBuffer p1,
String p2)
{
try {
Object linked = Linkage$.cells.get(48);
if (linked == null) {
try {
linked = Linkage$.keep(
48,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzIsFormattedControl", type$16(),
"pega_uiengine_harness", "pzIsFormattedControl--(ClipboardProperty,StringBuffer,String)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(48, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

// Lazily linked call sites, one cell per site; a failed link is remembered and rethrown on each use.
private static final class Linkage$ {
/**
 * One cell per call site, indexed by the number passed to keep. Each site$N uses cell N+1, so the
 * highest cell used here is 48 and the array needs at least 49 slots. Adding a site means raising
 * this size.
 */
static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(49);
final Object value;
final LinkageError error;
Linkage$(Object value, LinkageError error) {
this.value = value;
this.error = error;
}
static Linkage$ keep(int cell, Object value, LinkageError error) {
// Only the first result stored in a cell is kept, whether it is a linked site or an error. A
// thread that loses the race drops its own result and reads back the winner's, so every caller of
// a cell sees the same outcome.
cells.compareAndSet(cell, null, new Linkage$(value, error));
// Return what the cell holds, not the object built on this call. Otherwise a losing thread could
// use a site nobody else uses.
return cells.get(cell);
}
Object get() {
// A link failure stays in its cell and is thrown again on every later use. The bootstrap is never
// retried for that site.
if (error != null) {
throw error;
}
return value;
}
static Object site(MethodHandle bootstrap, Object... arguments) {
try {
Object made = bootstrap.invokeWithArguments(arguments);

if (!(made instanceof CallSite)) {
throw new ClassCastException();
}

// arguments[2] is the MethodType handed in by each caller, such as type$8() or type$13(). The
// linked target must match it exactly, because each call uses invokeExact with those same static
// types and would fail on any mismatch.
if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException();
}
return made;
}
catch (Error error) {
throw error;
}
catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
}
static Object constant(MethodHandle bootstrap, Object... arguments) {
try {

// The bootstrap must take a Lookup first and have at least two parameters. Anything else is
// rejected before it is invoked.
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
throw new BootstrapMethodError();
// arguments[2] is taken as the expected Class here. Passing the bootstrap result through identity
// of that class makes a value of the wrong type fail at this point instead of later.
return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
}
catch (Error error) {
throw error;
}
catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
}
static LinkageError failure(ReflectiveOperationException thrown) {
// If the reflective failure already wraps a LinkageError, that error is returned as is, with no
// new wrapper.
if (thrown.getCause() instanceof LinkageError) {
return (LinkageError)thrown.getCause();
}
// IncompatibleClassChangeError is the fallback. The instanceof checks below replace it in order,
// so the last matching check decides the error type.
LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
if (thrown instanceof IllegalAccessException) {
error = new IllegalAccessError(thrown.getMessage());
}
if (thrown instanceof NoSuchMethodException) {
error = new NoSuchMethodError(thrown.getMessage());
}
if (thrown instanceof NoSuchFieldException) {
error = new NoSuchFieldError(thrown.getMessage());
}

// The cause is the underlying cause when one exists, else the reflective exception itself. The
// original failure therefore stays reachable from the error.
error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
return error;
}
/**
 * Rethrows any Throwable, checked or not, without wrapping or declaring it. The cast to T is
 * unchecked and is erased at runtime. The method never returns normally. Its RuntimeException
 * return type only lets callers write "throw pass(...)", so the compiler accepts that the method
 * ends there.
 */
static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
throw (T)thrown;
}
}

//----------End Java---------//


};
