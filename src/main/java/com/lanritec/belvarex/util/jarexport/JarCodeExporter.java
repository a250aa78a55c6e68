/*
 * One method maps a connection and three strings to a File, or throws CodeExportException.
 */
package com.lanritec.belvarex.util.jarexport;

import java.io.File;
import java.sql.Connection;

public interface JarCodeExporter
{
	String VERSION = "$Id:$";
	
	File export(Connection aConnection, String aServletContextPath, String aTransform, String aJars)
			throws CodeExportException;
}
