/*
 * Decides whether the RootExceptionClass property of the step page names one of four classes:
 * RequestorLockException, ConnectionException, OutOfMemoryError or SQLException. The constructor
 * builds one scalar query from the load-time QueryBuilderFactory. evaluate resolves that query
 * against each candidate in turn and returns true at the first match.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_data_exception_shouldexceptiontypegeneratece__628607119 extends AbstractWhen {
   private final ScalarValueQuery rootExceptionClassQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-EXCEPTION SHOULDEXCEPTIONTYPEGENERATECE #20210617T022733.364 GMT", "PegaAES-Data-Exception shouldExceptionTypeGenerateCE", "PegaAES", "09-01-01", "20210617T022733.364 GMT");

   public ra_when_pegaaes_data_exception_shouldexceptiontypegeneratece__628607119(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      // The query is built once here and shared by every evaluate call, so the property name is
      // fixed at load time.
      this.rootExceptionClassQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("RootExceptionClass").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // String.equals is an exact, case-sensitive comparison against fully qualified names. A
      // subclass name or a short name such as "SQLException" matches no branch.
      if (this.rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T').equals("com.lanritec.belvarex.pub.context.RequestorLockException")) {
         return true;
      } else if (this.rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T').equals("com.lanritec.belvarex.pub.database.ConnectionException")) {
         return true;
      } else if (this.rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T').equals("java.lang.OutOfMemoryError")) {
         return true;
      } else {
         // This is the last candidate, and its equality result is returned directly. Any value
         // outside the four names reaches this line and yields false.
         return this.rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T').equals("java.sql.SQLException");
      }
   }
}
