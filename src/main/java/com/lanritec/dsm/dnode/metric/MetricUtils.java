/*
 * Walks a metric group tree depth first from addMetricToPage: each group's own metrics are written
 * before its children, and every row is appended to the same results property fetched once from
 * the page. The group path is threaded down the recursion so each row records where in the tree it
 * came from. Health checks are looked up per attribute in the map the caller passes and run at
 * write time, so each verdict reflects the value as of this call.
 */
package com.lanritec.dsm.dnode.metric;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;

/**
 * Puts a service's metrics on its monitoring page: one row of the page list pxResults per metric
 * attribute (pyGroup the path of its groups, pyMetric, pyName, pyLabel, pyUnit, pyValue), and,
 * where the attribute names a health check the service has, the check's verdict (pyHealthy and,
 * when not healthy, pyMessage).
 */
public final class MetricUtils {

    static final String RESULTS = "pxResults";

    private MetricUtils() {
    }

    public static void addMetricToPage(PublicAPI tools, ClipboardPage page, MetricGroup<Metric> metrics,
                                       Map<String, MetricHealthCheck> healthChecks) {
        // Fetched once and shared through the whole recursion, so rows from every level land in
        // the one list in visit order.
        ClipboardProperty results = page.getProperty(RESULTS);
        addGroup(tools, page, results, "", metrics, healthChecks);
    }

    private static void addGroup(PublicAPI tools, ClipboardPage page, ClipboardProperty results, String path,
                                 MetricGroup<Metric> group, Map<String, MetricHealthCheck> healthChecks) {
        // A null or empty group name adds nothing to the path; otherwise names join with dots,
        // e.g. an unnamed root over a group jvm over a group memory gives "jvm" and then
        // "jvm.memory".
        String groupPath = group.getName() == null || group.getName().isEmpty() ? path
                : (path.isEmpty() ? group.getName() : path + "." + group.getName());
        Map<String, Metric> metrics = group.getMetrics();
        if (metrics != null) {
            for (Metric metric : metrics.values()) {
                for (Attribute attribute : metric.getAttributes().values()) {
                    // Each row is a new page of the same class as the target page.
                    ClipboardPage row = tools.createPage(page.getClassName(), "");
                    row.putString("pyGroup", groupPath);
                    row.putString("pyMetric", metric.getName());
                    row.putString("pyName", attribute.getName());
                    row.putString("pyLabel", attribute.getLabel());
                    // Null unit and value become "" so the row never gets a null string; other
                    // values go through String.valueOf, e.g. 42 becomes "42".
                    row.putString("pyUnit", attribute.getUnit() == null ? "" : attribute.getUnit());
                    row.putString("pyValue", attribute.getValue() == null ? "" : String.valueOf(attribute.getValue()));
                    // No check runs when the attribute names none, when no map is given, or when
                    // the map lacks that name; the row then has no pyHealthy.
                    MetricHealthCheck healthCheck = attribute.getHealthCheckName() == null || healthChecks == null
                            ? null : healthChecks.get(attribute.getHealthCheckName());
                    if (healthCheck != null) {
                        // The check gets the raw value, not the string written to pyValue.
                        MetricHealthCheck.Result result = healthCheck.check(attribute.getValue());
                        row.putString("pyHealthy", String.valueOf(result.isHealthy()));
                        if (!result.isHealthy()) {
                            row.putString("pyMessage", result.getMessage());
                        }
                    }
                    results.add(row);
                }
            }
        }
        for (MetricGroup<Metric> child : group.getChildrenMetricGroup().values()) {
            addGroup(tools, page, results, groupPath, child, healthChecks);
        }
    }
}
