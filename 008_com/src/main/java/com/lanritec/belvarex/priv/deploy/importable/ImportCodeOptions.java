/*
 * Holds the options for a code import: archive path, code set name and version, patch date, output
 * directory, and boolean switches that select operations such as list, load, install, patch,
 * remove, store and analyze. Each switch has a getter and a setter. Because it extends
 * Serializable, an options object can be stored or passed as serialized data. copy() is declared
 * to return a fully detached instance, so one holder's later changes cannot reach another's.
 */
package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Date;

public interface ImportCodeOptions extends Serializable {

	static final String VERSION = ModuleVersion.register(
	        "$Id:$");

	public String getAbsoluteFilePath();

	public String getCodeset();

	public String getCodesetVersion();

	/**
	 * Read back as a String even though it can also be set from a Date.
	 */
	public String getPatchDate();

	public String getOutputDirectory();

	public boolean isConfigExtract();

	public boolean isConfigImport();

	public boolean isConfigList();

	public boolean isForce();

	public boolean isInstall();

	public boolean isList();

	public boolean isLoad();

	public boolean isLoadAll();

	public boolean isPatch();

	public boolean isRemove();

	public boolean isShaOnly();

	public boolean isFailOnError();

	public boolean isStore();

	public boolean isBestCompression();

	public boolean isAnalyze();

	public boolean isAnalyzeAll();

	public void setAbsoluteFilePath(String absoluteFilePath);

	public void setCodeset(String codeset);

	public void setCodesetVersion(String codesetVersion);

	public void setConfigExtract(boolean configExtract);

	public void setConfigImport(boolean configImport);

	public void setConfigList(boolean configList);

	public void setForce(boolean force);

	public void setInstall(boolean install);

	public void setList(boolean list);

	public void setLoad(boolean load);

	public void setLoadAll(boolean loadAll);

	public void setPatch(boolean patch);

	public void setPatchDate(String patchDate);

	/**
	 * Overload of the String setter; getPatchDate still hands the value back as a String.
	 */
	public void setPatchDate(Date patchDate);

	public void setRemove(boolean remove);

	public void setShaOnly(boolean shaOnly);

	public void setFailOnError(boolean failOnError);

	public void setStore(boolean store);

	public void setBestCompression(boolean bestCompression);

	public void setAnalyze(boolean analyze);

	public void setAnalyzeAll(boolean analyzeAll);

	public void setOutputDirectory(String outputDirectory);

	/**
	 * @return Completely detached copy of these import options
	 */
	public ImportCodeOptions copy();

}
