package cn.lanriza.api.gson.internal.reflect;

import com.google.gson.internal.reflect.ReflectionAccessor;

import java.lang.reflect.AccessibleObject;

/**
 * Implementation of {@link ReflectionAccessor} that calls {@code setAccessible(true)} directly.
 */
final class PreJava9ReflectionAccessor extends ReflectionAccessor {
  /**
   * Calls setAccessible directly; on Java 9+ module rules this can throw
   * InaccessibleObjectException.
   */
  @Override public void makeAccessible(AccessibleObject ao) {
    ao.setAccessible(true);
  }
}
