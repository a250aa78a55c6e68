/*
 * Request options for an UPDATEDASS request: callers add .json files through addFile, and
 * validate() then requires a caller type, a request type and at least one file. A JSONParser can
 * be supplied through setJsonParser, or one is created on the first getJSONParser call and reused
 * after that.
 */
package com.lanritec.belvarex.priv.deploy.updatedass;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.belvarex.pub.util.PRFile;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.json.simple.parser.JSONParser;

public class DassOptions extends RequestIN {
	private static final String JSON_EXT = ".json";
    public final static String VERSION = ModuleVersion.register("$Id: DassOptions.java 0 2019-10-10 14:59:43Z - $");
    private List<PRFile> files = new ArrayList<PRFile>();
    JSONParser parser = null;
    
    /*Set the default request type ***/
	public DassOptions(){
		super.setThrowExceptionBack(true);
		super.setRequestType(RequestType.UPDATEDASS);
	}
	
	public void setJsonParser(JSONParser jsonParser){
		this.parser = jsonParser;
	}
	
	public void addFile(PRFile file) throws PRException{
		if (EmptyUtils.isNull(file)){
			throw new PRException("File cannot be null.");
		}
		// The lower-cased name is compared, so "config.JSON" is accepted while "config.txt" or a
		// name with no extension throws.
		if (!file.getName().toLowerCase().endsWith(JSON_EXT)) {
			throw new PRException("Invalid File Format Specified.File extension must be " + JSON_EXT);
		}
		this.files.add(file);
	}
	
	/**
	 * Returns the internal list itself, so changes made by callers affect what validate checks.
	 */
	public List<PRFile> getPRFiles(){
		return this.files;
	}
	/*
	 * Return JSONparser 
	 */
	public JSONParser getJSONParser(){
		// Created only when no parser was set beforehand; later calls return the same instance.
		if (parser == null){
			parser = new JSONParser();
		}
		return parser;
	}
	
	/*
	 * Validation methods 
	 */
	@Override
	public void validate() throws PRException {
		EmptyUtils.validateNotNull(getCallerType(), "CallerType is required.");
    	EmptyUtils.validateNotNull(getRequestType(), "RequestType is required.");
    	EmptyUtils.validateNotNullOrEmpty(files, "No files found to apply for DASS configuration");
		
	}
	
	@Override /* Object */
    public String toString () {
		ToStringBuilder info = new ToStringBuilder (this, ToStringStyle.SHORT_PREFIX_STYLE);
		// A null caller type prints <BLANK> instead of calling getName on null.
		info.append ("CallerType", EmptyUtils.isNull(getCallerType())  ? "<BLANK>" : getCallerType().getName());
		info.append ("RequestType", EmptyUtils.isNull(getRequestType())   ? "<BLANK>" : getRequestType()  );
		return info.toString();
	}
}
