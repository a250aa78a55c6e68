/*
 * Abstract resume support for records of type T. A ResumePosition supplies a starting position and
 * optional per-partition positions, and position(partition) falls back to the starting position
 * when a partition has none. Subclasses parse positions from strings or records and return a
 * resumed copy through resume. A LagDetector may optionally estimate how many records remain.
 */
package com.lanritec.dsm.dnode.api.dataset.operation.features;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Map;

public abstract class ResumableFeature<T> implements Feature {

    /**
     * Every position lookup here goes through this value, so a null one makes startingPosition and
     * position(partition) throw NullPointerException.
     */
    private final ResumePosition resumePosition;

    protected ResumableFeature(ResumePosition resumePosition) {
        this.resumePosition = resumePosition;
    }

    /**
     * @return List of starting positions that can be chosen from.
     */
    public List<StartingPosition> availableStartingPositions() {
        // Default offers a single choice: the resume position's start, labelled with the default
        // description Beginning.
        return ImmutableList.of(new StartingPosition(startingPosition(), StartingPosition.DEFAULT_DESCRIPTION));
    }

    /**
     * Final, so the start always comes from the ResumePosition given at construction.
     */
    public final Position startingPosition() {
        return resumePosition.getStartingPosition();
    }

    public abstract Position position(String position);

    public abstract Optional<Position> position(T record);

    public Position position(PartitioningFeature.Partition partition) {
        // Example: with fromMap({p1: X}, S), position(p1) gives X and position(p2) gives S; with
        // constant(X) every partition gives X.
        Position position = resumePosition.getPosition(partition).orNull();
        return position != null ? position : startingPosition();
    }

    public abstract ResumableFeature<T> resume(ResumePosition resumePosition);

    public Optional<LagDetector> lagDetector() {
        // Base version has no estimate; subclasses override this to supply one.
        return Optional.absent();
    }

    @Override
    public final Class<? extends Feature> featureClass() {
        return ResumableFeature.class;
    }

    public interface Position {

        String asString();
    }

    /**
     * Pairs a position with a display label; the constructor is private, so instances come from
     * the from factories or availableStartingPositions.
     */
    public static final class StartingPosition {
        static final String DEFAULT_DESCRIPTION = "Beginning";

        private final Position position;
        private final String description;

        public static StartingPosition from(Position position) {
            return new StartingPosition(position, DEFAULT_DESCRIPTION);
        }

        public static StartingPosition from(Position position, String description) {
            return new StartingPosition(position, description);
        }

        private StartingPosition(Position position, String description) {
            this.position = position;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public Position getPosition() {
            return position;
        }
    }

    public static abstract class ResumePosition {
        /**
         * Returns the same position for every partition and as the start; Guava Optional.of
         * rejects null, so getPosition throws when the position is null.
         */
        public static ResumePosition constant(final Position position) {
            return new ResumePosition() {
                @Override
                public Optional<Position> getPosition(PartitioningFeature.Partition partition) {
                    return Optional.of(position);
                }

                @Override
                public Position getStartingPosition() {
                    return position;
                }
            };
        }

        /**
         * The map is captured by reference, not copied, so later changes to it show in lookups,
         * which rely on the keys' equals and hashCode.
         */
        public static ResumePosition fromMap(final Map<PartitioningFeature.Partition, Position> positions, final Position startingPoint) {
            return new ResumePosition() {
                @Override
                public Optional<Position> getPosition(PartitioningFeature.Partition partition) {
                    Position position = positions.get(partition);
                    // A partition missing from the map, or mapped to null, gives absent, which
                    // position(partition) turns into startingPoint.
                    return Optional.fromNullable(position);
                }

                @Override
                public Position getStartingPosition() {
                    return startingPoint;
                }
            };
        }

        public abstract Optional<Position> getPosition(PartitioningFeature.Partition partition);

        public abstract Position getStartingPosition();
    }

    /**
     * While reading, we may have an estimation on how many more records there are to read. This estimation does not
     * need to be accurate.
     */
    public interface LagDetector {

        /**
         * Returns an estimate of records still to read, derived from the message properties; it
         * need not be exact.
         */
        long compute(PublicAPI api, Map<String, String> messageProperties);

        long compute(PublicAPI api, Map<String, String> messageProperties, int atLeastOneDatasetRead);

        /**
         * @return Time between {@link LagDetector#compute(PublicAPI, Map)} invocations.
         */
        int getUpdateRate();
    }
}
