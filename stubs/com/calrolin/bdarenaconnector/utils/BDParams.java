// Stand-in for the Arena SDK: named request parameters, nestable.
package com.calrolin.bdarenaconnector.utils;

import java.util.HashMap;

public class BDParams extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
