/*
 * Names the config directory, file, default API URL and path-override environment variable.
 */
package com.belnetra.caas.config.info;

public class ConfigConstants {
    public static final String CAAS_DIR = ".caas";
    public static final String CASS_CONFIG_YAML = "certificate-key.caas";
    public static final String CAAS_DEFAULT_URL = "https://api.config-service.example";
    public static final String CAAS_CONFIG_PATH = "CAAS_CONFIG_PATH";
}
