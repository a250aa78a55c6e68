/*
 * Minifies in-memory JavaScript with the Closure Compiler at simple optimizations and reports the
 * outcome. Both public entry points call setOptionsAndRunCompiler, which configures ES5 input and
 * diagnostic levels, compiles, and packs code, errors and warnings into a CompilationResults.
 * runCompressorYUIapi handles one script and reports through a status code and a caller-supplied
 * array. runCompressor compiles a list of named scripts into one output with a delimiter comment
 * per source. Compiled code is present only when compilation succeeded.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.google.common.collect.ImmutableList;
import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.ClosureCodingConvention;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.DiagnosticGroups;
import com.google.javascript.jscomp.JSError;
import com.google.javascript.jscomp.Result;
import com.google.javascript.jscomp.SourceFile;
import com.lanritec.belvarex.priv.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

class Pega7ClosureCompilerWrapper{

  /** A LogHelper to write log messages. */
  private static final LogHelper oLog = new LogHelper (Pega7ClosureCompilerWrapper.class);


  /**
   * supports the api declared in YUICompressor.runCompressor using Pega7 static content
   * @return  the exit code of the call. 0 OK, 1 warning -1 error
   */
  public int runCompressorYUIapi(String initJS, String name, String[] reporter){
    // The caller's reporter array needs at least two slots: index 0 receives the formatted warning
    // or error text and index 1 the compiled code.
    oLog.debug("runCompiler("+name+")");

    int ret = -1;

    boolean prettyPrint = false;
    long startMillis = System.currentTimeMillis();
    // Runs with no externs and no input delimiter, so the output is plain minified code for the
    // single named script.
    CompilationResults cmpRes = setOptionsAndRunCompiler(ImmutableList.of(name),  ImmutableList.of(initJS), CompilationLevel.SIMPLE_OPTIMIZATIONS, prettyPrint, ImmutableList.<SourceFile>of(), null);
    long endMillis = System.currentTimeMillis();
    long duration = endMillis - startMillis;
    oLog.debug("compilation completed: duration="+duration);
    if (cmpRes.compiledCode != null){
      ret = 0;
      reporter[1] = cmpRes.compiledCode;
      oLog.debug("initial length="+initJS.length()+", result.length="+cmpRes.compiledCode.length());
    }
    // Warnings lower the status from 0 to 1 only when there are no errors.
    if (cmpRes.warnings != null && cmpRes.warnings.size()>0 &&
        (cmpRes.errors == null || cmpRes.errors.size() == 0)){
      oLog.debug(cmpRes.warnings.size()+" warnings have occured:");
      ret = 1;
      reporter[0] = formatErrWarnMsg(cmpRes.warnings);
    }
    // Errors are checked last so they override any earlier status and message with -1 and the
    // error list.
    if (cmpRes.errors != null  && cmpRes.errors.size()>0 ){
      oLog.debug(cmpRes.errors.size()+" errors have occured:");
      ret = -1;
      reporter[0] = formatErrWarnMsg(cmpRes.errors);
    }
    oLog.debug("runCompiler("+name+") ... done.  ret="+ret);
    return ret;
  }

  /**
   * Joins entries of the form "description at source line N : column" with ", "; a missing source
   * name, or a line or column of -1, is shown as unknown, and an empty list gives an empty string.
   */
  private String formatErrWarnMsg(List<JSError> issues){
    StringBuilder msg = new StringBuilder(100);

    for (int i = 0; i < issues.size(); i++ ){
      JSError jse = issues.get(i);
      String nm = (jse.sourceName != null && jse.sourceName.length()> 0)? jse.sourceName : "(unknown source)";
      String ln = jse.lineNumber != -1? String.valueOf(jse.lineNumber) : "(unknown line)";
      String chn = jse.getCharno() != -1? String.valueOf(jse.getCharno()) : "(unknown column)";
      String e = jse.description+" at "+nm+" line "+ln+" : "+chn;
      oLog.debug(e);
      if (i==0)
        msg.append(e);
      else
        msg.append(", ").append(e);
    }
    return msg.toString();
  }

  /**
   * Pega 7 specific method to suit the needs of static content.
   *
   * @return  the minified javascript code of all input javascripts. The javascripts will not be compressed
   * unless all javascript have no errors. Warnings do not matter
   */
  public String runCompressor(List<String> initJS, List<String> names) {
    oLog.debug("runCompressor() #js="+initJS.size());

    String minifiedJS = null;

    boolean prettyPrintAndLogErrors = false;
    long startMillis = System.currentTimeMillis();
    // The delimiter option makes the output mark where each input begins with a comment carrying
    // that input's name; on failure the method returns null and errors are only logged.
    CompilationResults cmpRes = setOptionsAndRunCompiler(names,  initJS, CompilationLevel.SIMPLE_OPTIMIZATIONS, prettyPrintAndLogErrors, ImmutableList.<SourceFile>of(), "//sourcefile:%name%");
    long endMillis = System.currentTimeMillis();
    long duration = endMillis - startMillis;
    if (cmpRes.compiledCode != null){
      minifiedJS = cmpRes.compiledCode;
      oLog.debug("initial length="+cmpRes.initLength+", result.length="+cmpRes.compiledCode.length()+", duration="+duration+" ms");
    }
    if (cmpRes.errors != null  && cmpRes.errors.size()>0 ){
      oLog.debug(cmpRes.errors.size()+" errors have occured:");
      oLog.debug(cmpRes.errors.toString());
    }
    oLog.debug("runCompressor() ... done");
    return minifiedJS;
  }


  /**
   * initLength stays 0 unless compilation succeeds.
   */
  private class CompilationResults{
    int initLength = 0;

    public String compiledCode;
    public List<JSError> errors;
    public List<JSError> warnings;
  }


  /**
   * Names and code are paired by index, so code must hold at least as many entries as names.
   */
  private CompilationResults setOptionsAndRunCompiler(List<String> names,  List<String> code, CompilationLevel level, boolean prettyPrintAndLogErrors, List<SourceFile> externs, String inputDelimeter) {
    if (oLog.isDebugEnabled() )
      oLog.debug("setOptionsAndRunCompiler()");

    CompilationResults cmpRes = new CompilationResults();

    // Turn off logging.
    com.google.javascript.jscomp.Compiler.setLoggingLevel(Level.OFF);

    // Create a compiler object & options.
    com.google.javascript.jscomp.Compiler compiler = new com.google.javascript.jscomp.Compiler();
    CompilerOptions options = new CompilerOptions();


    // apply the requested compilation level
    level.setOptionsForCompilationLevel(options);

    // The same flag drives pretty printing and the warning setup below, so turning it on changes
    // both layout and diagnostics.
    options.setPrettyPrint(prettyPrintAndLogErrors);

    if (inputDelimeter != null){
      options.setPrintInputDelimiter(true);
      options.setInputDelimiter(inputDelimeter);
    }

    CompilerOptions.LanguageMode flag = CompilerOptions.LanguageMode.ECMASCRIPT5;
    options.setLanguage(flag);


    // With pretty printing off, these groups are switched off so they produce no warnings, which
    // keeps runCompressorYUIapi from returning 1 for them.
    if (!prettyPrintAndLogErrors) {
      // silence diagnostics that are only noise for minification
      options.setWarningLevel(DiagnosticGroups.ES5_STRICT, CheckLevel.OFF);

      options.setWarningLevel(DiagnosticGroups.NON_STANDARD_JSDOC, CheckLevel.OFF);

      options.setWarningLevel(DiagnosticGroups.MISPLACED_TYPE_ANNOTATION, CheckLevel.OFF);

      options.setWarningLevel(DiagnosticGroups.CHECK_USELESS_CODE, CheckLevel.OFF);
    }
    else{
      // give devs a little more warnings and errors
      options.setWarningLevel(DiagnosticGroups.ES5_STRICT, CheckLevel.WARNING);
    }

    options.setCodingConvention( new ClosureCodingConvention() );

    int inputsLength = 0;

    List<SourceFile> inputs = new ArrayList<SourceFile>(names.size());
    for (int i = 0; i < names.size(); i++){
      String js = code.get(i);
      inputs.add(SourceFile.fromCode(names.get(i), js));
      // Sums source characters across all inputs; this is logged as the initial length on success.
      inputsLength += js.length();
    }

    // Compile
    Result result = compiler.compile(externs, inputs, options);
    if (oLog.isInfoEnabled())
      oLog.info("result.success="+result.success+", #errors="+result.errors.length+", #warnings="+result.warnings.length);

    // toSource is read only on success, so compiledCode stays null after a failed compile.
    if (result.success) {
      cmpRes.compiledCode = compiler.toSource();
      cmpRes.initLength = inputsLength;
    }

    // Copied even on failure, so the error and warning lists are never null.
    cmpRes.errors = ImmutableList.copyOf(result.errors);
    cmpRes.warnings = ImmutableList.copyOf(result.warnings);
    if (oLog.isDebugEnabled() )
      oLog.debug("setOptionsAndRunCompiler() ... done");

    return cmpRes;
  }

}
