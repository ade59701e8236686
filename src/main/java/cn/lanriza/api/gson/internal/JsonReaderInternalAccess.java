package cn.lanriza.api.gson.internal;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Provides internal access to {@link JsonReader} - so that we don't need to make
 * promoteNameToValue a public method.
 */
public abstract class JsonReaderInternalAccess {
  /**
   * Null until some code assigns it; it must be set before any read.
   */
  public static JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
