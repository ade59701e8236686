package cn.lanriza.api.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)}
 * method.
 *  将 JsonElement 转换为 java 对象
 */
public interface JsonDeserializationContext {
  /**
   * Invokes deserialization on the specified object.
   *
   * @param <T> the type of the desired object
   * @param json the object to deserialize
   * @param typeOfT The type of the Object to deserialize to
   * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
   * @throws JsonParseException if the parsing fails
   */
  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
