/*
 * Holds a request to instrument one Java source file: the source as raw bytes, its path, a charset
 * name and a build timestamp. Jackson builds it through the Lombok builder.
 */
package com.belnetra.caas.jacov.frontend.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonDeserialize(builder = JavaInstrumentRequestDTO.JavaInstrumentRequestDTOBuilder.class)
public class JavaInstrumentRequestDTO {

    private byte[] sourceCode;
    private String path;
    /**
     * Names the charset of sourceCode; nothing in this class decodes or checks it.
     */
    private String encoding;
    private long buildTimestamp;

    // Lets Jackson use the Lombok builder's unprefixed setters
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class JavaInstrumentRequestDTOBuilder {
    }
}
