package cn.lanriza.api.gson;

import com.google.gson.FieldAttributes;

/**
 * A strategy definition that gives the indication of whether the specified class or field
 * should be excluded from either serialization or deserialization.
 */
public interface ExclusionStrategy {

  /**
   * @param f the field object that is under test
   * @return true if the field should be ignored; otherwise false
   */
  public boolean shouldSkipField(FieldAttributes f);

  /**
   * @param clazz the class object that is under test
   * @return true if the class should be ignored; otherwise false
   */
  public boolean shouldSkipClass(Class<?> clazz);
}
