/*
 * Carries a numeric error code with either a message or a cause, for example 300 for a bad
 * response code or 308 for an I/O failure.
 */
package cn.uc.downloadlib.logic;

final class DownloadException extends java.lang.Exception {

    final int errorCode;

    public DownloadException(final int code, final String message) {
        super(message);
        this.errorCode = code;
    }

    public DownloadException(final int code, Throwable throwable) {
        super(throwable);
        this.errorCode = code;
    }

}
