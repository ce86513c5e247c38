/*
 * Rebuilds each security-role-ref in the target document from at most one description, role-name
 * and role-link, in that order. A reference without a role-link gets a marker role-link numbered
 * from a static counter. That marker role is registered with the merger for creation and reported
 * as a warning.
 */
package com.brimemex.openejbtool;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityRoleRef extends NodeListIterator {
    private static long _counter;
    private static SecurityRoleRef _instance;
    
    public static SecurityRoleRef getInstance() {
        if (_instance == null) {
            _instance = new SecurityRoleRef();
            // The counter is zeroed only when the single instance is first made, so numbering runs
            // on across all beans: the first marker ends in 1, the next in 2.
            _counter = 0L;
            }
        return _instance;
    }
    
protected SecurityRoleRef() {
}

protected void processNodeFound(Node foundNode, Node targetNode) {
    NodeList secRoleRefChildren = foundNode.getChildNodes();
    Element secRoleRef = _targetDoc.createElement("security-role-ref");
    
    String[] secRoleRefTags = {"description", "role-name", "role-link"};
    boolean[] moreThanOnes = {false, false, false};
    appendSharedChildElements(secRoleRefChildren, 0, secRoleRef, secRoleRefTags, moreThanOnes);
    Node secRoleRefValue = secRoleRef.getLastChild();
    if (!secRoleRefValue.getNodeName().equals("role-link")) {
        // No role-link given: add a numbered marker role to be created later
        secRoleRefValue = _targetDoc.createElement("role-link");
        String secRole = MARKER_SECURITY_ROLE_REF + " : " + (_counter += 1);
        secRoleRefValue.appendChild(_targetDoc.createTextNode(secRole));
        // The fixed key means this warning is reported once per merger, however many markers are
        // made.
        ddMerger.notify(MARKER_SECURITY_ROLE_REF_KEY, MARKER_SECURITY_ROLE_REF);
        secRoleRef.appendChild(secRoleRefValue); 
        ddMerger.setSecRolesToCreate(secRole); 
    }
    targetNode.appendChild(secRoleRef); 
}

}
