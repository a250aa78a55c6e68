/*
 * Extends the driver Session with factory methods that build simple, batch and bound statements.
 * SessionProxy implements them so that each statement it creates carries the current requestor,
 * which its execute methods require, and is marked idempotent.
 */
package com.lanritec.dsm.dnode.api.dds.service;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;

import java.util.Map;

public interface CassandraSession extends Session {

    SimpleStatement createSimpleStatement(String query);

    SimpleStatement createSimpleStatement(String query, Object... values);

    SimpleStatement createSimpleStatement(String query, Map<String, Object> values);

    BatchStatement createBatchStatement();

    BatchStatement createBatchStatement(BatchStatement.Type batchType);

    BoundStatement createBoundStatement(PreparedStatement statement);
}
