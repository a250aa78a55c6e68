/*
 * Runs the custom bulk flow in rounds. doExecute sets up the state for each item, and runRound
 * sends one batch through the stock TransportBulkAction. The callback of each round either stores
 * an item's final result or builds a stripped copy of the item for the next round. positions maps
 * each round's index back to the original item, results collects finished answers by original
 * position, and leftOut gathers, per position, the names removed over all rounds. When a round has
 * nothing to retry, every result is wrapped with its left-out names and returned together.
 */
package org.elasticsearch.action.bulk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.index.CustomIndexRequest;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.mapper.MapperParsingException;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Runs a custom bulk request through the node's bulk action. An index item that failed because
 * the mapping could not parse a property value, and that allows it, is sent again without that
 * property (the one the failure names; if it names none, the properties listed for the index in
 * the request's type-to-property list). Each round leaves out at least one property, so the
 * retries end. The properties left out are reported with the item.
 */
public class TransportCustomBulkAction extends HandledTransportAction<CustomBulkRequest, CustomBulkResponse> {

    /**
     * Captures the first bracketed name after "failed to parse"; the message "failed to parse
     * [address.zip]" gives "address.zip". Only the first match is used.
     */
    private static final Pattern FAILED_PROPERTY = Pattern.compile("failed to parse \\[([^\\]]+)\\]");

    private final TransportBulkAction bulkAction;

    @Inject
    public TransportCustomBulkAction(Settings settings, ThreadPool threadPool, TransportService transportService,
            ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
            TransportBulkAction bulkAction) {
        super(settings, CustomBulkAction.NAME, threadPool, transportService, actionFilters, indexNameExpressionResolver,
                CustomBulkRequest::new);
        this.bulkAction = bulkAction;
    }

    @Override
    protected void doExecute(CustomBulkRequest request, ActionListener<CustomBulkResponse> listener) {
        // positions starts as 0 to size-1 because the first round sends the original request
        // itself.
        int size = request.numberOfActions();
        List<Integer> positions = new ArrayList<>(size);
        List<List<String>> leftOut = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            positions.add(i);
            leftOut.add(new ArrayList<>());
        }
        // Taken once here, so the reported time covers every round.
        long start = System.currentTimeMillis();
        runRound(request, request, positions, new BulkItemResponse[size], leftOut, start, listener);
    }

    private void runRound(CustomBulkRequest original, BulkRequest round, List<Integer> positions, BulkItemResponse[] results,
            List<List<String>> leftOut, long start, ActionListener<CustomBulkResponse> listener) {
        bulkAction.execute(round, ActionListener.wrap(response -> {
            BulkRequest next = new BulkRequest();
            // Each round copies the timeout, refresh policy and active shard count from the
            // original, so retries are sent with the same settings.
            next.timeout(original.timeout());
            next.setRefreshPolicy(original.getRefreshPolicy());
            next.waitForActiveShards(original.waitForActiveShards());
            List<Integer> nextPositions = new ArrayList<>();
            BulkItemResponse[] items = response.getItems();
            for (int k = 0; k < items.length; k++) {
                // Item k of this round belongs to original item positions.get(k). With 3 items
                // where only item 1 is retried, the next round sends one request with positions
                // [1], and its item 0 lands in results[1].
                int position = positions.get(k);
                DocWriteRequest sent = round.requests().get(k);
                // The retry flag is read from the original item, but properties are stripped from
                // what was sent in this round, so removals from earlier rounds add up.
                DocWriteRequest originalItem = original.requests().get(position);
                CustomIndexRequest retry = items[k].isFailed() && isMapperParsing(items[k].getFailure())
                        && originalItem instanceof CustomIndexRequest
                        ? withoutFailedProperties((CustomIndexRequest) originalItem, sent,
                                items[k].getFailure().getMessage(), original.getTypeToPropList(), leftOut.get(position))
                        : null;
                if (retry != null) {
                    next.add(retry);
                    nextPositions.add(position);
                } else {
                    // Successes, other failures and parse failures that can't be retried are all
                    // final here.
                    results[position] = items[k];
                }
            }
            // Rounds end when no item is retried; by then every position in results has an entry.
            if (nextPositions.isEmpty()) {
                CustomBulkItemResponse[] answer = new CustomBulkItemResponse[results.length];
                for (int i = 0; i < results.length; i++) {
                    answer[i] = new CustomBulkItemResponse(results[i], leftOut.get(i));
                }
                listener.onResponse(new CustomBulkResponse(answer, System.currentTimeMillis() - start));
            } else {
                runRound(original, next, nextPositions, results, leftOut, start, listener);
            }
        }, listener::onFailure));
    }

    private static boolean isMapperParsing(BulkItemResponse.Failure failure) {
        // The message check also catches failures whose unwrapped cause is of another type but
        // whose text names MapperParsingException; a null message becomes "null" and does not
        // match.
        return failure != null && (ExceptionsHelper.unwrapCause(failure.getCause()) instanceof MapperParsingException
                || String.valueOf(failure.getMessage()).contains("MapperParsingException"));
    }

    /**
     * The request to send again, or null when the item does not allow a retry or no property is
     * left to leave out.
     */
    private static CustomIndexRequest withoutFailedProperties(CustomIndexRequest originalItem, DocWriteRequest sent,
            String failureMessage, Map<String, Object> typeToPropList, List<String> leftOut) {
        // The sent request must also be a CustomIndexRequest, because its source is the one
        // edited.
        if (!originalItem.isRetryOnMapperParsingException() || !(sent instanceof CustomIndexRequest)) {
            return null;
        }
        CustomIndexRequest sentIndex = (CustomIndexRequest) sent;
        Map<String, Object> source = sentIndex.sourceAsMap();
        List<String> removed = new ArrayList<>();
        Matcher matcher = FAILED_PROPERTY.matcher(String.valueOf(failureMessage));
        // The named property is tried first. If the message names none, or the name is not in the
        // source, every property listed for the index is removed instead.
        if (matcher.find() && remove(source, matcher.group(1))) {
            removed.add(matcher.group(1));
        } else {
            for (String property : listedProperties(typeToPropList, sentIndex.index())) {
                if (remove(source, property)) {
                    removed.add(property);
                }
            }
        }
        // With nothing removed, another round would fail the same way, so the item's failure is
        // kept; this is what ends the retries.
        if (removed.isEmpty()) {
            return null;
        }
        leftOut.addAll(removed);
        // A new request carries the stripped source, with index, type, id, routing and parent
        // taken from the sent request; the flag is set so later rounds may strip further.
        CustomIndexRequest retry = new CustomIndexRequest(sentIndex.index(), sentIndex.type(), sentIndex.id());
        retry.routing(sentIndex.routing());
        retry.parent(sentIndex.parent());
        retry.setRetryOnMapperParsingException(true);
        retry.source(source);
        return retry;
    }

    @SuppressWarnings("unchecked")
    private static List<String> listedProperties(Map<String, Object> typeToPropList, String index) {
        // Keyed by the index name of the sent request; a missing value, or one that is not a map,
        // gives no properties.
        Object byType = typeToPropList.get(index);
        if (!(byType instanceof Map)) {
            return Collections.emptyList();
        }
        List<String> properties = new ArrayList<>();
        // Names from all types of the index are merged; values that are not lists are skipped.
        for (Object names : ((Map<String, Object>) byType).values()) {
            if (names instanceof List) {
                properties.addAll((List<String>) names);
            }
        }
        return properties;
    }

    /**
     * Removes a property given by its path (a.b.c names c in the object b in the object a).
     */
    @SuppressWarnings("unchecked")
    private static boolean remove(Map<String, Object> source, String path) {
        // The full path is tried as a literal key first, so a flat key such as "a.b" is removed
        // before any nested lookup.
        if (source.containsKey(path)) {
            source.remove(path);
            return true;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return false;
        }
        // Splits at the first dot: for "a.b.c" it removes "b.c" from the map under "a", which
        // tries "b.c" and then "c" inside "b". It returns false when a step is missing or is not a
        // map.
        Object inner = source.get(path.substring(0, dot));
        return inner instanceof Map && remove((Map<String, Object>) inner, path.substring(dot + 1));
    }
}
