/*
 * Kind of a listing entry; FtpFileInfo treats only DIRECTORY as a folder.
 */
package au.com.dranedex.Util;

public enum FtpFileTypeEnum {
	FILE,
	DIRECTORY
}
