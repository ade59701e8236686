package cn.lanriza.api.gson.internal;

/**
 * Build configuration constant.
 *
 * 内部类：Gson 配置信息常量
 */
@SuppressWarnings("ConstantName")
public final class GsonBuildConfig {

  /**
   * Compile-time constant, so callers inline its value when they are compiled.
   */
  public static final String VERSION = "2.8.8";

  /**
   * The private constructor keeps this holder class from being instantiated.
   */
  private GsonBuildConfig() {}
}
