/*
 * Declares how callers obtain VirtualRuleKey instances from a key map, a rule handle string, or a
 * class definition plus instance id, and hand them back through release. The doWithKey variants
 * pair an acquire with an operation on the key, and acquireForExpressions builds a key from a
 * target table name.
 */
package com.lanritec.platform.executionengine.vtable.key;

import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.vtable.OperationOnInsId;
import com.lanritec.platform.executionengine.vtable.OperationOnKey;

public interface VirtualRuleKeyFactory {

  VirtualRuleKey acquire(StringMap keys);

  VirtualRuleKey acquire(String aHandle) throws DatabaseException;

  VirtualRuleKey acquire(ClassDefinition definition, String aInsId);

  void release(VirtualRuleKey aRuleKey);

  <R, E extends Exception> R doWithKey(ClassDefinition defClass, String insId, OperationOnKey<R, E> anOperation) throws E;

  <R, E extends Exception> R doWithKey(String aRuleHandle, OperationOnKey<R, E> anOperation) throws E, DatabaseException;

  <R, E extends Exception> R doWithKey(StringMap ruleKeys, OperationOnKey<R, E> anOperation) throws E ;

  <R, E extends Exception> R doWithKey(StringMap ruleKeys, OperationOnInsId<R, E> anOperation) throws E ;

  VirtualRuleKey acquireForExpressions(String targetTableKey);
}
