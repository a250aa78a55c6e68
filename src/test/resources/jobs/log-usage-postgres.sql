-- Input of the log usage reports (GarbageCollectorAndLogUsage: LogUsageReport, LogUsageView, LogUsageByDayForNodeID):
-- three usage snapshots (Log-Usage, in pr_perf_stats) of the node usage-node on 1 January 2026, two requestors
-- between 10:00 and 11:00 and one of them again at 11:30, with the counts and times the reports total; the
-- reports read these columns by SQL only. A row present already is kept.
insert into pr_perf_stats (pzinskey, pxobjclass, pxsystemnode, pxsystemnodeid, pxrequestorid, pxrequestortype, pyuseridentifier, pxsnapshottype, pxsnapshottime,
  pxactivitycount, pxconnectcount, pxdbinputbytes, pxdboutputbytes, pxdeclarativerulesinvokedcount, pxinputbytes, pxinteractions, pxjavaassemblecount,
  pxjavacompilecount, pxotherbrowsereturned, pxotheriocount, pxoutputbytes, pxrulebrowsereturned, pxrulecount, pxservicecount, pxflowcount,
  pxcommitelapsed, pxconnectelapsed, pxotherbrowseelapsed, pxotherioelapsed, pxprocesscpu, pxtotalreqcpu, pxtotalreqtime, pxrulebrowseelapsed, pxruleioelapsed)
values
  ('LOG-USAGE USAGE-NODE HA1 20260101T101500', 'Log-Usage', 'usage-node', 'usage-node-id', 'HA1', 'BROWSER', 'operator1', 'INTERVAL', '2026-01-01 10:15:00',
   12, 0, 2048, 1024, 3, 4096, 5, 1, 1, 0, 2, 8192, 10, 40, 0, 1, 0.120, 0, 0, 0.010, 0.300, 0.250, 1.500, 0.040, 0.060),
  ('LOG-USAGE USAGE-NODE HB2 20260101T104500', 'Log-Usage', 'usage-node', 'usage-node-id', 'HB2', 'BROWSER', 'operator2', 'INTERVAL', '2026-01-01 10:45:00',
   8, 0, 1024, 512, 1, 2048, 3, 0, 0, 0, 1, 4096, 6, 25, 0, 0, 0.080, 0, 0, 0.005, 0.200, 0.150, 0.900, 0.020, 0.030),
  ('LOG-USAGE USAGE-NODE HA1 20260101T113000', 'Log-Usage', 'usage-node', 'usage-node-id', 'HA1', 'BROWSER', 'operator1', 'INTERVAL', '2026-01-01 11:30:00',
   4, 0, 512, 256, 0, 1024, 2, 0, 0, 0, 0, 2048, 3, 12, 0, 0, 0.040, 0, 0, 0.002, 0.100, 0.080, 0.400, 0.010, 0.010)
on conflict (pzinskey) do nothing;
