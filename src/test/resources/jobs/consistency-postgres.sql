-- Input of the database consistency check (data.internal.access.DatabaseConsistencyCheck): two instances of
-- Data-O2Check in pr4_base, written by the engine's stream encoder; the second one's pylabel column is then
-- changed without its stream, which the check reports.
-- DATA-O2CHECK ORDER-1: pzInsKey=DATA-O2CHECK ORDER-1, pxObjClass=Data-O2Check, pxInsName=ORDER-1, pyLabel=First order
insert into pr4_base (pzinskey, pxobjclass, pxinsname, pylabel, pzpvstream) values ('DATA-O2CHECK ORDER-1', 'Data-O2Check', 'ORDER-1', 'First order',
  decode('705234645320202000000028000000080000000700000005707a537461747573405a3a733f4e3a76616c696453202020000000310000000a000000070000000c70784f626a436c617373405a3a733f4e3a446174612d4f32436865636b532020200000002b0000000900000007000000077078496e734e616d65405a3a733f4e3a4f524445522d315320202000000037000000080000000700000014707a496e734b6579405a3a733f4e3a444154412d4f32434845434b204f524445522d31532020200000002d00000007000000070000000b70794c6162656c405a3a733f4e3a4669727374206f72646572', 'hex'))
  on conflict (pzinskey) do update set pxobjclass = excluded.pxobjclass, pxinsname = excluded.pxinsname, pylabel = excluded.pylabel, pzpvstream = excluded.pzpvstream;

-- DATA-O2CHECK ORDER-2: pzInsKey=DATA-O2CHECK ORDER-2, pxObjClass=Data-O2Check, pxInsName=ORDER-2, pyLabel=Second order
insert into pr4_base (pzinskey, pxobjclass, pxinsname, pylabel, pzpvstream) values ('DATA-O2CHECK ORDER-2', 'Data-O2Check', 'ORDER-2', 'Second order',
  decode('705234645320202000000028000000080000000700000005707a537461747573405a3a733f4e3a76616c696453202020000000310000000a000000070000000c70784f626a436c617373405a3a733f4e3a446174612d4f32436865636b532020200000002b0000000900000007000000077078496e734e616d65405a3a733f4e3a4f524445522d325320202000000037000000080000000700000014707a496e734b6579405a3a733f4e3a444154412d4f32434845434b204f524445522d32532020200000002e00000007000000070000000c70794c6162656c405a3a733f4e3a5365636f6e64206f72646572', 'hex'))
  on conflict (pzinskey) do update set pxobjclass = excluded.pxobjclass, pxinsname = excluded.pxinsname, pylabel = excluded.pylabel, pzpvstream = excluded.pzpvstream;

update pr4_base set pylabel = 'Second order, changed' where pzinskey = 'DATA-O2CHECK ORDER-2';
