// Stand-in for edtFTPj/PRO's com.enterprisedt.util.proxy.ProxyType, which no registry serves.
package com.enterprisedt.util.proxy;

public enum ProxyType {
	HTTP
}
