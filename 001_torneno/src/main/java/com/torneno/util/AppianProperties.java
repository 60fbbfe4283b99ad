/*
 * Extends Properties so that it can load a classpath resource whose name has ".properties"
 * appended, using the class loader from ClassLoaderUtils. A missing resource gives an empty
 * instance and a warning instead of an exception. The typed getters parse the stored string and
 * return the caller's default when the key is absent, or when reading or parsing throws, in which
 * case they log a warning. The one-argument overloads pass null as that default.
 */
package com.torneno.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AppianProperties extends Properties {
  private static final String LOG_NAME = AppianProperties.class.getName();
  private static final Logger LOG = Logger.getLogger(LOG_NAME);

  /**
   * Loads the properties file whose name is given with '.' as the path separator.
   */
  public static AppianProperties getProperties(String name) {
    // Dots become the class path separator '/', so "a.b.c" is looked up as "a/b/c.properties".
    return getPropertiesLiteral(name.replace('.', '/'));
  }

  /**
   * Note that the filename passed in omits the trailing ".properties".  Returns an empty properties
   * object if the file can't be found.
   */
  public static AppianProperties getPropertiesLiteral(String name) {
    // An IOException here means the resource was not found or could not be loaded, and either way
    // the caller gets an empty instance rather than an exception.
    try {
      return new AppianProperties(name);
    }
    catch (IOException e) {
      LOG.warn("Couldn't find properties file " + name);
      return new AppianProperties();
    }
  }

  private AppianProperties() {
    // just an empty properties object
  }

  private AppianProperties(String name) throws IOException {
    // We have a populated properties object
    InputStream is = ClassLoaderUtils.getClassLoader().getResourceAsStream(name + ".properties");
    // getResourceAsStream returns null for a resource it cannot find, and this is turned into an
    // IOException so that getPropertiesLiteral's catch handles it.
    if (is == null) {
      throw new IOException();
    }
    try {
      load(is);
    }
    finally {
      is.close();
    }
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String defaultValue) {
    try {
      // The default is returned both when the key is absent, through getProperty itself, and when
      // the lookup throws.
      return getProperty(key, defaultValue);
    }
    catch (Exception e) {
      LOG.warn("Couldn't get property " + key, e);
      return defaultValue;
    }
  }

  public Character getCharacter(String key) {
    return getCharacter(key, null);
  }

  public Character getCharacter(String key, Character defaultValue) {
    try {
      String value = getProperty(key);
      if (value == null) {
        return defaultValue;
      }
      // Only the first character is kept, so "abc" gives 'a', and an empty value makes charAt
      // throw, which the catch below turns into the default.
      return new Character(value.charAt(0));
    }
    catch (Exception e) {
      LOG.warn("Couldn't get property " + key, e);
      return defaultValue;
    }
  }

  public Byte getByte(String key) {
    return getByte(key, null);
  }

  public Byte getByte(String key, Byte defaultValue) {
    try {
      String value = getProperty(key);
      if (value == null) {
        return defaultValue;
      }
      // Out-of-range or non-numeric text throws, so "200" for a byte gives the default with a
      // warning; surrounding spaces also make it fail.
      return Byte.valueOf(value);
    }
    catch (Exception e) {
      LOG.warn("Couldn't get property " + key, e);
      return defaultValue;
    }
  }

  public Short getShort(String key) {
    return getShort(key, null);
  }

  public Short getShort(String key, Short defaultValue) {
    try {
      String value = getProperty(key);
      if (value == null) {
        return defaultValue;
      }
      return Short.valueOf(value);
    }
    catch (Exception e) {
      LOG.warn("Couldn't get property " + key, e);
      return defaultValue;
    }
  }

  public Integer getInteger(String key) {
    return getInteger(key, null);
  }

  public Integer getInteger(String key, Integer defaultValue) {
    try {
      String value = getProperty(key);
      if (value == null) {
        return defaultValue;
      }
      return Integer.valueOf(value);
    }
    catch (Exception e) {
      LOG.warn("Couldn't get property " + key, e);
      return defaultValue;
    }
  }

  public Long getLong(String key) {
    return getLong(key, null);
  }

  public Long getLong(String key, Long defaultValue) {
    try {
      String value = getProperty(key);
      if (value == null) {
        return defaultValue;
      }
      return Long.valueOf(value);
    }
    catch (Exception e) {
      LOG.warn("Couldn't get property " + key, e);
      return defaultValue;
    }
  }

  public Float getFloat(String key) {
    return getFloat(key, null);
  }

  public Float getFloat(String key, Float defaultValue) {
    try {
      String value = getProperty(key);
      if (value == null) {
        return defaultValue;
      }
      return Float.valueOf(value);
    }
    catch (Exception e) {
      LOG.warn("Couldn't get property " + key, e);
      return defaultValue;
    }
  }

  public Double getDouble(String key) {
    return getDouble(key, null);
  }

  public Double getDouble(String key, Double defaultValue) {
    try {
      String value = getProperty(key);
      if (value == null) {
        return defaultValue;
      }
      return Double.valueOf(value);
    }
    catch (Exception e) {
      LOG.warn("Couldn't get property " + key, e);
      return defaultValue;
    }
  }

  public Boolean getBoolean(String key) {
    return getBoolean(key, null);
  }

  public Boolean getBoolean(String key, Boolean defaultValue) {
    try {
      String value = getProperty(key);
      if (value == null) {
        return defaultValue;
      }
      // Boolean.valueOf never throws and gives false for anything other than "true" in any case,
      // so "yes" returns false and not the default.
      return Boolean.valueOf(value);
    }
    catch (Exception e) {
      LOG.warn("Couldn't get property " + key, e);
      return defaultValue;
    }
  }
}
