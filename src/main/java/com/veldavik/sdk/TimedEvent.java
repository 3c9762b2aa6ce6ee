/*
 * Measures how long a named event lasts, with string parameters attached, and can be written to
 * and read from an object stream. The clock starts at construction. updateInterval adds the time
 * since beginTimeMilli to intervalMilli and moves beginTimeMilli forward. When stopOnPause is set,
 * onPause and onResume use this so that paused time is left out. getParametersWithInterval reports
 * the total in whole seconds alongside the parameters.
 */
package com.veldavik.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class TimedEvent implements Externalizable {
	static final long serialVersionUID = -6230180034769853612L;

	// Class version, not instance data
	static final float s_ClassVersion = 1.0f;

	// Class instance data
	protected String eventName;
	protected long beginTimeMilli;
	protected long intervalMilli;
	/**
	 * Defaults to true, and the TimedEventInfo constructor leaves it unchanged, so events built
	 * from one always stop on pause.
	 */
	protected boolean stopOnPause = true;
	protected Map<String, String> Parameters;

	/**
	 * Externalizable needs a public no-arg constructor to create the object before readExternal;
	 * this one gives an empty name, no parameters and stopOnPause true.
	 */
	public TimedEvent() {
		this("", null);
	}

	public TimedEvent(TimedEvent timedEvent) {// copy constructor
		Parameters = new HashMap<String, String>();

		this.eventName = timedEvent.eventName;
		this.beginTimeMilli = timedEvent.beginTimeMilli;
		this.intervalMilli = timedEvent.intervalMilli;
		this.Parameters.clear();
		// A new HashMap copy, so adding parameters to the copy leaves the source event's map
		// unchanged.
		this.Parameters = new HashMap<String, String>(timedEvent.Parameters);
		this.stopOnPause = timedEvent.stopOnPause;
	}

	public TimedEvent(TimedEventInfo timedEventInfo) {//copy constructor from a timedEventInfo
		Parameters = new HashMap<String, String>();
		this.eventName = timedEventInfo.eventName;
		this.beginTimeMilli = timedEventInfo.beginTimeMilli;
		this.intervalMilli = timedEventInfo.intervalMilli;
		this.Parameters.clear();
		this.Parameters = new HashMap<String, String>(timedEventInfo.Parameters);
	}

	public TimedEvent(String eventName, Map<String, String> parameters) {
		this(eventName, parameters, true);
	}

	public TimedEvent(String eventName, Map<String, String> parameters,
			boolean stopOnPause) {
		Parameters = new HashMap<String, String>();
		this.eventName = eventName;
		this.beginTimeMilli = System.currentTimeMillis();
		this.intervalMilli = 0;
		this.Parameters.clear();
		if (parameters != null)
			this.Parameters = new HashMap<String, String>(parameters);
		this.stopOnPause = stopOnPause;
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
	 * Adds the interval in whole seconds to a copy of the parameters; integer division drops the
	 * remainder, so 2999 ms reports "2".
	 */
	public Map<String, String> getParametersWithInterval() {
		Map<String, String> mergedParameter = new HashMap<String, String>(
				this.Parameters);
		mergedParameter.put(Constants.TRACK_KEY_TIMEDEVENT_INTERVAL, Long.toString(intervalMilli / 1000));
		return mergedParameter;
	}

	/**
	 * Returns whether the clock stopped; with stopOnPause false the clock keeps running through
	 * the pause.
	 */
	public boolean onPause() {
		if (stopOnPause)
			updateInterval();
		return stopOnPause;
	}

	/**
	 * Restarts the clock so the time between onPause and onResume is not added to the interval.
	 */
	public boolean onResume() {
		if (stopOnPause)
			updateBeginTime();
		return stopOnPause;
	}

	/**
	 * Fields must be read in exactly the order writeExternal writes them; the leading version
	 * float is read only to advance the stream.
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		// read and skip the class version
		input.readFloat();

		this.eventName = (String) input.readObject();
		this.beginTimeMilli = input.readLong();
		this.intervalMilli = input.readLong();
		this.Parameters = (Map<String, String>) input.readObject();
		this.stopOnPause = input.readBoolean();
	}

	@Override
	public String toString() {
		return "eventName=" + this.eventName + ", "
				+ "beginTimeMilli=" + this.beginTimeMilli + ", "
				+ "intervalMilli=" + this.intervalMilli + ", "
				+ "stopOnPause=" + this.stopOnPause + ", "
				+ "parameters=" + this.Parameters.toString();
	}

	protected void updateBeginTime() {
		this.beginTimeMilli = System.currentTimeMillis();
	}

	// /////////////////////////////////////////////////////////
	// methods
	// /////////////////////////////////////////////////////////
	public void updateInterval() {
		// Example: with beginTimeMilli at 1000 and now at 4000, intervalMilli grows by 3000 and
		// beginTimeMilli moves to 4000, so a second call counts only time after that.
		long endMilli = System.currentTimeMillis();
		this.intervalMilli += endMilli - this.beginTimeMilli;
		this.beginTimeMilli = endMilli;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// always write the class version
		output.writeFloat(s_ClassVersion);

		// now write the class data
		output.writeObject(this.eventName);
		output.writeLong(this.beginTimeMilli);
		output.writeLong(this.intervalMilli);
		output.writeObject(this.Parameters);
		output.writeBoolean(this.stopOnPause);
	}
}
