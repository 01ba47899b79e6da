-- Sample data of the stand-in database, loaded when kd.data names no other script.

INSERT INTO bos_org (id, number, name) VALUES (100001, '100001', '华东公司'), (100002, '100002', '华南公司');
INSERT INTO bd_accountbookstype (id, number, name, accounttype) VALUES (1, '001', '主账簿', '1'), (2, '002', '副账簿', '2');
INSERT INTO bd_comassist (id, number, name) VALUES (1, '0001', '项目'), (2, '0002', '部门');

INSERT INTO gl_accountbook (id, org, bookstype, cforicurdate) VALUES
    (1, 100001, 1, DATE '2024-01-01'),
    (2, 100002, 1, NULL);

INSERT INTO gl_assist_bd (id, hg, asstype, assval) VALUES
    (1, 500, 'f000001', 7001),
    (2, 500, 'f000002', 8001),
    (3, 501, 'f000001', 7002);
