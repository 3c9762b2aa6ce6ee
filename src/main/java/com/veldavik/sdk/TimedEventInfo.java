/*
 * Holds a timed event's name, parameters, start time and accumulated interval as a Serializable
 * record. It uses the same timing arithmetic as TimedEvent but has no pause behaviour, and
 * TimedEvent has a constructor that copies one.
 */
package com.veldavik.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TimedEventInfo implements Serializable {
	static final long serialVersionUID = 8604375609773060051L;

	// Class instance data
	protected String eventName;
	protected long beginTimeMilli;
	protected long intervalMilli;
	protected Map<String, String> Parameters;

	public TimedEventInfo(TimedEventInfo timedEventInfo) {//copy constructor
		Parameters = new HashMap<String, String>();
		this.eventName = timedEventInfo.eventName;
		this.beginTimeMilli = timedEventInfo.beginTimeMilli;
		this.intervalMilli = timedEventInfo.intervalMilli;
		this.Parameters.clear();
		this.Parameters = new HashMap<String, String>(timedEventInfo.Parameters);
	}

	/**
	 * Starts the clock now; a null parameters map leaves an empty map, so getParameters does not
	 * return null after this constructor.
	 */
	public TimedEventInfo(String eventName, Map<String, String> parameters) {
		Parameters = new HashMap<String, String>();
		this.eventName = eventName;
		this.beginTimeMilli = System.currentTimeMillis();
		this.intervalMilli = 0;
		this.Parameters.clear();
		if (parameters != null)
			this.Parameters = new HashMap<String, String>(parameters);
	}

	public void appendParameters(Map<String, String> params) {
		if (params != null) {
			Parameters.putAll(params);
		}
	}

	public String getEventName() {
		return eventName;
	}

	public Map<String, String> getParameters() {
		return Parameters;
	}

	/**
	 * Same rule as TimedEvent: whole seconds, so 61500 ms gives "61".
	 */
	public Map<String, String> getParametersWithInterval() {
		Map<String, String> mergedParameter = new HashMap<String, String>(
				this.Parameters);
		mergedParameter.put(Constants.TRACK_KEY_TIMEDEVENT_INTERVAL, Long.toString(intervalMilli / 1000));
		return mergedParameter;
	}

	@Override
	public String toString() {
		return "eventName=" + this.eventName + ", "
				+ "beginTimeMilli=" + this.beginTimeMilli + ", "
				+ "intervalMilli=" + this.intervalMilli + ", "
				+ "parameters=" + this.Parameters.toString();
	}

	public void updateBeginTime() {
		this.beginTimeMilli = System.currentTimeMillis();
	}

	// /////////////////////////////////////////////////////////
	// methods
	// /////////////////////////////////////////////////////////
	public void updateInterval() {
		long endMilli = System.currentTimeMillis();
		this.intervalMilli += endMilli - this.beginTimeMilli;
		this.beginTimeMilli = endMilli;
	}

}
