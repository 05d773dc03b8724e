/*
 * Parses address strings into protocol, host, port, path and ordered query parameters, and
 * rebuilds a canonical string from those parts once, at construction. That string backs toString,
 * toFullString, equals and hashCode, so two URLs are equal exactly when their rebuilt strings
 * match. Instances are created only through valueOf.
 */
package com.ai.aif.csf.zookeeper.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 不可变的地址：[protocol://][host[:port]][/path][?k=v&k=v...]，以 / 开头的串没有主机部分。
 */
public final class URL {

    private final String protocol;

    private final String host;

    private final int port;

    /** 不含开头的 / ，没有路径时为 null */
    private final String path;

    private final Map<String, String> parameters;

    private final String fullString;

    private URL(String protocol, String host, int port, String path, Map<String, String> parameters) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        // The parameter map is wrapped read-only; valueOf passes in a fresh map that it does not
        // keep.
        this.parameters = Collections.unmodifiableMap(parameters);
        this.fullString = buildFullString();
    }

    public static URL valueOf(String url) {
        if (StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url不能为空");
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        String rest = url;
        // The query is cut off first, so a '/' or ':' inside a parameter value cannot be taken as
        // a path or port.
        int i = rest.indexOf('?');
        if (i >= 0) {
            // Empty segments, as in "a=1&&b=2", are dropped by split; a repeated key overwrites
            // the value but keeps the first key's position.
            for (String part : StringUtils.split(rest.substring(i + 1), '&')) {
                int eq = part.indexOf('=');
                if (eq < 0) {
                    parameters.put(part, "");
                }
                else {
                    parameters.put(part.substring(0, eq), part.substring(eq + 1));
                }
            }
            rest = rest.substring(0, i);
        }
        String protocol = null;
        i = rest.indexOf("://");
        if (i > 0 && rest.indexOf('/') > i) {
            protocol = rest.substring(0, i);
            rest = rest.substring(i + 3);
        }
        String path = null;
        i = rest.indexOf('/');
        if (i >= 0) {
            path = rest.substring(i + 1);
            rest = rest.substring(0, i);
        }
        int port = 0;
        // Only a 1 to 5 digit suffix after the last ':' becomes the port; otherwise the colon
        // stays in the host, so "h:abc" keeps host "h:abc" and port 0.
        i = rest.lastIndexOf(':');
        if (i >= 0) {
            String portStr = rest.substring(i + 1);
            if (portStr.length() > 0 && portStr.length() <= 5 && StringUtils.isNumeric(portStr)) {
                port = Integer.parseInt(portStr);
                rest = rest.substring(0, i);
            }
        }
        // An empty host becomes null, so "/a/b" gives no host and path "a/b".
        return new URL(protocol, rest.length() == 0 ? null : rest, port, path, parameters);
    }

    private String buildFullString() {
        StringBuilder sb = new StringBuilder();
        if (protocol != null) {
            sb.append(protocol).append("://");
        }
        if (host != null) {
            sb.append(host);
        }
        // Port 0 is omitted, so parsing "h:0" and "h" yields equal URLs.
        if (port > 0) {
            sb.append(':').append(port);
        }
        if (path != null) {
            sb.append('/').append(path);
        }
        String sep = "?";
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // A parameter parsed without '=' is written back as "key=". Order matters for
            // equality: "?a=1&b=2" and "?b=2&a=1" give different URLs.
            sb.append(sep).append(entry.getKey()).append('=').append(entry.getValue());
            sep = "&";
        }
        return sb.toString();
    }

    /** 参数不存在时返回 null */
    public String getParameter(String key) {
        return parameters.get(key);
    }

    /** 参数不存在或为空时返回默认值 */
    public String getParameter(String key, String defaultValue) {
        String value = parameters.get(key);
        // A missing key and a key with an empty value both fall back to the default.
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    public String getPath() {
        return path;
    }

    public String getIp() {
        return host;
    }

    /** 没有端口时为 0 */
    public int getPort() {
        return port;
    }

    public String toFullString() {
        return fullString;
    }

    @Override
    public String toString() {
        return fullString;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof URL && fullString.equals(((URL) obj).fullString));
    }

    @Override
    public int hashCode() {
        return fullString.hashCode();
    }
}
