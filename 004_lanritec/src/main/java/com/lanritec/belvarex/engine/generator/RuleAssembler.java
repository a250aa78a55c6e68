package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

/**
 * Assembles the Java code for a rule by running the doFUA activity
 * and compiles the result.
 */
public class RuleAssembler extends FUAInstance
  implements JavaGenerator, JavaGeneratorExtended {

   // Class meta information
   public static final String COPYRIGHT = 
      "Copyright (c) 2003  Example Corp.";
   public static final String VERSION = ModuleVersion.register(
      "$Id: RuleAssembler.java,v 1.18 2007/03/20 22:26:13 jdoe Exp $");

   private static final LogHelper oLog = new LogHelper(RuleAssembler.class);

   // The calling activity, remembered in finishCtor.
   private Executable mContext;

   // mPagesAndClassesName is used by class extensions to find out which
   // pages/page lists are available in the top level Java class.
   private String mPagesAndClassesName;
   // mLocalParametersName is used by class extensions to find out which
   // local parameter page is available in the Java class level.
   private String mLocalParametersName;
   // mParametersName is used by class extensions to find out which
   // parameter page is available in the Java class level.
   private String mParametersName;

   // The default mDefinedPrimaryPageClass is "@baseclass".
   private String mDefinedPrimaryPageClass;

   /** Construct a new assembler instance, unowned. 
    *@param caller The first-use-assembler building this instance.
    */
   public RuleAssembler( FirstUseAssembler caller ) {
      // The caller is cast to FUAInstance, so any FirstUseAssembler passed here must also be an
      // FUAInstance or construction fails with a ClassCastException.
      super( (FUAInstance) caller );
      mPagesAndClassesName = null;
      mLocalParametersName = null;
      mParametersName = null;
      // The three page names stay null until the matching setter runs; callers of the getters must
      // allow for null.
      mDefinedPrimaryPageClass = "@baseclass";
   }

   /**
    * Return the names of all interfaces implemented by the generated class.
    */
   public String getInterfaceName() {
      // This text is placed into the generated class declaration, so it must stay a
      // comma-separated list of interface names that the generated code can resolve.
      return "Activity, FUASupport";
   }

   /**
    * Return the name of the page in which pages and page lists are available
    * to the generated activity.
    */
   public String getPagesAndClassesName() {
      return mPagesAndClassesName;
   }

   /**
    * Return the name of the page in which local parameters are available
    * to the generated activity.
    */
   public String getLocalParametersName() {
      return mLocalParametersName;
   }

   /**
    * Return the name of the page in which parameters are available
    * to the generated activity.
    */
   public String getParametersName() {
      return mParametersName;
   }

   /**
    * Return the body of a constructor to be appended to default ctor.
    * By default returns null.
    */
   public String getConstructorBody() {
     return null;
   }
   
   /**
    * The per-method generation callbacks are not used by this assembler; the whole body comes from
    * the doFUA activity in getCode, so each of these throws if called.
    */
   public void methodAbsent( String absentLabel_id ) {
      throw new UnsupportedOperationException("RuleAssembler-methodAbsent"); 
   }

   public byte methodAccess( ExpressionMap dont_care$ ) {
      throw new UnsupportedOperationException("RuleAssembler-methodAccess"); 
   }

   public void methodBody( int circumstanceCount ) {
      throw new UnsupportedOperationException("RuleAssembler-methodBody"); 
   }

   public void methodCall( String method_id, ExpressionMap keys ) {
      throw new UnsupportedOperationException("RuleAssembler-methodCall"); 
   }

   public void methodFinish() {
      throw new UnsupportedOperationException("RuleAssembler-methodFinish"); 
   }

   public void methodHeader() {
      throw new UnsupportedOperationException("RuleAssembler-methodHeader"); 
   }

   /**
    * Remember context
    * @param caller The calling activity.
    */
   public void finishCtor( Executable caller ) {
      // The context must be stored before getCode runs, because getCode creates and removes its
      // pages through it.
      mContext = caller;
      super.finishCtor( caller );
   }

   /**
    * Generate Java code for this rule.
    * @return String -- name of generated Java class
    */
   public String getCode( StringBuffer buffer ) {
      // First set the pyAssembler and pyFUAInstance properties
      // on a fresh generated-Java page.
      String usePageName = getUniqueID("GenJava");
      // The page name comes from getUniqueID so that nested or repeated assemblies in one thread
      // do not overwrite each other's working page.
      ClipboardPage usePage = mContext.createPage("Code-Pega-GeneratedJava",usePageName);
      // The activity reaches this assembler through these two page properties, so they must be set
      // before doActivity runs.
      usePage.putObject("pyFUAInstance",this);
      usePage.putObject("pyAssembler",this);
      // Then do the activity to build the java and then read back
      // the resulting strings off the page.

      StringMap keys = new HashStringMap();
      keys.putString( "pxObjClass", "Rule-Obj-Activity" );
      keys.putString( "pyActivityName", "doFUA" );
      ParameterPage parms = new ParameterPage();
      // The flag is only ever added, never set to false; the activity sees it as absent when not
      // editing.
      if (isEditing()){
        parms.putString("isEditing","true");
      }
      parms.putString( "pyGenJava", usePageName );
      // The activity may replace pyGenJava in the parameter page with a different page name, which
      // is why the name is read back afterwards rather than reusing usePageName.
      mContext.doActivity( keys, getDefinition(), parms );
      String pyGenJava = parms.getString("pyGenJava");
      ClipboardPage genJava = mContext.findPage( pyGenJava );
      // Results are taken only from a page of the expected class; otherwise imports and
      // dependencies are skipped and the default body below is used.
      if ( genJava != null && genJava.getClassName().equals("Code-Pega-GeneratedJava")) {
        // Grab the imports...
        ClipboardProperty descriptor = genJava.getProperty(".pyImports");
        if ( !descriptor.isEmpty() ) {
          for ( Iterator iter = descriptor.iterator(); iter.hasNext(); ) {
            ClipboardProperty toImport = (ClipboardProperty) iter.next();
            addImport(toImport.getStringValue());
          }
        }
        // The activity rule itself is noted as a dependency first, so the generated class depends
        // on doFUA as well as on the pages the activity reports.
        mManager.noteInstanceUsed(keys,null);
        // Additional pages used...
        descriptor = genJava.getProperty(".pyInstancesUsed");
        if ( !descriptor.isEmpty() ) {
          for ( Iterator iter = descriptor.iterator(); iter.hasNext();) {
            ClipboardProperty usedPage = (ClipboardProperty) iter.next();
            mManager.noteInstanceUsed(usedPage.getPageValue(),null);
          }
        }
        descriptor = genJava.getProperty(".pyRuleSetsUsed");
        if ( descriptor.isEmpty() ) {
        }
        descriptor = genJava.getProperty(".pyClassRequired");
        if ( descriptor.isEmpty() ) {
        }
      } else {
        genJava = null;
      }
      // Context and header must precede the implementation text, and the closing brace appended
      // last ends the class they open.
      addClassContext(buffer);
      addClassHeader(buffer);
      String implementation = null;
      if (genJava != null) {
        implementation = genJava.getString(".pyGeneratedJava");
      } 
      // An empty or whitespace-only result still gives a compilable class whose perform method
      // throws when run.
      if ( implementation != null && implementation.trim().length() > 0 ) {
        buffer.append(implementation);
      } else {
      buffer.append("public void perform() {\n")
               .append("\tthrow new UnsupportedOperationException();\n")
               .append("}\n");
      }
      generateInit();
      generateDestroy();
      buffer.append(mManager.getUsedRuleSet());
      buffer.append(mManager.getRuleListDiagnostic());
      buffer.append("}\n");  // end of class Java script
      // Remove 
      usePage.putObject("pyFUAInstance",null);
      usePage.putObject("pyAssembler",null);
      mContext.getThread().removePage(usePage);
      // and the page returned from the doFUA activity
      if (genJava != null) {
        genJava.putObject("pyFUAInstance",null);
        genJava.putObject("pyAssembler",null);
        mContext.getThread().removePage(genJava);
      }
      // The class name comes from the manager, not from the generated text, and buildClass passes
      // it to the compiler with the source.
      return mManager.mJavaName;
   }

   /**
    * Perform FUA building of the class.
    * @exception FirstUseAssemblerException  If a compile error occurs
    */
   public final void buildClass() throws FirstUseAssemblerException {
      // Get the rule definition object
      try {
        // The definition is opened fresh on every build; a database failure is rethrown with its
        // message after a tab separator.
        mDefinitions = new Object[] { mManager.mDatabase.open(mKeys,false) };
      } catch ( DatabaseException aErr ) {
        throw new FirstUseAssemblerException( "RuleAssembler-DatabaseException\t" +
            aErr.getMessage() );
      }
      if (mDefinitions[0] == null) {
        throw new FirstUseAssemblerException( "RuleAssembler-RuleNotFound" );
      }
      // Generate the java source and compile it, bubble up any 
      // compile errors...
      String className = null;
      // Both buffers come from a pool and are released in the inner finally, so neither may be
      // used after compilation.
      StringBuffer log = StringBufferFactory.acquire(1024);
      StringBuffer code = StringBufferFactory.acquire(61440);
      String logStr = null;
      int status;
      try {
        // Record stats
        ((PALCount)mManager.getPALStat(PALStatistic.oJavaAssembleCount)).increment();
        PALDuration palJavaAssembleTime = (PALDuration)mManager.getPALStat(PALStatistic.oJavaAssembleTime);
        PALDuration palJavaAssembleHLTime = (PALDuration)mManager.getPALStat(PALStatistic.oJavaAssembleHLTime);

        // Recursive timing lets a nested assembly started during getCode run under the same
        // duration statistics; stops are in reverse start order.
        palJavaAssembleTime.startRecursiveTiming();
        palJavaAssembleHLTime.startRecursiveTiming();
        try {
          className = getCode(code);
        } finally {
          palJavaAssembleHLTime.stopTiming();
          palJavaAssembleTime.stopTiming();
        }
        // The source is copied out as a String before the code buffer goes back to the pool.
        String codeString = code.substring(0,code.length());
        // Record stats
        ((PALCount)mManager.getPALStat(PALStatistic.oJavaCompileCount)).increment();
        PALDuration palCompileTime = (PALDuration)mManager.getPALStat(PALStatistic.oJavaCompileTime);
        palCompileTime.startTiming(); 
        try {
          status = oCompiler.compile(className,codeString,log);
        } finally {
          palCompileTime.stopTiming();
          // The log is copied before release so it can still be reported after the finally block.
          logStr = log.substring(0,log.length());
          StringBufferFactory.release(log);
          log = null;
          StringBufferFactory.release(code);
        }
      } catch ( Exception aErr ) {
        oLog.error(className + " buildClass threw Exception",aErr);
        // Any exception during assembly or compilation is logged and mapped to status -1, which
        // always ends in a thrown FirstUseAssemblerException below.
        status = -1;
      }
      // Give some helpful information about what's happening...
      if ( status != 0 ) {
        oLog.info(logStr);
      }
      if ( status == -1 ) {
        throw new FirstUseAssemblerException( "RuleAssembler-CompileFailed\t" + 
                  className + "\t" + logStr );
      }
   }

   // ###############
   // #  INTERNAL  ##
   // ###############

   /**
    * Change the name used to access top level class fields.
    */
   public void setPagesAndClassesName( String newName ) {
      mPagesAndClassesName = newName;
   }

   /**
    * Change the name used to access parameters.
    */
   public void setParametersName( String newName ) {
      mParametersName = newName;
   }
   
   /**
    * Change the name used to access local parameters.
    */
   public void setLocalParametersName( String newName ) {
      mLocalParametersName = newName;
   }

   /**
    * Set the mDefinedPrimaryPageClass to the name specified in the definition
    * of the rule declared with a primary page class name.
    */
   public void setDefinedPrimaryPageClass( String name) {
     // This replaces the "@baseclass" default set in the constructor.
     mDefinedPrimaryPageClass = name;
   }

   /**
    * @return mDefinedPrimaryPageClass, the name specified in the definition of 
    * the rule declared with a primary page class name.
    */
   public String getDefinedPrimaryPageClass() {
     return mDefinedPrimaryPageClass;
   }
}
