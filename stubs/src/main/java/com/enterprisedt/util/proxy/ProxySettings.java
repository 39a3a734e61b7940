// Stand-in for the edtFTPj/PRO proxy settings object that getProxySettings() returns, which no registry serves.
package com.enterprisedt.util.proxy;

public class ProxySettings {
	private String itsProxyAddress;
	private int itsProxyPort;
	private ProxyType itsProxyType;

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

	public ProxyType getProxyType() {
		return itsProxyType;
	}

	public void setProxyType(ProxyType proxyType) {
		itsProxyType = proxyType;
	}
}
