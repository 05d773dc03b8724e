/*
 * Reads the process section; centers splits the centers attribute on commas and gives an empty
 * list when the attribute is unset.
 */
package com.ai.aif.csf.config.common.process;

import com.ai.aif.csf.configure.factory.XConfig;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 进程信息，配置段Csf.Common.Process
 */
public class CfgProcInfo extends XConfig {

    public CfgProcInfo() {
        super("Csf.Common.Process");
    }

    /**
     * 本进程集成的中心，centers属性以逗号分隔
     */
    public List<String> centers() {
        // The commons-lang split drops empty tokens, so a,,b yields two centers; the returned list
        // has a fixed size.
        return Arrays.asList(StringUtils.split(getString("centers", ""), ','));
    }
}
