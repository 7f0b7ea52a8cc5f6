/*
 * Loads the class-path config and checks parsed plan values, the links from groups back to their
 * plan and merchant, and which merchants and groups count toward the user total. The last test
 * loads a separate copy of ConfigLoader through its own class loader, so that copy's static state
 * starts empty and it reads a broken config.xml while the shared ConfigLoader stays untouched.
 */
package com.fy.test.tools.qg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fy.test.tools.qg.model.GameGroupConfig;
import com.fy.test.tools.qg.model.GameType;
import com.fy.test.tools.qg.model.TestPlanConfig;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigLoaderTest {

    @Test
    void loadsThePlan() {
        TestPlanConfig plan = ConfigLoader.load();
        // load keeps the plan it returns, and the getter hands back that same object.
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
        // Five users, counted only over the one included merchant and its running groups.
        assertEquals(5, plan.getVuserAmount());
    }

    @Test
    void aConfigThatFailsToParseIsNotKeptForLaterCalls(@TempDir Path dir) throws Exception {
        // A root element with nothing in it, which load fails to turn into a plan.
        Files.write(dir.resolve("config.xml"), "<testConfig/>".getBytes("UTF-8"));
        Class<?> loader = new ConfigOf(dir).loadClass(ConfigLoader.class.getName());
        Method load = loader.getMethod("load");
        Method getTestPlanConfig = loader.getMethod("getTestPlanConfig");
        // Method.invoke wraps whatever the static method throws in InvocationTargetException.
        assertThrows(InvocationTargetException.class, () -> load.invoke(null));
        // Had the first call kept its plan, this call would return it instead of throwing.
        assertThrows(InvocationTargetException.class, () -> getTestPlanConfig.invoke(null), "parses again, no half-filled plan");
    }

    /** a ConfigLoader of its own, that reads the config.xml of dir */
    private static class ConfigOf extends URLClassLoader {
        ConfigOf(Path dir) throws IOException {
            // The temp dir is its only URL; ConfigLoader's own loader is the parent for everything
            // else.
            super(new URL[] {dir.toUri().toURL()}, ConfigLoader.class.getClassLoader());
        }

        @Override
        public URL getResource(String name) {
            // Looks in the temp dir before the parent, so its config.xml hides the one on the
            // class path.
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Every other class comes from the parent, so the copy works with the same model types
            // as the test.
            if (!name.equals(ConfigLoader.class.getName())) {
                return super.loadClass(name, resolve);
            }
            // A loader may define a name only once, so a second request returns the class already
            // defined.
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            // The bytes of the parent's ConfigLoader are defined anew here, which gives the copy
            // this loader as its class loader.
            try (InputStream code = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                byte[] bytes = ByteStreams.toByteArray(code);
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
