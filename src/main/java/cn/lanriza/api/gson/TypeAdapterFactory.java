package cn.lanriza.api.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

/**
 * Creates type adapters for set of related types. Type adapter factories are
 * most useful when several types share similar functionality, such as
 * serialization and deserialization.
 * 一个工厂接口
 * 创建一组相关类型的类型适配器,当几种类型共享类似的功能时类型适配器工厂最有用
 * 比如: 序列化和反序列化
 * <h3>Example</h3>
 * Suppose we want to add a {@code _java.lang.Class_} field to the JSON. A
 * {@code Class} can be mapped to a string by writing the fully-qualified class
 * name. These two type adapters should be used together; the type adapter
 * factory does exactly that.
 * 假设我们想把一个_java.lang.Class_添加到JSON。 可以通过编写完全限定的类名将Class 映射到字符串。这两个类型适配器应该一起使用。类型适配器工厂正是这样做的
 * <pre>   {@code
 *   public class ClassTypeAdapterFactory implements TypeAdapterFactory {
 *     public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
 *       Class<T> rawType = (Class<T>) type.getRawType();
 *       if (rawType != Class.class) {
 *         return null;
 *       }
 *       return (TypeAdapter<T>) new ClassTypeAdapter();
 *     }
 *   }
 *   private static class ClassTypeAdapter extends TypeAdapter<Class> {
 *     public void write(JsonWriter out, Class value) throws IOException {
 *       out.value(value.getName());
 *     }
 *     public Class read(JsonReader in) throws IOException {
 *       String className = in.nextString();
 *       try {
 *         return Class.forName(className);
 *       } catch (ClassNotFoundException e) {
 *         throw new JsonParseException(e);
 *       }
 *     }
 *   }}</pre>
 *
 * <p>This factory can now be used to restrict a type adapter to a certain type
 * and all of its subtypes:
 *
 * <pre>   {@code
 *   Gson gson = new GsonBuilder()
 *       .registerTypeAdapterFactory(new ClassTypeAdapterFactory())
 *       .create();
 *   String json = gson.toJson(Number.class);
 *   assertEquals("java.lang.Number", json);
 *   Class<?> className = gson.fromJson("java.lang.Integer", Class.class);
 *   assertEquals(Integer.class, className);
 * }</pre>
 *
 * Registering a per-class type adapter is also possible.
 *
 * Type adapters that vary with generic types may also be registered.
 */
public interface TypeAdapterFactory {

  /**
   * Returns a type adapter for {@code type}, or null if this factory doesn't
   * support {@code type}.
   * 返回给定类型的适配器
   */
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
