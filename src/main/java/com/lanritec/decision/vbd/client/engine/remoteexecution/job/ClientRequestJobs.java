/*
 * Defines one stateless job class per client request type. Each job's execute hands its request to
 * the shared run helper, which calls the request's own execute on the node running the job and
 * wraps the outcome in a ClientRequestJobResult. The generic parameters tie each request type to
 * its result type, so a caller that submits a given request gets back a correctly typed result.
 * All real work lives in the request objects themselves.
 */
package com.lanritec.decision.vbd.client.engine.remoteexecution.job;

import com.lanritec.decision.vbd.browse.BrowseResult;
import com.lanritec.decision.vbd.client.PossibleValues;
import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.request.AggregateCollectionsClientRequest;
import com.lanritec.decision.vbd.client.request.BrowseCollectionClientRequest;
import com.lanritec.decision.vbd.client.request.ClearCollectionsClientRequest;
import com.lanritec.decision.vbd.client.request.ClientRequest;
import com.lanritec.decision.vbd.client.request.DeleteCollectionsClientRequest;
import com.lanritec.decision.vbd.client.request.GetAvailableCollectionsClientRequest;
import com.lanritec.decision.vbd.client.request.GetCollectionTimeRangeClientRequest;
import com.lanritec.decision.vbd.client.request.GetEventsSinceClientRequest;
import com.lanritec.decision.vbd.client.request.GetPossibleValuesClientRequest;
import com.lanritec.decision.vbd.client.request.GetServerStatisticsClientRequest;
import com.lanritec.decision.vbd.client.request.GetSynchronizationProgressClientRequest;
import com.lanritec.decision.vbd.client.request.InsertClientRequest;
import com.lanritec.decision.vbd.client.request.InsertWithResultsClientRequest;
import com.lanritec.decision.vbd.client.request.LoadCollectionsClientRequest;
import com.lanritec.decision.vbd.client.request.PingClientRequest;
import com.lanritec.decision.vbd.client.request.QueryClientRequest;
import com.lanritec.decision.vbd.client.request.StopSynchronizationClientRequest;
import com.lanritec.decision.vbd.client.request.SynchronizeCollectionClientRequest;
import com.lanritec.decision.vbd.client.request.UpdateCollectionConfigurationClientRequest;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.event.Event;
import com.lanritec.decision.vbd.insert.InsertResults;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.service.statistics.ServerStatistics;
import com.lanritec.decision.vbd.sync.SynchronizationProgress;
import com.lanritec.belvarex.pub.session.Job;

import java.util.Collection;
import java.util.List;

/**
 * The jobs that run the client requests of the VBD on the server node the client picked: each
 * runs its request there and carries the request's result back.
 */
public final class ClientRequestJobs {

    /**
     * Only holds the nested job classes and the helper, so it is never instantiated.
     */
    private ClientRequestJobs() {
    }

    /**
     * Anything the request's execute throws propagates unchanged out of the job. For requests
     * built on AbstractHazelcastClientRequest, execute runs through
     * HazelcastManager.runOnLocalEngine, so on a node with no running VBD server this throws
     * VBDServiceNotActiveException.
     */
    static <R> ClientRequestJobResult<R> run(ClientRequest<R> request) {
        return new ClientRequestJobResult<>(request.execute());
    }

    /**
     * Runs an aggregate request. Its result type is Void, so the returned wrapper always holds
     * null, and only an exception tells the client that something failed.
     */
    public static final class AggregateCollectionsClientRequestJob implements Job<AggregateCollectionsClientRequest, ClientRequestJobResult<Void>> {
        @Override
        public ClientRequestJobResult<Void> execute(AggregateCollectionsClientRequest request) {
            return run(request);
        }
    }

    /**
     * Runs a browse request and carries back one BrowseResult, which holds a batch of records and
     * the next token.
     */
    public static final class BrowseCollectionClientRequestJob implements Job<BrowseCollectionClientRequest, ClientRequestJobResult<BrowseResult>> {
        @Override
        public ClientRequestJobResult<BrowseResult> execute(BrowseCollectionClientRequest request) {
            return run(request);
        }
    }

    /**
     * Runs a clear request and returns a wrapper holding null, whether the request clears by name,
     * by time range or everything.
     */
    public static final class ClearCollectionsClientRequestJob implements Job<ClearCollectionsClientRequest, ClientRequestJobResult<Void>> {
        @Override
        public ClientRequestJobResult<Void> execute(ClearCollectionsClientRequest request) {
            return run(request);
        }
    }

    /**
     * Runs a delete request; like the other Void jobs, success is shown only by the absence of an
     * exception.
     */
    public static final class DeleteCollectionsClientRequestJob implements Job<DeleteCollectionsClientRequest, ClientRequestJobResult<Void>> {
        @Override
        public ClientRequestJobResult<Void> execute(DeleteCollectionsClientRequest request) {
            return run(request);
        }
    }

    /**
     * Carries back the collection configurations as the node that ran the job reports them.
     */
    public static final class GetAvailableCollectionsClientRequestJob implements Job<GetAvailableCollectionsClientRequest, ClientRequestJobResult<Collection<CollectionConfiguration>>> {
        @Override
        public ClientRequestJobResult<Collection<CollectionConfiguration>> execute(GetAvailableCollectionsClientRequest request) {
            return run(request);
        }
    }

    /**
     * Carries back a TimeRange in milliseconds. Callers should not assume start <= end, because
     * TimeRange allows inverted pairs such as EMPTY.
     */
    public static final class GetCollectionTimeRangeClientRequestJob implements Job<GetCollectionTimeRangeClientRequest, ClientRequestJobResult<TimeRange>> {
        @Override
        public ClientRequestJobResult<TimeRange> execute(GetCollectionTimeRangeClientRequest request) {
            return run(request);
        }
    }

    /**
     * Carries back a List of Event, each with its sequence number, time stamp, collection, type
     * and message.
     */
    public static final class GetEventsSinceClientRequestJob implements Job<GetEventsSinceClientRequest, ClientRequestJobResult<List<Event>>> {
        @Override
        public ClientRequestJobResult<List<Event>> execute(GetEventsSinceClientRequest request) {
            return run(request);
        }
    }

    /**
     * Carries back the request's PossibleValues unchanged from the node that ran it.
     */
    public static final class GetPossibleValuesClientRequestJob implements Job<GetPossibleValuesClientRequest, ClientRequestJobResult<PossibleValues>> {
        @Override
        public ClientRequestJobResult<PossibleValues> execute(GetPossibleValuesClientRequest request) {
            return run(request);
        }
    }

    /**
     * Carries back the ServerStatistics computed on the node the job ran on, not on the client.
     */
    public static final class GetServerStatisticsClientRequestJob implements Job<GetServerStatisticsClientRequest, ClientRequestJobResult<ServerStatistics>> {
        @Override
        public ClientRequestJobResult<ServerStatistics> execute(GetServerStatisticsClientRequest request) {
            return run(request);
        }
    }

    /**
     * Carries back a SynchronizationProgress produced on the executing node.
     */
    public static final class GetSynchronizationProgressClientRequestJob implements Job<GetSynchronizationProgressClientRequest, ClientRequestJobResult<SynchronizationProgress>> {
        @Override
        public ClientRequestJobResult<SynchronizationProgress> execute(GetSynchronizationProgressClientRequest request) {
            return run(request);
        }
    }

    /**
     * Runs a plain insert, whose result is Void. Use the InsertWithResults job when per-record
     * results are needed.
     */
    public static final class InsertClientRequestJob implements Job<InsertClientRequest, ClientRequestJobResult<Void>> {
        @Override
        public ClientRequestJobResult<Void> execute(InsertClientRequest request) {
            return run(request);
        }
    }

    /**
     * Same as the insert job, except that the wrapper carries back the InsertResults the request
     * returns.
     */
    public static final class InsertWithResultsClientRequestJob implements Job<InsertWithResultsClientRequest, ClientRequestJobResult<InsertResults>> {
        @Override
        public ClientRequestJobResult<InsertResults> execute(InsertWithResultsClientRequest request) {
            return run(request);
        }
    }

    /**
     * Runs a load request; the wrapper holds null, and failures reach the client only as
     * exceptions.
     */
    public static final class LoadCollectionsClientRequestJob implements Job<LoadCollectionsClientRequest, ClientRequestJobResult<Void>> {
        @Override
        public ClientRequestJobResult<Void> execute(LoadCollectionsClientRequest request) {
            return run(request);
        }
    }

    /**
     * The arrival of the null-holding wrapper is itself the answer: the request reached a node and
     * ran without throwing.
     */
    public static final class PingClientRequestJob implements Job<PingClientRequest, ClientRequestJobResult<Void>> {
        @Override
        public ClientRequestJobResult<Void> execute(PingClientRequest request) {
            return run(request);
        }
    }

    /**
     * Carries back the QueryResult built on the executing node.
     */
    public static final class QueryClientRequestJob implements Job<QueryClientRequest, ClientRequestJobResult<QueryResult>> {
        @Override
        public ClientRequestJobResult<QueryResult> execute(QueryClientRequest request) {
            return run(request);
        }
    }

    /**
     * Runs a stop-synchronization request with no result beyond completion.
     */
    public static final class StopSynchronizationClientRequestJob implements Job<StopSynchronizationClientRequest, ClientRequestJobResult<Void>> {
        @Override
        public ClientRequestJobResult<Void> execute(StopSynchronizationClientRequest request) {
            return run(request);
        }
    }

    /**
     * Runs a synchronize request; the wrapper holds null. Progress is read separately through the
     * synchronization-progress job.
     */
    public static final class SynchronizeCollectionClientRequestJob implements Job<SynchronizeCollectionClientRequest, ClientRequestJobResult<Void>> {
        @Override
        public ClientRequestJobResult<Void> execute(SynchronizeCollectionClientRequest request) {
            return run(request);
        }
    }

    /**
     * Runs a configuration update; completion without an exception is the only signal returned.
     */
    public static final class UpdateCollectionConfigurationClientRequestJob implements Job<UpdateCollectionConfigurationClientRequest, ClientRequestJobResult<Void>> {
        @Override
        public ClientRequestJobResult<Void> execute(UpdateCollectionConfigurationClientRequest request) {
            return run(request);
        }
    }
}
