/*
 * Carries one request's log record (ids, request, service, log items, origin URL) and implements
 * Delayed so it can sit in a delay-based queue.
 */
package com.drarenor.app.log.dto;

import java.util.Arrays;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DapLogDto implements Delayed {

	private long time;

	private String req_id;
	private String ptxid;

	private DapRequest request;

	private DapService service;

	private LogItem[] logs;

	public String getReq_id() {
		return req_id;
	}

	public void setReq_id(String req_id) {
		this.req_id = req_id;
	}

	public String getPtxid() {
		return ptxid;
	}

	public void setPtxid(String ptxid) {
		this.ptxid = ptxid;
	}

	public DapRequest getRequest() {
		return request;
	}

	public void setRequest(DapRequest request) {
		this.request = request;
	}

	public DapService getService() {
		return service;
	}

	public void setService(DapService service) {
		this.service = service;
	}

	public LogItem[] getLogs() {
		return logs;
	}

	public void setLogs(LogItem[] logs) {
		this.logs = logs;
	}

	/**
	 * Always reports zero delay, so a DelayQueue treats every record as already due.
	 */
	@Override
	public long getDelay(TimeUnit unit) {
		return 0;
	}

    /**
     * Returns 0 for every pair, so all records rank equal in ordering.
     */
    @Override
    public int compareTo(Delayed o) {
        return 0;
    }

    private String logUrl; //origin url(get, post)

	public String getLogUrl() {
		return logUrl;
	}

	public void setLogUrl(String logUrl) {
		this.logUrl = logUrl;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the items' contents, or "null" when logs is unset.
		return "DapLogDto{" +
				"time=" + time +
				", req_id='" + req_id + '\'' +
				", request=" + request +
				", service=" + service +
				", logs=" + Arrays.toString(logs) +
				'}';
	}
}
