/*
 * Helpers that build text elements and method elements in a target document.
 */
package com.brimemex.openejbtool;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class Utilities implements EjbDtdTags {
    
/**
 * The element gets exactly one text child holding textName.
 */
public static Element createTextElement(Document targetDoc, String NodeName, String textName) {
    Element element = targetDoc.createElement(NodeName);
    Text text = targetDoc.createTextNode(textName);
    element.appendChild(text);
    return element;
}
    
/**
 * Returns the parameter count; method-params is added only when that count is nonzero. Types are
 * named with Class.getName, so a String[] parameter is written as [Ljava.lang.String;.
 */
public static int addNameParamsToMtd(Element mtdElement, Document targetDoc, Method method) {
    mtdElement.appendChild(createTextElement(targetDoc, "method-name", method.getName()));
    Class[] paramTypes = method.getParameterTypes();
    if (paramTypes.length > 0) {
        Element params = targetDoc.createElement("method-params");
        for (int j = 0; j < paramTypes.length; j++) { 
            params.appendChild(createTextElement(targetDoc, "method-param", paramTypes[j].getName()));
        }
        mtdElement.appendChild(params);
    }
    return paramTypes.length;
}

}
