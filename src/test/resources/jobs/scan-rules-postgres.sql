-- Input of the rule scans (RuleScannerSample: class Rule-Obj-When of rule set Pega-RULES; the pre-upgrade
-- analyzers: the rules of the classes they examine). Rows of the rule table that the class map maps
-- Rule-Obj-When to (pr4_rule, made by the engine's install DDL); the scan lists pzInsKey, pxInsName,
-- pyRuleSet, pyRuleSetVersion and pyRuleAvailable (only 'Yes' and 'Final' rules are examined, the highest
-- version of each name), then opens each instance. The second version of IsAdult is skipped by the
-- highest-version rule, Blocked by its availability. The stream of Blocked is no clipboard stream:
-- ListCorruptBlobInstances -i Rule-Obj-When (pzInsKey and pzPVStream of the class's table) lists it as corrupt.
insert into pr4_rule (pzinskey, pxobjclass, pxinsname, pyruleset, pyrulesetversion, pyruleavailable) values
  ('RULE-OBJ-WHEN DATA-SAMPLE ISADULT #20260101T000000.000 GMT', 'Rule-Obj-When', 'DATA-SAMPLE!ISADULT', 'Pega-RULES', '01-01-02', 'Yes'),
  ('RULE-OBJ-WHEN DATA-SAMPLE ISADULT #20250101T000000.000 GMT', 'Rule-Obj-When', 'DATA-SAMPLE!ISADULT', 'Pega-RULES', '01-01-01', 'Yes'),
  ('RULE-OBJ-WHEN DATA-SAMPLE HASEMAIL #20260101T000000.000 GMT', 'Rule-Obj-When', 'DATA-SAMPLE!HASEMAIL', 'Pega-RULES', '01-01-01', 'Final');
insert into pr4_rule (pzinskey, pxobjclass, pxinsname, pyruleset, pyrulesetversion, pyruleavailable, pzpvstream) values
  ('RULE-OBJ-WHEN DATA-SAMPLE BLOCKED #20260101T000000.000 GMT', 'Rule-Obj-When', 'DATA-SAMPLE!BLOCKED', 'Pega-RULES', '01-01-01', 'Blocked',
   convert_to('not a clipboard stream', 'UTF8'));
