// Stand-in for the Foundation class the tool is linked against; only the members the tool calls.
package com.brimemex.foundation;

import java.util.List;

public class NSArray {
private List _objects;

public NSArray(List objects) {
    _objects = objects;
}

public Object objectAtIndex(int index) {
    return _objects.get(index);
}
}
