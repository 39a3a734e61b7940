/*
 * Checked error for FTP operations; its reply code stays 0 unless the exception is built from a
 * cause.
 */
package au.com.dranedex.Util;

//Transfer error carrying the server's reply code
public class FtpException extends Exception {
	private static final long serialVersionUID = 1L;
	private int itsReplyCode;

	public FtpException(String message) {
		super(message);
	}

	/**
	 * Takes the cause's message as its own.
	 */
	public FtpException(Throwable cause, int replyCode) {
		super(cause.getMessage(), cause);
		itsReplyCode = replyCode;
	}

	public int getReplyCode() {
		return itsReplyCode;
	}
}
