package com.lanritec.belvarex.priv.deploy;

import com.google.common.collect.Sets;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationengine.repository.RepositoryManager;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Set;

/**
 * Utilities for Repository Importing
 */
public class RepositoryUtils {

  public static final String COPYRIGHT = "Copyright (c) 2017" + "  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: RepositoryUtils.java 0 2019-10-10 14:59:43Z - $");

  private static final String REPOSITORY_LIST_DATA_PAGE = "D_pxRepositoryList";

  private RepositoryUtils() {
  }

  /**
   * Returns true if the provided repository exists.
   * 
   * @param repositoryName the repository name
   * @param api the public api
   * @return true if repository exists, false otherwise.
   */
  public static boolean doesRepositoryExist(String repositoryName, PublicAPI api) {
    // Loads the full repository list from the data page on every call, and the name must match
    // exactly, including case.
    return getRepositories(api).contains(repositoryName);
  }

  /**
   * Builds the repository paths of the comma-separated artifacts under the artifact type folder and checks that each
   * of them exists in the repository.
   * 
   * @param repositoryName the repository name
   * @param artifactType the artifact type
   * @param artifactList the artifact list
   * @param api the api
   * @return the artifact paths and validate existance
   * @throws FileNotFoundException the file not found exception
   */
  public static Set<String> getArtifactPathsAndValidateExistance(String repositoryName, String artifactType, String artifactList,
      PegaAPI api) throws FileNotFoundException {
    // Every listed artifact is checked in this one repository manager.
    RepositoryManager manager = api.getServiceUtilsPriv().getRepositoryManager();

    Set<String> files = Sets.newHashSet();
    // Entries are not trimmed, so "a, b" looks up " b" with a leading space; an empty list gives
    // one empty entry.
    String[] filePathsWithoutArtifactType = artifactList.split(",");
    for (String path : filePathsWithoutArtifactType) {
      String fullpath = artifactType + "/" + path;
      // Fails on the first missing artifact, so no partial set is returned.
      if (!manager.exists(repositoryName, fullpath)) {
        throw new FileNotFoundException("Provided archivePath not found on Repository " + fullpath);
      } else {
        // A set, so duplicate entries in the list are stored only once.
        files.add(fullpath);
      }
    }
    return files;
  }

  /**
   * Get all repository names
   * 
   * @param api
   * @return
   */
  private static Set<String> getRepositories(PublicAPI api) {
    // The page must exist and hold pxResults, otherwise the calls below fail.
    ClipboardPage dataPage = api.findPage(REPOSITORY_LIST_DATA_PAGE, null, true);
    Set<String> repos = Sets.newHashSet();
    Iterator<ClipboardProperty> results = dataPage.getProperty("pxResults").iterator();
    while (results.hasNext()) {
      repos.add(results.next().getPageValue().getString("pyRepositoryName"));
    }
    return repos;
  }
}
