/*
 * Declares what an application class loader exposes: loading a class by name, adding file and URL
 * repositories, starting and shutting down, and loading all classes from one named jar.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Common operations of the application class loader.
 * 
 */
public interface IPRAppLoader
{
	/** ID: Version string */
	static final String VERSION = "$Id: IPRAppLoader.java 15643 2011-10-18 21:14:29Z TaylorBrooks $";

	Class loadClass(String name) throws ClassNotFoundException;

	void addRepository(File aFile) throws IOException;

	void addJDBCRepository(URL aBaseURL);

	void start();

	void shutdown();

	int loadAllClassesFromJar(String aJarName) throws IllegalArgumentException;

}
