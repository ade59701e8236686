package cn.lanriza.api.gson.stream;

/**
 * A structure, name or value type in a JSON-encoded string.
 * JSON 解码字符串中的一个 结构、名称或值类型
 */
public enum JsonToken {

  BEGIN_ARRAY,
  END_ARRAY,
  BEGIN_OBJECT,
  END_OBJECT,
  NAME,
  STRING,
  NUMBER,
  BOOLEAN,
  NULL,
  /**
   * Marks that input is exhausted; it is not a JSON value.
   */
  END_DOCUMENT
}
