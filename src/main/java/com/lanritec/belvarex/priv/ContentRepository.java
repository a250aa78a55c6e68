/*
 * Holds three mutable values for a content repository: a flag for whether a default repository is
 * configured, a repository name and a folder. Each value has a plain getter and setter.
 */
package com.lanritec.belvarex.priv;

public class ContentRepository {

	private boolean isDefaultRepoConfigured;
	
	private String repositoryName;
	
	private String folder;
	
	/**
	 * Stores all three arguments as given, with no checks, so a null name or folder is kept and
	 * later returned unchanged by its getter.
	 */
	public ContentRepository(boolean isDefaultRepoConfigured_,String repositoryName_, String folder_) {
		this.isDefaultRepoConfigured = isDefaultRepoConfigured_;
		this.repositoryName = repositoryName_;
		this.folder = folder_;
	}

	public boolean isDefaultRepoConfigured() {
		return isDefaultRepoConfigured;
	}

	public void setDefaultRepoConfigured(boolean isDefaultRepoConfigured) {
		this.isDefaultRepoConfigured = isDefaultRepoConfigured;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}
	
	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}
}
