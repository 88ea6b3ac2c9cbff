package com.belnetra.caas.jacov.frontend.data;

import com.belnetra.caas.jacov.frontend.constant.JavaInstrumentStatus;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * srcFile holds the module name given by the caller, and dstFile holds the canonical destination
 * path.
 */
@Getter
@Setter
@EqualsAndHashCode
public class JavaFileInstrumentResult {
    /**
     * Result of instrumenting one file; it starts as SUCCESS.
     */
    private String srcFile;
    private String dstFile;

    private JavaInstrumentStatus status = JavaInstrumentStatus.SUCCESS;
    private String message;

    public JavaFileInstrumentResult(String srcFile, String dstFile) {
        this.setSrcFile(srcFile);
        this.setDstFile(dstFile);
    }

    /**
     * Without a message of its own, the status's fixed text.
     */
    public String getMessage() {
        return message != null ? message : JavaInstrumentStatus.getMessage(status);
    }
}
