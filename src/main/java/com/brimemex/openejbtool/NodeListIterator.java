/*
 * Base for walkers over a DOM NodeList. iterate scans forward from an index for children with a
 * given name, hands each match to the subclass's processNodeFound, and returns the index just
 * after the last match. Subclass instances are shared singletons, so init must set the merger and
 * target document before iterate, and each call uses whatever init set last.
 */
package com.brimemex.openejbtool;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class NodeListIterator implements EjbDtdTags {
protected static NodeSharer _nodeSharer = NodeSharer.getInstance();
protected static NodeNameChanger _nodeNameChanger = NodeNameChanger.getInstance();
protected Document _targetDoc;
protected DeploymentDescriptorMerger ddMerger;

/**
 * Tags are searched in array order, and each search starts after the previous tag's last match, so
 * children must appear in that order; a tag that occurs only before an earlier tag's match is
 * skipped.
 */
public static int appendSharedChildElements(NodeList children, int childIndex,  Node targetNode, String[] SharedTags, boolean[] moreThanOnes) {
    for (int i = 0; i < SharedTags.length; i++) { 
	childIndex = _nodeSharer.iterate(children, childIndex, SharedTags[i], targetNode, moreThanOnes[i]);
    }
    return childIndex;
}

/**
 * Unlike findChild, this collects every match from the start index on and returns null rather than
 * an empty list. On a match, the index is moved past the end of the list.
 */
public static LinkedList findChildren(NodeList children, int[] startIndex, String nodeName) {
    if (children == null) 
	return null;
    LinkedList foundChildren = new LinkedList();
    int size = children.getLength();
    int i;
    for (i = startIndex != null ? startIndex[0] : 0; i < size; i++) {
	Node item = children.item(i);
	if (item.getNodeName().equals(nodeName))
	    foundChildren.add(item);
    }
    if (foundChildren.isEmpty()) {
	foundChildren = null;
    } else if (startIndex != null) {
	startIndex[0]= ++i;
    }
    return foundChildren;
}

public static Node findChild(NodeList children, int startIndex, String nodeName) {
    int[] index =  {startIndex};
    return findChild(children, index, nodeName);
}

/**
 * On a match the index is advanced past it, so repeated calls walk successive matches. For
 * children a,b,a, searching a from 0 returns item 0 (index 1), then item 2 (index 3), then null
 * with the index left at 3.
 */
public static Node findChild(NodeList children, int[] startIndex, String nodeName) {
    if (children == null) 
	return null;
    int size = children.getLength();
    Node child;
    int i;
    for (i = startIndex != null ? startIndex[0] : 0; i < size; i++) {
	Node item = children.item(i);
	if (item.getNodeName().equals(nodeName))
	    break;
    }
    if (i >= size) {
	child = null;
    } else {
	child = children.item(i);
	if (startIndex != null)
	    startIndex[0]= ++i;
    }
    return child;
}

protected NodeListIterator() {
}

public void init(DeploymentDescriptorMerger deploymentDescriptorMerger, Document targetDoc) {
    ddMerger = deploymentDescriptorMerger;
    _targetDoc = targetDoc;
}

public int iterate(NodeList nodeList, int i, String nodeName, Node targetNode, boolean moreThanOne) {
    int[] index =  {i};
    Node foundNode;
    while ((foundNode = findChild(nodeList, index, nodeName)) != null) {
	processNodeFound(foundNode, targetNode);
	if (! moreThanOne)
	    break;
    }
    return index[0];
}

abstract protected void processNodeFound(Node foundNode, Node targetNode);

}
