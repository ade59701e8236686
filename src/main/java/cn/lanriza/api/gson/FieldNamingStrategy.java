package cn.lanriza.api.gson;

import java.lang.reflect.Field;

/**
 * A mechanism for obtaining the serialized field name for a field. You can use this mechanism to
 * implement patterns such as all capped lower case names, lower case with underscore, lower case
 * with dash, etc. It can also be used for versioning fields.
 */
public interface FieldNamingStrategy {
 
  /**
   * Translates the field name into its JSON field name representation. The field naming policy
   * must be consistent when serializing each field otherwise the deserialization process will be
   * incomplete. 
   * 将字段名转换为 JSON 字段名表示，字段命名策略必须在序列化时保持一致，否则会导致反序列化不完整
   *
   * @param f the field object that is under test
   * @return the translated name of the field.
   */
  public String translateName(Field f);
}
