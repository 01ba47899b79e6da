/*
 * Calls CommonAssistService, AcctService, GLSysParamQueryService and AssgrpService through
 * GLServiceFactory and checks their answers against fixed test data, including how each one
 * handles empty or missing input.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;
import kd.fi.gl.business.GLServiceFactory;

/**
 * The first four services, called as the platform calls them: through GLServiceFactory, on the
 * test data of the stand-in database.
 */
class GLServicesTest {

    @Test
    void commonAssistListsEveryRecordInIdOrder() {
        // The records come back ordered by id, CA1 before CA2, as maps holding only number and
        // name.
        List<Map<String, Object>> assists = GLServiceFactory.getService(CommonAssistService.class).getCommonAssist();
        assertEquals(List.of(Map.of("commonAssistNumber", "CA1", "commonAssistName", "Project"),
                Map.of("commonAssistNumber", "CA2", "commonAssistName", "Region")), assists);
    }

    @Test
    void formulaDefHoldsTheGlCatalogAndTheThreeFormulas() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode def = mapper.readTree(GLServiceFactory.getService(AcctService.class).getFormulaDef());
        // formula_def_list is JSON text nested inside the JSON answer, so it is parsed a second
        // time. findValuesAsText collects "number" at every depth, so the three-item list also
        // means the params carry no "number" fields.
        JsonNode formulas = mapper.readTree(def.get("formula_def_list").asText());
        List<String> numbers = formulas.findValuesAsText("number");
        assertEquals(List.of("ACCT", "acctage", "acctcf"), numbers);
        // The first formula, ACCT, declares ten parameters.
        assertEquals(10, formulas.get(0).get("params").size());
        assertEquals("GL", mapper.readTree(def.get("formula_catalog_list").asText()).get(0).get("number").asText());
    }

    @Test
    void cashFlowOriginalCurrencyIsOnFromTheBooksDate() {
        GLSysParamQueryService service = GLServiceFactory.getService(GLSysParamQueryService.class);
        // For org 11 and book type 21 the switch is on from 2025-03-01 and off the day before. Org
        // 12 is off even on a later date.
        assertTrue(service.enableCFOriginalCurrency(11L, 21L, Date.valueOf("2025-03-01")));
        assertFalse(service.enableCFOriginalCurrency(11L, 21L, Date.valueOf("2025-02-28")));
        assertFalse(service.enableCFOriginalCurrency(12L, 21L, Date.valueOf("2025-06-30")));
    }

    @Test
    void cashFlowOriginalCurrencyRejectsMissingParameters() {
        GLSysParamQueryService service = GLServiceFactory.getService(GLSysParamQueryService.class);
        // Each row leaves out one parameter: an org id of 0, a null book type, or a null date. All
        // three give the same message.
        for (Object[] args : new Object[][] {{0L, 21L, Date.valueOf("2025-06-30")}, {11L, null, Date.valueOf("2025-06-30")}, {11L, 21L, null}}) {
            KDBizException e = assertThrows(KDBizException.class,
                    () -> service.enableCFOriginalCurrency((Long) args[0], (Long) args[1], (Date) args[2]));
            assertEquals("接口“参数”不能为空。", e.getMessage());
        }
    }

    @Test
    void assgrpIdsGiveTheirDimensionValues() {
        // Id 999 has no assist group and is left out of the map, not mapped to an empty map. Id
        // 901 holds only f0001.
        Map<Long, Map<String, Object>> values = GLServiceFactory.getService(AssgrpService.class).parseAssgrp(Arrays.asList(900L, 901L, 999L));
        assertEquals(Map.of(900L, Map.of("f0001", 61L, "f0002", 62L), 901L, Map.of("f0001", 63L)), values);
        // An empty id list gives an empty map.
        assertTrue(GLServiceFactory.getService(AssgrpService.class).parseAssgrp(List.of()).isEmpty());
    }
}
