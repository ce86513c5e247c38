/*
 * Renames matched child elements by building an element with the replacement tag in the target
 * document and deep-importing the match's child nodes into it; the match's attributes are not
 * copied. With a target node, the renamed copy is appended there. With a null target, each match
 * is swapped in place for its copy once the scan has finished.
 */
package com.brimemex.openejbtool;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeNameChanger extends NodeListIterator {
private String _replacementTag;
private ArrayList _foundNodes;
private ArrayList _replacements;
private static NodeNameChanger _instance;

public static NodeNameChanger getInstance() {
    if (_instance == null)
        _instance = new NodeNameChanger();
    return _instance;
}
    
protected NodeNameChanger() {
}

public int iterate(NodeList nodeList, int i, String nodeName, Node targetNode, String replacementTag, boolean moreThanOne) {
    _replacementTag = replacementTag;
    // Fresh lists are made only for in-place calls, the only case in which processNodeFound adds
    // to them.
    if (targetNode == null) {
        // Clear our notes
        int length = nodeList.getLength(); 
        _foundNodes = new ArrayList(length);
        _replacements = new ArrayList(length);
    }
    i = super.iterate(nodeList, i, nodeName, targetNode, moreThanOne);
    
    if (targetNode == null) {
        // Replace the found nodes in place by their renamed copies
        for (int j = 0; j < _foundNodes.size(); j++) {
            Node foundNode = (Node) _foundNodes.get(j);
            Node replacement = (Node) _replacements.get(j);
    
            Node parent = foundNode.getParentNode();
            try {
                parent.replaceChild(replacement, foundNode);
            } catch (DOMException e) {
                e.printStackTrace();
            }
        }
    }  
    return i;
}
    
protected void processNodeFound(Node foundNode, Node targetNode) {
    Element replacement = _targetDoc.createElement(_replacementTag);
    NodeList children =  foundNode.getChildNodes();
    for (int j = 0; j < children.getLength(); j++) {
        replacement.appendChild(_targetDoc.importNode(children.item(j), true));
    }
    if (targetNode != null) {
        // Append the renamed copy to the target node
        targetNode.appendChild(replacement);
    } else {
        // No target: remember the node so it is replaced
        // in place once the iteration is done
        _foundNodes.add(foundNode);
        _replacements.add(replacement);
    }
}
    
}
