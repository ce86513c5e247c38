/*
 * Keeps the driver name, URL, username, password and type given to the constructor, and walks a
 * DOM tree depth-first through doStuff. A Document is unwrapped to its root element. Elements are
 * descended into recursively, except "database" and "entity", where the descent stops.
 */
package com.brimemex.openejbtool;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

    class CastorParser 
    {
        final String _url;
        final String _username;
        final String _password;
        final String _drivername;
        final String _type;

        CastorParser(String drivername, String url, String username, String password, String type) 
        {
            _url = url;
            _drivername = drivername;
            _username = username;
            _password = password;
            _type = type;
        }
   
        // --------------------------------------------------------
        void doStuff(Node node) 
    	{
            // Node types other than document and element, such as text and comments, match no case
            // and are left alone, so recursion ends at them.
            switch (node.getNodeType()) 
            {
                case Node.DOCUMENT_NODE:
                {
                    Document doc = (Document)node;
                    doStuff(doc.getDocumentElement());
                    break;
                }
                case Node.ELEMENT_NODE: 
                {
                    String name = node.getNodeName();
                    // A database element is not recursed into; only its direct children are
                    // checked, so a session-type nested deeper is never reached.
                    if (name.equals("database"))
                    {
                        NodeList kids = node.getChildNodes();
                        for (int i=0; i<kids.getLength(); i++) 
                        {
                            Node currentNode = kids.item(i);
                            String nodeName = currentNode.getNodeName();
                            if( nodeName.equals("session-type"))
                            {
                                currentNode.getChildNodes().item(0).getNodeValue();
                            }
                        }    
                       
                    }
                    else if (name.equals("entity"))
                    {
                        
                    }
                    else
                    {
                        // Each child is visited in document order, recursing until a database,
                        // entity or non-element node is met.
                        NodeList kids = node.getChildNodes();
                        for (int i=0; i<kids.getLength(); i++) 
                        {
                            doStuff(kids.item(i));
                        }
                    }
                }
            }
       }
}
