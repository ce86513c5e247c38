/*
 * Reads a type-mapping document with SAX into one map per database, each taking a Java type name
 * to the SQL type given by the mapping element's java and sql attributes. getJavaSqlMap returns
 * the map for a database name, or null if there is none.
 */
package com.brimemex.openejbtool;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JavaSqlMappingSaxHandler extends DefaultHandler
{
    private static final String TYPE_MAPPING = "type-mapping";
    private static final String DBMS = "dbms";
    private static final String MAPPING = "mapping";

    private static final String JAVA_QNAME = "java";
    private static final String SQL_QNAME = "sql";

    private HashMap _javaSqlMaps = new HashMap();
    private HashMap _currSqlMap;
    private StringBuffer _currentChars;
    private String _dbms;

    public HashMap getJavaSqlMap(String dbms)
    {
        return (HashMap) _javaSqlMaps.get(dbms);
    }

    public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException
    {
        // The text buffer is reset at every start tag, so at the end of dbms it holds only that
        // element's own text, untrimmed.
        _currentChars = new StringBuffer();
        if (rawName.equals(TYPE_MAPPING))
        {
            /* we are starting a new dbms map */
            _currSqlMap = new HashMap();
            return;
        }
        else if (rawName.equals(MAPPING))
        {
            String javaType = atts.getValue(JAVA_QNAME);
            String sqlType = atts.getValue(SQL_QNAME);
            _currSqlMap.put(javaType, sqlType);
        }
    }

    public void endElement(String namespaceURI, String localName, String rawName) throws SAXException
    {
        if (rawName.equals(DBMS))
        {
            // The map is stored by reference, so mapping elements that follow dbms in the same
            // type-mapping still land in it; a repeated dbms name replaces the earlier map.
            _javaSqlMaps.put(_currentChars.toString(), _currSqlMap);
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        _currentChars.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        String s = new String(ch, start, length);
        System.out.println("ignorableWhitespace: [" + s + "]");
    }
}
