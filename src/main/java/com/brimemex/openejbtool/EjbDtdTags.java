/*
 * Holds, as shared constants, the element names, fixed text values and marker strings used when
 * reading an ejb-jar descriptor and writing the merged deployment descriptor. Classes that
 * implement the interface, such as FacilitiesMerger and ImplicitMethods, use these names
 * unqualified when they create or look up DOM elements. Some constants are tag names and others
 * are text found inside elements, so each one must keep matching the exact XML text it is compared
 * with or written into.
 */
package com.brimemex.openejbtool;

public interface EjbDtdTags
{
    /**
     * Source descriptor tag names; EnvEntry compares node names with these through equals, so case
     * and hyphens must match exactly.
     */
    public static final String ENTITY = "entity";
    public static final String EJB_NAME = "ejb-name";
    public static final String CMP_FIELD = "cmp-field";
    public static final String FIELD_NAME = "field-name";

    public static final String SESSION = "session";
    public static final String SESSION_TYPE = "session-type";
    /**
     * Text values that appear inside session-type, not tag names.
     */
    public static final String STATEFUL = "Stateful";
    public static final String STATELESS = "Stateless";

    public static final String ASSEMBLY_DESCRIPTOR = "assembly-descriptor";
    public static final String CONTAINER_TRANSACTION = "container-transaction";

    public static final String CONTAINERS = "containers";
    
    public static final String CONTAINER_NAME = "container-name";

    public static final String ENTITY_CONTAINER = "entity-container";
    /**
     * Container names written as text, not tags; the entity container group has two, one for
     * container-managed and one for bean-managed persistence.
     */
    public static final String CMP_ENTITY_CONTAINER_NAME = "Basic Cmp Container";
    public static final String BMP_ENTITY_CONTAINER_NAME = "Basic Bmp Container";
    public static final String ENTITY_BEAN = "entity-bean";

    public static final String STATEFUL_SESSION_CONTAINER = "stateful-session-container";
    public static final String STATEFUL_SESSION_CONTAINER_NAME = "Basic Stateful Container";
    public static final String STATEFUL_SESSION_BEAN = "stateful-bean";

    public static final String STATELESS_SESSION_CONTAINER = "stateless-session-container";
    public static final String STATELESS_SESSION_CONTAINER_NAME = "Basic Stateless Container";
    public static final String STATELESS_SESSION_BEAN = "stateless-bean";

    /**
     * Target descriptor tags; a bean there is identified by ejb-deployment-id, which
     * ImplicitMethods reads to key its generated entries and EjbRef fills from ejb-link or home.
     */
    public static final String EJB_DEPLOYMENT_ID = "ejb-deployment-id";
    public static final String CMP_FIELD_NAME = "cmp-field-name";

    public static final String JNDI_ENC = "jndi-enc";
    public static final String JNDI = "jndi";

    public static final String QUERY = "query";
    public static final String QUERY_STATEMENT = "query-statement";

    public static final String CONTAINER_SYSTEM = "container-system";
    public static final String SECURITY_SERVICE = "security-service";
    public static final String ROLE_MAPPING = "role-mapping";
    public static final String LOGICAL_ROLE_NAME = "logical-role-name";
    public static final String PHYSICAL_ROLE_NAME = "physical-role-name";

    /**
     * Element values rather than tags, as found in persistence-type and transaction-type;
     * ImplicitMethods compares transaction-type text with BMP, so a session bean whose
     * transaction-type reads Bean gets no generated method-transaction entries.
     */
    public static final String BMP = "Bean";
    public static final String CMP = "Container";

    public static final String DESCRIPTION = "description";
    public static final String DISPLAY_NAME = "display-name";
    public static final String SMALL_ICON = "small-icon";
    public static final String LARGE_ICON = "large-icon";

    public static final String HOME = "home";
    public static final String REMOTE = "remote";

    public static final String EJB_CLASS = "ejb-class";
    public static final String PERSISTENCE_TYPE = "persistence-type";
    public static final String PRIM_KEY_CLASS = "prim-key-class";
    public static final String REENTRANT = "reentrant";
    public static final String PRIMKEY_FIELD = "primkey-field";
    public static final String TRANSACTION_TYPE = "transaction-type";

    public static final String ENV_ENTRY = "env-entry";
    public static final String ENV_ENTRY_NAME = "env-entry-name";
    public static final String ENV_ENTRY_TYPE = "env-entry-type";
    public static final String ENV_ENTRY_VALUE = "env-entry-value";

    public static final String EJB_REF = "ejb-ref";
    public static final String EJB_REF_NAME = "ejb-ref-name";
    public static final String EJB_REF_LOCATION = "ejb-ref-location";
    public static final String EJB_LINK = "ejb-link";

    public static final String RESOURCE_REF = "resource-ref";
    public static final String RES_REF_NAME = "res-ref-name";
    public static final String RES_TYPE = "res-type";
    public static final String RES_AUTH = "res-auth";
    public static final String RES_ID = "res-id";

    public static final String SECURITY_ROLE_REF = "security-role-ref";
    public static final String ROLE_LINK = "role-link";

    public static final String SECURITY_ROLE = "security-role";

    public static final String METHOD_PERMISSION = "method-permission";
    public static final String ROLE_NAME = "role-name";

    public static final String METHOD_TRANSACTION = "method-transaction";
    public static final String METHOD = "method";
    public static final String METHOD_INTF = "method-intf";
    /**
     * Values written into method-intf; ImplicitMethods uses METHOD_INTF_HOME to choose which
     * builder adds the entity remove entry and to skip session home interfaces.
     */
    public static final String METHOD_INTF_HOME = "Home";
    public static final String METHOD_INTF_REMOTE = "Remote";
    public static final String METHOD_NAME = "method-name";
    public static final String METHOD_PARAMS = "method-params";
    public static final String METHOD_PARAM = "method-param";
    public static final String TRANS_ATTRIBUTE = "trans-attribute";

    public static final String NAME_ATTR = "name";

    public static final String DEFAULT_DATABASE = "DefaultDatabase";
    /**
     * Trans-attribute value given to every method-transaction entry that ImplicitMethods
     * generates.
     */
    public static final String DEFAULT_TRANS_ATTRIBUTE = "Required";

    /**
     * Placeholder texts written into the output where the source holds no real value, each paired
     * with an int key; callers pass key and text together to the merger's notify method, as
     * EnvEntry and FacilitiesMerger do for the env-entry-value and physical-role-name markers.
     */
    public static final String MARKER_ENV_ENTRY_VALUE = "*** MARKER env-entry-value ***";
    public static final int MARKER_ENV_ENTRY_VALUE_KEY = 1;
    public static final String MARKER_SECURITY_ROLE_REF = "*** MARKER security-role-ref ***";
    public static final int MARKER_SECURITY_ROLE_REF_KEY = 2;
    public static final String MARKER_PHYSICAL_ROLE_NAME = "*** MARKER physical-role-name ***";
    public static final int MARKER_PHYSICAL_ROLE_NAME_KEY = 3;
    public static final String MARKER_FAKED_EJB_LINK = "*** MARKER faked ejb-link ***";
    public static final int MARKER_FAKED_EJB_LINK_KEY = 4;
    public static final String MARKER_QUERY_STATEMENT = "*** MARKER query-statement ***";
    public static final int MARKER_QUERY_STATEMENT_KEY = 5;
}
