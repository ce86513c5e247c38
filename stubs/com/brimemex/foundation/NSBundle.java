// Stand-in for the Foundation class the tool is linked against; only the members the tool calls.
package com.brimemex.foundation;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A bundle is either the tool's own (its resources are on the class path) or a framework directory
 * such as Bank.framework, whose resources lie in its Resources folder.
 */
public class NSBundle {
private static final String RESOURCES = "Resources";
private static final String INFO_PLIST = "Info.plist";
private static NSBundle _mainBundle;

/**
 * The framework directory, or null for the main bundle.
 */
private File _path;

private NSBundle(File path) {
    _path = path;
}

public static NSBundle mainBundle() {
    if (_mainBundle == null)
        _mainBundle = new NSBundle(null);
    return _mainBundle;
}

/**
 * Returns null when path is no directory.
 */
public static NSBundle bundleWithPath(String path) {
    File directory = new File(path);
    if (! directory.isDirectory())
        return null;
    return new NSBundle(directory);
}

/**
 * The directory name less its extension, e.g. "Bank" for Bank.framework.
 */
public String name() {
    String name = _path.getName();
    int i = name.lastIndexOf('.');
    return i == -1 ? name : name.substring(0, i);
}

/**
 * Returns the file-system path of name.ext, or null when there is no such resource. The name may
 * hold subfolders, as in "Beans/Java/Bank".
 */
public String pathForResource(String name, String ext) {
    String resourceName = name + "." + ext;
    if (_path == null) {
        URL url = NSBundle.class.getClassLoader().getResource(resourceName);
        if (url == null)
            return null;
        try {
            return new File(url.toURI()).getPath();
        } catch (URISyntaxException e) {
            throw new NSForwardException(e);
        }
    }
    File resource = new File(new File(_path, RESOURCES), resourceName);
    return resource.exists() ? resource.getPath() : null;
}

/**
 * Reads the key/string pairs of the top dict in Resources/Info.plist; returns null when the
 * framework has no such file.
 */
public NSDictionary infoDictionary() {
    File plist = new File(new File(_path, RESOURCES), INFO_PLIST);
    if (! plist.isFile())
        return null;
    HashMap map = new HashMap();
    DOMParser parser = new DOMParser();
    try {
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.parse(plist.toURI().toString());
    } catch (Exception e) {
        throw new NSForwardException(e);
    }
    Node dict = parser.getDocument().getElementsByTagName("dict").item(0);
    String key = null;
    for (Node child = dict != null ? dict.getFirstChild() : null; child != null; child = child.getNextSibling()) {
        if (child.getNodeType() != Node.ELEMENT_NODE)
            continue;
        if (child.getNodeName().equals("key"))
            key = child.getTextContent();
        else if (key != null && child.getNodeName().equals("string"))
            map.put(key, child.getTextContent());
    }
    return new NSDictionary(map);
}
}
