/*
 * Turns simple wildcard strings into compiled regular expressions and tests them against targets.
 * patternHolder passes the raw string as a key to a LazyLoadCacheMap, whose loader rewrites it
 * with handlePatternString and compiles it. A string that does not compile yields the shared
 * ERROR_PATTERN holder, which matches nothing.
 */
package com.ai.aif.csf.servicerouter.pattern;

import com.ai.aif.csf.common.container.LazyLoadCacheMap;
import com.ai.aif.csf.common.exception.CsfException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Patterns {
  
  private static transient Log LOGGER = LogFactory.getLog(Patterns.class);
  
  private static final LazyLoadCacheMap<String,PatternHolder> PATTERNS = new LazyLoadCacheMap<String,PatternHolder>(
      new LazyLoadCacheMap.IValueLoader<String,PatternHolder>() {

        @Override
        public PatternHolder loadByKey(String k) {
            String handled = handlePatternString(k);
            try {
                Pattern p=Pattern.compile(handled);
                return new PatternHolder(p);
            } catch (Throwable t) {
                // Compile errors are logged and absorbed here, so callers get a non-matching
                // holder rather than an exception.
                LOGGER.error("非法表达式"+handled);
                return PatternHolder.ERROR_PATTERN;
            }
        } 
  });
  
  /**
   * Characters rewritten before compiling: braces and parentheses are escaped so they match
   * literally, and '*' becomes '.*'.
   */
  private static final ConcurrentHashMap<Character,String> REPLACES = new ConcurrentHashMap<Character,String>(5) ;
  private static final Set<Character> KEYS ;
  
  static {
      REPLACES.put('{',"\\{");
      REPLACES.put('}',"\\}");
      REPLACES.put('(',"\\(");
      REPLACES.put(')',"\\)");
      REPLACES.put('*',".*");
      KEYS=REPLACES.keySet();
  }
  
  /**
   * Other regex characters such as '.' or '?' pass through unchanged and keep their regex meaning;
   * for example " order(*) " is trimmed and becomes "order\(.*\)".
   */
  private static String handlePatternString(String patternStr) {
      patternStr = StringUtils.trim(patternStr) ;
      if (StringUtils.isEmpty(patternStr)) {
          return "";
      }
      StringBuilder sb=new StringBuilder();
      char[] chs=patternStr.toCharArray();
      for (char ch:chs) {
          if (KEYS.contains(ch)) {
              sb.append(REPLACES.get(ch));
          } else {
              sb.append(ch);
          }
      }
      return sb.toString();
  }
  
  public static PatternHolder patternHolder(String patternStr) throws CsfException{
      return PATTERNS.get(patternStr);
  }

  public static class PatternHolder {

      public static final PatternHolder ERROR_PATTERN = new PatternHolder(null);

      private final Pattern p;

      public PatternHolder(Pattern p) {
          this.p = p;
      }

      /**
       * 是否匹配在target中found
       * 
       * @param target 目标target
       * @return 匹配found
       */
      public boolean findIn(String target) {
          if (p == null || this == ERROR_PATTERN) {
              return false;
          }

          Matcher m = p.matcher(target);

          // find matches anywhere in the target, so "order*" also matches "myorder1" unless the
          // pattern adds ^ or $ anchors.
          if (m.find()) {
              return true;
          } else {
              return false;
          }
      }
  }
}
