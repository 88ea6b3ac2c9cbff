/*
 * Checks how CaaSConfig finds, parses and validates the key file. Before each test the cached
 * instance is cleared by reflection, the file named by CAAS_CONFIG_PATH is deleted and user.home
 * is pointed at a fresh temporary folder. Every test therefore starts with no key and must write
 * the file it reads. The real home is put back after each test.
 */
package com.belnetra.caas.config.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnetra.caas.config.info.exception.InvalidChecksumException;
import com.belnetra.caas.config.info.exception.NotFoundCaaSConfigException;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key file as the runtime reads it: CAAS_CONFIG_PATH (set by the build) first, then the home folder.
 */
class CaaSConfigTest {
    /**
     * Paths.get throws NullPointerException when the variable is unset, so the test class cannot
     * even be constructed without it.
     */
    private final Path envFile = Paths.get(System.getenv(ConfigConstants.CAAS_CONFIG_PATH));
    /**
     * Captured at construction, before forgetCachedKey changes the property, so restoreHome can
     * put back the real value.
     */
    private final String home = System.getProperty("user.home");

    @TempDir
    Path tempHome;

    @BeforeEach
    void forgetCachedKey() throws Exception {
        Field cache = CaaSConfig.class.getDeclaredField("_instance");
        cache.setAccessible(true);
        // The field is static, so null is passed as the target; without this a key loaded by an
        // earlier test would be returned.
        cache.set(null, null);
        Files.deleteIfExists(envFile);
        System.setProperty("user.home", tempHome.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    private static CaaSConfigInfo key(String apiKey) {
        return CaaSConfigInfo.builder().apiKey(apiKey).issuedTime(42L).apiUrl("http://127.0.0.1:1").build();
    }

    @Test
    void readsTheFileNamedByTheEnvironmentVariable() throws Exception {
        Files.createDirectories(envFile.getParent());
        Files.write(envFile, CaaSConfig.writeValueAsBytes(key("env-key")));

        CaaSConfigInfo info = CaaSConfig.getInstance();

        assertEquals("env-key", info.getApiKey());
        assertEquals("http://127.0.0.1:1", info.getCaaSUrl());
    }

    @Test
    void fallsBackToTheHomeFolderWhenTheVariableNamesNoFile() throws Exception {
        Path file = tempHome.resolve(ConfigConstants.CAAS_DIR).resolve(ConfigConstants.CASS_CONFIG_YAML);
        Files.createDirectories(file.getParent());
        Files.write(file, CaaSConfig.writeValueAsString(key("home-key")).getBytes(StandardCharsets.UTF_8));

        assertEquals("home-key", CaaSConfig.getInstance().getApiKey());
    }

    @Test
    void reportsAMissingFile() {
        NotFoundCaaSConfigException e = assertThrows(NotFoundCaaSConfigException.class, CaaSConfig::getInstance);
        assertTrue(e.getMessage().startsWith("Not found certificate-key.caas file."));
    }

    @Test
    void refusesAWrongChecksumOnEveryCall() throws Exception {
        Files.createDirectories(envFile.getParent());
        // The text is edited after serializing, so the stored checksum still belongs to env-key
        // and no longer matches the content.
        String text = CaaSConfig.writeValueAsString(key("env-key")).replace("env-key", "edited-key");
        Files.write(envFile, text.getBytes(StandardCharsets.UTF_8));

        assertThrows(InvalidChecksumException.class, CaaSConfig::getInstance);
        // The second call must fail too, which shows that a rejected file is not cached as a valid
        // key.
        assertThrows(InvalidChecksumException.class, CaaSConfig::getInstance);
    }
}
