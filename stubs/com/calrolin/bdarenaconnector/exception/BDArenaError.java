// Stand-in for the Arena SDK: an error with its domain, code and named details (such as
// "description").
package com.calrolin.bdarenaconnector.exception;

import java.util.LinkedHashMap;
import java.util.Map;

public class BDArenaError {

    private final String domain;
    private final int code;
    private final Map<String, String> params = new LinkedHashMap<>();

    public BDArenaError(String domain, int code) {
        this.domain = domain;
        this.code = code;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /**
     * For example "ArenaErrorDomain 801 {description=No ad available}".
     */
    @Override
    public String toString() {
        return domain + " " + code + " " + params;
    }
}
