package com.brimemex.openejbtool;

import org.w3c.dom.Node;

public class NodeSharer extends NodeListIterator {
    private static NodeSharer _instance;
    
    public static NodeSharer getInstance() {
        if (_instance == null)
            _instance = new NodeSharer();
        return _instance;
    }
    
protected NodeSharer() {
    super();
}

/**
 * Appends an unchanged deep copy of the found node to the target.
 */
protected void processNodeFound(Node foundNode, Node targetNode) {
    targetNode.appendChild(_targetDoc.importNode(foundNode, true));
}
}
