// Stand-in for the host platform: error page codes.
package kd.bos.exception;

public enum ErrorPageCode {
    ERROR_403
}
