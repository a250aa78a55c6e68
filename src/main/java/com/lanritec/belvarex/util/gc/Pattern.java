/*
 * Loads parse patterns from text and holds what each pattern exposes: its name, the token types it
 * matches and the detail field each token fills. The text comes either from a file on disk or from
 * the pyFileSource property of a Rule-File-Text record opened through the current thread's
 * database. Both loaders hand a BufferedReader to one private routine. That routine reads
 * semicolon-terminated pattern texts and passes each one to the String constructor of the
 * requested subclass, which must fill the protected fields itself. Any failure is logged and
 * rethrown as PRRuntimeException.
 */
package com.lanritec.belvarex.util.gc;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public abstract class Pattern
{
    public static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: Pattern.java,v 1.1 2007/02/05 16:40:12 jsmith Exp $");

    /**
     * The logger's class is looked up by name and cached in patternClass; a missing class becomes
     * NoClassDefFoundError during class initialization.
     */
    private static final LogHelper oLog = new LogHelper(Pattern.patternClass == null ? (Pattern.patternClass = classForName("com.lanritec.belvarex.util.gc.Pattern")) : Pattern.patternClass);

    protected String mName;
    protected String mPatternDef;
    /**
     * Token types a line must show in order; the value '/' means skip to and including the
     * end-of-line token, as the parser's match and updateGCDetail read it.
     */
    protected int[] mTokenPattern;
    /**
     * Parallel to mTokenPattern: for each element, the number of the detail field its token fills,
     * or -1 when the token is only matched.
     */
    protected int[] mPositionMapping;
    protected int mIndexOfLastMappedField;

    static Class patternClass;
    static Class stringClass;
   
    /**
     * Pattern files contain multiple "patterns" separated by semicolons.  Lines starting
     * with '#' are ignored.  Each pattern is instantiated through the String constructor
     * of the given class.
     */

    public static List loadPatterns( String filename, Class aClass )
    {
        try
        {
            BufferedReader br = new BufferedReader( new FileReader(filename) );

            return loadPatternsFromBufferedReader( br, aClass );
        }
        catch (Exception e)
        {
            String msg = "Unable to load pattern file.";
            oLog.error("Unable to load pattern file.",e);
            throw new PRRuntimeException(msg, e);
        }
    }
   
    /**
     * Loads the patterns from the source of a Rule-File-Text instance.  The text uses
     * the same format as pattern files: patterns separated by semicolons.
     */
    public static List loadPatternsFromRuleBase( String aAppName, String aFileName, String aExt, Class aClass )
    {
        try
        {
            PRThread thread = ThreadContainer.get();
            if(null == thread)
            {
                String msg = "ThreadContainer not initialized.";
                oLog.error("ThreadContainer not initialized.");
                throw new PRRuntimeException(msg);
            }
       
            // These four keys pick the Rule-File-Text instance by class, application, file name
            // and type, e.g. webwb, IBM142GCGrammars, txt for the parser in this package.
            ParameterPage rftKeys = new ParameterPage();

            rftKeys.putString( "pxObjClass", "Rule-File-Text" );
            rftKeys.putString( "pyApplicationName", aAppName );
            rftKeys.putString( "pyFileName", aFileName );
            rftKeys.putString( "pyFileType", aExt );
           
            ClipboardPage rftPage = null;
            String msg = "Unable to locate the grammar definition file.";
           
            // A database error and a null page both end in the same 'Unable to locate' message.
            try {
           
                //  Try to open the rule file text instance
                rftPage = thread.getDatabase().open( rftKeys, false );

            } catch (DatabaseException de) {
                oLog.error("Unable to locate the grammar definition file.",de);
                throw new PRRuntimeException(msg,de);
            }

            if (rftPage == null)
            {
                oLog.error("Unable to locate the grammar definition file.");
                throw new PRRuntimeException(msg);
            }
           
            String patternText = rftPage.getProperty("pyFileSource").getStringValue();

            BufferedReader br = new BufferedReader( new StringReader(patternText) );

            return loadPatternsFromBufferedReader(br, aClass);
        }
        catch (Exception e) {
            String msg = "Unable to parse the pattern definition file.";
            oLog.error("Unable to parse the pattern definition file.",e);
            throw new PRRuntimeException(msg, e);
        }
    }
   
    private static List loadPatternsFromBufferedReader(BufferedReader br, Class aClass) throws Exception
    {
        try
        {
            List list = new ArrayList();
           
            String line = null;
           
            Constructor c;
            Pattern p;

            Class[] cparam = {stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass};

            while ((line = readPatternFromDefinitionFile(br)) != null)
            {               
                // getConstructor finds only public constructors, so aClass needs a public (String)
                // constructor; otherwise NoSuchMethodException reaches the caller's catch.
                c = aClass.getConstructor( cparam );
                Object[] params = { line };

                // Each pattern text, semicolon included, goes to the subclass constructor, which
                // parses it.
                p = (Pattern) c.newInstance( params );

                list.add(p);
            }
           
            return list;
        }
        finally
        {
            // The reader is closed whether loading succeeds or fails.
            if (br != null) br.close();
        }
    }

    private static String readPatternFromDefinitionFile( BufferedReader br ) throws IOException
    {
        // Collects one pattern that may span several lines; lines are joined without a separator,
        // so 'a b' followed by 'c;' gives 'a bc;'.
        StringBuffer result = new StringBuffer(1024);

        String line = null;

        while ((line = br.readLine()) != null)
        {
            // Comment lines are skipped even in the middle of a pattern.
            if (line.startsWith("#"))
                continue;

            result.append(line);

            // A line ends the pattern only if its first semicolon comes after the first character;
            // a line starting with ';' is appended and reading goes on.
            if (line.indexOf(";") > 0)
            {
               
                return result.toString();
            }
        }

        // At end of input, collected text with no terminating line is not returned, and null tells
        // the caller that no pattern is left.
        return null;
    }
   
    /**
     * Returns the position of aType in aTokenTypes, or -1 if it is absent; with duplicates the
     * first position wins.
     */
    protected int getTokenType( String aType, String[] aTokenTypes )
    {
        for (int i = 0; i < aTokenTypes.length; i++)
        {
            if (aTokenTypes[i].equals(aType))
                return i;
        }
       
        return -1;
    }

    public int[] getFieldPosition()
    {
        return mPositionMapping;
    }
   
    public String getName()
    {
        return mName;
    }

    public int[] getTokenPattern()
    {
        return mTokenPattern;
    }
   
    public String toString()
    {
        return mName;
    }
   
    public int getIndexOfLastMappedField()
    {
        return mIndexOfLastMappedField;
    }
   
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        } catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
