/*
 * Finds class files on the context class loader's classpath under a root package and returns their
 * fully qualified names. scanClass turns each Ant-style pattern into a regex, then asks the class
 * loader for every location of the root. File URLs are walked as directories, jar URLs are read
 * entry by entry, and other protocols are logged and skipped. Both walks feed addIfMatch, which
 * adds matching names to one insertion-ordered set, so a class found in both a folder and a jar is
 * listed once.
 */
package com.ai.aif.csf.scan;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类路径资源扫描器：在目录和jar包中按Ant风格表达式查找类。
 */
public class ResourceScanner {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceScanner.class);

    private static final String CLASS_SUFFIX = ".class";

    /**
     * 类扫描助手
     */
    public static class ScanHelper {

        /**
         * 扫描根包路径（如 com/ai/x 或 com.ai.x，空串表示类路径根）下、相对路径匹配任一Ant表达式的类，
         * 返回不重复的全限定类名。
         */
        public static List<String> scanClass(String root, String[] patterns) throws IOException {
            String base = normalizeRoot(root);
            List<Pattern> regexes = new ArrayList<>();
            for (String p : patterns) {
                regexes.add(toRegex(p));
            }
            Set<String> result = new LinkedHashSet<>();
            // One URL comes back for each directory or jar that holds the root path, so a package
            // split over several jars is scanned in each of them.
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(base);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    scanFolder(toPath(url), base, regexes, result);
                    continue;
                }
                URLConnection conn = url.openConnection();
                if (conn instanceof JarURLConnection) {
                    // With caching off, getJarFile returns a JarFile that is not shared through
                    // the URL cache, so closing it below does not close an instance other code
                    // holds.
                    conn.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) conn).getJarFile()) {
                        scanJar(jar, base, regexes, result);
                    }
                } else {
                    LOG.warn("不支持的资源协议，忽略扫描:{}", url);
                }
            }
            if (base.isEmpty()) {
                // getResources("") 只返回目录，类路径上的jar包需单独扫描
                for (String entry : StringUtils.split(System.getProperty("java.class.path", ""),
                        File.pathSeparator)) {
                    File file = new File(entry);
                    // Directories and missing entries are skipped; a plain file that is not a jar
                    // is logged and passed over.
                    if (!file.isFile()) {
                        continue;
                    }
                    try (JarFile jar = new JarFile(file)) {
                        scanJar(jar, base, regexes, result);
                    } catch (IOException e) {
                        LOG.warn("类路径中的文件不是有效的jar包，忽略扫描:{}", file, e);
                    }
                }
            }
            LOG.debug("扫描根路径:{},扫描表达式:{},扫描到{}个类", base, patterns, result.size());
            return new ArrayList<>(result);
        }

        private static String normalizeRoot(String root) {
            // Dots become slashes and outer slashes are stripped, so " com.ai.x/ " becomes
            // "com/ai/x", and null or blank becomes the empty string that stands for the classpath
            // root.
            String r = StringUtils.trimToEmpty(root).replace('.', '/');
            return StringUtils.strip(r, "/");
        }

        private static Path toPath(URL url) throws IOException {
            try {
                return Paths.get(url.toURI());
            } catch (URISyntaxException e) {
                throw new IOException("无效的资源路径:" + url, e);
            }
        }

        private static void scanFolder(final Path dir, final String base, final List<Pattern> regexes,
                final Set<String> result) throws IOException {
            if (!Files.isDirectory(dir)) {
                return;
            }
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) {
                    if (Files.isRegularFile(f)) {
                        // Paths are made relative to the root directory and use '/' on every
                        // platform, so the same patterns and name conversion serve folders and
                        // jars alike.
                        addIfMatch(dir.relativize(f).toString().replace(File.separatorChar, '/'), base, regexes, result);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }

        private static void scanJar(JarFile jar, String base, List<Pattern> regexes, Set<String> result) {
            // The trailing slash stops root "com/ai" from also matching entries under "com/aix/";
            // with an empty root every entry qualifies.
            String prefix = base.isEmpty() ? "" : base + "/";
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!entry.isDirectory() && name.startsWith(prefix)) {
                    addIfMatch(name.substring(prefix.length()), base, regexes, result);
                }
            }
        }

        private static void addIfMatch(String relative, String base, List<Pattern> regexes, Set<String> result) {
            // 含'-'的路径（如 META-INF、module-info、package-info）不是合法类名
            if (!relative.endsWith(CLASS_SUFFIX) || relative.indexOf('-') >= 0) {
                return;
            }
            // The first matching pattern adds the class and stops, so overlapping patterns are not
            // tested twice.
            for (Pattern regex : regexes) {
                if (regex.matcher(relative).matches()) {
                    String path = base.isEmpty() ? relative : base + "/" + relative;
                    // Dropping ".class" and turning slashes into dots gives the class name; nested
                    // classes keep their '$', so a/B$C.class becomes a.B$C.
                    result.add(path.substring(0, path.length() - CLASS_SUFFIX.length()).replace('/', '.'));
                    return;
                }
            }
        }

        /**
         * Ant表达式转正则：**&#47; 为零或多级目录，** 为任意字符，* 为单级内任意字符，? 为单个字符。
         */
        private static Pattern toRegex(String antPattern) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < antPattern.length()) {
                char c = antPattern.charAt(i);
                if (antPattern.startsWith("**/", i)) {
                    sb.append("(?:[^/]*/)*");
                    i += 3;
                    continue;
                }
                if (antPattern.startsWith("**", i)) {
                    sb.append(".*");
                    i += 2;
                    continue;
                }
                if (c == '*') {
                    sb.append("[^/]*");
                } else if (c == '?') {
                    sb.append("[^/]");
                } else {
                    // Every literal character is quoted, so the '.' in "*.class" matches only a
                    // dot.
                    sb.append(Pattern.quote(String.valueOf(c)));
                }
                i++;
            }
            // Callers use matches(), so the regex must cover the whole relative path.
            return Pattern.compile(sb.toString());
        }
    }
}
