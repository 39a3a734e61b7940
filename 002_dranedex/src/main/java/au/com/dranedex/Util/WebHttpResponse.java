/*
 * An HTTP reply held as a status code, a content type and a body text.
 */
package au.com.dranedex.Util;

public class WebHttpResponse {
	public int ReturnCode;
	public String ContentType;
	public String Body;
}
