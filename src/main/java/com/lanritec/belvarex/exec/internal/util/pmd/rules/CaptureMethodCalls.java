/*
 * Finds calls to configured method names in the Java sources walked by PMD and hands the arguments
 * of each call to a Handler chosen by the method name and the argument types. visit compares the
 * last dotted segment of a called name with gMethodNames and finds the enclosing top-level class
 * for the report location. It can then filter by the resolved type of the call target through
 * ignore. analyze builds the handler key, runs the handler and appends a located message to a list
 * kept in the rule context under that key. Handlers must be registered under generateKey with a
 * name built the same way, and AbstractHandler gives them a shared property-name filter.
 */
package com.lanritec.belvarex.exec.internal.util.pmd.rules;

import net.sourceforge.pmd.AbstractJavaRule;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.ast.ASTClassOrInterfaceDeclaration;
import net.sourceforge.pmd.ast.ASTName;
import net.sourceforge.pmd.ast.ASTPrimaryExpression;
import net.sourceforge.pmd.ast.ASTPrimaryPrefix;
import net.sourceforge.pmd.ast.ASTPrimarySuffix;
import net.sourceforge.pmd.ast.SimpleJavaNode;
import net.sourceforge.pmd.symboltable.ClassScope;
import net.sourceforge.pmd.symboltable.SourceFileScope;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for handling analysis/processing of various method calls by the internal rules
 */
public class CaptureMethodCalls extends AbstractJavaRule
{
  public static final String VERSION   = ModuleVersion.register ("$Id: CaptureMethodCalls.java 0 2019-10-10 14:59:04Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2011  Pegasystems Inc.";
  private static final LogHelper oLog = new LogHelper (CaptureMethodCalls.class);

  /**
   * Compared exactly and case-sensitively with the last segment of a called name.
   */
  private Set<String> gMethodNames;
  /**
   * Keyed by generateKey(method, argument simple type names followed by "Handler"); see analyze.
   */
  private Map<String, Handler> gHandlers;

  /**
   * Example: generateKey("put", "StringStringHandler") gives "put$StringStringHandler", the same
   * form analyze looks up.
   */
  public static String generateKey (final String methodName, final String handlerName)
  {
    return methodName + "$" + handlerName;
  }

  /**
   * The default "ALL" disables type filtering in ignore.
   */
  private String[] gPrefixTypesToProcess = new String[] {"ALL"};
  /**
   * Only the four-argument constructor changes this, and only from the first entry of the type
   * list.
   */
  private boolean gProcessAllTypes = true;

  // This flag is to enable the rule to identify method match on either the exact class-name
  // or the partial prefix class-name. If this flag set to true, we'll do the exact match for
  // class-name and report the method references or else we'll do the partial match to report it.
  private boolean reportOnExactPrefixTypeMatchOnly = false;

  /**
   * With this constructor every call target type is processed.
   */
  public CaptureMethodCalls (final Set<String> methods, final Map<String, Handler> handlers)
  {
    this.gMethodNames = methods;
    this.gHandlers = handlers;
  }

  /**
   * A null type list keeps the "ALL" default; otherwise only the first entry decides whether all
   * types are processed, so "ALL" has effect only in first position.
   */
  public CaptureMethodCalls (final Set<String> methods, final Map<String, Handler> implicitHandlers,
                             final String[] prefixTypesToProcess, final boolean aReportOnExactPrefixTypeMatchOnly)
  {
    this.gMethodNames = methods;
    this.gHandlers = implicitHandlers;
    if ( prefixTypesToProcess != null )
    {
      this.gPrefixTypesToProcess = prefixTypesToProcess;
      this.gProcessAllTypes = gPrefixTypesToProcess[0].equalsIgnoreCase ("ALL");
    }
    this.reportOnExactPrefixTypeMatchOnly = aReportOnExactPrefixTypeMatchOnly;
  }

  /**
   * Returns if we should ignore further processing for the prefix and the corresponding method call
   * If we need to process all prefix types, return false.
   */
  private boolean ignore (final ASTPrimaryPrefix prefix, final String msg)
  {
    if ( gProcessAllTypes )
    {
      return false;
    }

    // Matching uses the lowercased simple class name; with partial matching an entry "map" accepts
    // "HashMap", because "hashmap" contains "map".
    String prefixType = extractType (prefix.getType ());
    if ( prefixType != null )
    {
      prefixType = prefixType.toLowerCase ();
      for ( String type : this.gPrefixTypesToProcess )
      {
        if ( reportOnExactPrefixTypeMatchOnly )
        {
          if ( prefixType.equalsIgnoreCase (type.toLowerCase ()) )
            return false;
        }
        else
        {
          if ( prefixType.contains (type.toLowerCase ()) )
            return false;
        }
      }
      // The type was resolved but matched no configured entry, so the call is skipped.
      return true;
    }
    else
    {
      // An unresolved type is never a reason to skip, so the call is still analyzed.
      System.out.println ("Can't extract the type, but we'll try to process just in case: " + msg);
      return false;
    }
  }


  @Override
  public Object visit ( ASTPrimaryExpression node, Object data )
  {
    if ( node == null )
    {
      return super.visit ((SimpleJavaNode)node, data);
    }

    try
    {
      ASTPrimaryPrefix prefix = null;
      // Only the first PrimaryPrefix and the first PrimarySuffix are used, so a call counts only
      // when a single dotted name is directly followed by its argument list.
      List list = node.findChildNodesWithXPath ("PrimaryPrefix");
      if ( list != null && list.size () > 0 )
      {
        prefix = (ASTPrimaryPrefix)list.get (0);
      }
      ASTPrimarySuffix suffix = null;
      list = node.findChildNodesWithXPath ("PrimarySuffix");
      if ( list != null && list.size () > 0 )
      {
        suffix = (ASTPrimarySuffix)list.get (0);
      }
      if ( prefix != null && suffix != null )
      {
        if ( prefix.jjtGetNumChildren () > 0 && prefix.jjtGetChild (0) instanceof ASTName )
        {
          ASTName astName = (ASTName)prefix.jjtGetChild (0);
          if ( suffix.isArguments () )
          {
            // Only arguments that are plain primary expressions yield a prefix; an argument like
            // "a + b" adds nothing, so the key built later lists fewer types than there are
            // arguments.
            List<ASTPrimaryPrefix> exprs = suffix.findChildNodesWithXPath ("Arguments/ArgumentList/Expression/PrimaryExpression/PrimaryPrefix");
            // Example: "map.put" splits into "map" and "put", and "put" is compared with the
            // configured names.
            String[] tokens = astName.getImage ().split ("\\.");
            if ( tokens != null && tokens.length > 0 )
            {
              for ( String method : gMethodNames )
              {
                if ( method.equals (tokens[tokens.length - 1]) )
                {
                  List<ASTClassOrInterfaceDeclaration> context = prefix.getParentsOfType (ASTClassOrInterfaceDeclaration.class);
                  String className = null;
                  String packageName = null;
                  // Only the class declared directly at file scope is kept, so calls inside nested
                  // classes are reported under the top-level class; if none is found, the location
                  // reads "null.null.java".
                  for ( ASTClassOrInterfaceDeclaration iter : context )
                  {
                    ClassScope cs = (ClassScope)iter.getScope ();
                    if ( cs.getParent () instanceof SourceFileScope )
                    {
                      className = iter.getImage ();
                      packageName = ((SourceFileScope)cs.getParent ()).getPackageName ();
                    }
                  }
                  // Skipped calls still return through super.visit, so nested expressions are
                  // still visited.
                  if ( ignore (prefix, packageName + "." + className + ".java:Line# " + prefix.getBeginLine ()) )
                    return super.visit ((SimpleJavaNode)node, data);
                  else
                    analyze (method, exprs, packageName + "." + className + ".java", prefix.getBeginLine(), data);
                  // Only the first configured name equal to the segment is analyzed.
                  break;
                }
              }
            }
          }
        }
      }
    }
    catch ( Exception e )
    {
      // Any failure while matching or handling is logged, and traversal continues with the
      // children below.
      oLog.error (e);
    }
    return super.visit ((SimpleJavaNode)node, data);

  } // visit

  /**
   * Builds the handler key from the method name and the argument types, runs the registered
   * handler and stores its outcome in the context under that key.
   */
  private void analyze ( final String method, final List<ASTPrimaryPrefix> args, final String className, int lineNumber, final Object data )
  {
    StringBuilder sb = new StringBuilder ();
    for ( ASTPrimaryPrefix arg : args )
    {
      // Example: arguments resolved to String and Integer build "StringIntegerHandler"; an
      // unresolved argument appends the text "null" to the key.
      sb.append (extractType (arg.getType ()));
    }
    sb.append ("Handler");
    String key = generateKey (method, sb.toString ());
    Handler h = gHandlers.get (key);
    if ( h == null )
    {
      System.out.println ("No handler registered for " + key);
    }
    else
    {
      // A null outcome means the handler found nothing to report.
      String outcome = h.analyze (method, args, data);
      if ( outcome != null )
      {
        // The list is stored in the RuleContext under the handler key, so messages from every file
        // checked with the same context accumulate in one list per key.
        List<String> saved = (List<String>)((RuleContext)data).getAttribute (key.toString ());
        if ( saved == null )
        {
          saved = new ArrayList<String> ();
          ((RuleContext)data).setAttribute (key.toString (), saved);
        }

        saved.add (outcome + " is referenced at line " + lineNumber + " in " + className);
      }
    }
  }

  /**
   * Returns the simple name of the given class, or null if there is no class.
   */
  private String extractType ( final Class c )
  {
    if ( c == null )
    {
      return null;
    }
    String type = c.getName ();
    // "java.lang.String" becomes "String"; a name without a dot gives lastIndexOf -1 and is
    // returned whole, and a nested class keeps its '$' part, as in "Map$Entry".
    return type == null || type.length () == 0 ? type : type.substring (type.lastIndexOf ('.') + 1);
  }


  /////////////////////////////////////////////////////////////////////////////
  //
  //      INNER CLASSES
  //
  //////////////////////////////////////////////////////////////////////////////

  public static interface Handler
  {
    public static final String PROPERTY_NAMES = "PROPERTY_NAMES";

    /**
     * Returns text naming what the call references, or null when there is nothing to report.
     */
    public String analyze ( String method, List<ASTPrimaryPrefix> args, Object data );
  }

  public static abstract class AbstractHandler
  {
    /**
     * Subclasses set this to choose which of the two filters propertyNameMatches applies.
     */
    protected boolean reportUndefinedPropertiesOnly = false;

    protected boolean propertyNameMatches (String propertyName)
    {
      // The name is unquoted, trimmed and lowercased first; in the default mode a dot after the
      // first character or any '(' rejects it, so ".Name" passes and "Page.Name" or "f(x)" do not.
      String propertyNameLC = StringUtils.unquote (propertyName).trim ().toLowerCase ();
      if (reportUndefinedPropertiesOnly)
      {
        // In this mode names starting with pz, py or px, with or without a leading '.', are
        // rejected, e.g. "\".pyLabel\"" becomes ".pylabel" and returns false.
        return (!propertyNameLC.startsWith ("pz") && !propertyNameLC.startsWith (".pz") &&
                !propertyNameLC.startsWith ("py") && !propertyNameLC.startsWith (".py") &&
                !propertyNameLC.startsWith ("px") && !propertyNameLC.startsWith (".px")) ;
      }
      else
        // We are not just looking at possible property names used as map keys or passed as param
        if ((propertyNameLC.lastIndexOf ('.') > 0) || (propertyNameLC.indexOf ('(') != -1))
          return false;
        else
          return true;
    }
  }

} // CaptureMethodCalls
