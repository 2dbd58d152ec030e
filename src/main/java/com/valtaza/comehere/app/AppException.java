/*
 * Checked exception that carries an integer error code and an optional user-facing message;
 * ExceptionHandler shows errorMsg when set and otherwise picks a text from the code.
 */
package com.valtaza.comehere.app;

/**
 * 应用异常：带错误码和提示信息。
 * 错误码：1 请求失败，2 图片处理失败，4 请求超时（XmppUtils.sendIQ 无应答）。
 */
public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 when a constructor without a code is used, and ExceptionHandler maps 0 like any
     * unlisted code to the generic request-failure text.
     */
    private int errorCode;
    private String errorMsg;

    public AppException() {
        super();
    }

    public AppException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public AppException(Exception e) {
        super(e);
    }

    public AppException(int errorCode, String errorMsg) {
        // The message goes to Exception and into errorMsg, so getMessage and getErrorMsg return
        // the same text.
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
