/*
 * Builds mapping <class> elements in a target DOM document from the container-managed entity beans
 * of a deployment descriptor. The constructor reads a Java-to-SQL type table for one DBMS. merge
 * then walks each entity bean whose persistence type is Container, loads its bean class through
 * the given class loader and reflects on each CMP field to choose a field type and an SQL type.
 * Identity comes from primkey-field or, if that is absent, from the primary key class's public
 * fields that share CMP field names. A value that cannot be derived is written as a marker
 * constant and reported through notify.
 */
package com.brimemex.openejbtool;

import com.brimemex.foundation.NSForwardException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CmpConfigurator extends OpenEjbMerger implements EjbDtdTags, CastorMappingDtdTags {
	// Java type names that map to a different logical type name
	private static HashMap SPECIAL_MAPPING = new HashMap(5);

	static {
		SPECIAL_MAPPING.put("[B","bytes");
		SPECIAL_MAPPING.put("int","integer");
	}
	
	/**
	 * Lookups are exact string matches, so each SQL type name is listed in upper and lower case; a
	 * mixed-case name such as Image is not treated as binary.
	 */
	private static HashSet BINARY_CLASSES;
	static {
		BINARY_CLASSES = new HashSet(20);
		BINARY_CLASSES.add("IMAGE");
		BINARY_CLASSES.add("image");
		BINARY_CLASSES.add("RAW");
		BINARY_CLASSES.add("raw");
		BINARY_CLASSES.add("LONG RAW");
		BINARY_CLASSES.add("long raw");
		BINARY_CLASSES.add("BINARY");
		BINARY_CLASSES.add("binary");
		BINARY_CLASSES.add("VARBINARY");
		BINARY_CLASSES.add("varbinary");
		BINARY_CLASSES.add("LONGVARBINARY");
		BINARY_CLASSES.add("longvarbinary");
	}
	
	private URLClassLoader _sourceBeansClassLoader;
	/**
	 * Maps logical Java type names to SQL type names for the chosen DBMS; it is filled once in the
	 * constructor and read by findField and appendSql.
	 */
	private HashMap _javaSqlMap;

	private boolean isBinaryType(String datatype) {
		return BINARY_CLASSES.contains(datatype);
	}

	/**
	 * fieldType is the logical name already resolved by findField, so the key matches the mapping
	 * table rather than the raw Java type; for example, an int field arrives here as integer.
	 */
	private void appendSql(Element field, String fieldName, String fieldType,
			Element parentElement) {
		Element sql = _targetDoc.createElement("sql");
		sql.setAttribute("name", fieldName);

		String sqlType = (String) _javaSqlMap.get(fieldType);
		if (sqlType != null) {
			sql.setAttribute("type", sqlType);
			// Binary columns are not dirty-checked and need exclusive access
			if (isBinaryType(sqlType)) {
				sql.setAttribute("dirty", "ignore");
				parentElement.setAttribute("access", "exclusive");
			}
		} else {
			// No known SQL type: leave a marker to be filled in by hand
			sql.setAttribute("type", MARKER_SQL_TYPE);
			notify(MARKER_SQL_TYPE_KEY, MARKER_SQL_TYPE); 
		}
		field.appendChild(sql);
	}

	/**
	 * The table name is always a marker, and the marker is reported through notify.
	 */
	private void createMapTo(Element classElement) {
		Element mapTo = _targetDoc.createElement("map-to");
		mapTo.setAttribute("table", MARKER_TABLE_NAME);
		notify(MARKER_TABLE_NAME_KEY, MARKER_TABLE_NAME);
		classElement.appendChild(mapTo);
	}

	/**
	 * Collection classes are resolved lazily by collectionType on first use and reused on later
	 * calls.
	 */
	private static Class collectionClass, arrayListClass, vectorClass, setClass,
			mapClass, hashtableClass;

	/**
	 * Later checks overwrite earlier ones, so a Vector is first named collection and then vector.
	 * Only whether some name was chosen matters: any match sets type serializable and returns
	 * true. A type that is not a Collection is matched only against Hashtable.
	 */
	private boolean collectionType(Element fieldElement, Class type) {
		//	Determine castor type for the field: serialize attribute
		String collectionName = null;
		if (collectionClass == null)
			collectionClass = classForName("java.util.Collection");
		if (collectionClass.isAssignableFrom(type)) {
			collectionName = "collection";
			if (arrayListClass == null)
				arrayListClass = classForName("java.util.ArrayList");
			if (arrayListClass.isAssignableFrom(type))
				collectionName = "array";
			if (vectorClass == null)
				vectorClass = classForName("java.util.Vector");
			if (vectorClass.isAssignableFrom(type))
				collectionName = "vector";
			if (setClass == null)
				setClass = classForName("java.util.Set");
			if (setClass.isAssignableFrom(type))
				collectionName = "set";
			if (mapClass == null)
				mapClass = classForName("java.util.Map");
			if (mapClass.isAssignableFrom(type))
				collectionName = "map";
		} else {
			if (hashtableClass == null)
				hashtableClass = classForName("java.util.Hashtable");
			if (hashtableClass.isAssignableFrom(type))
				collectionName = "hashtable";
		}

		if (collectionName != null) {
			fieldElement.setAttribute("type", "serializable");
			return true;
		}
		return false;
	}

	/**
	 * Tries the class and then each superclass in turn, so inherited fields are found; when the
	 * chain runs out, the last NoSuchFieldException propagates.
	 */
	private Field reflectField(Class beanClass, String fieldName)
			throws NoSuchFieldException {
		try {
			return beanClass.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			Class superClass = beanClass.getSuperclass();
			if (superClass != null)
				return reflectField(superClass, fieldName);
			else
				throw e;
		}
	}

	/**
	 * Builds one <field> element by reflection. For example, an int field becomes integer through
	 * SPECIAL_MAPPING; if the table has no integer entry it falls back to serializable, and
	 * appendSql then looks up serializable.
	 */
	private Element findField(Node cmpFieldName, Class beanClass,
			Element parentElement) {
		Element fieldElement = _targetDoc.createElement("field");
		String fieldName = cmpFieldName.getFirstChild().getNodeValue();
		fieldElement.setAttribute("name", fieldName); //Name for the mappig config

		Field field = null;
		try {
			field = reflectField(beanClass, fieldName);
		} catch (NoSuchFieldException e) {
			System.err.println("The field \"" + fieldName + "\" in the bean \""
					+ beanClass.getName()
					+ "\" doesn't exist. It might be misspelled in the deployment descriptor.");
			// The wrapper is unchecked, since this method declares no throws, so a misspelled
			// field aborts the whole merge.
			throw new NSForwardException(e);
		}
		Class type = field.getType();
		int mod = field.getModifiers();

		boolean direct = Modifier.isPublic(mod) && !Modifier.isStatic(mod)
				&& !Modifier.isTransient(mod);
		// Any field that is not public, non-static and non-transient aborts here, so direct is
		// always true when it is written below.
		if (!direct) {
			throw new IllegalStateException(
					"According to EJB specification, CMP fields have to "
							+ "public, not static and not transcient. Please check "
							+ beanClass.getName() + ":" + fieldName);
		}
		fieldElement.setAttribute("direct", direct ? "true" : "false");

		String typeName = type.getName();
		// collectionType has already set the type attribute, so only the name used for the SQL
		// lookup changes here.
		if (collectionType(fieldElement, type)) {
			
			typeName = "serializable";	
		} else {
			String logicalFieldType = (String) SPECIAL_MAPPING.get(typeName);
			if (logicalFieldType != null)
				typeName = logicalFieldType;
			
			// A Java type with no SQL entry is stored as serializable; a custom value class is one
			// example.
			String sqlType = (String) _javaSqlMap.get(typeName);
			if (sqlType == null) {
				typeName = "serializable"; //For the jdbc driver the type is @serializable@
			}
				
			fieldElement.setAttribute("type", typeName); 
		}
		
		appendSql(fieldElement, fieldName, typeName, parentElement);
		
		return fieldElement;
	}

	/**
	 * Used only when the bean has no primkey-field. getFields returns public fields, including
	 * inherited ones, and only those named like CMP fields are kept. For example, PK fields id and
	 * code that are both CMP fields give "id code".
	 */
	private String getCompoundIdentity(NodeList beanChildren, HashSet beanFieldNames) {
		Node pkNode = NodeListIterator.findChild(beanChildren, 0,
				"prim-key-class");

		if (pkNode == null) {
			throw new IllegalStateException(
					"A <prim-key-class> is missing from your deployment descriptor for this bean: "+ 
					NodeListIterator.findChild(beanChildren, 0,"ejb-deployment-id").getFirstChild().getNodeValue());
		} 
		
		// add all the fields of the pk class that are also in the
		// bean to the identity list
		String pkClassname = pkNode.getFirstChild().getNodeValue();
		Class pkClass = null;
		try {
			// The PK class is loaded through the bean class loader, the same one used for the bean
			// class.
			pkClass = _sourceBeansClassLoader.loadClass(pkClassname);
		} catch (ClassNotFoundException e) {
			throw new NSForwardException(e);
		}
		Field[] fields = pkClass.getFields();
		StringBuffer ids = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i].getName();
			// a compound PK class field has the same name as the entity bean field
			if (beanFieldNames.contains(fieldName)) {
				ids.append(fieldName);
				if( i < fields.length - 1)
					ids.append(' ');

			}
		}
		return ids.toString();
	}
	
	/**
	 * index is a cursor shared with constructClassElement. The loop ends only when findChild
	 * returns null, so each call must move the cursor forward. CMP fields are therefore read in
	 * document order after ejb-class, and the primkey-field search continues from where the loop
	 * stopped.
	 */
	private void findFields(NodeList beanChildren, int[] index, Element parentElement, String className) {
		Class beanClass = null;
		try {
			beanClass = _sourceBeansClassLoader.loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new NSForwardException(e);
		}

		HashSet beanFieldNames = new HashSet();
		
		while (true) {
			// Search for <cmp-field>, retrieve the <field-name> item		    
			Node cmpFieldName = NodeListIterator.findChild(beanChildren, index,
					"cmp-field-name");
			if (cmpFieldName == null)
				break;
			
			// These names are collected for getCompoundIdentity to match against the PK class
			// fields.
			beanFieldNames.add(cmpFieldName.getFirstChild().getNodeValue());
			
			parentElement.appendChild(findField(cmpFieldName, beanClass, parentElement));
		}

		// Look for primkey-field in order to fill "identity" attribute
		// of <mapping><class> tag
		String identityFields;
		Node primkeyField = NodeListIterator.findChild(beanChildren, index,
				"primkey-field");
		if (primkeyField != null) {
			identityFields = primkeyField.getFirstChild().getNodeValue();
		} else {
			identityFields = getCompoundIdentity(beanChildren, beanFieldNames);
		}
		parentElement.setAttribute("identity", identityFields);
	}

	private Element constructClassElement(NodeList beanChildren) {
		Element classElement = _targetDoc.createElement("class");

		// A one-element array is used so that findChild and findFields can advance the same
		// position.
		int index[] = { 0 };
		Node ejbClass = NodeListIterator.findChild(beanChildren, index,
				"ejb-class");
		String className = ejbClass.getFirstChild().getNodeValue();

        // for now we can't deal with related tables. So table: *** MARKER ***
		createMapTo(classElement);

		//constructFields
		findFields(beanChildren, index, classElement, className);
		
		// *** construct a descriptor (Declared Mapping) name
		classElement.setAttribute("name", className);

		return classElement;
	}

	/**
	 * Parses the file with Xerces with external entities switched off, then asks the handler for
	 * the table of one DBMS; an unknown DBMS raises IllegalArgumentException.
	 */
	private HashMap getJavaSqlMap(String dbms, String sqlMappingCfgPath)
			throws IOException, SAXException {
		XMLReader parser = new SAXParser();
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		JavaSqlMappingSaxHandler saxHandler = new JavaSqlMappingSaxHandler();
		parser.setContentHandler(saxHandler);
		parser.parse(sqlMappingCfgPath);

		HashMap javaSqlMap = saxHandler.getJavaSqlMap(dbms);
		if (javaSqlMap == null)
			throw new IllegalArgumentException("Could not locate Java-SQL "
					+ "mappings for " + dbms + " in " + sqlMappingCfgPath);
		return javaSqlMap;
	}

	/**
	 * The type table is loaded here, so a bad path or an unknown DBMS fails at construction,
	 * before merge is ever called.
	 */
	public CmpConfigurator(Document targetDoc, URLClassLoader urlClassLoader,
			String dbms, String sqlMappingCfgPath) throws IOException,
			SAXException {
		_targetDoc = targetDoc;
		_sourceBeansClassLoader = urlClassLoader;

		_javaSqlMap = getJavaSqlMap(dbms, sqlMappingCfgPath);
	}

	/**
	 * Appends one <class> to the target's first <mapping> element for each Container-persistence
	 * entity bean and skips the others. A target without a mapping element fails as soon as a CMP
	 * bean is found.
	 */
	public void merge(Document ddDoc) {
		// Get <mapping> node of the
		// destination document
		Element mapping = (Element) _targetDoc.getElementsByTagName(
				"mapping").item(0);

		NodeList entityBeans = ddDoc.getElementsByTagName("entity-bean");
		int size = entityBeans.getLength();

		for (int i = 0; i < size; i++) {
			NodeList beanChildren = entityBeans.item(i).getChildNodes();
			//	Search for <persistence-type>,
			//	  If the value is Container, required field is found.
			Node persistenceType = NodeListIterator.findChild(beanChildren,
					null, "persistence-type");

			String type = persistenceType.getFirstChild().getNodeValue();
			if (type.equals("Container")) 
				{
					Node mappingClass = constructClassElement(beanChildren);
		
					// Append <class> element to <mapping>
					mapping.appendChild(mappingClass);
					// notify fires once for each class added.
					notify(MARKER_CMP_CLASS_ADDED_KEY, MARKER_CMP_CLASS_ADDED);
			}
		}
	}

	/**
	 * Converts the checked ClassNotFoundException into an Error, so the lazy lookups in
	 * collectionType need no throws clause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
