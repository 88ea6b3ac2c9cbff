package com.belnetra.caas.jacov.frontend.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Data;

/**
 * Lombok names the boolean getter isSigned() and the builder method keeps the field name
 * isSigned; the JSON property is "signed" for both.
 */
@Data
@Builder
@JsonDeserialize(builder = WorkspaceAuthResponseDto.WorkspaceAuthResponseDtoBuilder.class)
public class WorkspaceAuthResponseDto {

    @JsonProperty("signed")
    private boolean isSigned;
    private String message;
    /**
     * A Throwable field here is serialized along with its nested properties.
     */
    private Throwable throwable;

    // Lets Jackson use the Lombok builder's unprefixed setters
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WorkspaceAuthResponseDtoBuilder {
    }
}
