// Stand-in for the Foundation class the tool is linked against; only the members the tool calls.
package com.brimemex.foundation;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A dictionary keyed by int. allObjects gives the values in ascending key order.
 */
public class _NSMutableIntegerKeyDictionary {
private TreeMap _map = new TreeMap();

public Object objectForKey(int key) {
    return _map.get(Integer.valueOf(key));
}

public void setObjectForKey(Object object, int key) {
    _map.put(Integer.valueOf(key), object);
}

public int count() {
    return _map.size();
}

public NSArray allObjects() {
    return new NSArray(new ArrayList(_map.values()));
}
}
