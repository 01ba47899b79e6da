-- Test data of the stand-in database (named by kd.data in the Surefire settings).

INSERT INTO bos_org (id, number, name) VALUES (11, 'T01', 'Test org 1'), (12, 'T02', 'Test org 2');
INSERT INTO bd_accountbookstype (id, number, name, accounttype) VALUES (21, 'B01', 'Main book', '1');
INSERT INTO bd_comassist (id, number, name) VALUES (32, 'CA2', 'Region'), (31, 'CA1', 'Project');

INSERT INTO gl_accountbook (id, org, bookstype, cforicurdate) VALUES
    (41, 11, 21, DATE '2025-03-01'),
    (42, 12, 21, NULL);

INSERT INTO gl_assist_bd (id, hg, asstype, assval) VALUES
    (51, 900, 'f0001', 61),
    (52, 900, 'f0002', 62),
    (53, 901, 'f0001', 63);
