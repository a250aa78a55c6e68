/*
 * Command-line driver that parses key=value storage settings from the arguments and starts
 * FileStorageManager with them and a pr_temp folder under java.io.tmpdir. It then writes the given
 * text to a file specification, reads it back and prints it with the storage's type and path.
 * Before the start, bindDataSources installs a JVM-wide JNDI InitialContextFactoryBuilder whose
 * contexts answer lookups from gBindings. It binds the bootstrap data source under the configured
 * name of each datasource-type storage. The contexts serve only lookup, close, getEnvironment and
 * toString.
 */
package com.lanritec.belvarex.storage.example;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;
import javax.sql.DataSource;

/**
 * Runs the file storage the way the engine starts it: the storage settings (the engine's
 * "storage/" settings, here given as key=value arguments) and a temporary path go to
 * FileStorageManager.init, and files are then written and read through the manager by their
 * VFS names (file://default:/..., file://runtime:/..., ...).
 * <p>
 * It also plays the application server's part for the "datasource" storage type: it binds, in an
 * in-process naming registry, the data source of the bootstrap settings (prbootstrap.properties,
 * prefix engineclasses) at the JNDI name the storage settings give, so DataSourceStorage finds it.
 * <p>
 * Usage: <code>FileStorageExample filespec text [storage/class/...=value ...]</code>
 */
public class FileStorageExample
{
	/** The name DataSourceStorage looks up when a storage class names no data source. */
	public static final String DEFAULT_DATASOURCE = "java:comp/env/jdbc/PRFileStore";

	/**
	 * JNDI name to bound object. The proxy contexts read it and bindDataSources writes it, both
	 * under the class lock.
	 */
	private static final Map gBindings = new HashMap();

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.out.println("Usage: FileStorageExample filespec text [storage/class/<class>:/<setting>=value ...]");
			System.out.println("  e.g. file://default:/hello.txt \"some text\" storage/class/default:/type=filesystem storage/class/default:/rootpath=/tmp/store");
			System.exit(1);
		}
		// Arguments after the first two are settings. The key is everything before the first '=',
		// so a value may itself contain '='.
		HashMap settings = new HashMap();
		for (int i = 2; i < args.length; i++)
		{
			int nEquals = args[i].indexOf('=');
			// An '=' at index 0 would give an empty key, so it is rejected like a missing '='.
			if (nEquals <= 0)
				throw new IllegalArgumentException("Not a setting (key=value): " + args[i]);
			settings.put(args[i].substring(0, nEquals), args[i].substring(nEquals + 1));
		}
		String read = storeAndRead(settings, args[0], args[1]);
		// The storage is looked up after storeAndRead, so it is the one the manager was started
		// with.
		System.out.println("Storage: " + FileStorageManager.getFileStorage(args[0]).getType() + " " + FileStorageManager.getFileStorage(args[0]).getPath());
		System.out.println("Read back from " + args[0] + ": " + read);
	}

	/**
	 * Starts the storage manager with aSettings (only the first start in a JVM takes effect), writes
	 * aText to aFileSpec through it, reads the file back through it and returns what was read.
	 */
	public static String storeAndRead(HashMap aSettings, String aFileSpec, String aText) throws IOException
	{
		// Names are bound before init, so they are already in place if starting a datasource
		// storage looks them up.
		bindDataSources(aSettings);
		FileStorageManager.init(aSettings, new File(System.getProperty("java.io.tmpdir"), "pr_temp").getPath());

		// The stream is closed in finally, so it is released before the file is read back, even if
		// the write fails.
		OutputStream os = FileStorageManager.getOutputStream(aFileSpec);
		try
		{
			os.write(aText.getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			os.close();
		}
		InputStream is = FileStorageManager.getInputStream(aFileSpec);
		// A null stream means nothing was found at the specification and becomes an IOException.
		if (is == null)
			throw new IOException("Nothing stored at " + aFileSpec);
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads in 4 KB chunks to end of stream. Decoding waits until all bytes are in, so a
			// UTF-8 character split across chunks is decoded whole.
			while ((n = is.read(buffer)) != -1)
				baos.write(buffer, 0, n);
			return new String(baos.toByteArray(), StandardCharsets.UTF_8);
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * Binds the bootstrap's data source at the JNDI name of every storage class of type
	 * "datasource".
	 */
	static synchronized void bindDataSources(Map aSettings) throws IOException
	{
		for (Iterator it = aSettings.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			// Only keys ending in "/type" with the value "datasource" count. For example,
			// storage/class/db:/type=datasource makes storage/class/db:/datasource the key of the
			// JNDI name.
			if (!key.endsWith("/type") || !"datasource".equals(entry.getValue()))
				continue;
			String name = (String) aSettings.get(key.substring(0, key.length() - "/type".length()) + "/datasource");
			// A storage with no datasource setting is bound at DEFAULT_DATASOURCE.
			if (name == null)
				name = DEFAULT_DATASOURCE;
			// The same bootstrap data source is bound for every datasource storage.
			DataSource ds = PRBootstrapDataSource.getDatasource(PRBootstrapDataSource.getBootstrapProperties(), "engineclasses");
			if (ds == null)
				throw new IOException("The bootstrap settings name no engineclasses data source");
			// Installed only when at least one datasource storage exists, so runs on other storage
			// types leave JNDI untouched.
			installNaming();
			// A later binding under the same name replaces the earlier one.
			gBindings.put(name, ds);
		}
	}

	/**
	 * Read and set only through bindDataSources, which holds the class lock.
	 */
	private static boolean gNamingInstalled = false;

	/**
	 * Makes every InitialContext of this JVM a read-only view of gBindings.
	 */
	private static void installNaming() throws IOException
	{
		if (gNamingInstalled)
			return;
		try
		{
			// NamingManager accepts a builder only once per JVM and throws IllegalStateException
			// after that. The flag keeps this code from asking twice; a builder installed
			// elsewhere first still makes this call throw.
			NamingManager.setInitialContextFactoryBuilder(new InitialContextFactoryBuilder()
			{
				public InitialContextFactory createInitialContextFactory(Hashtable aEnvironment)
				{
					return new InitialContextFactory()
					{
						public Context getInitialContext(final Hashtable aEnv)
						{
							// Every InitialContext gets a new proxy over Context, and all of them
							// share gBindings.
							return (Context) Proxy.newProxyInstance(FileStorageExample.class.getClassLoader(),
								new Class[] { Context.class }, new InvocationHandler()
								{
									public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws NamingException
									{
										if (aMethod.getName().equals("lookup"))
										{
											synchronized (FileStorageExample.class)
											{
												// The key is the argument's string form, so
												// lookup(String) and lookup(Name) with the same text
												// find the same binding.
												Object bound = gBindings.get(aArgs[0].toString());
												if (bound == null)
													throw new NameNotFoundException(aArgs[0].toString());
												return bound;
											}
										}
										if (aMethod.getName().equals("close"))
											return null;
										if (aMethod.getName().equals("getEnvironment"))
											return aEnv == null ? new Hashtable() : aEnv;
										if (aMethod.getName().equals("toString"))
											return "FileStorageExample naming";
										// bind, list and every other operation are refused, so
										// entries can only come from bindDataSources.
										throw new OperationNotSupportedException(aMethod.getName());
									}
								});
						}
					};
				}
			});
		}
		catch (NamingException nEx)
		{
			throw new IOException("Unable to install the naming registry", nEx);
		}
		// Set only after a successful install, so a failed attempt is tried again on the next
		// call.
		gNamingInstalled = true;
	}
}
