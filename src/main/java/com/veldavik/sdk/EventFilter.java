/*
 * Decides whether a named event may be sent, using a set of names that acts as either a whitelist
 * or a blacklist. An empty set lets every event through. The filter is saved and restored through
 * Externalizable as a version float, the whitelist flag and the set.
 */
package com.veldavik.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

public class EventFilter implements Externalizable{
    // Members
    final static float  s_ClassVersion      = 1.0f;
    /**
     * When this value changes, previously serialized data no longer loads.
     */
    static final long serialVersionUID = -4502459105834519774L;
    private boolean 	_bWhiteList         = true;
    private Set<String>  _eventNameList   	= new HashSet<String>();

    
    public void clearFilter(){
    	_eventNameList.clear();
    }

    /**
     * Example: with the set {"buy"} and whitelist mode, "buy" passes and "open" is blocked. In
     * blacklist mode it is the reverse. An empty set passes every name in either mode.
     */
    public boolean doLetEventSend(String eventName){
    	boolean result = true;
    	if(_eventNameList.size() == 0){
    		result = true;    		
    	}
    	else{
    		result = false;
    		if(_bWhiteList == true && _eventNameList.contains(eventName)){
    			result = true;
    		}
    		if(_bWhiteList == false && !_eventNameList.contains(eventName)){
    			result = true;
    		}
    	}
    	return result;
    }

    /**
     * Reads in the same order writeExternal writes. The version float is read and thrown away, and
     * the set is replaced by the deserialized object.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readFloat();
        _bWhiteList         =   in.readBoolean();
        _eventNameList      = (Set<String>)in.readObject();
    }

    /**
     * Copies the other filter's list and mode into this one; a null filter leaves this filter as
     * it is.
     */
    public void setFilter(EventFilter filter){
        if (filter != null){
            setFilter(filter._eventNameList, filter._bWhiteList);
        }
    }


    /**
     * Clears the set before adding, so the new list replaces the old one. A null list leaves the
     * set empty.
     */
    public void setFilter(Set<String>sList, boolean bWhiteList ){
    	_eventNameList.clear();
    	_bWhiteList = bWhiteList;
        if(sList != null){
            _eventNameList.addAll(sList);        
        }
    }
    
	public String toString()
    {
        return "whiteList="+_bWhiteList+"&list={"+_eventNameList.toString()+"}";
    }

	/**
	 * The field order here must match readExternal.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeFloat(s_ClassVersion);
        out.writeBoolean(_bWhiteList);
		out.writeObject(_eventNameList);
    }
}
