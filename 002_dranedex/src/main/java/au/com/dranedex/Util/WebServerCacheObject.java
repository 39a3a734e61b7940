/*
 * The bytes of a named file, stored with a long timestamp.
 */
package au.com.dranedex.Util;

public class WebServerCacheObject {
	public String Filename;
	public byte[] Data;
	public long Timestamp;
}
