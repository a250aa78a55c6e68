package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.PropertyPairRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Parse in a property file, setting all properties it contains and optionally
 * overriding existing properties if override is set.
 * 
 * @enterprise
 */
public class PropertyParser extends Task {
    private static final String VERSION =
        "$Id: PropertyParser.java 191958 2016-05-10 13:13:45Z JaneRoe $";

    private String propfile;
    private boolean override = false;
    private boolean echo = false;

	// These properties are not included in the user-editable property file,
	// but may already be set as Ant properties by the caller,
	// e.g. on the command line, or in Jenkins.
	// When echo is on, their values are logged after the property file is parsed.
	static final String[] NOT_IN_PROPS_FILE = {"run.assembler", "upgrade.runUpdateWizard",
			"force.update", "getstatus.operationName", "pega.schema.autocreate"};


	public void execute() throws BuildException {
    	
        try {
            // Starts from the keys that are never in the file; any key the file does contain is
            // removed, so only the remaining ones are echoed at the end.
            List<String> possiblyMissingProperties = new ArrayList<>(Arrays.asList(NOT_IN_PROPS_FILE));

            log("Reading Properties from: " + getPropfile());
            
            Project proj = getProject();

            BasePropertyFileReader reader = new BasePropertyFileReader(getPropfile(), proj, echo);
            Properties props = reader.readPropertiesFromFile(getPropfile(), getOverride(), "");

            for ( String key : props.stringPropertyNames() ) {
                String value = props.getProperty(key);
                String existingValue = proj.getProperty(key);

                // An unset key is always set; a set key changes only with override, else the
                // existing value is kept and is what gets echoed.
                if ( existingValue == null) {
                    proj.setNewProperty(key, value);
                }
                else if ( getOverride() ) {
                    proj.setProperty(key, value);
                } else {
                    value = existingValue;
                }

                if ( getEcho() ) {
                    log(PropertyPairRenderer.render(key, value));
                }
 
                possiblyMissingProperties.remove(key);
            }

            if ( getEcho() ) {
                for (String key : possiblyMissingProperties) {
                    String value = proj.getProperty(key);

                    // These values come only from properties that were already set, never from the
                    // file.
                    if ( value != null ) { // e.g. because it was set from the command line 
                        log(PropertyPairRenderer.render(key, value));
                    }
                }
            }
        }
        catch( IOException e) {
            throw new BuildException("Unable to read from file " + getPropfile(), e);
        }
	}

	/**
	 * @return The property file name.
	 */
	public String getPropfile() {
		return propfile;
	}

	/**
	 * @param aPropfile The property file name to set.
	 */
	public void setPropfile(String aPropfile) {
		this.propfile = aPropfile;
	}

	/**
	 * @return The override value.
	 */
	public boolean getOverride() {
		return override;
	}

	/**
	 * @param aOverride The override value to set.
	 */
	public void setOverride(boolean aOverride) {
		this.override = aOverride;
	}

	/**
	 * @return echo
	 */
	public boolean getEcho() {
		return this.echo;
	}

	/**
	 * @param echo value to set
	 */
	public void setEcho(boolean echo) {
		this.echo = echo;
	}

}
