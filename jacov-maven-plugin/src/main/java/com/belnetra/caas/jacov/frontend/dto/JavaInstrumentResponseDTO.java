/*
 * Holds the result of instrumenting a source file: a status, a message, and the instrumented code
 * as bytes with its charset name. Jackson builds it through the Lombok builder.
 */
package com.belnetra.caas.jacov.frontend.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.belnetra.caas.jacov.frontend.constant.JavaInstrumentStatus;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonDeserialize(builder = JavaInstrumentResponseDTO.JavaInstrumentResponseDTOBuilder.class)
public class JavaInstrumentResponseDTO {

    private JavaInstrumentStatus status;
    private String message;
    /**
     * These are raw bytes, to be read with the charset named in encoding.
     */
    private byte[] instrumentedSourceCode;
    private String encoding;

    // Lets Jackson use the Lombok builder's unprefixed setters
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class JavaInstrumentResponseDTOBuilder {
    }
}
