package com.belnetra.caas.jacov.frontend.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Data;

/**
 * Lombok names the boolean getter isSigned(), but the builder method keeps the field name
 * isSigned.
 */
@Data
@Builder
@JsonDeserialize(builder = WorkspaceAuthResponseDto.WorkspaceAuthResponseDtoBuilder.class)
public class WorkspaceAuthResponseDto {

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
