/*
 * Reads csf.xml from the context class loader once, when the class initializes, and resolves
 * dotted section paths to dom4j elements under its root. Each subclass names a section and reads
 * attributes through getString and getInt, which fall back to defaults when the file, section or
 * attribute is missing or empty. XConfig.get keeps one reflectively created instance per
 * configuration class. find and findPath search a section's descendants by attribute value.
 */
package com.ai.aif.csf.configure.factory;

import com.alibaba.fastjson.util.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * csf.xml配置：类路径上的csf.xml只读一次，每个配置类一个缓存实例。
 * 配置段由点分路径指定（Csf.Common.NameServer.ZK即&lt;Csf&gt;&lt;Common&gt;&lt;NameServer&gt;&lt;ZK&gt;），
 * 段内配置为该元素的属性；文件或配置段不存在时各配置取默认值。
 */
public class XConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(XConfig.class);

    /**
     * Used by get to hold one instance per configuration class; each class needs an accessible
     * no-arg constructor.
     */
    private static final ConcurrentHashMap<Class<?>, Object> INSTANCES = new ConcurrentHashMap<Class<?>, Object>();

    /**
     * Static fields initialize in textual order, and load uses LOGGER, so LOGGER must stay
     * declared above this line; ROOT is null when there is no csf.xml.
     */
    private static final Element ROOT = load();

    protected final String section;

    public XConfig(String section) {
        this.section = section;
    }

    public static <T> T get(Class<T> cfgClass) {
        return cfgClass.cast(INSTANCES.computeIfAbsent(cfgClass, new Function<Class<?>, Object>() {
            @Override
            public Object apply(Class<?> c) {
                try {
                    // A missing or inaccessible constructor becomes an IllegalStateException;
                    // computeIfAbsent then stores nothing, so a later call tries again.
                    return c.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("配置类" + c.getName() + "实例化失败", e);
                }
            }
        }));
    }

    private static Element load() {
        // A resource missing from the classpath leaves ROOT null, which makes element return null
        // for every path.
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("csf.xml");
        if (in == null) {
            LOGGER.warn("类路径上没有csf.xml，所有配置取默认值");
            return null;
        }
        try {
            return new SAXReader().read(in).getRootElement();
        } catch (DocumentException e) {
            // Thrown during static initialization, so a malformed file makes class initialization
            // fail and every later use of XConfig fails too.
            throw new IllegalStateException("解析csf.xml失败", e);
        } finally {
            IOUtils.close(in);
        }
    }

    /**
     * 点分路径对应的元素，不存在时为null
     */
    public static Element element(String path) {
        String[] names = StringUtils.split(path, '.');
        Element e = ROOT;
        // The first path segment must equal the root tag, such as Csf for Csf.Server.Registry.
        // Each later segment descends to the first child with that name, and a missing child ends
        // the walk with null.
        if (e == null || !e.getName().equals(names[0])) {
            return null;
        }
        for (int i = 1; i < names.length && e != null; i++) {
            e = e.element(names[i]);
        }
        return e;
    }

    /**
     * 单个配置项：最后一段是前一个元素的属性，如Csf.Server.Registry是&lt;Server&gt;的Registry属性
     */
    public static String value(String key) {
        int dot = key.lastIndexOf('.');
        // With no dot there is no parent element, so the key yields null. For example,
        // Csf.Server.Discover.Csf.pattern reads the pattern attribute of the Csf element under
        // Discover.
        Element e = dot < 0 ? null : element(key.substring(0, dot));
        return e == null ? null : e.attributeValue(key.substring(dot + 1));
    }

    /**
     * 本配置段在csf.xml中是否存在
     */
    public boolean exists() {
        return element(section) != null;
    }

    public String getString(String key, String defaultValue) {
        String value = value(section + "." + key);
        // Empty attribute values count as unset and also get the default.
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    protected int getInt(String key, int defaultValue) {
        // The default is turned into text and parsed back, so a configured value must parse as an
        // int or NumberFormatException escapes.
        return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
    }

    /**
     * 段内属性attr等于value的每个元素，到段元素之间的祖先路径：每一步取祖先的name属性，没有时取标签名，以/连接
     */
    public List<String> findPath(String attr, String value) {
        // A missing section gives a null start element, which find turns into an empty list.
        Element from = element(section);
        List<String> paths = new ArrayList<String>();
        for (Element found : find(from, attr, value)) {
            StringBuilder path = new StringBuilder();
            // Walks up from the match's parent to the section, prepending each step. For example,
            // a match under a cluster named c1 inside a Group element of the section gives
            // Group/c1, and a direct child of the section gives an empty path.
            for (Element e = found.getParent(); e != from; e = e.getParent()) {
                String step = e.attributeValue("name");
                path.insert(0, path.length() == 0 ? "" : "/").insert(0, step == null ? e.getName() : step);
            }
            paths.add(path.toString());
        }
        return paths;
    }

    /**
     * from之下属性attr等于value的全部元素，from为null时为空
     */
    protected static List<Element> find(Element from, String attr, String value) {
        // Depth-first pre-order: a matching element is listed before its own matching descendants,
        // and from itself is never tested. A null value matches every element that lacks the
        // attribute, because StringUtils.equals treats two nulls as equal.
        List<Element> found = new ArrayList<Element>();
        if (from != null) {
            for (Object o : from.elements()) {
                Element child = (Element) o;
                if (StringUtils.equals(value, child.attributeValue(attr))) {
                    found.add(child);
                }
                found.addAll(find(child, attr, value));
            }
        }
        return found;
    }
}
