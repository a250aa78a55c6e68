package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.net.URL;

/**
 * The context information needed to compile or parse a
 * <code>.jsp</code>, separated as much as possible out of the compilation code.
 * 
 */
final class JSPCompilationContext {

  private static final String VERSION = ModuleVersion
      .register("$Id: JSPCompilationContext.java 91647 2014-06-02 13:07:03Z DevUserB $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";

  /**
   * The StreamBuilder that is being compiled.
   */
  private final StreamBuilderAssembler mAssembler;
  private JSPCompiler mJSPCompiler;
  private final JSPCompilerShell mCompilerShell;

  private ClassLoader mClassLoader = null;

  /**
   * Returns true if <code>c</code> is a path separator character.
   */
  private static final boolean isPathSeparator(char c) {
    return (c == '/' || c == '\\');
  }

  /**
   * Returns a modified copy of <code>aURI</code> in which repeated path
   * separators and relative path elements have been removed and/or resolved.
   * If the given <code>aURI</code> is <code>null</code>, <code>null</code>
   * is returned.
   */
  private static final String canonicalURI(String aURI) {
    if (aURI == null) {
      return null;
    }

    StringBuilder result = new StringBuilder();
    int len = aURI.length();

    int pos = 0;
    while (pos < len) {
      char c = aURI.charAt(pos);
      if (isPathSeparator(c)) {
        /*
         * multiple path separators. 'foo///bar' == 'foo/bar'
         */
        while (pos + 1 < len && isPathSeparator(aURI.charAt(pos + 1))) {
          pos++;
        }

        if (pos + 1 < len && aURI.charAt(pos + 1) == '.') {
          /*
           * a single dot at the end of the path - we are done.
           */
          if (pos + 2 >= len) {
            break;
          }

          switch (aURI.charAt(pos + 2)) {
            /*
             * self directory in path foo/./bar == foo/bar
             */
            case '/':
            case '\\':
              pos += 2;
              continue;

            /*
             * two dots in a path: go back one hierarchy. foo/bar/../baz ==
             * foo/baz
             */
            case '.':
              // only if it is two dots _and_ there is a path
              // separator following.
              if (pos + 3 < len && isPathSeparator(aURI.charAt(pos + 3))) {

                pos += 3;
                int separatorPos;
                for (separatorPos = result.length() - 1; separatorPos >= 0
                    && !isPathSeparator(result.charAt(separatorPos)); separatorPos--) {
                  ;
                }

                if (separatorPos >= 0) {
                  result.setLength(separatorPos);
                }

                continue;
              }
          }
        }
      }
      result.append(c);
      pos++;
    }
    return result.toString();
  }

  /**
   * Creates a new JSPCompilationContext object.
   * 
   * @param aCompilerShell the compilerShell to use
   */
  JSPCompilationContext(JSPCompilerShell aCompilerShell) {
    mCompilerShell = aCompilerShell;
    // The assembler is taken from the shell once, at construction.
    mAssembler = aCompilerShell.getAssembler();
  }

  /**
   * Prefixes the given URI with "/" unless it already starts with "/" or the
   * file separator.
   * 
   * @return the URI as an absolute path
   */
  String resolveRelativeUri(String aURI) {

    String result = aURI;
    // aURI must not be null. File.separator differs by platform, so a leading backslash is kept as
    // is on Windows but gets "/" in front elsewhere. For example, "a/b.jsp" becomes "/a/b.jsp".
    if (!result.startsWith("/") && !result.startsWith(File.separator)) {
      result = "/" + result;
    }
    return result;
  }

  /**
   * Gets the StreamBuilder that is being compiled.
   * 
   * @return the StreamBuilder assembler being compiled
   */
  StreamBuilderAssembler getAssembler() {
    return mAssembler;
  }

  /**
   * Creates a JSP compiler on first use and returns it; later calls return the
   * same compiler.
   * 
   * @return the compiler
   */
  JSPCompiler createCompiler() {
    // Later calls return the same compiler, so its page nodes and page info carry over between
    // calls on this context.
    if (mJSPCompiler != null) {
      return mJSPCompiler;
    }
    mJSPCompiler = new JSPCompiler(this);
    return mJSPCompiler;
  }

  /**
   * Returns the tag-library descriptor location for the given taglib URI.
   * 
   * @param aUri The taglib URI
   * @return Array of strings where the first element denotes the location and
   *         the second one whether it's considered an 'original' location
   *         (true), or a mapped location (false)
   */
  String[] getTLDLocation(String aUri) {
    // Returns the cache's array as is. Element 0 is the location and element 1 marks an original
    // location.
    String[] location = mCompilerShell.getTLDLocationsCache().getLocation(aUri);
    return location;
  }

  URL getTLDLocationURL(String aUri) {
    URL location = mCompilerShell.getTLDLocationsCache().getLocationURL(aUri);
    return location;
  }

  ClassLoader getClassLoader() {
    // The loader is chosen once and cached. The context loader of the first calling thread wins,
    // and this class's loader is used when that thread has none.
    if (mClassLoader == null) {
      mClassLoader = Thread.currentThread().getContextClassLoader();
      if (mClassLoader == null) {
        mClassLoader = getClass().getClassLoader();
      }
    }
    return mClassLoader;
  }
}
