/*
 * Serializable base that unpacks an archive file into a temporary staging directory and releases
 * and restores its resources around Java serialization. A constructor given a file stages it at
 * once. writeArchive closes resources and deletes the staging directory unless an import is in
 * progress, then writes the fields. readArchive restores the fields, restages into a new directory
 * if the archive was staged, and reopens resources through the subclass. The subclass supplies the
 * name, the close and reopen steps, and whether an import is running.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.util.PRIOUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class PassivationAndStagingEnabledArchive implements Serializable {

  private static final String VERSION = ModuleVersion.register("$Id: PassivationEnabledArchive.java 107756 2014-10-07 19:12:11Z SamPlaceholder $");
  private static final LogHelper oLog = new LogHelper(PassivationAndStagingEnabledArchive.class);
  /**
   * Set false by writeArchive before the fields are written, so the serialized copy carries false
   * until readArchive sets it back to true.
   */
  private boolean isReady = true;

  private static final long serialVersionUID = 1L;

  /**
   * Transient, so after deserialization it is null and the next staging creates a new temporary
   * directory.
   */
  private transient Path stagingDir = null;
  /**
   * Serialized, and tells readArchive whether to stage the archive again.
   */
  private boolean isStaged = false;
  
  /**
   * Null when the no-argument constructor is used; staging assumes a file was given.
   */
  protected final IFileHolder archiveFile;

  public PassivationAndStagingEnabledArchive(){
    archiveFile = null;
  }
	
  public PassivationAndStagingEnabledArchive (IFileHolder archiveFile) 
    throws PegaArchiveException{
    this(archiveFile, false);
  }
    
  /**
   * An IOException from staging is wrapped in PegaArchiveException so constructors expose only
   * that type.
   */
  public PassivationAndStagingEnabledArchive (IFileHolder archiveFile, boolean writeMode) 
		throws PegaArchiveException{
		this.archiveFile = archiveFile;		
		try {
			stageArchive(writeMode);
		} catch (IOException e) {
			throw new PegaArchiveException(e);
		}
	}
	
  private void setReady(){
    isReady = true;
  }
  
  private void setNotReady(){
    isReady = false;
  }
  
  abstract public boolean isImportInProgress();
  
  abstract protected void openResourcesAfterActivation() throws IOException;

  protected void closeResourcesForPassivation() throws IOException {
    // While an import runs, nothing is closed and the staging directory is kept. writeArchive
    // still marks the archive not ready afterwards.
    if(!isImportInProgress()){
      oLog.debug("Attempting to close " + getArchiveName() );
      try {
        closeArchiveForPassivation();
        cleanUpStagingDir();
      } catch (PegaArchiveException | IOException e) {
        oLog.error(e.getMessage(), e);
        // Either failure is logged and rethrown as IOException, the type serialization methods may
        // throw.
        throw new IOException(e.getMessage(), e);
      }
    }else{
      oLog.infoForced(getArchiveName() + " will not be closed due to an import in progress.");
    }
  }
  
  abstract protected String getArchiveName();
  
  abstract protected void closeArchiveForPassivation() throws IOException, PegaArchiveException;
  
  protected void stageArchive() throws IOException {
    stageArchive(false);
  }
  
  protected void stageArchive(boolean openingInWriteMode) throws IOException {
    // Set even in write mode or when staging is suppressed. After deserialization, readArchive
    // calls stageArchive(false), which inflates unless suppressStaging returns true.
    isStaged = true;
    
    // The directory is created even when nothing is inflated into it.
    Path newStagingDir = getOrCreateStagingDirPath();
    
    if ( !openingInWriteMode && !suppressStaging() ) {
      ParUtilsImpl.getInstance().inflate(archiveFile, newStagingDir);
    }
  }
  
  public boolean suppressStaging(){
    // By default archives ARE staged. Override and return true to prevent staging.
    return false;
  }

  protected void cleanUpStagingDir() {
    // Only deletes when a directory was created; the field keeps its path afterwards, so a later
    // getOrCreateStagingDirPath reuses it.
    if(stagingDir != null){
      PRIOUtils.deleteFileAndParentIfEmpty(getStagingDir().toFile());
    }
  }
  
  public Path getStagingDir(){
    return stagingDir;
  }

  protected Path getOrCreateStagingDirPath() throws IOException {
    if ( stagingDir == null ) {
      // A null prefix lets Files.createTempDirectory choose the whole name, so each archive gets
      // its own directory under the shared stage directory.
      stagingDir = Files.createTempDirectory(ParUtilsImpl.getInstance().getStageDirectory().toPath(), null);
    }
    oLog.debug("The Archive Staging Directory: " + stagingDir);
    return stagingDir;
  }
  
  protected void writeArchive(ObjectOutputStream out) throws IOException {
    // Closing happens only when ready, so a second write of the same object before readArchive
    // skips closing again.
    if ( shouldCloseResources() ) {
      closeResourcesForPassivation();
      setNotReady();
    }
    // Written after setNotReady, so the stream records isReady as false.
    out.defaultWriteObject();
  }

  protected void readArchive(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Staging happens before openResourcesAfterActivation, so the subclass can reopen from the new
    // staging directory.
    if ( isStaged ) {
      stageArchive();
    }
    openResourcesAfterActivation();
    setReady();
  }
  
  private boolean shouldCloseResources(){
    return isReady;
  }
    
}
