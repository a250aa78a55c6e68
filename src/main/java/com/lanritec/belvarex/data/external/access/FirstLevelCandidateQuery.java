/*
 * Adds two members to the read-only FirstLevelCandidateResults view: consider, which takes one
 * candidate of type T and returns a boolean, and close, which may throw
 * MultipleCircumstancePropertiesException.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;

public interface FirstLevelCandidateQuery<T extends RuleCandidate> extends FirstLevelCandidateResults<T>
{
  final String VERSION = ModuleVersion
      .register("$Id: FirstLevelCandidateQuery.java 183948 2016-03-28 08:56:19Z AlexMorgan $");

  /**
   * @param pRule
   * @throws DatabaseException
   */
  boolean consider(T pRule) throws DatabaseException;

  /**
   * The only member here that declares MultipleCircumstancePropertiesException; consider declares
   * DatabaseException instead.
   */
  void close() throws MultipleCircumstancePropertiesException;
  
 
}
