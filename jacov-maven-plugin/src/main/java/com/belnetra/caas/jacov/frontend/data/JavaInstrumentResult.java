/*
 * Holds the outcome of instrumenting a source tree from srcPath to dstPath: a list of per-file
 * results plus either a success flag or an exception. It renders the outcome as a text summary,
 * and Lombok generates getters, setters, equals and hashCode.
 */
package com.belnetra.caas.jacov.frontend.data;

import com.belnetra.caas.jacov.frontend.exceptions.JavaInstrumentException;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class JavaInstrumentResult {
    private String srcPath;
    private String dstPath;

    private List<JavaFileInstrumentResult> instrumentResults;

    private boolean isSuccess;
    private JavaInstrumentException exception;

    /**
     * Starts with an empty mutable list so results can be added without a null check; isSuccess
     * stays false here.
     */
    public JavaInstrumentResult() {
        this.setInstrumentResults(new ArrayList<>());
    }

    public JavaInstrumentResult(String srcPath, String dstPath) {
        this();
        // Only this constructor marks the run successful, which makes toString report per-file
        // counts.
        this.isSuccess = true;

        this.setSrcPath(srcPath);
        this.setDstPath(dstPath);
    }

    @Override
    public String toString() {
        String message;
        if(this.isSuccess) {
            // SUCCESS counts as success; already instrumented, excluded and zero-function files
            // count as ignored; every other status counts as a failure. E.g. SUCCESS,
            // EXCLUDED_BY_USER and FAIL_LOCK give 1 success, 1 failure and 1 ignored.
            int success = 0, ignore = 0, fail = 0;
            for(JavaFileInstrumentResult result : instrumentResults) {
                switch (result.getStatus()) {
                    case SUCCESS:
                        ++success;
                        break;
                    case ALREADY_INSTRUMENTED:
                    case EXCLUDED_BY_USER:
                    case FUNCTION_COUNT_ZERO:
                        ++ignore;
                        break;
                    default:
                        ++fail;
                        break;
                }
            }
            message = String.format("\n## JAVA SOURCE COVERAGE BUILD RESULTS ##\n"
                + "[ SUCCESS ] : %d\n"
                + "[ FAILURE ] : %d\n"
                + "[ IGNORE  ] : %d\n", success, fail, ignore);
        } else {
            // When isSuccess is false the exception must be set, since its message is the whole
            // report.
            message = this.exception.getMessage();
        }

        return message;
    }
}
