package com.ixlavio.global.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The backend's endpoint configuration (JSON from MobileClientAPI.getConfig): xmpp host, web
 * service url, api url, osp, base url and the root URLs of the video searches (YouTube Data API,
 * Youku open API).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RedirectConfig {
	private String xmpp;
	private String ws;
	private String api;
	private String osp;
	private String base_url;
	private String youtube;
	private String youku;

	public String getXmpp() {
		return xmpp;
	}

	public void setXmpp(String xmpp) {
		this.xmpp = xmpp;
	}

	public String getWs() {
		return ws;
	}

	public void setWs(String ws) {
		this.ws = ws;
	}

	public String getApi() {
		return api;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public String getOsp() {
		return osp;
	}

	public void setOsp(String osp) {
		this.osp = osp;
	}

	public String getBase_url() {
		return base_url;
	}

	public void setBase_url(String base_url) {
		this.base_url = base_url;
	}

	public String getYoutube() {
		return youtube;
	}

	public void setYoutube(String youtube) {
		this.youtube = youtube;
	}

	public String getYouku() {
		return youku;
	}

	public void setYouku(String youku) {
		this.youku = youku;
	}
}
