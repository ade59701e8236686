package cn.lanriza.api.gson.internal;

/**
 * A simple construction factory that can create an instance of a class described by its type {@code T}
 * 一种构造的工厂 对象构造器，创建一个 T 类
 */
public interface ObjectConstructor<T> {

  /**
   * Takes no arguments, so any type details must be captured when the constructor is created.
   */
  public T construct();
}
