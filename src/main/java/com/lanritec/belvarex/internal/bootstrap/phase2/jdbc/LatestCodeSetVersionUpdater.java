/*
 * Raises code set versions in a caller's map to the latest version recorded in the database table.
 * updateCodeSetVersionsToLatest keeps only the requested code sets that already have an entry in
 * the map. It reads every distinct code set and version pair for them with one IN query, picks the
 * greatest version per code set using VersionComparator, and writes back only the values that
 * differ. Connections come from the shared JdbcRetryConnectionManager. A database failure, or a
 * version list that cannot be ordered, is logged and leaves the affected entries unchanged.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class LatestCodeSetVersionUpdater {
    private static final String VERSION = "$Id:$";
    private static final AppServerBaseLogger log = new AppServerBaseLogger(VersionedJdbcJarReader.class);
    private JdbcRetryConnectionManager connectionManager;
    private String qualifiedTableName;

    LatestCodeSetVersionUpdater(JdbcRetryConnectionManager connectionManager, String qualifiedTableName) {
        this.connectionManager = connectionManager;
        this.qualifiedTableName = qualifiedTableName;
    }

    /**
     * Mutates codeSetVersions in place. Returns without any database call when none of
     * codeSetsToUpdate has an entry in the map, which also avoids building an empty IN list.
     */
    public void updateCodeSetVersionsToLatest(Map<String, String> codeSetVersions, List<String> codeSetsToUpdate) {
        List<String> filteredCodeSets = getFilteredCodeSets(codeSetVersions, codeSetsToUpdate);
        if (filteredCodeSets.isEmpty()) {
            return;
        }
        Map<String, List<String>> codeSetToVersionsMap = getCodeSetVersionsFromDB(filteredCodeSets);
        Map<String, String> codeSetToLatestVersionMap = getCodeSetToLatestVersionMap(codeSetToVersionsMap);

        updateCodeSetVersionsToLatest(codeSetVersions, codeSetToLatestVersionMap);
    }

    /**
     * Keeps only the code sets that have a current version.
     *
     * @param codeSetVersions codeSetName-> current version
     * @param codeSetsToCheck the code sets to check
     * @return the code sets of codeSetsToCheck present in codeSetVersions
     */
    private List<String> getFilteredCodeSets(Map<String, String> codeSetVersions, List<String> codeSetsToCheck) {
        // Keeps the order and any duplicates of codeSetsToCheck; a duplicate just adds a repeated
        // placeholder to the IN list.
        return codeSetsToCheck.stream().filter(codeSetVersions::containsKey).collect(Collectors.toList());
    }

    private Map<String, List<String>> getCodeSetVersionsFromDB(List<String> codeSets) {
        Map<String, List<String>> codeSetToVersionsMap = new HashMap<>();
        String query = getQueryToFindDistinctCodeSetAndVersions(qualifiedTableName, codeSets.size());
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            setPreparedStatementParameters(codeSets, preparedStatement);
            preparedStatement.execute();
            try (ResultSet resultSet = preparedStatement.getResultSet()) {
                aggregateResults(codeSetToVersionsMap, resultSet);
            }
        } catch (SQLException e) {
            // On failure the map built so far is returned, so rows already aggregated are still
            // used. An empty map changes no version.
            log.infoForced("Could not fetch code set versions from database", e);
        }
        return codeSetToVersionsMap;
    }

    private void aggregateResults(Map<String, List<String>> codeSetToVersionsMap, ResultSet resultSet) throws SQLException {
        while (resultSet.next()) {
            String codeSet = resultSet.getString(1);
            String version = resultSet.getString(2);
            // Groups versions by code set; DISTINCT in the query keeps each version once per list.
            codeSetToVersionsMap.computeIfAbsent(codeSet, k -> new ArrayList<>()).add(version);
        }
    }

    private void setPreparedStatementParameters(List<String> codeSets, PreparedStatement preparedStatement) throws SQLException {
        int psIdx = 1;
        for (String codeSet : codeSets) {
            // Parameters are 1-based and follow list order, matching the placeholders generated
            // for the same list.
            preparedStatement.setString(psIdx++, codeSet);
        }
    }

    private String getQueryToFindDistinctCodeSetAndVersions(String qualifiedTableName, int numberOfCodeSets) {
        StringJoiner clauseJoiner = new StringJoiner(", ", "pzcodeset in (", ")");
        for (int i = 0; i < numberOfCodeSets; i++) {
            clauseJoiner.add("?");
        }
        // For three code sets this yields: select distinct pzcodeset, pzcodesetversion from
        // <table> where pzcodeset in (?, ?, ?).
        return String.format("select distinct pzcodeset, pzcodesetversion from %s where %s",
                qualifiedTableName, clauseJoiner.toString());
    }

    Map<String, String> getCodeSetToLatestVersionMap(Map<String, List<String>> codeSetToVersionsMap) {
        Map<String, String> codeSetToLatestVersion = new HashMap<>();
        for (String codeSet : codeSetToVersionsMap.keySet()) {
            List<String> versions = codeSetToVersionsMap.get(codeSet);
            // Each code set is resolved separately. A failure for one only logs it and leaves it
            // out of the result, while the rest are still updated.
            try {
                String latestVersion = getLatestVersion(versions);
                codeSetToLatestVersion.put(codeSet, latestVersion);
            } catch (Exception e) {
                log.infoForced("Could not determine the latestVersion for code set :" + codeSet
                        + ". Available versions in database :" + versions.toString() + ". Exception message " + e
                        .getMessage());
            }

        }
        return codeSetToLatestVersion;
    }

    private void updateCodeSetVersionsToLatest(Map<String, String> codeSetVersions, Map<String, String> codeSetToLatestVersionMap) {
        for (String codeSet : codeSetToLatestVersionMap.keySet()) {
            String latestVersion = codeSetToLatestVersionMap.get(codeSet);
            String version = codeSetVersions.get(codeSet);
            // Code sets whose map entry already equals the latest version are left untouched and
            // are not logged.
            if (!latestVersion.equals(version)) {
                codeSetVersions.put(codeSet, latestVersion);

                if (log.isDebugEnabled()) {
                    log.debug("Overriding the code set version for codeSet:" + codeSet + " from:" + version + " to:" +
                            latestVersion);
                }
            }

        }
    }

    private static String getLatestVersion(List<String> versions) {
        // Sorts the caller's list in place in ascending VersionComparator order and takes the last
        // element. Lists built by aggregateResults always hold at least one version.
        versions.sort(new VersionComparator());
        return versions.get(versions.size() - 1);
    }

    private Connection getConnection() throws SQLException {
        return this.connectionManager.getConnection();
    }


}
