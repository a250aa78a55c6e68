/*
 * Contract for a multipart entity exposing the raw body, its content type, encoding, subtype and
 * charset, and its parts split into text parameters and file parts.
 */
package com.lanritec.belvarex.integration.engine.external;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;

public interface PegaMultipartEntity {
	
	public static final String VERSION = ModuleVersion.register("$Id$");
	
	public byte[] getBody();
	public String getContentType();
	public String getContentEncoding();
	
	public String getSubType();
	public String getCharset();

	public Collection<Part> getParts();

	/**
	 * Each name lookup has a single-result and a collection form; getParameterValues gives the
	 * values as strings.
	 */
	public Collection<String> getParamNames();
	public Collection<TextPart> getParams();
	public TextPart getParam(String paramName);
	public Collection<TextPart> getParams(String paramName);
	public Collection<String> getParameterValues(String paramName);
	
	public Collection<String> getFileNames();
	public Collection<FilePart> getFiles();
	public FilePart getFile(String paramName);
	public Collection<FilePart> getFiles(String paramName);
	
	/**
	 * addParam and addFile take ready-made parts, while the add...Part methods below build one
	 * from raw values and return it.
	 */
	public void addParam(TextPart aParam);
	public void addFile(FilePart aFile);
	
	public TextPart addTextPart(String paramName, String value, String charset);
	/**
	 * Overloaded for byte-array and String content; both return a FilePart.
	 */
	public FilePart addFilePart(String paramName, String fileName, byte[] value, String contentType);
	public FilePart addFilePart(String paramName, String fileName, String value, String contentType);
	
}
