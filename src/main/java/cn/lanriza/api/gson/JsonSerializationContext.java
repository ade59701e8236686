package cn.lanriza.api.gson;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Context for serialization that is passed to a custom serializer during invocation of its
 * {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)}
 * method.
 * 将 java 对象转换为 JsonElement
 */
public interface JsonSerializationContext {
  
  /**
   * Invokes default serialization on the specified object.
   *
   * @param src the object that needs to be converted to Json.
   * @return a JsonElement corresponding to the specified object.
   */
  public JsonElement serialize(Object src);

  /**
   * Invokes default serialization on the specified object passing the
   * specified generic type information.
   *
   * @param src the object that needs to be converted to Json.
   * @param typeOfSrc The type of the Object whose fields should be serialized.
   * @return a JsonElement corresponding to the specified object.
   */
  public JsonElement serialize(Object src, Type typeOfSrc);
}
