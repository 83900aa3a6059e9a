/*
 * Server error with a textual code, which AdController parses to an int when it is numeric.
 */
package cn.alletia.nga.manager;

/**
 * 服务端返回的错误码和错误信息
 */
public class SdkError extends Exception {

    private final String code;

    SdkError(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}
