/*
 * Locale ids as the engine knows them (Locale.toString(), e.g. "en_US") and back.
 */
package com.torneno.i18n;

import java.util.Locale;

public final class LocaleRepository {

  private LocaleRepository() {
  }

  /** @return the locale's id, or null for null or for a locale without an id */
  public static String getLocaleId(Locale locale) {
    if (locale == null) {
      return null;
    }
    String id = locale.toString();
    return id.isEmpty() ? null : id;
  }

  /** @return the locale of the id (language, country, variant), or null for "" */
  public static Locale getLocale(String localeId) {
    if (localeId.isEmpty()) {
      return null;
    }
    String[] parts = localeId.split("_", 3);
    return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
  }
}
