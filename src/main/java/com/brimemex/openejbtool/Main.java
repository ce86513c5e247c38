/*
 * Generates OpenEJB configuration files from a set of enterprise bean jars or bundles. merge turns
 * the given paths into a class loader and a list of bean jar URLs. It then parses the
 * OpenEJBConfiguration template, merges each jar's META-INF/ejb-jar.xml into it and writes the
 * result to the output directory. When the merged descriptor holds CMP beans, it also builds the
 * CMP configuration from that merged document and copies the global transaction configuration. The
 * logging, transaction manager and DTD resources are copied on every run that finds beans. One
 * DOMParser is reused for every parse, with its features switched per step, so parses must run one
 * after another.
 */
package com.brimemex.openejbtool;

import com.brimemex.foundation.NSBundle;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSForwardException;
import com.brimemex.foundation.NSPathUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Main {
/**
 * Info dictionary key whose value, if present, is taken as a bundle's bean jar URL.
 */
private static final String BEANURLKEY = "NSJavaBeanURL";
/**
 * Fallback resource directory in a bundle; the jar is looked up as Beans/Java/<bundle name>.jar.
 */
private static final String BEANPATH = "Beans/Java/";
private static final boolean _debug = false;
private static final String EJBJAR_NAME = "META-INF/ejb-jar.xml";
private static final String OPENEJB_CONFIG = "OpenEJBConfiguration";
private static final String TYREX_CONFIG = "TransactionManagerConfiguration";
private static final String CASTOR_MAPPING_CONFIG = "CMPConfiguration";
private static final String CASTOR_GLOBAL_CONFIG = "GlobalTransactionConfiguration";
private static final String OPENEJBDTD = "openejb_config";
private static final String LOG4JFILE = "logging";
private static final String SQL_MAPPING_CONFIG = "JavaSQLMapping";
public static final String DEFAULT_SQL_MAPPING = "JDBC";

/**
 * Returns the jar stream positioned at the ejb-jar.xml entry, so reading it yields only that
 * entry's bytes; the false flag turns off jar signature verification. When the entry is absent,
 * the stream is closed before the IllegalArgumentException is thrown.
 */
private static JarInputStream sourceEjbXmlStream(URL beanURL) throws IOException {
	JarInputStream iStream = new JarInputStream(beanURL.openStream(), false);	
	JarEntry currentEntry;
	// The loop has no body: the condition advances to the next entry and stops at the descriptor
	// or at the end of the jar.
	while ((currentEntry = iStream.getNextJarEntry()) != null
		 && ! currentEntry.getName().equals(EJBJAR_NAME)) {
	}
	if (currentEntry == null) {
		iStream.close();
		throw new IllegalArgumentException(beanURL + " has no entry for " + EJBJAR_NAME);
	}
	return iStream;
}

/**
 * Static so the static pathForResource can reach it; until a Main is constructed it is null and
 * every lookup returns null.
 */
private static NSBundle _mainBundle;
private DOMParser _parser;
private String _outputDir;
private boolean _overwriteFile;
private boolean _validate;
private URLClassLoader _sourceBeansClassLoader;
private URL[] _ejbUrls;
private Document _deploymentDescriptorDoc;
private DeploymentDescriptorMerger _deploymentDescriptorMerger;

/**
 * The template is parsed with validation off and without loading its external DTD. Validation is
 * then set to the caller's flag, so it applies only to the bean descriptors. Each descriptor is
 * merged into the template document in URL order, and cleanMergedXml runs once after the last one.
 */
private void mergeDeploymentDescriptor(String templateFileName) throws IOException, SAXException {
    _parser.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
    _parser.setFeature("http://xml.org/sax/features/validation", false);
    _parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    _parser.parse(templateFileName);

    _deploymentDescriptorDoc = _parser.getDocument();
    _deploymentDescriptorMerger = new DeploymentDescriptorMerger(_deploymentDescriptorDoc, _sourceBeansClassLoader);
    _parser.setFeature("http://xml.org/sax/features/validation", _validate);
    for (int i = 0, beanCount = _ejbUrls.length; i < beanCount; i++) {
	JarInputStream iStream = sourceEjbXmlStream(_ejbUrls[i]);
	try {
	    // reset clears the previous parse before the next one; its exception is rethrown as a
	    // SAXException carrying only the message.
	    _parser.reset();
	} catch (Exception e) {
	    throw new SAXException(e.getMessage());
	}
	_parser.parse(new InputSource(iStream));

	Document sourceDoc = _parser.getDocument();
	_deploymentDescriptorMerger.mergeXml(sourceDoc);
    }
    _deploymentDescriptorMerger.cleanMergedXml();
}

/**
 * Writes doc to <output dir>/<filename>.xml, so /tmp/out and OpenEJBConfiguration give
 * /tmp/out/OpenEJBConfiguration.xml. An existing file gets a .orig suffix when overwriting is
 * allowed; otherwise an IOException stops the run. The merger's warnings are printed after
 * writing.
 */
private void generateFile(String filename, Document doc, OpenEjbMerger merger) throws IOException {
    String configurationFilename = _outputDir + File.separator + filename + ".xml";
    
   File configFile = new File(configurationFilename);
   if (configFile.exists()) {
        if (! _overwriteFile) {
		System.out.println("File " + configurationFilename + " exists and overwriting not permitted. Use -f option or delete file.");
		throw new IOException();
		}
	configFile.renameTo(new File(configurationFilename + ".orig"));
    }

    // The true flag turns on indenting of the serialized output.
    OutputFormat format = new OutputFormat(doc, "UTF-8", true);
    // Given a byte stream, the serializer encodes in the format's UTF-8, whatever the default charset.
    FileOutputStream oStream = new FileOutputStream(configFile);
    try {
	XMLSerializer serializer = new XMLSerializer(oStream, format);
	serializer.serialize(doc);
    } finally {
	oStream.close();
    }
    merger.notify(System.out, configurationFilename);
}


private void mergeDeploymentDescriptor() throws IOException, SAXException {
    String templatePath = pathForResource(OPENEJB_CONFIG, "xml");
    mergeDeploymentDescriptor(templatePath);
    generateFile(OPENEJB_CONFIG,  _deploymentDescriptorDoc, _deploymentDescriptorMerger);
}

/**
 * Needs _deploymentDescriptorDoc from mergeDeploymentDescriptor, because the configurator merges
 * from that document. The CMP template is parsed unvalidated whatever the validate flag, and the
 * shared parser is left with validation off.
 */
private void createCmpConfiguration(String dbms) throws IOException, SAXException {
    String templatePath = pathForResource(CASTOR_MAPPING_CONFIG, "xml");
    String sqlMappingCfgPath = pathForResource(SQL_MAPPING_CONFIG, "xml");
    _parser.setFeature("http://xml.org/sax/features/validation", false);
    _parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    _parser.parse(templatePath);

    Document doc = _parser.getDocument();
    CmpConfigurator cmpConfigurator = new CmpConfigurator(doc, _sourceBeansClassLoader, dbms, sqlMappingCfgPath);
    cmpConfigurator.merge(_deploymentDescriptorDoc);
    generateFile(CASTOR_MAPPING_CONFIG, doc, cmpConfigurator);
}

/**
 * Applies the same existing-file rule as generateFile before copying path1 to path2.
 */
private void copy(String path1, String path2) throws IOException {
    File configFile = new File(path2);
    if (configFile.exists()) {
        if (! _overwriteFile) {
		System.out.println("File " + path2 + " exists and overwriting not permitted. Use -f option or delete file.");
		throw new IOException();
		}
	configFile.renameTo(new File(path2 + ".orig"));
    }

    NSPathUtilities._copyPath(path1, path2, null);
}

/**
 * Relative paths are resolved against the WOUserDirectory system property; absolute paths come
 * back unchanged.
 */
private String getRealPath(String path) {
    if (! new File(path).isAbsolute()) {
	String cwd = System.getProperty("WOUserDirectory");
	path = cwd + File.separator + path;
    }

    return path;
}

/**
 * A path ending in .jar becomes a file URL directly; any other path must open as a bundle, else
 * IllegalArgumentException. A bundle's URL comes from its Info dictionary, or else from its
 * Beans/Java/<name>.jar resource; a bundle with neither adds nothing. Returns null, after a
 * message, when no URL was collected.
 */
private URLClassLoader getBeansClassLoader(String[] jarPaths) {
    ArrayList ejbURLs = new ArrayList(jarPaths.length);
    try {
	for (int i = 0; i < jarPaths.length; i++) {
	    String realPath = getRealPath(jarPaths[i]); 
	    if (realPath.endsWith(".jar")) {
		realPath = "file:///" + realPath;
		ejbURLs.add(new URL(realPath));
	    }
	    else {
                NSBundle framework = NSBundle.bundleWithPath(realPath);
                if (framework == null)
                    throw new IllegalArgumentException(realPath + " is neither a framework nor a jar file");
                
		NSDictionary plist = framework.infoDictionary();
		String ejbURL = null;
		if (plist != null) 
		    ejbURL = (String) plist.objectForKey(BEANURLKEY);
		if (ejbURL == null) {
		    String path = framework.pathForResource(BEANPATH + framework.name(), "jar");
		    if (path != null) {
			ejbURL = "file:///" + path;
		    }
		}
		if (ejbURL != null) 
		    ejbURLs.add(new URL(ejbURL));
            }
	}
    } catch (MalformedURLException e) {
	throw new NSForwardException(e);
    }
    if (ejbURLs.size() == 0) {
	System.out.println("No beans found. Nothing to do.");
	return null;
    }
    
    ClassLoader parent = null;
    try {
        // The class loader that holds the EJB API becomes the parent of the beans' class loader
        parent = Class.forName("javax.ejb.EJBHome").getClassLoader();        
    } catch (ClassNotFoundException e) {
        throw new IllegalStateException("We could not locate the JAR file that contains the EJB classes. The JAR file is usually called ejb-1.0.jar and it should be in the directory $(NEXT_ROOT)$(LOCAL_LIBRARY_DIR)/WebObjects/Extensions. For example, on Mac OS X, it should be copied from your CD to /Library/WebObjects/Extensions.");
    }
    
    // The array is sized to the list, so toArray fills _ejbUrls itself, which is where
    // mergeDeploymentDescriptor later reads the URLs.
    _ejbUrls = new URL[ejbURLs.size()];
    return URLClassLoader.newInstance((URL[]) ejbURLs.toArray(_ejbUrls), parent);
}

public static String pathForResource(String resourceName, String ext) {
    if (_mainBundle != null)
        return _mainBundle.pathForResource(resourceName, ext);
    else
       return null;
}

/**
 * Each construction replaces the static main bundle; parse errors from the shared parser go to a
 * ValidationHandler.
 */
public Main() {
    _mainBundle = NSBundle.mainBundle();
    _parser = new DOMParser();
    _parser.setErrorHandler(new ValidationHandler());
}

/**
 * If no bean URL is found, this returns before any file is written. IOException and SAXException
 * are rethrown wrapped in NSForwardException.
 */
public void merge(String outputDir, String dbms, String[] jarPaths, boolean overwriteFile, boolean validate) {
    _sourceBeansClassLoader = getBeansClassLoader(jarPaths);
    if (_sourceBeansClassLoader == null)
	return;
    _outputDir = getRealPath(outputDir);
    _overwriteFile = overwriteFile;
    _validate = validate;
    try {
	mergeDeploymentDescriptor();
	if (_deploymentDescriptorMerger.hasCmpBeans()) {
	    createCmpConfiguration(dbms);
            String castorGlobalPath = pathForResource(CASTOR_GLOBAL_CONFIG, "xml");
            copy(castorGlobalPath, _outputDir + File.separator + CASTOR_GLOBAL_CONFIG + ".xml");
        }
        String loggingPath = pathForResource(LOG4JFILE, "conf");
        copy(loggingPath, _outputDir + File.separator + LOG4JFILE + ".conf");
        
        String tyrexPath = pathForResource(TYREX_CONFIG, "xml");
        copy(tyrexPath, _outputDir + File.separator + TYREX_CONFIG + ".xml");
        
        String dtdPath = pathForResource(OPENEJBDTD, "dtd");
        copy(dtdPath, _outputDir + File.separator + OPENEJBDTD + ".dtd");
        
    } catch (IOException e) {
         throw new NSForwardException(e);
    } catch (SAXException e) {
        throw new NSForwardException(e);
    }
}


}
