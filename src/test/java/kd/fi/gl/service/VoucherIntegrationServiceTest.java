/*
 * Checks VoucherIntegrationService on three vouchers: a voucher that was synchronised out, a
 * voucher that came in, and a voucher with no relation. It also checks the service's lookup of
 * common assist numbers by id.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.gl.business.GLServiceFactory;

/**
 * The relations of synchronised vouchers: V-1 (301) was synchronised to 9301 of tenant tB, V-2
 * (302) came from 9302 of tenant tC, V-3 (303) has none.
 */
class VoucherIntegrationServiceTest {

    private final VoucherIntegrationService service = GLServiceFactory.getService(VoucherIntegrationService.class);

    @Test
    void relationsOfSourceAndTargetVouchers() {
        assertTrue(service.isSynchronization(301L));
        assertTrue(service.isSynchronization(302L));
        assertFalse(service.isSynchronization(303L));
        // The related voucher id is found from either side of the relation. No relation gives 0,
        // not null.
        assertEquals(9301L, service.getRelationVoucherId(301L));
        assertEquals(9302L, service.getRelationVoucherId(302L));
        assertEquals(0L, service.getRelationVoucherId(303L));
        assertEquals(Map.of(301L, Map.of("targetVoucherId", 9301L, "targetTenantId", "tB", "targetAccountId", "aB"),
                302L, Map.of("targetVoucherId", 9302L, "targetTenantId", "tC", "targetAccountId", "aC")),
                service.getRelationByIds(List.of(301L, 302L, 303L)).rowMap());
    }

    @Test
    void commonAssistNumbersByField() {
        // The result is keyed by field name, then by id. The unknown id 999 is left out.
        assertEquals(Map.of("comassist1", Map.of(82L, "S1", 83L, "S2")), service.getComAssistNumByIds(11L, 21L, List.of(82L, 83L, 999L)));
    }
}
