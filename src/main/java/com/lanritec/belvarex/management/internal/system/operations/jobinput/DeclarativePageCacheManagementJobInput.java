/*
 * Carries a DeclarativePageCacheOperation fixed at construction plus an optional page name, key
 * and identifier supplied afterwards through setters. Unlike most sibling inputs it is mutable, so
 * the page fields must be set before the job reads them. Any field never set stays null.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Job input to invoke declarative page cache management operations
 */


public class DeclarativePageCacheManagementJobInput extends SystemOperationsJobInput {

 private static final String VERSION = ModuleVersion.register("$Id: AgentManagementJobInput.java 207606 2016-08-11 05:54:56Z JaneDoe $");
 private static final long serialVersionUID = 1L;
 private DeclarativePageCacheOperation operation;
 /**
  * The page fields are filled only by setters; which of them a given operation needs is decided by
  * the job, not checked here.
  */
 private String pageName;
 private String pageKey;
 private String pageIdentifier;

 public DeclarativePageCacheManagementJobInput(DeclarativePageCacheOperation operation) {
     this.operation = operation;
 }

 public DeclarativePageCacheOperation getDeclerativePageCacheOperation() {
     return operation;
 }

 @Override
 public String toString() {

    // Returns only the operation name, for example CLEAR_NODE_PAGE, without any of the page
    // fields.
    return (operation).name();
 }

public void setPageName(String pageName) {
    this.pageName=pageName;
}

public void setPageKey(String pageKey) {
    this.pageKey=pageKey;
}

public String getPageName(){
    return this.pageName;
}

public String getPageKey(){
    return this.pageKey;
}

public String getPageIdentifier() {
	return pageIdentifier;
}

public void setPageIdentifier(String pageIdentifier) {
	this.pageIdentifier = pageIdentifier;
}


 /** Names the declarative page cache operation the job runs. */
 public enum DeclarativePageCacheOperation
 {
  SUMMARY,
  LIST_OF_PAGE_DEFINITIONS,
  PAGE_DEFINITION_DETAILS,
  LIST_OF_NODE_PAGES,
  DETAILS_NODE_PAGE,
  RULESET_LIST_HASH_ASSOCIATIONS,
  CLEAR_NODE_PAGE,
  CLEAR_ENTIRE_CACHE
 }
}
