/*
 * Reads the client router section. Inside one named center, it collects the name of the parent of
 * each element whose attribute equals a value, such as the cluster that holds a given client id.
 */
package com.ai.aif.csf.config.client.router;

import com.ai.aif.csf.configure.factory.XConfig;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 客户端路由，配置段Csf.Client.Router：&lt;center name="中心"&gt;&lt;cluster name="集群=权重"&gt;&lt;client id="服务名"/&gt;
 */
public class CfgRouter extends XConfig {

    public CfgRouter() {
        super("Csf.Client.Router");
    }

    /**
     * 中心centerCode下属性attr等于value的每个元素，其父元素的name
     */
    public List<String> findParent(String attr, String value, String centerCode) {
        List<String> parents = new ArrayList<String>();
        Element router = element(section);
        if (router != null) {
            for (Object o : router.elements("center")) {
                Element center = (Element) o;
                // centerCode must not be null; centers without a name attribute never match.
                if (centerCode.equals(center.attributeValue("name"))) {
                    // find searches all descendants, so a match nested deeper still reports its
                    // direct parent's name, which is null when that parent has no name attribute.
                    for (Element found : find(center, attr, value)) {
                        parents.add(found.getParent().attributeValue("name"));
                    }
                }
            }
        }
        return parents;
    }
}
