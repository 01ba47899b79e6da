-- Sample data of the stand-in database, loaded when kd.data names no other script.

INSERT INTO bos_org (id, number, name) VALUES (100001, '100001', '华东公司'), (100002, '100002', '华南公司');
INSERT INTO bd_accountbookstype (id, number, name, accounttype) VALUES (1, '001', '主账簿', '1'), (2, '002', '副账簿', '2');
INSERT INTO bd_periodtype (id, number, name) VALUES (1, '01', '自然年度');
INSERT INTO bd_period (id, number, name, periodtype, periodyear, periodnumber) VALUES
    (202312, '2023012', '2023年第12期', 1, 2023, 12),
    (202401, '2024001', '2024年第1期', 1, 2024, 1),
    (202402, '2024002', '2024年第2期', 1, 2024, 2),
    (202403, '2024003', '2024年第3期', 1, 2024, 3);
INSERT INTO bd_accounttable (id, number, name) VALUES (1, '0001', '企业会计准则科目表');
INSERT INTO bd_accountview (id, masterid, number, name, longnumber, accounttable, parent, "LEVEL", isleaf) VALUES
    (1001, 1001, '1001', '库存现金', '1001', 1, NULL, 1, TRUE),
    (1122, 1122, '1122', '应收账款', '1122', 1, NULL, 1, FALSE),
    (112201, 112201, '112201', '应收账款-货款', '1122_112201', 1, 1122, 2, TRUE),
    (112202, 112202, '112202', '应收账款-其他', '1122_112202', 1, 1122, 2, TRUE),
    (2203, 2203, '2203', '预收账款', '2203', 1, NULL, 1, TRUE);
INSERT INTO bd_currency (id, number, name) VALUES (1, 'CNY', '人民币'), (2, 'USD', '美元');
INSERT INTO bd_measureunits (id, number, name) VALUES (1, 'kg', '千克');
INSERT INTO bos_assistantdatagroup (id, number, name) VALUES (1, 'CUS', '客户');
INSERT INTO bos_assistantdata_detail (id, masterid, number, name, "GROUP") VALUES
    (11, 11, 'C001', '客户甲', 1), (12, 12, 'C002', '客户乙', 1), (21, 21, 'P001', '项目一', 1);
INSERT INTO bd_asstacttype (id, number, name, flexfield, flexid, valuetype, valuesource, assistanttype) VALUES
    (1, '0001', '客户', 'f000001', 2, '2', NULL, 1),
    (2, '0002', '内部往来', 'f000002', 2, '1', 'bos_org', NULL),
    (3, '0003', '往来客户', 'f000003', 2, '1', 'bd_customer', NULL);
INSERT INTO bd_customer (id, masterid, number, name) VALUES (31, 31, 'K001', '客户一'), (32, 32, 'K002', '客户二'), (33, 33, 'K003', '客户三');
INSERT INTO bd_customergroupstandard (id, number, name) VALUES (1, 'KHFL', '客户分类');
INSERT INTO bd_customergroup (id, number, name, parent, isleaf) VALUES (1, '01', '国内', NULL, FALSE), (2, '0101', '华东', 1, TRUE), (3, '02', '国外', NULL, TRUE);
INSERT INTO bd_customergroupdetail (id, "GROUP", standard, customer) VALUES (1, 1, 1, 31), (2, 2, 1, 32), (3, 3, 1, 33);
INSERT INTO bd_comassist (id, number, name, valuesource, assistanttype) VALUES
    (1, '0001', '项目', 'bos_assistantdata_detail', 1), (2, '0002', '部门', 'bos_org', NULL);
INSERT INTO bd_comassistconfig (id, org, booktype, seq, comassist) VALUES (1, 100001, 1, 1, 1), (2, 100002, 1, 1, 1);

INSERT INTO gl_accountbook (id, org, bookstype, periodtype, accounttable, startperiod, curperiod, cforicurdate) VALUES
    (1, 100001, 1, 1, 1, 202312, 202403, DATE '2024-01-01'),
    (2, 100002, 1, 1, 1, 202312, 202402, NULL);

INSERT INTO gl_assist_bd (id, hg, asstype, assval) VALUES
    (1, 500, 'f000001', 11),
    (2, 500, 'f000002', 100002),
    (3, 501, 'f000001', 12),
    (4, 502, 'f000003', 31), (5, 503, 'f000003', 32), (6, 504, 'f000003', 33);

INSERT INTO gl_balance (id, org, booktype, accounttable, account, assgrp, currency, comassist1, period, endperiod,
        beginlocal, debitlocal, creditlocal, yeardebitlocal, yearcreditlocal, endlocal) VALUES
    (1, 100001, 1, 1, 112201, 500, 1, 21, 202312, 202401, 0, 1000, 0, 1000, 0, 1000),
    (2, 100001, 1, 1, 112201, 500, 1, 21, 202401, 202403, 1000, 500, 200, 500, 200, 1300),
    (3, 100001, 1, 1, 112201, 500, 1, 21, 202403, 99999999999, 1300, 0, 300, 500, 500, 1000),
    (4, 100001, 1, 1, 112202, 501, 1, 0, 202401, 99999999999, 0, 800, 0, 800, 0, 800),
    (5, 100001, 1, 1, 1001, 0, 1, 0, 202312, 99999999999, 0, 5000, 0, 5000, 0, 5000),
    (6, 100002, 1, 1, 112201, 501, 1, 0, 202402, 99999999999, 0, 300, 0, 300, 0, 300),
    (7, 100002, 1, 1, 2203, 502, 1, 0, 202402, 99999999999, 0, 0, 300, 0, 300, -300),
    (8, 100002, 1, 1, 2203, 503, 1, 0, 202402, 99999999999, 0, 0, 200, 0, 200, -200),
    (9, 100002, 1, 1, 2203, 504, 1, 0, 202402, 99999999999, 0, 0, 50, 0, 50, -50);

INSERT INTO bos_user (id, number, name) VALUES (1, 'U001', '张三');
INSERT INTO bd_vouchertype (id, number, name) VALUES (1, 'JZ', '记');
INSERT INTO gl_cashflowitem (id, number, name) VALUES (1, 'CF01', '销售商品收到的现金');
INSERT INTO gl_voucher (id, billno, bookeddate, description, org, booktype, period, vouchertype, submitter) VALUES
    (9001, 'JZ-001', DATE '2024-01-15', '收客户甲货款', 100001, 1, 202401, 1, 1),
    (9002, 'JZ-002', DATE '2024-01-20', '付其他应收', 100001, 1, 202401, 1, 1),
    (9003, 'JZ-003', DATE '2024-01-25', '收客户乙货款', 100001, 1, 202401, 1, 1);
INSERT INTO gl_voucher_entries (id, parentid, seq, edescription, account, assgrp, currency, debitori, creditori,
        debitlocal, creditlocal, maincfitem, comassist1) VALUES
    (90011, 9001, 1, '收款', 1001, 0, 1, 500, 0, 500, 0, 1, 0),
    (90012, 9001, 2, '冲应收', 112201, 500, 1, 0, 500, 0, 500, NULL, 21),
    (90021, 9002, 1, '其他应收', 112202, 501, 1, 800, 0, 800, 0, NULL, 0),
    (90022, 9002, 2, '付款', 1001, 0, 1, 0, 800, 0, 800, 1, 0),
    (90031, 9003, 1, '收款', 1001, 0, 1, 200, 0, 200, 0, 1, 0),
    (90032, 9003, 2, '冲应收', 112201, 501, 1, 0, 200, 0, 200, NULL, 0);
INSERT INTO gl_openedperiod (id, org, booktype, period) VALUES (1, 100001, 1, 202401);

UPDATE bd_period SET enddate = DATE '2024-01-31' WHERE id = 202401;
UPDATE bd_period SET enddate = DATE '2024-02-29' WHERE id = 202402;
UPDATE bd_period SET enddate = DATE '2024-03-31' WHERE id = 202403;
INSERT INTO bd_accountview_checkitementry (id, parentid, seq, asstactitem, enaccheck) VALUES (1, 112201, 1, 1, TRUE), (2, 112202, 1, 1, TRUE),
    (3, 2203, 1, 3, TRUE);
INSERT INTO gl_acccurrent (id, org, booktype, account, assgrp, currency, bizdate, amountlocal) VALUES
    (1, 100001, 1, 112201, 500, 1, DATE '2024-03-10', 1000), (2, 100001, 1, 112201, 501, 1, DATE '2023-12-20', 300);
INSERT INTO gl_cashflow (id, org, booktype, period, cfitem, assgrp, currency, amountlocal) VALUES
    (1, 100001, 1, 202401, 1, 500, 1, 500), (2, 100001, 1, 202402, 1, 0, 1, 200);
INSERT INTO gl_voucher_synrelation (id, targetvoucherid, sourcetenant, sourceaccount, targettenant, targetaccount) VALUES
    (9001, 19001, 'tenant-east', 'dc-east', 'tenant-group', 'dc-group'),
    (19802, 9002, 'tenant-group', 'dc-group', 'tenant-east', 'dc-east');
