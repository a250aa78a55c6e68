/*
 * Extends the per-system result with a restore point mode and a list of restore points, and each
 * point carries its own list of instances that a rollback would modify. Callers add points with
 * addRestorePoint and then attach modified instances through addModifiedInstance, which only
 * succeeds once exactly one point exists. The nested classes render themselves as tab-indented
 * text, with instances nested one tab deeper than their point.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.google.common.base.Strings;
import com.lanritec.belvarex.serviceclient.operation.RestorePointMode;

import java.util.ArrayList;
import java.util.List;

public class RestorePointSystemStatus extends SystemStatus {

    private static final String VERSION = "$Id: TestOperationFactory.java 180614 2016-03-08 18:21:14Z SamTaylor $";

    private final RestorePointMode mode;
    /**
     * Points are kept in insertion order. getRestorePoints returns this same list object, so
     * changes a caller makes to it show up here.
     */
    private final List<RestorePoint> points = new ArrayList<>();

    public RestorePointSystemStatus(String jobId, String status, String errorMessage, String attachmentsDir,
            RestorePointMode mode) {
        // The status message is always an empty string, so getStatusMessage never returns null for
        // this type.
        super(jobId, status, "", errorMessage, attachmentsDir);
        this.mode = mode;
    }

    public void addRestorePoint(String name, String label, String timestamp, String creator) {
        RestorePoint p = new RestorePoint(name, label, timestamp, creator);
        points.add(p);
    }

    public RestorePointMode getMode() {
        return mode;
    }

    public List<RestorePoint> getRestorePoints() {
        return this.points;
    }

    /**
     * The instance goes to the sole restore point. With zero points or with two or more, this
     * throws IllegalStateException. For example, after one addRestorePoint call,
     * addModifiedInstance(k, a) appends to that point; after a second addRestorePoint call, it
     * throws.
     */
    public void addModifiedInstance(String key, String action) {
        if (points.isEmpty()) {
            throw new IllegalStateException("Cannot add a modified instance with no restore point");
        }

        if (points.size() != 1) {
            throw new IllegalStateException("Cannot add a modified instance with multiple restore points");
        }

        points.get(0).addModifiedInstance(key, action);
    }

    /**
     * Its fields are final. The instance list still grows through addModifiedInstance, and
     * getModifiedInstances returns that list directly.
     */
    protected static class RestorePoint {
        private final String name;
        private final String label;
        private final String timestamp;
        private final List<ModifiedInstance> instances = new ArrayList<>();
        private final String creator;

        public RestorePoint(String name, String label, String timestamp, String creator) {
            this.name = name;
            this.label = label;
            this.timestamp = timestamp;
            this.creator = creator;
        }

        public String getName() {
            return this.name;
        }

        public String getLabel() {
            return this.label;
        }

        public String getTimestamp() {
            return this.timestamp;
        }

        public List<ModifiedInstance> getModifiedInstances() {
            return this.instances;
        }

        public void addModifiedInstance(String key, String action) {
            instances.add(new ModifiedInstance(key, action));
        }

        public String getCreator() {
            return creator;
        }

        @Override
        public String toString() {
            // The name and timestamp lines always print, and a null value shows as the text null.
            // The label and creator lines print only when the value is neither null nor empty.
            StringBuilder sb = new StringBuilder();
            sb.append("\tName = " + name).append("\n");

            if (!Strings.isNullOrEmpty(label)) {
                sb.append("\tLabel = " + label).append("\n");
            }

            sb.append("\tTimestamp = " + timestamp).append("\n");

            if (!Strings.isNullOrEmpty(creator)) {
                sb.append("\tCreator = " + creator).append("\n");
            }

            // The heading and entries appear only when at least one instance exists. Each entry's
            // own trailing newline plus the extra one appended after it leaves a blank line
            // between entries.
            if (!instances.isEmpty()) {
                sb.append("\tList of instances to modify on rollback\n");

                for (ModifiedInstance instance : instances) {
                    sb.append(instance.toString());
                    sb.append("\n");
                }
            }

            return sb.toString();
        }
    }

    protected static class ModifiedInstance {
        private final String key;
        private final String action;

        public ModifiedInstance(String key, String action) {
            this.key = key;
            this.action = action;
        }

        public String getKey() {
            return key;
        }

        public String getAction() {
            return action;
        }

        @Override
        public String toString() {
            // The two tabs nest these lines under the one-tab RestorePoint lines.
            return "\t\tKey: " + key + "\n" + "\t\tOperation: " + action + "\n";
        }
    }
}
