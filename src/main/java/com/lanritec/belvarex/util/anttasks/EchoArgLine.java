package com.lanritec.belvarex.util.anttasks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Custom Ant logging for cleaning up a line of command line input args. Password arg string(s) are
 * identified via regular expression and replaced with asterisks in the
 * line that is logged by this task.
 */
public class EchoArgLine extends Task {
	
	private static final String VERSION = "$Id$";
	
	private String line;
	
	protected static final String CENSORED_STRING = "*****";
	protected static final String PASS_ARG = "-P";

	public static String cleanString( String line ){
        if ( line != null && !"".equals( line ) ){
            // build the regular expression from the command
            // line set by the user on this task.
            // This regex will identify the password to be cleaned
            // in the pass arg.  Currently there is one (-P)
            // and it is followed by the arg string.
            Pattern argLinePattern = null;
            {
                // The dash is escaped and the pattern takes the whitespace-separated token after
                // -P as the value to hide.
                String tempLine = PASS_ARG.replace( "-", "\\-" );
                tempLine += "\\s+(\\S+)";
                argLinePattern = Pattern.compile( tempLine );
            }
           
            // match against the regular expression built above and
            // replace all portions of the line that match with asterisks
            Matcher m = argLinePattern.matcher( line );
            StringBuilder cleanedLine = new StringBuilder( line );
            // Each match masks the value at the position where it was found in the line.
            int offset = 0;
            while( m.find() ){
                cleanedLine.replace( m.start( 1 ) + offset, m.end( 1 ) + offset, CENSORED_STRING );
                offset += CENSORED_STRING.length() - ( m.end( 1 ) - m.start( 1 ) );
            }
            return cleanedLine.toString();
        }
        else{
            // Null or empty input is logged as an empty string.
            return "";
        }
    }
	
    public void execute () {
        getProject().log (this, "arg line :" + cleanString(line), Project.MSG_INFO);
    }

    public void setLine ( String line ) {
        this.line = line;
    }    

}
