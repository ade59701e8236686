package cn.lanriza.api.gson;

import java.lang.reflect.Type;

/**
 * Implemented by classes that define their own instance creation logic.
 * 由定义自己的实例创建逻辑的类实现
 */
public interface InstanceCreator<T> {
  /**
   * Gets the requested type, so one creator can serve several parameterizations.
   */
  public T createInstance(Type type);
}
