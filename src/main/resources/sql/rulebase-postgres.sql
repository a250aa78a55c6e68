-- The rows of the engine's rule base that its start reads (PostgreSQL), loaded by bin/setup-db.sh
-- after the engine's tables are made; each row is replaced when it is there already, so the file
-- loads again and again.
--
-- The start reads each instance from its stream column pzPVStream. The engine's stream reader
-- (StorageStreamCommonImpl.create, by the stream's first four bytes) takes only its own binary
-- storage streams, versions 4 to 7, compressed or not; it reads no text or XML form. So each
-- stream here is the engine's own writer's output (StorageStreamCommonImpl.encode, version 4,
-- "pR4d", not compressed: each property is a 20-byte header and its name and value as plain
-- text), written for the properties that the comment above each row lists, and stored as hex.
-- The exposed columns (pxObjClass, pxInsName, pyClassName, pyLabel) repeat those properties for
-- the reads that select by them.
--
-- The rows:
-- * the class definitions (pxObjClass Rule-Obj-Class) that the class map must hold: Rule-Obj-Class
--   itself (the class map refuses a database without it), the ultimate base class @baseclass, and
--   the classes the start looks up (Code-Pega-Thread, Data-Admin-System-Settings, ...).

-- RULE-OBJ-CLASS @BASECLASS: pxObjClass=Rule-Obj-Class, pxInsName=@baseclass, pyClassName=@baseclass, pyLabel=Ultimate base class, pyClassType=Abstract, pyDerivesFrom=, pyRuleSet=Pega-RULES, pyRuleSetVersion=01-01-01
insert into pr4_base (pzinskey, pxobjclass, pxinsname, pyclassname, pylabel, pzpvstream) values ('RULE-OBJ-CLASS @BASECLASS', 'Rule-Obj-Class', '@baseclass', '@baseclass', 'Ultimate base class',
  decode('70523464532020200000002e00000009000000070000000a7078496e734e616d65405a3a733f4e3a4062617365636c61737353202020000000330000000a000000070000000e70784f626a436c617373405a3a733f4e3a52756c652d4f626a2d436c61737353202020000000300000000b000000070000000a7079436c6173734e616d65405a3a733f4e3a4062617365636c617373532020200000002e0000000b00000007000000087079436c61737354797065405a3a733f4e3a416273747261637453202020000000280000000d000000070000000070794465726976657346726f6d405a3a733f4e3a532020200000003500000007000000070000001370794c6162656c405a3a733f4e3a556c74696d617465206261736520636c617373532020200000002e00000009000000070000000a707952756c65536574405a3a733f4e3a506567612d52554c45535320202000000033000000100000000700000008707952756c6553657456657273696f6e405a3a733f4e3a30312d30312d30315320202000000028000000080000000700000005707a537461747573405a3a733f4e3a76616c6964', 'hex'))
  on conflict (pzinskey) do update set pxobjclass = excluded.pxobjclass, pxinsname = excluded.pxinsname, pyclassname = excluded.pyclassname, pylabel = excluded.pylabel, pzpvstream = excluded.pzpvstream;

-- RULE-OBJ-CLASS RULE-OBJ-CLASS: pxObjClass=Rule-Obj-Class, pxInsName=Rule-Obj-Class, pyClassName=Rule-Obj-Class, pyLabel=Class definition, pyClassType=Concrete, pyDerivesFrom=@baseclass, pyRuleSet=Pega-RULES, pyRuleSetVersion=01-01-01
insert into pr4_base (pzinskey, pxobjclass, pxinsname, pyclassname, pylabel, pzpvstream) values ('RULE-OBJ-CLASS RULE-OBJ-CLASS', 'Rule-Obj-Class', 'Rule-Obj-Class', 'Rule-Obj-Class', 'Class definition',
  decode('70523464532020200000003200000009000000070000000e7078496e734e616d65405a3a733f4e3a52756c652d4f626a2d436c61737353202020000000330000000a000000070000000e70784f626a436c617373405a3a733f4e3a52756c652d4f626a2d436c61737353202020000000340000000b000000070000000e7079436c6173734e616d65405a3a733f4e3a52756c652d4f626a2d436c617373532020200000002e0000000b00000007000000087079436c61737354797065405a3a733f4e3a436f6e637265746553202020000000320000000d000000070000000a70794465726976657346726f6d405a3a733f4e3a4062617365636c617373532020200000003200000007000000070000001070794c6162656c405a3a733f4e3a436c61737320646566696e6974696f6e532020200000002e00000009000000070000000a707952756c65536574405a3a733f4e3a506567612d52554c45535320202000000033000000100000000700000008707952756c6553657456657273696f6e405a3a733f4e3a30312d30312d30315320202000000028000000080000000700000005707a537461747573405a3a733f4e3a76616c6964', 'hex'))
  on conflict (pzinskey) do update set pxobjclass = excluded.pxobjclass, pxinsname = excluded.pxinsname, pyclassname = excluded.pyclassname, pylabel = excluded.pylabel, pzpvstream = excluded.pzpvstream;

-- RULE-OBJ-CLASS CODE-PEGA-THREAD: pxObjClass=Rule-Obj-Class, pxInsName=Code-Pega-Thread, pyClassName=Code-Pega-Thread, pyLabel=Thread, pyClassType=Concrete, pyDerivesFrom=@baseclass, pyRuleSet=Pega-RULES, pyRuleSetVersion=01-01-01
insert into pr4_base (pzinskey, pxobjclass, pxinsname, pyclassname, pylabel, pzpvstream) values ('RULE-OBJ-CLASS CODE-PEGA-THREAD', 'Rule-Obj-Class', 'Code-Pega-Thread', 'Code-Pega-Thread', 'Thread',
  decode('7052346453202020000000340000000900000007000000107078496e734e616d65405a3a733f4e3a436f64652d506567612d54687265616453202020000000330000000a000000070000000e70784f626a436c617373405a3a733f4e3a52756c652d4f626a2d436c61737353202020000000360000000b00000007000000107079436c6173734e616d65405a3a733f4e3a436f64652d506567612d546872656164532020200000002e0000000b00000007000000087079436c61737354797065405a3a733f4e3a436f6e637265746553202020000000320000000d000000070000000a70794465726976657346726f6d405a3a733f4e3a4062617365636c617373532020200000002800000007000000070000000670794c6162656c405a3a733f4e3a546872656164532020200000002e00000009000000070000000a707952756c65536574405a3a733f4e3a506567612d52554c45535320202000000033000000100000000700000008707952756c6553657456657273696f6e405a3a733f4e3a30312d30312d30315320202000000028000000080000000700000005707a537461747573405a3a733f4e3a76616c6964', 'hex'))
  on conflict (pzinskey) do update set pxobjclass = excluded.pxobjclass, pxinsname = excluded.pxinsname, pyclassname = excluded.pyclassname, pylabel = excluded.pylabel, pzpvstream = excluded.pzpvstream;

-- RULE-OBJ-CLASS DATA-ADMIN-SYSTEM-SETTINGS: pxObjClass=Rule-Obj-Class, pxInsName=Data-Admin-System-Settings, pyClassName=Data-Admin-System-Settings, pyLabel=System setting, pyClassType=Concrete, pyDerivesFrom=@baseclass, pyRuleSet=Pega-RULES, pyRuleSetVersion=01-01-01
insert into pr4_base (pzinskey, pxobjclass, pxinsname, pyclassname, pylabel, pzpvstream) values ('RULE-OBJ-CLASS DATA-ADMIN-SYSTEM-SETTINGS', 'Rule-Obj-Class', 'Data-Admin-System-Settings', 'Data-Admin-System-Settings', 'System setting',
  decode('70523464532020200000003e00000009000000070000001a7078496e734e616d65405a3a733f4e3a446174612d41646d696e2d53797374656d2d53657474696e677353202020000000330000000a000000070000000e70784f626a436c617373405a3a733f4e3a52756c652d4f626a2d436c61737353202020000000400000000b000000070000001a7079436c6173734e616d65405a3a733f4e3a446174612d41646d696e2d53797374656d2d53657474696e6773532020200000002e0000000b00000007000000087079436c61737354797065405a3a733f4e3a436f6e637265746553202020000000320000000d000000070000000a70794465726976657346726f6d405a3a733f4e3a4062617365636c617373532020200000003000000007000000070000000e70794c6162656c405a3a733f4e3a53797374656d2073657474696e67532020200000002e00000009000000070000000a707952756c65536574405a3a733f4e3a506567612d52554c45535320202000000033000000100000000700000008707952756c6553657456657273696f6e405a3a733f4e3a30312d30312d30315320202000000028000000080000000700000005707a537461747573405a3a733f4e3a76616c6964', 'hex'))
  on conflict (pzinskey) do update set pxobjclass = excluded.pxobjclass, pxinsname = excluded.pxinsname, pyclassname = excluded.pyclassname, pylabel = excluded.pylabel, pzpvstream = excluded.pzpvstream;

