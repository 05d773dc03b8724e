/*
 * Checked exception whose message joins the error code, a colon and the error's template formatted
 * with the given arguments, while keeping the CsfError for callers to inspect.
 */
package com.ai.aif.csf.common.exception;

import java.text.MessageFormat;

/**
 * CSF受检异常，消息为错误编码加上用参数格式化后的错误模板
 */
public class CsfException extends Exception {

    private static final long serialVersionUID = 1L;

    private final CsfError error;

    public CsfException(CsfError error) {
        this(error, null, null);
    }

    public CsfException(CsfError error, Object[] args) {
        this(error, args, null);
    }

    public CsfException(CsfError error, Object[] args, Throwable cause) {
        // A null args array becomes an empty one, so placeholders stay as literal {0}. For
        // example, CLUSTER_NOT_EXIST with args {"c1"} gives CSF-0008, a colon, then the template
        // with c1 in place of {0}.
        super(error.getCode() + ":" + MessageFormat.format(error.getMessage(), args == null ? new Object[0] : args), cause);
        this.error = error;
    }

    public CsfError getError() {
        return error;
    }
}
