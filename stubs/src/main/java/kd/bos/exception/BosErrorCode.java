// Stand-in for the host platform: platform error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode sQLConnection = new ErrorCode("bos.sQLConnection", "%s");
}
