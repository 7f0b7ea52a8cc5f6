/*
 * Reads config.xml from the classpath with dom4j and builds one TestPlanConfig from it: first the
 * top-level settings, then each included merchant with its runnable game groups, then the report
 * outputs. Merchants and groups hold back-references to their parents, and each list is attached
 * to its parent before it is filled. The virtual-user counts of all groups are then summed into
 * the plan. load always reparses and replaces the static cached plan, while getTestPlanConfig
 * returns that cache and calls load only while it is still null.
 */
package com.fy.test.tools.qg;

import com.fy.test.tools.qg.model.GameGroupConfig;
import com.fy.test.tools.qg.model.GameType;
import com.fy.test.tools.qg.model.MerchantConfig;
import com.fy.test.tools.qg.model.TestPlanConfig;
import com.fy.test.tools.qg.model.TestReportConfig;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;

import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ConfigLoader {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigLoader.class);
    /**
     * Cached plan, written only at the end of a load that succeeded, so a failed parse leaves any
     * earlier plan in place.
     */
    private static TestPlanConfig testPlanConfig;

    /**
     * Parses config.xml from the classpath on every call and, once the whole file has parsed,
     * replaces the cached plan that getTestPlanConfig returns.
     */
    public static TestPlanConfig load() {
        LOG.info("start parse config file...");

        // getResourceAsStream returns null when config.xml is not on the classpath.
        InputStream resourceStream = ConfigLoader.class.getClassLoader().getResourceAsStream("config.xml");
        SAXReader reader = new SAXReader();
        Document document = null;
        try {
            // no external entities or DTDs are resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Any parse error is printed and swallowed here, which leaves document null so the
            // check below throws a RuntimeException instead.
            document = reader.read(resourceStream);
        } catch (DocumentException | SAXException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not parsing succeeded, and Guava's closeQuietly
            // accepts a null stream.
            Closeables.closeQuietly(resourceStream);
        }
        if (null == document) {
            throw new RuntimeException("未获取到配置文件，请检查是否存在!");
        }

        TestPlanConfig testPlanConfig = new TestPlanConfig();
        Element testConfigElement = document.getRootElement();
        LOG.debug("test config version: {}", testConfigElement.attributeValue("version"));
        LOG.debug("test config description: {}", testConfigElement.attributeValue("description"));

        // Each of these elements must exist under the root: a missing one makes selectSingleNode
        // return null and getText throw. Only these top-level values are trimmed.
        String testDataPath = testConfigElement.selectSingleNode("testDataPath").getText().trim();
        String tenant = testConfigElement.selectSingleNode("tenant").getText().trim();
        String imAddr = testConfigElement.selectSingleNode("imAddr").getText().trim();
        String gateWayUrl = testConfigElement.selectSingleNode("gatewayAddr").getText().trim();
        String gameAddr = testConfigElement.selectSingleNode("gameAddr").getText().trim();
        long runTime = Long.parseLong(testConfigElement.selectSingleNode("runTime").getText().trim());
        boolean concurrency = Boolean.parseBoolean(testConfigElement.selectSingleNode("concurrency").getText().trim());
        if(!concurrency){
            // A non-concurrent plan must give the concurrency element a numeric wait-interval
            // attribute, or parseInt throws NumberFormatException. When concurrency is true the
            // wait interval is left unset.
            int waitInterval = Integer.parseInt(testConfigElement.selectSingleNode("concurrency").valueOf("@wait-interval").trim());
            testPlanConfig.setWaitInterval(waitInterval);
        }

        testPlanConfig.setTestDataPath(testDataPath);
        testPlanConfig.setRunTime(runTime);
        testPlanConfig.setTenant(tenant);
        testPlanConfig.setGateWayUrl(gateWayUrl);
        testPlanConfig.setWsAddr(imAddr);
        testPlanConfig.setConcurrency(concurrency);
        testPlanConfig.setGameAddr(gameAddr);

        List<MerchantConfig> merchantConfList = Lists.newArrayList();
        // The list is attached before it is filled, so the plan sees every merchant added in the
        // loop below.
        testPlanConfig.setMerchantList(merchantConfList);
        testConfigElement.selectNodes("merchant").forEach(mNode -> {
            // parseBoolean is true only for "true" in any case; a missing or other include value
            // skips the merchant and all of its groups.
            boolean include = Boolean.parseBoolean(mNode.valueOf("@include"));
            if(include){//需要纳入压测
                MerchantConfig merchantConf = new MerchantConfig();
                merchantConfList.add(merchantConf);
                merchantConf.setTestPlanConfig(testPlanConfig);

                String rootKey = mNode.valueOf("@rootKey").trim();
                String secretKey = mNode.valueOf("@secretKey").trim();
                String agentCode = mNode.valueOf("@agentCode").trim();
                merchantConf.setRootKey(rootKey);
                merchantConf.setSecretKey(secretKey);
                merchantConf.setAgentCode(agentCode);

                List<GameGroupConfig> gameConfList = Lists.newArrayList();
                merchantConf.setGameList(gameConfList);
                mNode.selectNodes("gameGroupConfig").forEach(gfn -> {
                    // Groups follow the same rule through their run attribute, so only groups
                    // marked true are built.
                    boolean gRun = Boolean.parseBoolean(gfn.valueOf("@run"));
                    if(gRun){
                        GameGroupConfig gameGroupConfig = new GameGroupConfig();
                        gameConfList.add(gameGroupConfig);
                        gameGroupConfig.setMerchantConfig(merchantConf);
                        gameGroupConfig.setTestPlanConfig(testPlanConfig);

                        // The type attribute must match an enum constant name exactly, or valueOf
                        // throws IllegalArgumentException.
                        GameType gameType = GameType.valueOf(gfn.valueOf("@type"));

                        String des = gfn.valueOf("@description");

                        // Unlike the top-level values, these child texts are not trimmed, so the
                        // numbers must be written without surrounding whitespace.
                        int groupId = Integer.parseInt(gfn.selectSingleNode("groupId").getText());
                        String groupPasswd = gfn.selectSingleNode("groupPasswd").getText();
                        int vuserNums = Integer.parseInt(gfn.selectSingleNode("vuserNums").getText());
                        String vuserClass = gfn.selectSingleNode("vuserClass").getText();

                        // Each scope element gives its range as min and max attributes parsed as
                        // ints; the two are stored as given and are not compared.
                        Node robMoneyScopeNode = gfn.selectSingleNode("robMoneyScope");
                        int robMoneyScopeMin = Integer.parseInt(robMoneyScopeNode.valueOf("@min"));
                        int robMoneyScopeMax = Integer.parseInt(robMoneyScopeNode.valueOf("@max"));

                        Node robPeriodScopeNode = gfn.selectSingleNode("robPeriodScope");
                        int robPeriodScopeMin = Integer.parseInt(robPeriodScopeNode.valueOf("@min"));
                        int robPeriodScopeMax = Integer.parseInt(robPeriodScopeNode.valueOf("@max"));

                        Node betMoneyScopeNode = gfn.selectSingleNode("betMoneyScope");
                        int betMoneyScopeMin = Integer.parseInt(betMoneyScopeNode.valueOf("@min"));
                        int betMoneyScopeMax = Integer.parseInt(betMoneyScopeNode.valueOf("@max"));

                        Node betPeriodScopeNode = gfn.selectSingleNode("betPeriodScope");
                        int betPeriodScopeMin = Integer.parseInt(betPeriodScopeNode.valueOf("@min"));
                        int betPeriodScopeMax = Integer.parseInt(betPeriodScopeNode.valueOf("@max"));

                        Node redPkgScopeNode = gfn.selectSingleNode("redPkgScope");
                        int redPkgScopeMin = Integer.parseInt(redPkgScopeNode.valueOf("@min"));
                        int redPkgScopeMax = Integer.parseInt(redPkgScopeNode.valueOf("@max"));

                        Node redPkgIntervalNode = gfn.selectSingleNode("redPkgInterval");
                        int redPkgIntervalMin = Integer.parseInt(redPkgIntervalNode.valueOf("@min"));
                        int redPkgIntervalMax = Integer.parseInt(redPkgIntervalNode.valueOf("@max"));

                        boolean userGameController = Boolean.parseBoolean(gfn.selectSingleNode("userGameController").getText());

                        Node redPkgNumsNode = gfn.selectSingleNode("redPkgNums");
                        int redPkgNumsMin = Integer.parseInt(redPkgNumsNode.valueOf("@min"));
                        int redPkgNumsMax = Integer.parseInt(redPkgNumsNode.valueOf("@max"));

                        gameGroupConfig.setGroupId(groupId);
                        gameGroupConfig.setGameType(gameType);
                        gameGroupConfig.setGroupPasswd(groupPasswd);
                        gameGroupConfig.setDescription(des);
                        gameGroupConfig.setVuserNums(vuserNums);
                        gameGroupConfig.setVuserClass(vuserClass);
                        gameGroupConfig.setRobMoneyScopeMin(robMoneyScopeMin);
                        gameGroupConfig.setRobMoneyScopeMax(robMoneyScopeMax);
                        gameGroupConfig.setRobPeriodScopeMin(robPeriodScopeMin);
                        gameGroupConfig.setRobPeriodScopeMax(robPeriodScopeMax);
                        gameGroupConfig.setBetMoneyScopeMin(betMoneyScopeMin);
                        gameGroupConfig.setBetMoneyScopeMax(betMoneyScopeMax);
                        gameGroupConfig.setBetPeriodScopeMin(betPeriodScopeMin);
                        gameGroupConfig.setBetPeriodScopeMax(betPeriodScopeMax);
                        gameGroupConfig.setRedPkgScopeMin(redPkgScopeMin);
                        gameGroupConfig.setRedPkgScopeMax(redPkgScopeMax);
                        gameGroupConfig.setRedPkgIntervalMin(redPkgIntervalMin);
                        gameGroupConfig.setRedPkgIntervalMax(redPkgIntervalMax);
                        gameGroupConfig.setUseGameController(userGameController);
                        gameGroupConfig.setRedPkgNumsMin(redPkgNumsMin);
                        gameGroupConfig.setRedPkgNumsMax(redPkgNumsMax);
                    }
                });
            }
        });

        List<TestReportConfig> testReportConfigList = Lists.newArrayList();
        // The TestReportConfig element is required. Every report under it is kept, with no include
        // flag, and its path, prefix and format children are all required.
        testConfigElement.selectSingleNode("TestReportConfig").selectNodes("report").forEach(r -> {
            String path = r.selectSingleNode("path").getText();
            String prefix = r.selectSingleNode("prefix").getText();
            String format = r.selectSingleNode("format").getText();

            TestReportConfig testReportConfig = new TestReportConfig();
            testReportConfig.setFormat(format);
            testReportConfig.setPrefix(prefix);
            testReportConfig.setPath(path);
            testReportConfigList.add(testReportConfig);
        });
        testPlanConfig.setReportConfigList(testReportConfigList);

        // Sums vuserNums over all included groups of all included merchants: for example, one
        // merchant with groups of 10 and 5 users and another with 20 gives 35.
        int vuserNums = testPlanConfig.getMerchantList()
                .stream()
                .flatMap(m -> m.getGameList().stream())
                .mapToInt(GameGroupConfig::getVuserNums)
                .sum();
        testPlanConfig.setVuserAmount(vuserNums);
        LOG.info("end parse config file...");
        // The cache is set only after the whole tree has been built.
        ConfigLoader.testPlanConfig = testPlanConfig;
        return testPlanConfig;
    }

    /**
     * Loads on the first call only if load has not run; afterwards it returns the same object
     * until load runs again.
     */
    public static TestPlanConfig getTestPlanConfig(){
        if(testPlanConfig == null){
            testPlanConfig = load();
        }
        return testPlanConfig;
    }

}
