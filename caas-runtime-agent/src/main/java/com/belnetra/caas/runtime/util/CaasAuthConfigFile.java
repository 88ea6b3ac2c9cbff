/*
 * Reads both values from the CaaSConfig instance fetched at construction, with the token taken
 * from its API key.
 */
package com.belnetra.caas.runtime.util;

import com.belnetra.caas.config.info.CaaSConfig;
import com.belnetra.caas.config.info.CaaSConfigInfo;
import com.belnetra.caas.config.info.exception.InvalidChecksumException;
import com.belnetra.caas.config.info.exception.NotFoundCaaSConfigException;

public class CaasAuthConfigFile implements AuthConfig {
  private CaaSConfigInfo caasConfigInfo;

  /**
   * Construction fails when that configuration is not found or its checksum is invalid.
   */
  public CaasAuthConfigFile() throws NotFoundCaaSConfigException, InvalidChecksumException {
    this.caasConfigInfo = CaaSConfig.getInstance();
  }

  public String getToken() {
    return caasConfigInfo.getApiKey();
  }

  public String getBaseUrl() {
    return caasConfigInfo.getCaaSUrl();
  }
}
