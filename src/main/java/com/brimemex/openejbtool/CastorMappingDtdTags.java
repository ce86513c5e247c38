/*
 * Shared constants for building a Castor mapping document: element names, attribute names, the
 * allowed values of the dirty and access attributes, a default key generator name, and marker
 * strings that flag entries needing a manual check. As interface fields they are implicitly public
 * static final, so implementing classes can use them unqualified.
 */
package com.brimemex.openejbtool;

public interface CastorMappingDtdTags 
{
    public final static String MAPPING= "mapping";
    public final static String CLASS= "class";
    public final static String MAP_TO= "map-to";
    public final static String FIELD= "field";
    public final static String IDENTITY= "identity";
    public final static String SQL= "sql";
    
    public final static String TABLE_ATTR= "table";
    public final static String TYPE_ATTR= "type";
    public final static String DIRECT_ATTR= "direct";
    public final static String COLLECTION_ATTR= "collection";
    public final static String DIRTY_ATTR= "dirty";
    public final static String ACCESS_ATTR= "access";
    
    public final static String KEY_GENERATOR_ATTR= "key-generator";

	public final static String SERIALIZABLE_ATTR_TYPE = "serializable";
			// ---------------------------------------------- dirty attr values
	public final static String DIRTY_IGNORE  ="ignore";
	public final static String DIRTY_CHECK  ="check";
		
	public static final String ACCESS_READ_ONLY = "read-only";
	public static final String ACCESS_SHARED    = "shared";
	public static final String ACCESS_EXCLUSIVE = "exclusive";
	public static final String ACCESS_DB_LOCKED = "db-locked";

	public static final String DEFAULT_KEY_GENERATOR = "SEQUENCE";

	// -------------------- markers for resources that have to eyeballed -----

	public final static String MARKER_CMP_CLASS_ADDED = "*** MARKER CMP class added ***";
	/**
	 * Each marker text is paired with the int key declared right after it; keys run 1 to 4 and are
	 * distinct, so a new marker needs both a new string and an unused key.
	 */
	public final static int MARKER_CMP_CLASS_ADDED_KEY = 1;
	public final static String MARKER_SQL_TYPE = "*** MARKER SQL type ***";
	public final static int MARKER_SQL_TYPE_KEY = 2;
	public final static String MARKER_JAVA_TYPE = "*** MARKER Java type ***";
	public final static int MARKER_JAVA_TYPE_KEY = 3;
	public final static String MARKER_TABLE_NAME = "*** MARKER table name ***";
	public final static int MARKER_TABLE_NAME_KEY = 4;

}
