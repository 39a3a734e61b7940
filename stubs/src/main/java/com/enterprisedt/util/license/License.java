// Stand-in for edtFTPj/PRO's com.enterprisedt.util.license.License, which no registry serves.
// It only keeps the details it is given; nothing checks them.
package com.enterprisedt.util.license;

public class License {
	private static String itsOwner;
	private static String itsKey;

	public static synchronized void setLicenseDetails(String owner, String key) {
		itsOwner = owner;
		itsKey = key;
	}
}
