// Stand-in for the Foundation class the tool is linked against; only the members the tool calls.
package com.brimemex.foundation;

import java.util.Map;

public class NSDictionary {
private Map _map;

public NSDictionary(Map map) {
    _map = map;
}

/**
 * Returns the value stored under key, or null when there is none.
 */
public Object objectForKey(Object key) {
    return _map.get(key);
}
}
