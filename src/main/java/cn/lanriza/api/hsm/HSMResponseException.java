/*
 * Carries a hardware security module (HSM) response code as an unchecked exception and resolves it
 * to readable text. Each constructor stores the code and looks up its description once through
 * Error.ofDesc, and getMessage then joins the code, that description and the message given to the
 * superclass. Error holds the known codes, E00 to E98 with gaps, plus EFF for failures raised by
 * this API itself.
 */
package cn.lanriza.api.hsm;

/**
 * hsm响应异常
 */
public class HSMResponseException extends RuntimeException {

    private final String code;
    /**
     * Set at construction and is an empty string when the code matches no Error constant.
     */
    private final String desc;

    /**
     * With no message, super.getMessage() is null, so getMessage ends in "details: null".
     */
    public HSMResponseException(String code) {
        super();
        this.code = code;
        this.desc = Error.ofDesc(code);
    }

    public HSMResponseException(String code, String message) {
        super(message);
        this.code = code;
        this.desc = Error.ofDesc(code);
    }

    public HSMResponseException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.desc = Error.ofDesc(code);
    }

    /**
     * super(cause) takes the cause's toString() as the message, so the cause text shows up after
     * "details:".
     */
    public HSMResponseException(String code, Throwable cause) {
        super(cause);
        this.code = code;
        this.desc = Error.ofDesc(code);
    }

    @Override
    public String getMessage() {
        // For code "02" and message "x", this gives "02: " followed by the E02 text, then ",
        // details: x".
        return code + ": " + desc + ", details: " + super.getMessage();
    }

    enum Error {

        E00("没有错误"),
        E01("确认错误/输入密钥奇偶校验错误警告/数据校验错误/验签失败"),
        E02("密钥长度错误（不符合算法要求）/密钥校验值错误"),
        E03("消息类型错误/RSA密钥用途不匹配"),
        E04("无效密钥类型错误/模式标志错/无效的密文格式"),
        E05("无效密钥长度标识/无效的HASH标志/无效的方案 ID/无效的消息块号"),
        E06("无效的密钥长度/偏移量错误"),
        E07("无效的附加标识/填充模式错误"),
        E08("密钥标志错误/Pin长度错误"),
        E09("标志错误"),
        E10("源密钥奇偶校验错/算法标志错误"),
        E11("目的密钥奇偶校验错/密钥为全 0 / MAC 标志错误"),
        E12("用户存储区域的内容无效/重启、掉电或重写/ MAC 算法错误/索引无密钥"),
        E13("主密钥奇偶校验错/读取主密钥错误/ LMK 加解密错"),
        E14("LMK 对 02-03 加密下的 PIN 失效/私钥成分错误"),
        E15("无效的输入数据（无效的格式，无效的字符，或者没有提供足够的数据）"),
        E16("控制台或打印机没有准备好或者没有连接好/密码长度或内容错误"),
        E17("HSM指令不在授权状态/不能清除PIN输出"),
        E18("没有装载文档格式定义"),
        E19("指定的 Diebold 表无效/校验数内容错误"),
        E20("PIN 块没有包含有效值/ID 标志与密钥标志不匹配"),
        E21("无效的索引值，或者索引/块数导致了溢出"),
        E22("无效的账号"),
        E23("无效的 PIN 块格式代码/数据格式不正确"),
        E24("PIN 长度小于 4 或大于 12"),
        E25("十进制表错误/运算数据内容不符合标准"),
        E26("无效的密钥方案/无效的算法方案/无效的证书方式"),
        E27("不匹配的密钥长度"),
        E28("无效的密钥类型"),
        E29("密钥函数被禁止"),
        E30("参考数无效"),
        E31("密钥方案错"),
        E32("用户 ID 错"),
        E33("离散失败"),
        E34("离散次数错"),
        E36("密钥算法标志错"),
        E40("无效的固件校验和"),
        E41("内部的硬件/软件错：RAM 已坏/无效的错误代码"),
        E42("DES 错误"),
        E43("RSA 密钥错误"),
        E46("数据长度错误"),
        E47("其他错误，一般为内部底层运算出错"),
        E49("私钥错误"),
        E51("密钥奇偶校验错误"),
        E52("参考数错误"),
        E53("密钥模式错误"),
        E59("动态口令验证偏移超出时间窗口"),
        E60("无此命令"),
        E61("证书不存在"),
        E62("证书私钥索引无效或私钥索引下无密钥"),
        E63("证书 HASHID 错或证书算法错"),
        E64("证书公私钥不匹配"),
        E65("证书签名错"),
        E66("证书验证证书链错"),
        E67("证书不在有效期"),
        E68("证书在CRL列表内"),
        E69("证书验签失败"),
        E70("从 DER 格式数据获取签名错/从普通签名转换为DER格式出错"),
        E75("无效公钥私钥对/数据校验失败"),
        E76("公钥长度错误/签名长度错误"),
        E77("明文数据块错误/无效的输入数据（无效的格式，无效的字符，或者没有提供足够的数据）"),
        E78("私钥长度错误"),
        E79("哈希算法对象标识错误"),
        E80("数据长度错误/ MAC 数据（或其它数据）的长度大于或小于指定的长度"),
        E81("密钥长度错/解密后明文数据长度错, 数据填充错/分隔符错误"),
        E82("索引号不在范围内"),
        E83("存储 RSA 密钥错误"),
        E85("索引中无 RSA 密钥"),
        E86("RSA 公钥错误"),
        E88("RSA 公钥错误"),
        E90("HSM 接收的请求信息中的数据奇偶校验错"),
        E91("纵向冗余校验（LRC）字符不匹配对输入数据所计算出的值（HSM 接收到一个透明的异步包）"),
        E92("计数值（命令/数据域）不在有效范围内，或者不正确（当HSM接收到一个透明的异步包时"),
        E93("证书解析失败"),
        E94("证书 DN 错"),
        E97("加解密错"),
        E98("私钥授权码认证失败"),
        /**
         * 自定义异常码
         */
        EFF("API call error");
        private final String desc;

        Error(String desc) {
            this.desc = desc;
        }

        public String desc() {
            return desc;
        }

        /**
         * Finds the first constant, in declaration order, whose name ends with the given code, so
         * "02" finds E02 and "FF" finds EFF. A single digit such as "1" also matches, and E01 wins
         * because it comes before E11. A code with no constant, such as "35", returns "". A null
         * code throws NullPointerException from String.endsWith.
         */
        public static String ofDesc(String code) {
            for (Error error : values()) {
                if (error.name().endsWith(code)) {
                    return error.desc;
                }
            }
            return "";
        }
    }
}
