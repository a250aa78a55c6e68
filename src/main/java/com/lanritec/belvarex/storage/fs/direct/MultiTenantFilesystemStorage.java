/*
 * Resolves storage files and streams against a per-tenant root folder under the shared storage
 * root. getFile, getInputStream and getOutputStream pick the root: internal requests use
 * mStorageRoot, and all others call getOrCreateTenantRoot. That method finds the current tenant
 * and caches the tenant's root File in tenantRootMap, keyed by tenant hash and shared by all
 * threads using this instance. When a security manager is installed, the filesystem work runs
 * inside AccessController.doPrivileged, and checked exceptions are unwrapped from
 * PrivilegedActionException.
 */
package com.lanritec.belvarex.storage.fs.direct;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.storage.FileStorageUtilsImpl;
import com.lanritec.belvarex.storage.TenantInformationContainer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MultiTenantFilesystemStorage extends FilesystemStorage {

	public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: MultiTenantFilesystemStorage.java 0 2019-10-10 14:59:04Z - $");

	public MultiTenantFilesystemStorage(String aURLPrefix, String aRootPath)
			throws FileStorageException {
		super(aURLPrefix, aRootPath);
	}

	/**
	 * This map is a throw away cache that is eventually filled. So we don't
	 * need to lock on every operation over it. The only operation that must
	 * be synchronized correctly is different threads trying to fill the value.
	 */
	private ConcurrentMap<String, File> tenantRootMap = new ConcurrentHashMap<String, File>();

	/**
	 * The thread's requestor takes precedence over TenantInformationContainer. With neither
	 * present a PRRuntimeException is thrown, so any non-internal access outside a request or
	 * tenant scope fails.
	 */
	private TenantIdentifier getCurrentTenantIdentifier() {
		IPRThread thread = (IPRThread) ThreadContainer.get();
		if (thread != null) {
			return thread.getRequestor().getTenantIdentifier();
		}

		ITenantInformation tenantInfo = TenantInformationContainer.get();
		if (tenantInfo != null) {
			return new TenantIdentifier(tenantInfo.getTenantName());
		}

		throw new PRRuntimeException("Unable to find tenant context to instantiate a PRFile");
	}

	/**
	 * Lookups without the lock are the fast path. On a miss the root is built under the lock and
	 * then published with putIfAbsent, so if two threads both missed, the later one adopts the
	 * stored value and every caller for a hash gets the same File.
	 */
	private File getOrCreateTenantRoot() {
		String currentTenantHash = this.getCurrentTenantIdentifier().getTenantHash();
		File tenantRootFile = this.tenantRootMap.get(currentTenantHash);
		if (tenantRootFile == null) {
			/**
			 * A single global lock is used for any tenant to do this
			 * operation. This should not be a very often operation anyway since
			 * most lookups over the tenantRootMap return a non-null value.
			 */
			synchronized (this) {
				String tenantFolder = FileStorageUtilsImpl.getInstance().getTenantRoot(currentTenantHash);
				// An empty tenant folder maps the tenant onto the storage root itself; for
				// example, root "/data" and folder "t1" give "/data" + separator + "t1", which is
				// "/data/t1" on Unix.
				final String tenantRoot = tenantFolder.length() == 0 ? mStorageRoot.toString() : mStorageRoot
						.toString() + File.separator + tenantFolder;
				try {
					// With no security manager, _init_privact is called directly; otherwise it
					// runs privileged so the permission check stops at this code's protection
					// domain rather than its callers'.
					if (System.getSecurityManager() == null) {
						tenantRootFile = _init_privact(tenantRoot);
					} else {
						tenantRootFile = (File) AccessController.doPrivileged(new PrivilegedExceptionAction() {

							public Object run() throws FileStorageException {
								return _init_privact(tenantRoot);
							}
						});
					}
				} catch (PrivilegedActionException paEx) {

					// A FileStorageException thrown inside the privileged action arrives wrapped,
					// so its cause is rethrown as a PRRuntimeException reporting insufficient
					// privileges.
					if (paEx.getCause() instanceof FileStorageException) {
						throw new PRRuntimeException("Unable to initialize FileSystem Storage due to insufficent priviledges", paEx.getCause());
					}
				} catch (FileStorageException fsEx) {
					throw new PRRuntimeException("Unable to initialize FileSystem Storage", fsEx);
				}
			}

			File previousValue = this.tenantRootMap.putIfAbsent(currentTenantHash, tenantRootFile);
			if (previousValue != null) {
				tenantRootFile = previousValue;
			}
		}
		return tenantRootFile;
	}

	public IFile getFile(String aPath, boolean aISInternal) {
		// Internal files skip tenant resolution entirely, so they work without any tenant context
		// and live in the shared root rather than a tenant folder.
		File tenantRoot = aISInternal ? mStorageRoot : getOrCreateTenantRoot();
		return new FilesystemFileImpl(mURLPrefix, tenantRoot, aPath);
	}

	public InputStream getInputStream(final String aPath, boolean aISInternal)
			throws java.io.IOException {
		final File tenantRoot = aISInternal ? mStorageRoot : getOrCreateTenantRoot();
		if (System.getSecurityManager() == null) {
			return _getInputStream_privact(tenantRoot, aPath);
		}
		try {
			return (InputStream) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws FileNotFoundException {
							return _getInputStream_privact(tenantRoot, aPath);
						}
					});
		} catch (PrivilegedActionException paEx) {
			// Unwrapping the IOException, FileNotFoundException included, makes callers see the
			// same exception type as on the unprivileged path. Any other cause is logged and
			// converted to an IOException carrying the wrapper's message.
			if (paEx.getCause() instanceof IOException) {
				throw (IOException) paEx.getCause();
			} else {
				oLog.error("Unhandled exception obtaining InputStreram", paEx);
				throw new IOException("Unhandled exception: " + paEx.getMessage());
			}
		}
	}

	/**
	 * Follows the same root choice and privilege handling as getInputStream, passing aAppend
	 * through unchanged.
	 */
	public OutputStream getOutputStream(final String aPath, final boolean aAppend, boolean aISInternal) throws java.io.IOException {
		final File tenantRoot = aISInternal ? mStorageRoot : getOrCreateTenantRoot();
		if (System.getSecurityManager() == null) {
			return _getOutputStream_privact(tenantRoot, aPath, aAppend);
		}
		try {
			return (OutputStream) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws FileNotFoundException {
							return _getOutputStream_privact(tenantRoot, aPath, aAppend);
						}
					});
		} catch (PrivilegedActionException paEx) {
			if (paEx.getCause() instanceof IOException) {
				throw (IOException) paEx.getCause();
			} else {
				oLog.error("Unhandled exception obtaining OutputStreram", paEx);
				throw new IOException("Unhandled exception: " + paEx.getMessage());
			}
		}
	}

}
