/*
 * Copies an env-entry element's name, type and value children into a new target env-entry. When no
 * value was copied, it appends an env-entry-value that holds the marker text and reports that
 * marker to the merger.
 */
package com.brimemex.openejbtool;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnvEntry extends NodeListIterator
{
    private static EnvEntry _instance;

    public static EnvEntry getInstance()
    {
        if (_instance == null)
        {
            _instance = new EnvEntry();
        }

        return _instance;
    }

    protected EnvEntry()
    {
    }

    protected void processNodeFound(Node foundNode, Node targetNode)
    {
        NodeList envEntryChildren = foundNode.getChildNodes();
        Element envEntry = _targetDoc.createElement(ENV_ENTRY);
        String[] envEntryTags = { ENV_ENTRY_NAME, ENV_ENTRY_TYPE, ENV_ENTRY_VALUE };
        boolean[] moreThanOnes = { false, false, false };
        appendSharedChildElements(envEntryChildren, 0, envEntry, envEntryTags, moreThanOnes);
        // A last child other than env-entry-value is taken to mean the source gave no value; for
        // example, an entry copied with only a name and a type ends in env-entry-type and gets the
        // marker.
        Node envEntryValue = envEntry.getLastChild();
        if (!envEntryValue.getNodeName().equals(ENV_ENTRY_VALUE))
        {
            envEntryValue = _targetDoc.createElement(ENV_ENTRY_VALUE);
            envEntryValue.appendChild(_targetDoc.createTextNode(MARKER_ENV_ENTRY_VALUE));
            ddMerger.notify(MARKER_ENV_ENTRY_VALUE_KEY, MARKER_ENV_ENTRY_VALUE);
            envEntry.appendChild(envEntryValue);
        }
        targetNode.appendChild(envEntry);
    }
}
