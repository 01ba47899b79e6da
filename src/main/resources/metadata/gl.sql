-- The general ledger's own metadata: the voucher entity object, its operations, and the open API
-- configurations (RGL000001 voucher list, RGL000002 voucher detail with their response body
-- fields, RGL000004 voucher update).

MERGE INTO bos_entityobject (id, number, name) KEY (id) VALUES ('gl_voucher', 'gl_voucher', '凭证');

MERGE INTO open_rest_api (id, number, name, app, bizobject) KEY (id) VALUES
    (1, 'RGL000001', '查询凭证列表', '83bfebc8000017ac', 'gl_voucher'),
    (2, 'RGL000002', '查询单张凭证', '83bfebc8000017ac', 'gl_voucher'),
    (4, 'RGL000004', '修改总账凭证', '83bfebc8000017ac', 'gl_voucher');

MERGE INTO open_rest_api_open_rest_resp_body (id, parentid, seq, pid, resp_body_name) KEY (id) VALUES
    (101, 1, 1, 0, 'data'), (102, 1, 2, 101, 'id'), (103, 1, 3, 101, 'billno'), (104, 1, 4, 101, 'bookeddate'),
    (105, 1, 5, 101, 'description'), (106, 1, 6, 101, 'org'), (107, 1, 7, 106, 'number'), (108, 1, 8, 106, 'name'),
    (109, 1, 9, 101, 'booktype'), (110, 1, 10, 109, 'number'), (111, 1, 11, 101, 'period'), (112, 1, 12, 111, 'number'),
    (113, 1, 13, 101, 'vouchertype'), (114, 1, 14, 113, 'number'), (115, 1, 15, 101, 'entries'), (116, 1, 16, 115, 'id'),
    (117, 1, 17, 115, 'seq'), (118, 1, 18, 115, 'edescription'), (119, 1, 19, 115, 'account'), (120, 1, 20, 119, 'number'),
    (121, 1, 21, 115, 'debitlocal'), (122, 1, 22, 115, 'creditlocal'), (123, 1, 23, 115, 'comassist1'), (124, 1, 24, 123, 'number'),
    (130, 1, 30, 0, 'pagination'), (131, 1, 31, 130, 'offset'), (132, 1, 32, 130, 'limit'), (133, 1, 33, 130, 'has_more'),
    (134, 1, 34, 130, 'total'), (135, 1, 35, 130, 'count'),
    (201, 2, 1, 0, 'id'), (202, 2, 2, 0, 'billno'), (203, 2, 3, 0, 'bookeddate'), (204, 2, 4, 0, 'description'),
    (205, 2, 5, 0, 'org'), (206, 2, 6, 205, 'number'), (207, 2, 7, 205, 'name'), (208, 2, 8, 0, 'booktype'),
    (209, 2, 9, 208, 'number'), (210, 2, 10, 0, 'period'), (211, 2, 11, 210, 'number'), (212, 2, 12, 0, 'vouchertype'),
    (213, 2, 13, 212, 'number'), (214, 2, 14, 0, 'entries'), (215, 2, 15, 214, 'id'), (216, 2, 16, 214, 'seq'),
    (217, 2, 17, 214, 'edescription'), (218, 2, 18, 214, 'account'), (219, 2, 19, 218, 'number'), (220, 2, 20, 214, 'assgrp'),
    (221, 2, 21, 214, 'currency'), (222, 2, 22, 221, 'number'), (223, 2, 23, 214, 'debitori'), (224, 2, 24, 214, 'creditori'),
    (225, 2, 25, 214, 'debitlocal'), (226, 2, 26, 214, 'creditlocal'), (227, 2, 27, 0, 'billstatus'),
    (228, 2, 28, 0, 'ispost'), (229, 2, 29, 0, 'ischeck');

MERGE INTO bos_entityoperation (id, entity, operation, name, field, requirevalue, setvalue, message) KEY (id) VALUES
    (1, 'gl_voucher', 'submit', '提交', 'billstatus', 'A', 'B', '凭证不是暂存状态，不能提交。'),
    (2, 'gl_voucher', 'audit', '审核', 'billstatus', 'B', 'C', '凭证未提交，不能审核。'),
    (3, 'gl_voucher', 'post', '过账', 'billstatus', 'C', NULL, '凭证未审核，不能过账。'),
    (4, 'gl_voucher', 'post', '过账', 'ispost', 'false', 'true', '凭证已过账。'),
    (5, 'gl_voucher', 'antipost', '反过账', 'ispost', 'true', 'false', '凭证未过账，不能反过账。'),
    (6, 'gl_voucher', 'vouchercheck', '复核', 'ischeck', 'false', 'true', '凭证已复核。'),
    (7, 'gl_voucher', 'voucheruncheck', '取消复核', 'ischeck', 'true', 'false', '凭证未复核，不能取消复核。');
