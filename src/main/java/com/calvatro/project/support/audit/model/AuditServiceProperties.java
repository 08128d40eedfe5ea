/*
 * Holds the four parts of a service endpoint and joins them into one URL on demand. The parts can
 * be set through the constructor or the setters in any order, because getUrl reads all of them
 * only when it is called.
 */
package com.calvatro.project.support.audit.model;

import com.calvatro.util.io.FileUtils;

public class AuditServiceProperties {
	
	private String serviceProtocol;
	
	private String serviceDomain;
	
	private Integer servicePort;
	
	private String serviceUri;
	
	public AuditServiceProperties() {}
	
	public AuditServiceProperties(String serviceProtocol, String serviceDomain, Integer servicePort, String serviceUri) {
		this.serviceProtocol = serviceProtocol;
		this.serviceDomain = serviceDomain;
		this.servicePort = servicePort;
		this.serviceUri = serviceUri;
	}

	public String getServiceUri() {
		return serviceUri;
	}

	public void setServiceUri(String serviceUri) {
		this.serviceUri = serviceUri;
	}

	public String getServiceProtocol() {
		return serviceProtocol;
	}

	public void setServiceProtocol(String serviceProtocol) {
		this.serviceProtocol = serviceProtocol;
	}

	public String getServiceDomain() {
		return serviceDomain;
	}

	public void setServiceDomain(String serviceDomain) {
		this.serviceDomain = serviceDomain;
	}

	public Integer getServicePort() {
		return servicePort;
	}

	public void setServicePort(Integer servicePort) {
		this.servicePort = servicePort;
	}
	
	/**
	 * Joins the protocol, "://", the domain, the optional port part and the uri passed through
	 * FileUtils.appendSperatorPrefix. servicePort is unboxed to int here, so it must be non-null
	 * before this call.
	 */
	public String getUrl() {
		return serviceProtocol + "://" + serviceDomain + getPortPart(servicePort) + FileUtils.appendSperatorPrefix(serviceUri);
	}
	
	
	/**
	 * Port 80 yields an empty string and any other value gets a colon prefix; for example, 8080
	 * gives ":8080".
	 */
	private String getPortPart(int port) {
		if (port == 80) {
			return "";
		}
		return ":" + port;
	}
}
