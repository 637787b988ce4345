/*
 * Mutable row for a list of recent activity. It holds display-ready strings (a date header, a
 * type, the end time already as text and a name), a missed flag, and the source record as an
 * untyped Object.
 */
package org.altano.app.models;

public class RecentActivitiesList {
	private String dateHeader;
	private String type;
	private String callEndTime;
	private String name;
	private boolean isMissed;
	private Object baseObject;

	public String getDateHeader() {
		return dateHeader;
	}

	public void setDateHeader(String dateHeader) {
		this.dateHeader = dateHeader;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCallEndTime() {
		return callEndTime;
	}

	public void setCallEndTime(String callEndTime) {
		this.callEndTime = callEndTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isMissed() {
		return isMissed;
	}

	public void setMissed(boolean missed) {
		isMissed = missed;
	}

	/**
	 * Callers must cast the result back to the type they stored; nothing here records or checks
	 * that type.
	 */
	public Object getBaseObject() {
		return baseObject;
	}

	public void setBaseObject(Object baseObject) {
		this.baseObject = baseObject;
	}
}
