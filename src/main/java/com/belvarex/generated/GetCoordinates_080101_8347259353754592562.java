/*
 * Writes, through the first-use assembler taken from the context page, Java source for a private
 * method GetCoordinates_circumN(String pageName) that rebuilds a flow page from the flow
 * definition. The method copies scalar layout values and, for definitions at generator version 4.2
 * or above, each connector, shape and modifier with its id, name, position and size. The only
 * output is text appended by fua.addCode, in call order. Name strings pass through five escape
 * helpers that each bind a library function lazily and cache the call site, or its linkage error,
 * in one LinkageCell slot (0, 2, 3, 4 or 5). Slot 1 holds the shared bootstrap handle.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GetCoordinates_080101_8347259353754592562 extends pega_processengine_flowfua
implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

  /**
   * Expects aArgs[0] to be the PublicAPI and aArgs[1] the assembler context page. It returns null
   * because the result is the code appended to the assembler, not a value.
   */
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    GetCoordinates08_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);

    return null;
  }

  /**
   * Reads its inputs from the context page's properties and emits one complete method, opening
   * brace through closing brace, on every path including draft mode.
   */
  public static final void GetCoordinates08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext)
  {
    FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
    JavaGeneratorExtended generator = (JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
    ClipboardPage thread = aAssemblerContext.getPage("pyAssemblerContext");

    // The circumstance count becomes part of the emitted method name, so each circumstance variant
    // gets its own method; a count of 3 emits GetCoordinates_circum3.
    int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();

    boolean isEditing = fua.isEditing();

    ClipboardPage flowDefinitionPage = fua.getDefinition();

    fua.addCode(new StringBuilder().append("\tprivate void GetCoordinates_circum").append(aCircumstanceCount).append("(String pageName)\n").toString());

    fua.addCode("\t{\n");

    fua.addCode("\t\t// Create a Rule-Obj-Flow page\n");

    // The emitted code creates the page under the caller-supplied pageName at run time; only the
    // class name is fixed here.
    fua.addCode("\t\tClipboardPage pgFlow = tools.createPage(\"Rule-Obj-Flow\", pageName);\n");

    // In draft mode the emitted method only attaches a message and returns, skipping every
    // property copy below.
    if (flowDefinitionPage.getProperty(".pyDraftModeON").toBoolean())
    {
      fua.addCode("\t\t// Flow is in draft mode\n");

      fua.addCode("\t\tpgFlow.addMessage(\"Flow_InDraftMode\");\n");
    }
    else
    {
      // Each value is read now and written into the emitted source as a quoted literal, so the
      // emitted method does not read the definition page when it runs.
      fua.addCode(new StringBuilder().append("\t\tpgFlow.putString(\"pyFlowType\", \"").append(flowDefinitionPage.getString(".pyFlowType")).append("\");\n").toString());

      fua.addCode(new StringBuilder().append("\t\tpgFlow.putString(\"pyClassName\", \"").append(flowDefinitionPage.getString(".pyClassName")).append("\");\n").toString());

      fua.addCode(new StringBuilder().append("\t\tpgFlow.putString(\"pyVisioScaleFactor\", \"").append(flowDefinitionPage.getString(".pyVisioScaleFactor")).append("\");\n").toString());

      // mFlowHandle is emitted as a bare identifier, not a literal, so it must resolve inside the
      // class being assembled.
      fua.addCode("\t\tpgFlow.putString(\"pzInsKey\", mFlowHandle);\n");

      // The escaped result is appended without surrounding quotes, so the helper's output must
      // already be a complete Java string literal for the emitted line to compile.
      String strJpegName = escapeVisioJpegName(flowDefinitionPage.getString(".pyVisioJpegName"));
      fua.addCode(new StringBuilder().append("\t\tpgFlow.putString(\"pyVisioJpegName\", ").append(strJpegName).append(");\n").toString());

      String strVisioRFB = escapeVisioRfb(flowDefinitionPage.getString(".pyVisioRFB"));
      fua.addCode(new StringBuilder().append("\t\tpgFlow.putString(\"pyVisioRFB\", ").append(strVisioRFB).append(");\n").toString());

      fua.addCode(new StringBuilder().append("\t\tpgFlow.putString(\"pyCropBoundRight\", \"").append(flowDefinitionPage.getString(".pyCropBoundRight")).append("\");\n").toString());

      fua.addCode(new StringBuilder().append("\t\tpgFlow.putString(\"pyCropBoundBottom\", \"").append(flowDefinitionPage.getString(".pyCropBoundBottom")).append("\");\n").toString());

      fua.addCode(new StringBuilder().append("\t\tpgFlow.putString(\"pyCropBoundTop\", \"").append(flowDefinitionPage.getString(".pyCropBoundTop")).append("\");\n").toString());

      fua.addCode(new StringBuilder().append("\t\tpgFlow.putString(\"pyCropBoundLeft\", \"").append(flowDefinitionPage.getString(".pyCropBoundLeft")).append("\");\n").toString());

      fua.addCode(new StringBuilder().append("\t\tpgFlow.putString(\"pyJpegScaleX\", \"").append(flowDefinitionPage.getString(".pyJpegScaleX")).append("\");\n").toString());

      fua.addCode(new StringBuilder().append("\t\tpgFlow.putString(\"pyJpegScaleY\", \"").append(flowDefinitionPage.getString(".pyJpegScaleY")).append("\");\n").toString());

      fua.addCode("\t\t\n");

      // Definitions below version 4.2 get no connector, shape or modifier code at all; for
      // example, 4.1 emits only the scalar copies above.
      if (flowDefinitionPage.getProperty(".pyJavaGenerateVersion").toDouble() >= 4.2D)
      {
        // The local is declared once, before the loop, and each entry's code reassigns it;
        // emitting the declaration per entry would redeclare the same local in the emitted method.
        fua.addCode("\t\tClipboardPage pgConnector;\n");

        // The target list is fetched once in emitted code and reused by every add below.
        fua.addCode("\t\tClipboardProperty cpConnectors = pgFlow.getProperty(\".pyModelProcess.pyConnectors\");\n");

        ClipboardProperty pyConnectorInfo = flowDefinitionPage.getProperty(".pyModelProcess.pyConnectors");

        // Walks the definition's connector entries at generation time, emitting one block of
        // statements per kept entry, in iteration order.
        Iterator connIt = pyConnectorInfo.iterator();
        while (connIt.hasNext())
        {
          ClipboardProperty conn = (ClipboardProperty)connIt.next();
          ClipboardPage connPage = conn.getPageValue();

          // Entries named "empty" or with an empty pyMOId produce no emitted code, so they never
          // reach the target list.
          if ((conn.getName().equals("empty")) || (connPage.getString(".pyMOId").equals("")))
          {
            continue;
          }
          // The new page takes the source entry's class name and an empty page name.
          fua.addCode(new StringBuilder().append("\t\tpgConnector = tools.createPage(\"").append(connPage.getClassName()).append("\", \"\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgConnector.putString(\"pyMOId\", \"").append(connPage.getString(".pyMOId")).append("\");\n").toString());

          String strMOName = escapeConnectorMoName(connPage.getString(".pyMOName"));
          fua.addCode(new StringBuilder().append("\t\tpgConnector.putString(\"pyMOName\", ").append(strMOName).append(");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgConnector.putString(\"pyCoordX\", \"").append(connPage.getString(".pyCoordX")).append("\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgConnector.putString(\"pyCoordY\", \"").append(connPage.getString(".pyCoordY")).append("\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgConnector.putString(\"pyWidth\", \"").append(connPage.getString(".pyWidth")).append("\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgConnector.putString(\"pyHeight\", \"").append(connPage.getString(".pyHeight")).append("\");\n").toString());

          // The emitted add keys each connector by its pyMOId within cpConnectors.
          fua.addCode(new StringBuilder().append("\t\tcpConnectors.add(\"").append(connPage.getString(".pyMOId")).append("\", pgConnector);\n").toString());

          // A blank emitted line separates one entry's block from the next.
          fua.addCode("\t\t\n");
        }

        // Same pattern as connectors: declare once, fetch the list once, then emit one block per
        // kept shape.
        fua.addCode("\t\tClipboardPage pgShape;\n");

        fua.addCode("\t\tClipboardProperty cpShapes = pgFlow.getProperty(\".pyModelProcess.pyShapes\");\n");

        ClipboardProperty pyShapeInfo = flowDefinitionPage.getProperty(".pyModelProcess.pyShapes");

        Iterator taskIt = pyShapeInfo.iterator();
        while (taskIt.hasNext())
        {
          ClipboardProperty task = (ClipboardProperty)taskIt.next();
          ClipboardPage taskPage = task.getPageValue();

          // Skips shapes named "empty" or without a pyMOId, using the same rule as connectors.
          if ((task.getName().equals("empty")) || (taskPage.getString(".pyMOId").equals("")))
          {
            continue;
          }
          fua.addCode(new StringBuilder().append("\t\tpgShape = tools.createPage(\"").append(taskPage.getClassName()).append("\", \"\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgShape.putString(\"pyMOId\", \"").append(taskPage.getString(".pyMOId")).append("\");\n").toString());

          // Shape names use their own cached escape binding (slot 4) but are appended the same
          // unquoted way.
          String strMOName = escapeShapeMoName(taskPage.getString(".pyMOName"));
          fua.addCode(new StringBuilder().append("\t\tpgShape.putString(\"pyMOName\", ").append(strMOName).append(");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgShape.putString(\"pyCoordX\", \"").append(taskPage.getString(".pyCoordX")).append("\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgShape.putString(\"pyCoordY\", \"").append(taskPage.getString(".pyCoordY")).append("\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgShape.putString(\"pyWidth\", \"").append(taskPage.getString(".pyWidth")).append("\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgShape.putString(\"pyHeight\", \"").append(taskPage.getString(".pyHeight")).append("\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tcpShapes.add(\"").append(taskPage.getString(".pyMOId")).append("\", pgShape);\n").toString());

          fua.addCode("\t\t\n");
        }

        // Modifiers follow the connector and shape pattern, using cache slot 5 for name escaping.
        fua.addCode("\t\tClipboardPage pgModifier;\n");

        fua.addCode("\t\tClipboardProperty cpModifiers = pgFlow.getProperty(\".pyModelProcess.pyModifiers\");\n");

        ClipboardProperty pyModifierInfo = flowDefinitionPage.getProperty(".pyModelProcess.pyModifiers");

        Iterator modIt = pyModifierInfo.iterator();
        while (modIt.hasNext())
        {
          ClipboardProperty mod = (ClipboardProperty)modIt.next();
          ClipboardPage modPage = mod.getPageValue();

          // Skips modifiers named "empty" or without a pyMOId.
          if ((mod.getName().equals("empty")) || (modPage.getString(".pyMOId").equals("")))
          {
            continue;
          }
          fua.addCode(new StringBuilder().append("\t\tpgModifier = tools.createPage(\"").append(modPage.getClassName()).append("\", \"\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgModifier.putString(\"pyMOId\", \"").append(modPage.getString(".pyMOId")).append("\");\n").toString());

          String strMOName = escapeModifierMoName(modPage.getString(".pyMOName"));
          fua.addCode(new StringBuilder().append("\t\tpgModifier.putString(\"pyMOName\", ").append(strMOName).append(");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgModifier.putString(\"pyCoordX\", \"").append(modPage.getString(".pyCoordX")).append("\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgModifier.putString(\"pyCoordY\", \"").append(modPage.getString(".pyCoordY")).append("\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgModifier.putString(\"pyWidth\", \"").append(modPage.getString(".pyWidth")).append("\");\n").toString());

          fua.addCode(new StringBuilder().append("\t\tpgModifier.putString(\"pyHeight\", \"").append(modPage.getString(".pyHeight")).append("\");\n").toString());

          // Modifiers are added to cpModifiers, their own list, keyed by pyMOId.
          fua.addCode(new StringBuilder().append("\t\tcpModifiers.add(\"").append(modPage.getString(".pyMOId")).append("\", pgModifier);\n").toString());

          fua.addCode("\t\t\n");
        }

      }

    }

    // Emitted on every path, so the draft-mode branch and the older-version case still close a
    // well-formed method.
    fua.addCode("\t\treturn;\n");

    fua.addCode("\t}\n");

    // A trailing blank line separates this emitted method from whatever is appended next.
    fua.addCode("\n");
  }

  /**
   * Index 2 holds the version string and index 4 the ruleset name; getRuleSetForUnqualifiedVersion
   * depends on these positions.
   */
  private static final String[] pzMetadataString = { "GetCoordinates", "RULE-UTILITY-FUNCTION FLOWFUA GETCOORDINATES #20180713T133137.728 GMT", "08-01-01", "20180713T133137.728 GMT", "Pega-ProcessEngine", "Final" };

  /**
   * Returns the static array itself rather than a copy.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array in the order ruleset name, then version.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  /**
   * Escapes the JPEG name through a call site linked on first use and cached in slot 0. Later
   * calls skip linking and reuse the cached cell.
   */
  private static String escapeVisioJpegName(String text)
  {
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null)
    {
      try
      {
        // Runs the bootstrap with a lookup, function name, expected (String)String type and two
        // extra arguments. keep stores the cell with compare-and-set, so if two threads race, both
        // continue with whichever cell was stored first.
        linked = LinkageCell.keep(0, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
      }
      catch (LinkageError error)
      {
        // A failed link is cached too, so every later call rethrows the same error instead of
        // retrying.
        linked = LinkageCell.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact needs the target's type to be exactly (String)String; site has already checked
      // this before the cell was stored.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    }
    catch (Throwable thrown)
    {
      // Rethrows whatever the target threw, checked or not, unchanged and unwrapped.
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Slot 1 caches the handle of the static linkFunction bootstrap shared by all five escape
   * helpers. A lookup failure is cached as a LinkageError and thrown by every later get.
   */
  private static MethodHandle linkFunctionHandle()
  {
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null)
    {
      try
      {
        linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // Reflective lookup exceptions are turned into the matching LinkageError before being
        // cached.
        linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
      }
      catch (LinkageError error)
      {
        linked = LinkageCell.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The bootstrap type is (Lookup, String, MethodType, Object[]) returning CallSite.
   * invokeWithArguments in site gathers the trailing arguments into that Object[].
   */
  private static MethodType linkFunctionType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class); }

  // Caches each lazily bootstrapped call site, or the linkage error it failed with, by cell index.
  private static final class LinkageCell
  {
    /**
     * Six slots, indexed 0 to 5. Slot 1 holds a MethodHandle and the others hold CallSites; a null
     * slot means not yet linked.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(6);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    /**
     * Returns whatever cell occupies the slot after the compare-and-set, which may be another
     * thread's cell rather than the one just built.
     */
    static LinkageCell keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return (LinkageCell)cells.get(cell);
    }

    /**
     * Throws the cached linkage error, if any, so a failed link fails the same way on every call.
     */
    Object get()
    {
      if (error != null) throw error;
      return value;
    }

    /**
     * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose target
     * type differs, is rejected; non-Error throwables are wrapped in BootstrapMethodError and
     * Errors pass through as they are.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if ((made instanceof CallSite)) {
          if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
          return made;
        }
        throw new ClassCastException();
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Returns the exception's cause directly if it is already a LinkageError. Otherwise it maps by
     * exception kind; for example, NoSuchMethodException becomes NoSuchMethodError, and unmatched
     * kinds become IncompatibleClassChangeError, with the cause set to the original cause or the
     * exception itself.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if ((thrown.getCause() instanceof LinkageError)) return (LinkageError)thrown.getCause();
      Object error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) error = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException)) error = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException)) error = new NoSuchFieldError(thrown.getMessage());
      ((LinkageError)error).initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
      return (LinkageError)error;
    }

    /**
     * The cast to T is erased, so any throwable, checked ones included, is thrown without being
     * declared. The RuntimeException return type only lets callers write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
  }

  private static MethodType stringToStringType() { return MethodType.methodType(String.class, new Class[] { String.class }); }

  /**
   * Same lazy-link pattern as escapeVisioJpegName, using slot 2; the same library function is
   * bound separately per slot.
   */
  private static String escapeVisioRfb(String text)
  {
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null)
    {
      try
      {
        linked = LinkageCell.keep(2, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
      }
      catch (LinkageError error)
      {
        linked = LinkageCell.keep(2, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    }
    catch (Throwable thrown)
    {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same lazy-link pattern, using slot 3 for connector names.
   */
  private static String escapeConnectorMoName(String text)
  {
    LinkageCell linked = LinkageCell.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = LinkageCell.keep(3, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
      }
      catch (LinkageError error)
      {
        linked = LinkageCell.keep(3, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    }
    catch (Throwable thrown)
    {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same lazy-link pattern, using slot 4 for shape names.
   */
  private static String escapeShapeMoName(String text)
  {
    LinkageCell linked = LinkageCell.cells.get(4);
    if (linked == null)
    {
      try
      {
        linked = LinkageCell.keep(4, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
      }
      catch (LinkageError error)
      {
        linked = LinkageCell.keep(4, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    }
    catch (Throwable thrown)
    {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same lazy-link pattern, using slot 5 for modifier names.
   */
  private static String escapeModifierMoName(String text)
  {
    LinkageCell linked = LinkageCell.cells.get(5);
    if (linked == null)
    {
      try
      {
        linked = LinkageCell.keep(5, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
      }
      catch (LinkageError error)
      {
        linked = LinkageCell.keep(5, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    }
    catch (Throwable thrown)
    {
      throw LinkageCell.pass(thrown);
    }
  }
}
