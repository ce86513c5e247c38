/*
 * Copies resource-ref elements into the target document and appends a res-id of DefaultDatabase to
 * each. For CMP entity beans, a reference typed javax.sql.DataSource gets its res-ref-name
 * replaced by the database JNDI name from the GlobalTransactionConfiguration resource. When no
 * such reference exists, a complete one is generated. That name is read once and kept in a static
 * field for all later calls.
 */
package com.brimemex.openejbtool;

import com.brimemex.foundation.NSForwardException;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceRef extends NodeListIterator {
    private static ResourceRef _instance;
    private static final String GLOBAL_TX_CONF_XML = "GlobalTransactionConfiguration";
    private static final String JDBC = "jdbc";
    private static final String JAVAX_SQL_DATASOURCE = "javax.sql.DataSource";
    private static final String CONTAINER = "Container";
    private static final String JAVA_URL_COMP_ENV = "java:comp/env/";
    private static String _dbJndiName;
    
    private boolean _cmpDbResNodeFound;
    private boolean _isCmpEntityBean;

    public static ResourceRef getInstance() {
        if (_instance == null)
            _instance = new ResourceRef();
        return _instance;
    }
    
    /**
     * Reads the name attribute of the first jndi element and drops everything up to and including
     * java:comp/env/, so java:comp/env/jdbc/dbName gives jdbc/dbName; a name without that prefix
     * is kept whole. Any parse or lookup failure, including a missing jndi element, is rethrown as
     * NSForwardException.
     */
    private static String getDbJndiName() {
        if (_dbJndiName == null) {
            String globalTxConfXmlPath = Main.pathForResource(GLOBAL_TX_CONF_XML, "xml");
            if (globalTxConfXmlPath == null)
                throw new IllegalStateException(GLOBAL_TX_CONF_XML + ".xml not found in resources.");
            DOMParser parser = new DOMParser();
            try {
                parser.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
                parser.setFeature("http://xml.org/sax/features/validation", false);
                parser.parse(globalTxConfXmlPath);

                Document doc = parser.getDocument();
                Element jndi = (Element) doc.getElementsByTagName("jndi").item(0);
                String dbJndiName = jndi.getAttribute("name");
                // Will be a full jndi name, including "java:comp/env/"
                // sth like: java:comp/env/jdbc/dbName
                int i = dbJndiName.indexOf(JAVA_URL_COMP_ENV);
                if (i == -1)
                    _dbJndiName = dbJndiName;
                else
                    _dbJndiName = dbJndiName.substring(i + JAVA_URL_COMP_ENV.length());
                
                // Make sure memory is released
                jndi = null;
                doc = null; 
                parser = null;
                
            } catch (Exception e) {
                throw new NSForwardException(e);
            }
        }
        
        return _dbJndiName;
    }
    
    protected ResourceRef() {
    }

    /**
     * The found flag is reset on each call, so each bean is judged only on its own references.
     * targetNode receives the copies and then any generated element.
     */
    public int iterate(NodeList nodeList, int i, String nodeName, Node targetNode, boolean moreThanOne, boolean isCmpEntityBean) {
        _isCmpEntityBean = isCmpEntityBean;
        _cmpDbResNodeFound = false;
        i = super.iterate(nodeList, i, nodeName, targetNode, moreThanOne);            
        
        // Take care of CMP entity bean without a DataSource res-ref
        if (_isCmpEntityBean && !_cmpDbResNodeFound) {
            Element resRef = _targetDoc.createElement("resource-ref");
            resRef.appendChild(Utilities.createTextElement(_targetDoc, "description", "Automatically generated resource-ref element for CMP entity bean"));
            
            resRef.appendChild(Utilities.createTextElement(_targetDoc, "res-ref-name", getDbJndiName()));
            resRef.appendChild(Utilities.createTextElement(_targetDoc, "res-type", JAVAX_SQL_DATASOURCE));
            resRef.appendChild(Utilities.createTextElement(_targetDoc, "res-auth", CONTAINER));
            resRef.appendChild(Utilities.createTextElement(_targetDoc, "res-id", "DefaultDatabase"));
            targetNode.appendChild(resRef);
        }
        return i;
    }
        
    /**
     * For a CMP bean, each reference must hold res-ref-name followed later by res-type, each with
     * a text child; the shared index means res-type is searched only after res-ref-name. The
     * DataSource check compares the exact text, so surrounding whitespace makes it fail to match.
     */
    protected void processNodeFound(Node foundNode, Node targetNode) {
        Node resRef = _targetDoc.importNode(foundNode, true);
        if (_isCmpEntityBean) {
            NodeList resRefChildren = resRef.getChildNodes();
            int[] i =  {0};
            Node resRefNameText = findChild(resRefChildren, i, "res-ref-name").getFirstChild();
            Node resTypeText = findChild(resRefChildren, i, "res-type").getFirstChild();
            String resTypeTextStr = resTypeText.getNodeValue();
            if (resTypeTextStr.equals(JAVAX_SQL_DATASOURCE)) {
                _cmpDbResNodeFound = true; 
                
                // Needs to be set to the jndi name configured in GlobalTransactionConfiguration
                resRefNameText.setNodeValue(getDbJndiName());
            }
        }
         
        // res-id is added to every copied reference, CMP or not.
        resRef.appendChild(Utilities.createTextElement(_targetDoc, "res-id", "DefaultDatabase"));
        targetNode.appendChild(resRef);                          
    }

}
