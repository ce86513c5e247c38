/*
 * Singleton handler for cmp-field elements: for each one found, it passes the element's children,
 * the target node and the names field-name and cmp-field-name to _nodeNameChanger.
 */
package com.brimemex.openejbtool;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CmpField extends NodeListIterator {
	private static CmpField _instance; // singleton

	public static CmpField getInstance() {
		if (_instance == null) {
			_instance = new CmpField();
		}
		return _instance;
	}

	protected CmpField() {
	};

	protected void processNodeFound(Node foundNode, Node targetNode) {
		NodeList cmpFieldChildren = foundNode.getChildNodes();
		_nodeNameChanger.iterate(cmpFieldChildren, 0, "field-name",
				targetNode, "cmp-field-name", false);
	}
}
