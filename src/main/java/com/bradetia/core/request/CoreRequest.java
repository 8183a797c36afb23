package com.bradetia.core.request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a base class for all request objects.
 * Request classes are responsible for providing request data
 * to the service layer.
 */
public abstract class CoreRequest {

    /**
     * HashMap keeps no insertion order, so parameter order is unspecified. A repeated name keeps
     * the last value.
     */
    private final Map<String, String> _parameters;
    private final String _requestName;

    public CoreRequest(String requestName) {
        _parameters = new HashMap<>();
        this._requestName = requestName;
    }

    /**
     * Get related API request name.
     * @return the API request name
     */
    public String getRequestName() {
        return _requestName;
    }

    /**
     * Add request parameter.
     * Allows using the request as builder.
     * @param name name of the parameter
     * @param value value of the parameter
     * @return returns current request
     */
    public CoreRequest addParameter(String name, String value) {
        _parameters.put(name, value);
        return this;
    }

    public Map<String, String> getParameters() {
        // This is a read-only view, so later addParameter calls still show through it.
        return Collections.unmodifiableMap(_parameters);
    }
}
