package com.fy.test.tools.qg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fy.test.tools.qg.model.GameGroupConfig;
import com.fy.test.tools.qg.model.GameType;
import com.fy.test.tools.qg.model.TestPlanConfig;

import org.junit.jupiter.api.Test;

class ConfigLoaderTest {

    @Test
    void loadsThePlan() {
        TestPlanConfig plan = ConfigLoader.load();
        assertSame(plan, ConfigLoader.getTestPlanConfig());
        assertEquals("testdata.csv", plan.getTestDataPath());
        assertEquals("QGSIT", plan.getTenant());
        assertEquals("", plan.getWsAddr());
        assertEquals(4, plan.getRunTime());
        assertFalse(plan.isConcurrency());
        assertEquals(200, plan.getWaitInterval());
        assertEquals("csv", plan.getReportConfigList().get(0).getFormat());
        assertEquals("qg_test_", plan.getReportConfigList().get(0).getPrefix());

        GameGroupConfig robNiuniu = plan.getMerchantList().get(0).getGameList().get(1);
        assertEquals(GameType.ROB_NIUNIU, robNiuniu.getGameType());
        assertEquals("654321", robNiuniu.getGroupPasswd());
        assertTrue(robNiuniu.isUseGameController());
        assertEquals(1, robNiuniu.getRedPkgIntervalMax());
        assertSame(plan, robNiuniu.getTestPlanConfig());
        assertSame(plan.getMerchantList().get(0), robNiuniu.getMerchantConfig());
    }

    @Test
    void onlyIncludedMerchantsAndRunningGroupsCountTowardsTheUsers() {
        TestPlanConfig plan = ConfigLoader.load();
        assertEquals(1, plan.getMerchantList().size());
        assertEquals("QG001", plan.getMerchantList().get(0).getAgentCode());
        assertEquals(2, plan.getMerchantList().get(0).getGameList().size());
        assertEquals(5, plan.getVuserAmount());
    }
}
