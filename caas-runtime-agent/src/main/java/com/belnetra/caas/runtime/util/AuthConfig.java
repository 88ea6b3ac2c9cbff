/*
 * Gives access to a token and a base URL as strings.
 */
package com.belnetra.caas.runtime.util;

public interface AuthConfig {
  String getToken();
  String getBaseUrl();
}
