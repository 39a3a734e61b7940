// Stand-in for the edtFTPj/PRO proxy settings object that getProxySettings() returns, which no registry serves.
package com.enterprisedt.util.proxy;

public class ProxySettings {
	private String itsProxyAddress;
	private int itsProxyPort;

	public String getProxyAddress() {
		return itsProxyAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		itsProxyAddress = proxyAddress;
	}

	public int getProxyPort() {
		return itsProxyPort;
	}

	public void setProxyPort(int proxyPort) {
		itsProxyPort = proxyPort;
	}

	/** HTTP is the one type there is */
	public void setProxyType(ProxyType proxyType) {
	}
}
