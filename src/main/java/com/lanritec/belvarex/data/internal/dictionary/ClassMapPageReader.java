package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Base for sources of class and class group definition pages; subclasses use mIsMultiTenantEnv to
 * decide whether pages carry and are keyed by tenant id.
 */
public abstract class ClassMapPageReader {
	private static final String VERSION = ModuleVersion.register("$Id: ClassMapPageReader.java 149858 2015-08-20 17:53:40Z mbrown $");
	
	/** pzPVStreams and key info may include pzTenantId */
	protected boolean mIsMultiTenantEnv = false;

	/** Return class definitions. */
	public abstract List<ClipboardPage> readClassDefinitions(@SuppressWarnings("unused") DatabaseConnection aConnection,
			@SuppressWarnings("unused") ConnectionManager aConnectionManager,
			@SuppressWarnings("unused") TableInformation aBaseTableInfo) throws DatabaseException;

	/** Return class group definitions. */
	public abstract List<ClipboardPage> readClassGroupDefinitions(@SuppressWarnings("unused") DatabaseConnection aConnection,
			@SuppressWarnings("unused") ConnectionManager aConnectionManager,
			@SuppressWarnings("unused") TableInformation aBaseTableInfo) throws DatabaseException;

	public abstract ClassMapData loadClassMapData(@SuppressWarnings("unused") @Nullable IPRThread aThread) throws DatabaseException;

	/**
	 * True if the definition pages may include multi tenant information lime tenant identifier and
	 * may be qualified by tenant identifier. 
	 */
	public void init(boolean isMultiTenant) {
		mIsMultiTenantEnv = isMultiTenant;
	}
}
