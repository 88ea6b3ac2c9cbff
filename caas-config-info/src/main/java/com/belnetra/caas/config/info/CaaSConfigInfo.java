/*
 * Holds the API key, its checksum, issued time and optional URL; Lombok builds accessors and the
 * builder Jackson deserializes through.
 */
package com.belnetra.caas.config.info;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonDeserialize(builder = CaaSConfigInfo.CaaSConfigInfoBuilder.class)
public class CaaSConfigInfo {
    private String apiKey;

    private String checksum;

    private long issuedTime;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String apiUrl;

    @JsonIgnore
    public String getCaaSUrl() {
        // Falls back to the default URL when apiUrl is null; @JsonIgnore keeps it out of YAML.
        return apiUrl == null ? ConfigConstants.CAAS_DEFAULT_URL : apiUrl;
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class CaaSConfigInfoBuilder {
    }
}
