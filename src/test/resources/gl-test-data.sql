-- Test data of the stand-in database (named by kd.data in the Surefire settings).

INSERT INTO bos_org (id, number, name) VALUES (11, 'T01', 'Test org 1'), (12, 'T02', 'Test org 2'), (13, 'T03', 'Test org 3'),
    (14, 'T04', 'Test org 4');
INSERT INTO bd_accountbookstype (id, number, name, accounttype) VALUES (21, 'B01', 'Main book', '1');
INSERT INTO bd_comassist (id, number, name, valuesource, assistanttype) VALUES (32, 'CA2', 'Region', NULL, NULL), (31, 'CA1', 'Project', 'bos_assistantdata_detail', 81);
INSERT INTO bd_comassistconfig (id, org, booktype, seq, comassist) VALUES (1, 11, 21, 1, 31);
INSERT INTO bd_periodtype (id, number, name) VALUES (1, 'PT', 'Calendar');
INSERT INTO bd_period (id, number, name, periodtype, periodyear, periodnumber, isadjustperiod) VALUES
    (202401, '2024001', '2024-01', 1, 2024, 1, FALSE), (202402, '2024002', '2024-02', 1, 2024, 2, FALSE),
    (202403, '2024003', '2024-03', 1, 2024, 3, FALSE), (202404, '2024004', '2024-04', 1, 2024, 4, FALSE),
    (202405, '2024005', '2024-05', 1, 2024, 5, FALSE), (202406, '2024006', '2024-06', 1, 2024, 6, FALSE),
    (202407, '2024007', '2024-07', 1, 2024, 7, FALSE), (202408, '2024008', '2024-08', 1, 2024, 8, FALSE),
    (202409, '2024009', '2024-09', 1, 2024, 9, FALSE), (202410, '2024010', '2024-10', 1, 2024, 10, FALSE),
    (202411, '2024011', '2024-11', 1, 2024, 11, FALSE), (202413, '2024013', '2024-12T', 1, 2024, 12, TRUE);
INSERT INTO bd_period (id, number, name, periodtype, periodyear, periodnumber) VALUES
    (202412, '2024012', '2024-12', 1, 2024, 12), (202501, '2025001', '2025-01', 1, 2025, 1),
    (202502, '2025002', '2025-02', 1, 2025, 2), (202503, '2025003', '2025-03', 1, 2025, 3);
INSERT INTO bd_period (id, number, name, periodtype, periodyear, periodnumber, isadjustperiod) VALUES
    (202313, '2023013', '2023-13', 1, 2023, 13, TRUE);
INSERT INTO bd_accounttable (id, number, name) VALUES (71, 'AT', 'Chart'), (72, 'AT2', 'Other chart');
INSERT INTO bd_accountview (id, masterid, number, name, longnumber, accounttable, parent, "LEVEL", isleaf) VALUES
    (2202, 2202, '2202', 'Payables', '2202', 71, NULL, 1, FALSE),
    (220201, 220201, '220201', 'Trade payables', '2202_220201', 71, 2202, 2, TRUE),
    (220202, 220202, '220202', 'Other payables', '2202_220202', 71, 2202, 2, TRUE),
    (1002, 1002, '1002', 'Bank', '1002', 71, NULL, 1, TRUE),
    (1003, 1003, '1003', 'Clearing', '1003', 71, NULL, 1, TRUE),
    (1004, 1004, '1004', 'Suspense', '1004', 71, NULL, 1, TRUE),
    (2203, 2203, '2203', 'Advances', '2203', 71, NULL, 1, TRUE);
INSERT INTO bos_assistantdatagroup (id, number, name) VALUES (81, 'SUP', 'Suppliers'), (77, 'OTH', 'Others');
INSERT INTO bos_assistantdata_detail (id, masterid, number, name, "GROUP") VALUES (78, 78, 'S1', 'Other 1', 77), (79, 79, 'S2', 'Other 2', 77), (82, 82, 'S1', 'Supplier 1', 81), (83, 83, 'S2', 'Supplier 2', 81), (84, 84, 'S3', 'Supplier 3', 81);
INSERT INTO bd_asstacttype (id, number, name, flexfield, flexid, valuetype, assistanttype) VALUES (91, 'A1', 'Supplier', 'f0001', 2, '2', 81);
INSERT INTO bd_asstacttype (id, number, name, flexfield, flexid, valuetype, valuesource) VALUES (92, 'A2', 'Customer', 'f0003', 2, '1', 'bd_customer');
INSERT INTO bd_accountview_checkitementry (id, parentid, seq, asstactitem, enaccheck) VALUES (1, 220201, 1, 91, TRUE), (2, 220202, 1, 91, TRUE),
    (3, 2203, 1, 92, TRUE);
INSERT INTO bd_customer (id, masterid, number, name) VALUES (95, 95, 'K1', 'Customer 1'), (96, 96, 'K2', 'Customer 2'), (97, 97, 'K3', 'Customer 3');
INSERT INTO bd_customergroupstandard (id, number, name) VALUES (1, 'STD', 'Standard'), (2, 'STD2', 'Standard 2');
INSERT INTO bd_customergroup (id, number, name, parent, isleaf) VALUES (1, 'G1', 'Group 1', NULL, FALSE), (2, 'G11', 'Group 1.1', 1, TRUE),
    (3, 'G2', 'Group 2', NULL, TRUE);
INSERT INTO bd_customergroupdetail (id, "GROUP", standard, customer) VALUES (1, 1, 1, 95), (2, 2, 1, 96), (3, 3, 1, 97), (4, 1, 2, 97);

INSERT INTO gl_accountbook (id, org, bookstype, periodtype, accounttable, startperiod, curperiod, cforicurdate) VALUES
    (41, 11, 21, 1, 71, 202412, 202502, DATE '2025-03-01'),
    (42, 12, 21, 1, 71, 202412, 202502, NULL),
    (43, 13, 21, 1, 71, 202412, 202502, NULL),
    (44, 14, 21, 1, 72, 202412, 202502, NULL);
INSERT INTO gl_openedperiod (id, org, booktype, period) VALUES (1, 11, 21, 202412);

INSERT INTO gl_assist_bd (id, hg, asstype, assval) VALUES
    (51, 900, 'f0001', 61), (52, 900, 'f0002', 62), (53, 901, 'f0001', 63),
    (54, 910, 'f0001', 82), (55, 911, 'f0001', 83),
    (56, 920, 'f0003', 95), (57, 921, 'f0003', 96), (58, 922, 'f0003', 97);

INSERT INTO gl_balance (id, org, booktype, accounttable, account, assgrp, currency, period, endperiod,
        beginlocal, debitlocal, creditlocal, yeardebitlocal, yearcreditlocal, endlocal) VALUES
    (1, 11, 21, 71, 220201, 910, 1, 202412, 202502, 0, 0, 400, 0, 400, -400),
    (2, 11, 21, 71, 220201, 910, 1, 202502, 99999999999, -400, 150, 0, 150, 0, -250),
    (3, 11, 21, 71, 220202, 911, 1, 202501, 99999999999, 0, 0, 60, 0, 60, -60),
    (4, 11, 21, 71, 1002, 0, 1, 202412, 99999999999, 0, 900, 0, 900, 0, 900),
    (5, 11, 21, 71, 1003, 0, 1, 202502, 99999999999, 0, 70, 70, 70, 70, 0),
    (6, 11, 21, 71, 1004, 0, 1, 202501, 99999999999, 0, 30, 30, 30, 30, 0),
    (7, 12, 21, 71, 220201, 910, 1, 202501, 99999999999, 0, 0, 10, 0, 10, -10),
    (8, 13, 21, 71, 220201, 910, 1, 202501, 99999999999, 0, 0, 1, 0, 1, -1),
    (9, 13, 21, 71, 220202, 911, 1, 202501, 99999999999, 0, 0, 2, 0, 2, -2),
    (10, 13, 21, 71, 1002, 0, 1, 202501, 99999999999, 0, 3, 0, 3, 0, 3),
    (12, 12, 21, 71, 1004, 0, 1, 202313, 99999999999, 0, 7, 0, 7, 0, 7),
    (13, 12, 21, 71, 2203, 920, 1, 202501, 99999999999, 0, 0, 300, 0, 300, -300),
    (14, 12, 21, 71, 2203, 921, 1, 202501, 99999999999, 0, 0, 200, 0, 200, -200),
    (15, 12, 21, 71, 2203, 922, 1, 202501, 99999999999, 0, 0, 50, 0, 50, -50);

INSERT INTO bd_currency (id, number, name) VALUES (1, 'CNY', 'Yuan'), (2, 'USD', 'Dollar'), (3, 'EUR', 'Euro');
INSERT INTO bd_vouchertype (id, number, name) VALUES (1, 'GJ', 'General');
INSERT INTO gl_voucher (id, billno, bookeddate, description, org, booktype, period, vouchertype) VALUES
    (301, 'V-1', DATE '2025-01-10', 'First', 11, 21, 202501, 1),
    (302, 'V-2', DATE '2025-01-11', 'Second', 11, 21, 202501, 1),
    (303, 'V-3', DATE '2025-01-12', 'Third', 11, 21, 202501, 1);
INSERT INTO gl_voucher_entries (id, parentid, seq, edescription, account, assgrp, currency, debitori, creditori,
        debitlocal, creditlocal, comassist1) VALUES
    (3011, 301, 1, 'in', 1002, 0, 1, 100, 0, 100, 0, 82),
    (3012, 301, 2, 'owe', 220201, 910, 1, 0, 100, 0, 100, 0),
    (3021, 302, 1, 'in', 1002, 0, 1, 250, 0, 250, 0, 0),
    (3022, 302, 2, 'owe', 220202, 911, 1, 0, 250, 0, 250, 0),
    (3031, 303, 1, 'in', 1002, 0, 1, 40, 0, 40, 0, 0),
    (3032, 303, 2, 'owe', 220201, 910, 1, 0, 40, 0, 40, 0);

UPDATE gl_balance SET comassist1 = 82 WHERE id = 4;
UPDATE bd_period SET enddate = DATE '2025-01-31' WHERE id = 202501;
UPDATE bd_period SET enddate = DATE '2025-02-28' WHERE id = 202502;
INSERT INTO gl_acccurrent (id, org, booktype, account, assgrp, currency, bizdate, amountlocal) VALUES
    (1, 11, 21, 220201, 910, 1, DATE '2025-02-20', -100), (2, 11, 21, 220201, 910, 1, DATE '2024-12-15', -300),
    (3, 11, 21, 220202, 911, 1, DATE '2025-01-31', -40), (4, 11, 21, 220201, 910, 1, DATE '2025-03-05', -999);
INSERT INTO gl_cashflowitem (id, number, name) VALUES (1, 'CF01', 'Sales receipts'), (2, 'CF02', 'Purchases');
INSERT INTO gl_cashflow (id, org, booktype, period, cfitem, assgrp, currency, amountlocal) VALUES
    (1, 11, 21, 202501, 1, 910, 1, 500), (2, 11, 21, 202502, 1, 911, 1, 300), (3, 11, 21, 202502, 2, 0, 1, -200),
    (4, 11, 21, 202412, 1, 0, 1, 50);
INSERT INTO gl_voucher_synrelation (id, targetvoucherid, sourcetenant, sourceaccount, targettenant, targetaccount) VALUES
    (301, 9301, 'tA', 'aA', 'tB', 'aB'), (9302, 302, 'tC', 'aC', 'tA', 'aA');

INSERT INTO bd_exratetable (id, number, name) VALUES (1, 'ER', 'Rates');
INSERT INTO bd_exrate (id, exratetable, orgcur, cur, excval, quotetype, effectdate) VALUES (1, 1, 2, 1, 7.1, '0', DATE '2025-01-01');
UPDATE gl_accountbook SET basecurrency = 2 WHERE id = 41;
UPDATE gl_accountbook SET basecurrency = 1, exratetable = 1 WHERE id = 42;
UPDATE bd_accountview SET acctcurrency = 'nocurrency' WHERE id = 1003;
UPDATE bd_accountview SET isassist = TRUE WHERE id IN (220201, 220202);
INSERT INTO gl_voucher (id, billno, bookeddate, org, booktype, period) VALUES (401, 'S-1', DATE '2025-02-10', 11, 21, 202502);
INSERT INTO gl_voucher_entries (id, parentid, seq, edescription, account, assgrp, currency, entrydc, localrate, debitori, creditori,
        debitlocal, creditlocal, maincfitem, maincfamount) VALUES
    (4011, 401, 1, 'in', 1002, 0, 2, '1', 1, 100, 0, 100, 0, 1, 100),
    (4012, 401, 2, 'owe', 220201, 900, 2, '-1', 1, 0, 100, 0, 100, 0, 0),
    (4013, 401, 3, 'euro', 1004, 0, 3, '1', 1.1, 10, 0, 11, 0, 0, 0),
    (4014, 401, 4, 'yuan', 1002, 0, 1, '1', 0.14, 50, 0, 7, 0, 0, 0);
