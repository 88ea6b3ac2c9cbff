/*
 * Lists the outcomes an instrumentation attempt can report and maps each to a fixed human-readable
 * message.
 */
package com.belnetra.caas.jacov.frontend.constant;

public enum JavaInstrumentStatus {

    SUCCESS,
    ALREADY_INSTRUMENTED,
    EXCLUDED_BY_USER,
    FAIL_ANALYSIS,
    FAIL_INSTRUMENT,
    FAIL_TRANSPORT,
    FAIL_LOCK,
    FUNCTION_COUNT_ZERO;

    /**
     * Every constant has its own case, so any non-null status yields a non-empty message, and the
     * empty default is returned only for a constant with no case. A null status throws
     * NullPointerException from the switch.
     */
    public static String getMessage(JavaInstrumentStatus status) {
        String message = "";

        switch(status) {
            case SUCCESS:
                message = "success instrument";
                break;
            case ALREADY_INSTRUMENTED:
                message = "already instrumented source code";
                break;
            case EXCLUDED_BY_USER:
                message = "exclude coverage build by exclude option";
                break;
            case FAIL_ANALYSIS:
                message = "fail analysis";
                break;
            case FAIL_INSTRUMENT:
                message = "fail instrument";
                break;
            case FAIL_TRANSPORT:
                message = "fail to connect to java analysis service";
                break;
            case FAIL_LOCK:
                message = "Another process is working";
                break;
            case FUNCTION_COUNT_ZERO:
                message = "Function count is zero.";
                break;
        }

        return message;
    }
}
