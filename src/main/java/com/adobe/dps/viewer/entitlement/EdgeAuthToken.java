package com.adobe.dps.viewer.entitlement;

import com.adobe.dps.viewer.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * A container for an EdgeAuth token. Used for storing details on the token and determining if it has expired.
 * 
 * @hide
 */
public class EdgeAuthToken
{
    /**
     * Volatile so an invalidate on one thread is seen by isValid on others. Nothing here sets it
     * back to true.
     */
    private volatile boolean _isValid = true;

    public final String token;

    /**
     * The timestamp in milliseconds when this data was stored.
     */
    public final long timestamp;

    /**
     * The duration for which this data is valid, in milliseconds.
     */
    public final long duration;

    /**
     * The scope for this token;
     */
    public final String scope;

    private List<NameValuePair> _headers = null;
    
    public EdgeAuthToken(String token, long timestamp, long duration, String scope)
    {
        this.token = token;
        this.timestamp = timestamp;
        this.duration = duration;
        this.scope = scope;
    }

    /**
     * Returns true if the token is still valid.
     * 
     * @return True or false.
     */
    public boolean isValid()
    {
        // Reflects only invalidate(). Timestamp and duration are not checked here.
        return _isValid;
    }

    /**
     * Invalidates this token.
     */
    public void invalidate()
    {
        _isValid = false;
    }
    
    /**
     * Built once under the lock, then the same list is returned on every call. A null token gives
     * an empty list.
     */
    public synchronized List<NameValuePair> getHeaders()
    {
        if (_headers == null)
        {
            _headers = new ArrayList<NameValuePair>();
            
            if (token != null)
            {
                _headers.add(new NameValuePair("x-dps-edgeauth-token", token));
            }
        }
        
        return _headers;
    }
}
