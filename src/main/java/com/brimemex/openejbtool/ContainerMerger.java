/*
 * Converts the entity and session beans of a source EJB deployment descriptor into OpenEJB-style
 * bean elements and appends them to the container elements under the main container of the target
 * document. mergeXml first collects entity beans, split by persistence-type into CMP and BMP
 * lists, and merges them into entity-container elements chosen by container-name. It then does the
 * same for session beans, split by session-type into the stateful and stateless containers. Each
 * bean is built by walking its source children with an index that every step returns to the next,
 * so the steps follow the order in which those children appear in the source. Deployment ids are
 * checked against and recorded in the DeploymentDescriptorMerger, which also receives the name and
 * home mappings that later resolve references.
 */
package com.brimemex.openejbtool;

import com.brimemex.foundation.NSForwardException;

import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContainerMerger implements EjbDtdTags {
    private static final String PREFIX_FIND_METHOD = "find";
    /**
     * Excluded from generated queries even though it starts with the finder prefix.
     */
    private static final String FIND_BY_PRIMARY_KEY = "findByPrimaryKey";

    private DeploymentDescriptorMerger _ddMerger;
    private Document _sourceDoc;
    private Document _targetDoc;
    private URLClassLoader _sourceXmlUrlClassLoader;

    private Element _mainContainer;
    /**
     * These lists are recreated by each collect call, so they hold only the beans of the most
     * recently merged source document.
     */
    private LinkedList _cmpEntityBeans;
    private LinkedList _bmpEntityBeans;
    private LinkedList _statefulSessionBeans;
    private LinkedList _statelessSessionBeans;

    private NodeNameChanger _nodeNameChanger;
    private NodeSharer _nodeSharer;
    private CmpField _cmpField;
    private EnvEntry _envEntry;
    private EjbRef _ejbRef;
    private ResourceRef _resRef;
    private SecurityRoleRef _secRoleRef;

    /**
     * Only changed by the pre-increment in appendDeploymentId, so renamed deployment ids stay
     * unique across every document merged by this instance.
     */
    private long _beanCounter;
    /**
     * Set just before each bean is constructed, because appendDeploymentId uses it as the prefix
     * of a renamed deployment id.
     */
    private String _currentContainerName;

    /**
     * Only ever set to true here, so it stays true once any merged document contained a CMP bean.
     */
    private boolean _hasCmpBeans;

    
    // The return value indicates where to continue in the source children.
    private int appendJndiEnc_SecurityRoleRef(NodeList sourceBeanChildren, int childIndex, Element targetNode,
                                              boolean isCmpEntityBean) {
        // The four iterate calls below must keep this order: each one resumes at the index the
        // previous one returned.
        Element jndiEnc = _targetDoc.createElement("jndi-enc");
        childIndex = _envEntry.iterate(sourceBeanChildren, childIndex, "env-entry", jndiEnc, true);
        childIndex = _ejbRef.iterate(sourceBeanChildren, childIndex, "ejb-ref", jndiEnc, true);
        
        // Scratch holder only: its children are shared one by one into targetNode below, so this
        // wrapper never reaches the output.
        Element secRoleRefs = _targetDoc.createElement("security-role-refs");
        childIndex = _secRoleRef.iterate(sourceBeanChildren, childIndex, "security-role-ref", secRoleRefs, true);
        childIndex = _resRef.iterate(sourceBeanChildren, childIndex, "resource-ref", jndiEnc, true, isCmpEntityBean);
        
        // An empty jndi-enc is dropped, so beans without env-entry, ejb-ref or resource-ref
        // children get no such element.
        if(jndiEnc.hasChildNodes()) {
            targetNode.appendChild(jndiEnc);
        }
        // Share the <security-role-ref> elements with NodeSharer
        if(secRoleRefs.hasChildNodes()) {
            // The iteration starts at 0 and its result is ignored, because that index refers to
            // the scratch list rather than the source children.
            NodeList secRoleRefsChildren = secRoleRefs.getChildNodes();
            _nodeSharer.iterate(secRoleRefsChildren, 0, "security-role-ref", targetNode, true);
        }
        
        return childIndex;
    }

    private int appendDeploymentId(NodeList sourceBeanChildren, int childIndex, Element targetNode) {
        // Change the <ejb-name> tag to <ejb-deployment-id> tag
        childIndex = _nodeNameChanger.iterate(sourceBeanChildren, childIndex, "ejb-name", targetNode,
                                              "ejb-deployment-id", false);
        // last child being appended, i.e.
        // <ejb-deployment-id> is always the last one of its parent element.
        Element deploymentId = (Element) targetNode.getLastChild();
        // This is the original ejb-name text copied into the new element, read before any
        // renaming.
        String ejbName = deploymentId.getFirstChild().getNodeValue();

        String ejbDeploymentId = ejbName;
        // The set of used ids is shared by all beans merged by the DeploymentDescriptorMerger, so
        // a name already taken by an earlier bean, of any kind or document, triggers the rename.
        if(_ddMerger.ejbNameExists(ejbName)) {
            // Example: a second CMP bean named Account, with the counter at 0, becomes "Basic Cmp
            // Container/Counter-1/Account".
            ejbDeploymentId = _currentContainerName + "/" + "Counter-" + (++_beanCounter) + "/" + ejbName;
            System.out.println("<ejb-deployment-id> name conflict: '" + ejbName + "' has been changed to '" +
                               ejbDeploymentId + "'");
        }

        // replace the <ejb-deployment-id> value
        deploymentId.getFirstChild().setNodeValue(ejbDeploymentId);

        // save this name-deploymentId mapping. To be used to create the corresponding
        // <ejb-link> element to replace the <marker> elements, afterwards
        _ddMerger.setEjbNameMapping(ejbName, ejbDeploymentId);
        // Registers the final id so that any later bean using the same name is renamed in turn.
        _ddMerger.setExistedEjbName(ejbDeploymentId);

        // also save home:deploymentId mapping(result of <home>'s first child item),
        // just in case an ejb-ref-type is marked as <home>.
        Node home = NodeListIterator.findChild(sourceBeanChildren, childIndex, "home");
        // childIndex is passed by value here, so this lookup does not advance the returned
        // position; the home element itself is copied later by the caller.
        _ddMerger.setHome2DeploymentIdMapping(home.getFirstChild().getNodeValue(), ejbDeploymentId);

        // The returned index points just past ejb-name, not past home.
        return childIndex;
    }


    /**
     * True for home methods whose name starts with "find", except findByPrimaryKey, that return an
     * Enumeration, a Collection or the bean's remote type. The search for remote starts at
     * childIndex[0] and leaves it unchanged, so every finder of the bean finds remote.
     */
    private boolean isFindMethod(NodeList sourceBeanChildren, int childIndex[], Method mtd)
        throws ClassNotFoundException {

        // Any name starting with "find" qualifies here, including "findAll" or "finder".
        if(!mtd.getName().startsWith(PREFIX_FIND_METHOD)) return false;
        if(mtd.getName().equals(FIND_BY_PRIMARY_KEY)) return false;

        Class returnType = mtd.getReturnType();
        // Enumeration and Collection are loaded once through classForName and cached in static
        // fields, while remote is loaded through the source class loader on every call.
        if(enumerationClass == null) enumerationClass = classForName("java.util.Enumeration");
        if(enumerationClass.isAssignableFrom(returnType)) return true;

        if(collectionClass == null) collectionClass = classForName("java.util.Collection");
        if(collectionClass.isAssignableFrom(returnType)) return true;

        Node remote = NodeListIterator.findChild(sourceBeanChildren, childIndex[0], "remote");
        Class remoteClass = _sourceXmlUrlClassLoader.loadClass(remote.getFirstChild().getNodeValue());
        // isAssignableFrom also accepts subtypes of the remote interface; a void or primitive
        // return type fails all three tests.
        if(remoteClass.isAssignableFrom(returnType)) return true;

        return false;
    }

    /**
     * Example: i = 2 appends "COLUMN2 = $2".
     */
    private void createWhereBooleanClause(StringBuffer statement, int i) {
        statement.append("COLUMN");
        statement.append(i);
        statement.append(" = ");
        statement.append("$");
        statement.append(i);
    }

    private void appendQueryStatement(NodeList sourceBeanChildren, Element targetNode, int numMtdParams) {
        int[] index = { 2 };
        // The same index array serves both lookups, so ejb-class is searched from whatever
        // position the remote lookup leaves in it.
        Node remote = NodeListIterator.findChild(sourceBeanChildren, index, "remote");
        String remoteClName = remote.getFirstChild().getNodeValue();
        int i = remoteClName.lastIndexOf(".");
        // lastIndexOf returns -1 for a name without a package, and substring(0) then keeps the
        // whole name.
        String className = remoteClName.substring(i + 1);

        Node ejbBean = NodeListIterator.findChild(sourceBeanChildren, index, "ejb-class");
        String beanClName = ejbBean.getFirstChild().getNodeValue();

        StringBuffer statement = new StringBuffer("SELECT ");
        statement.append(className);
        statement.append(" FROM ");
        statement.append(beanClName);
        statement.append(" ");
        statement.append(className);

        // Example: remote com.x.Account, ejb-class com.x.AccountBean and two parameters give
        // "SELECT Account FROM com.x.AccountBean Account WHERE COLUMN1 = $1 AND COLUMN2 = $2";
        // with zero parameters the WHERE part is left out.
        if(numMtdParams > 0) {
            statement.append(" WHERE ");
            for(i = 0; i < numMtdParams - 1; i++) {
                createWhereBooleanClause(statement, i + 1);
                statement.append(" AND ");
            }
            createWhereBooleanClause(statement, numMtdParams);
        }
        targetNode.appendChild(Utilities.createTextElement(_targetDoc, "query-statement", statement.toString()));
        // The generated statement is only a placeholder, so a marker warning reports it.
        _ddMerger.notify(MARKER_QUERY_STATEMENT_KEY, MARKER_QUERY_STATEMENT);
    }

    /**
     * Each query holds the method element first and the query-statement second; the parameter
     * count written into the method decides how many WHERE clauses the statement gets.
     */
    private void appendQueryWithMtd(NodeList sourceBeanChildren, Element targetNode, Method mtd) {
        Element query = _targetDoc.createElement("query");

        Element mtdElement = _targetDoc.createElement("method");
        query.appendChild(mtdElement);

        int numMtdParams = Utilities.addNameParamsToMtd(mtdElement, _targetDoc, mtd);
        appendQueryStatement(sourceBeanChildren, query, numMtdParams);

        targetNode.appendChild(query);
    }

    /**
     * The same array is passed on to isFindMethod, so the remote search of every finder starts
     * from the position this home lookup leaves in it.
     */
    private void appendQuery(NodeList sourceBeanChildren, Element targetNode) {
        int[] index = { 1 };
        Node home = NodeListIterator.findChild(sourceBeanChildren, index, "home");
        try {
            Class homeClass = _sourceXmlUrlClassLoader.loadClass(home.getFirstChild().getNodeValue());
            Method[] methods = homeClass.getMethods();
            // getMethods lists public methods, including inherited ones, and each finder that
            // passes the test gets its own query element.
            for(int i = 0; i < methods.length; i++) {
                if(isFindMethod(sourceBeanChildren, index, methods[i])) {
                    appendQueryWithMtd(sourceBeanChildren, targetNode, methods[i]);
                }
            }
        }
        catch(ClassNotFoundException e) {
            // A class that cannot be loaded, either home or remote, stops query generation for the
            // remaining methods of this bean and propagates as an NSForwardException.
            throw new NSForwardException(e, "Please re-examine the source deployment descriptor. " +
                                            "No <query> element is generated automatically.");
        }
    }


    /**
     * Children are emitted in this order: descriptive tags, deployment id, the class and
     * persistence tags, cmp-field, primkey-field, the references, then queries for CMP beans only.
     */
    private Element constructEntityBean(NodeList sourceBeanChildren, boolean isCmpEntityBean) {
        Element targetEntityBean = _targetDoc.createElement("entity-bean");
        int childIndex = 0;

        // Share the shared child elements with NodeSharer
        String[] sharedEntityTags  = { "description", "display-name", "small-icon", "large-icon" };
        boolean[] moreThanOnes = { false, false, false, false };
        childIndex = NodeListIterator.appendSharedChildElements(sourceBeanChildren, childIndex, targetEntityBean,
                                                                sharedEntityTags, moreThanOnes);

        // Append <ejb-deployment-id> element. It's Openejb convention
        childIndex = appendDeploymentId(sourceBeanChildren, childIndex, targetEntityBean);

        sharedEntityTags = new String[] { "home", "remote",
                                          "ejb-class", "persistence-type", "prim-key-class", "reentrant" };
        moreThanOnes = new boolean[] { false, false, false, false, false, false };
        childIndex = NodeListIterator.appendSharedChildElements(sourceBeanChildren, childIndex, targetEntityBean,
                                                                sharedEntityTags, moreThanOnes);

        childIndex = _cmpField.iterate(sourceBeanChildren, childIndex, "cmp-field", targetEntityBean, true);

        childIndex = _nodeSharer.iterate(sourceBeanChildren, childIndex, "primkey-field", targetEntityBean, false);

        childIndex = appendJndiEnc_SecurityRoleRef(sourceBeanChildren, childIndex, targetEntityBean, isCmpEntityBean);

        // Queries depend on the home and remote classes loading through the source class loader,
        // which is why BMP beans skip this step.
        if(isCmpEntityBean) {
            appendQuery(sourceBeanChildren, targetEntityBean);
        }
        return targetEntityBean;
    }


    private void collectEntityBeans() {
        // getElementsByTagName searches the whole source document, so entity elements are found at
        // any depth.
        NodeList beans = _sourceDoc.getElementsByTagName("entity");
        int numBeans = beans.getLength();

        _cmpEntityBeans = new LinkedList();
        _bmpEntityBeans = new LinkedList();

        for(int i = 0; i < numBeans; i++) {
            Element bean = (Element) beans.item(i);
            String type = bean.getElementsByTagName("persistence-type").
                               item(0).getFirstChild().getNodeValue();
            NodeList children = bean.getChildNodes();
            // Any persistence-type other than "Container" is treated as BMP.
            if(type.equals("Container")) {
                _currentContainerName = "Basic Cmp Container";
                _cmpEntityBeans.add(constructEntityBean(children, true));
                _hasCmpBeans = true;
            }
            else {
				_currentContainerName = "Basic Bmp Container";
                _bmpEntityBeans.add(constructEntityBean(children, false));
            }
        }
    }


    private Element constructSessionBean(NodeList sourceBeanChildren, String sessionType) {
        // Any session-type other than "Stateful" produces a stateless-bean.
        Element targetSessionBean = _targetDoc.
            createElement(sessionType.equals("Stateful") ? "stateful-bean" : "stateless-bean");

        int childIndex = 0;

        // Share the shared child elements with NodeSharer
        String[] sharedEntityTags =
            new String[] { "description", "display-name", "small-icon", "large-icon" };
        boolean[] moreThanOnes = { false, false, false, false };
        childIndex = NodeListIterator.appendSharedChildElements(sourceBeanChildren, childIndex, targetSessionBean,
                                                                sharedEntityTags, moreThanOnes);

        // Append <ejb-deployment-id> element. It's OpenEjb convention
        childIndex = appendDeploymentId(sourceBeanChildren, childIndex, targetSessionBean);

        // session-type is not among the copied tags; the kind of session bean is carried by the
        // element name chosen above.
        sharedEntityTags = new String[] { "home", "remote", "ejb-class" };
        moreThanOnes = new boolean[] { false, false, false };
        childIndex = NodeListIterator.appendSharedChildElements(sourceBeanChildren, childIndex, targetSessionBean,
                                                                sharedEntityTags, moreThanOnes);
        childIndex = _nodeSharer.iterate(sourceBeanChildren, childIndex, "transaction-type", targetSessionBean, false);
        childIndex = appendJndiEnc_SecurityRoleRef(sourceBeanChildren, childIndex, targetSessionBean, false);

        return targetSessionBean;
    }


    private void collectSessionBeans() {
        NodeList sessionBeans = _sourceDoc.getElementsByTagName("session");
        int numBeans = sessionBeans.getLength();

        _statefulSessionBeans = new LinkedList();
        _statelessSessionBeans = new LinkedList();

        for(int i = 0; i < numBeans; i++) {
            Element sessionBean = (Element) sessionBeans.item(i);
            String sessionType = sessionBean.getElementsByTagName("session-type").
                                             item(0).getFirstChild().getNodeValue();

            NodeList children = sessionBean.getChildNodes();
            if(sessionType.equals("Stateful")) {
				_currentContainerName = "Basic Stateful Container";
                _statefulSessionBeans.add(constructSessionBean(children, sessionType));
            }
            else {
				_currentContainerName = "Basic Stateless Container";
                _statelessSessionBeans.add(constructSessionBean(children, sessionType));
            }
        }
    }

    /**
     * Beans are placed by the container-name text; any entity-container with another name aborts
     * the merge with IllegalStateException.
     */
    private void mergeEntity() {
        NodeList containers = _mainContainer.getElementsByTagName("entity-container");

        for(int i = 0; i < containers.getLength(); i++) {
            Element container = (Element) containers.item(i);
            String containerType = 
                container.getElementsByTagName("container-name").item(0).getFirstChild().getNodeValue();
            if(containerType.equals("Basic Cmp Container")) {
                mergeBeans(_cmpEntityBeans, container);
            }
            else if(containerType.equals("Basic Bmp Container")) {
                mergeBeans(_bmpEntityBeans, container);
            }
            else throw new IllegalStateException("There should be only 2 kinds of entity-bean container: CMP and BMP");
        }
    }

    /**
     * appendChild moves each element into the container, and the list keeps its references, so the
     * getters still return the merged elements.
     */
    private void mergeBeans(LinkedList beans, Element container) {
        for(ListIterator iterator = beans.listIterator(); iterator.hasNext(); ) {
            container.appendChild((Element) iterator.next());
        }
    }

    /**
     * A container with this tag name must exist whenever beans is non-empty, since only the first
     * match is used and a missing one yields null.
     */
    private void mergeBeans(LinkedList beans, String containerName) {
        // only one should be allowed
        NodeList containers = _mainContainer.getElementsByTagName(containerName);
        Element firstContainer = (Element) containers.item(0);
        mergeBeans(beans, firstContainer);
    }

    private void mergeSession() {
        mergeBeans(_statefulSessionBeans, "stateful-session-container");
        mergeBeans(_statelessSessionBeans, "stateless-session-container");
    }

    /**
     * A container is removed when it has no descendant of the given bean tag.
     */
    private void cleanContainer(String containerName, String kindOfBean) {
        NodeList containers = _mainContainer.getElementsByTagName(containerName);
        for(int i = 0; i < containers.getLength(); i++) {
            Element container = (Element) containers.item(i);
            NodeList beans = container.getElementsByTagName(kindOfBean);
            if(beans.getLength() == 0) {
                _mainContainer.removeChild(container);
            }
        }
    }


    /**
     * The helper singletons fetched here are the ones DeploymentDescriptorMerger initializes
     * before it constructs this object.
     */
    public ContainerMerger(DeploymentDescriptorMerger ddMerger, Element mainContainer) {
        _targetDoc = ddMerger.targetDoc();
        _mainContainer = mainContainer;
        _ddMerger = ddMerger;
        _sourceXmlUrlClassLoader = ddMerger.getSourceBeansClassLoader();
        
        _nodeNameChanger = NodeNameChanger.getInstance();
        _nodeSharer = NodeSharer.getInstance();
        _cmpField = CmpField.getInstance();
        _envEntry = EnvEntry.getInstance();
        _ejbRef = EjbRef.getInstance();
        _resRef = ResourceRef.getInstance();
        _secRoleRef = SecurityRoleRef.getInstance();

    }


    /**
     * containerNames and beanNames are paired by position.
     */
    public void clean() {
        String[] containerNames = new String[] { "entity-container", "stateful-session-container",
                                                 "stateless-session-container", "entity-container" };
        String[] beanNames = new String[] { "entity-bean", "stateful-bean", "stateless-bean", "entity-bean" };
        for(int i = 0; i < containerNames.length; i++) {
            cleanContainer(containerNames[i], beanNames[i]);
        }
    }


    /**
     * Each collect step must run before its merge step, because the merge reads the lists the
     * collect step builds. Entity beans come first, so they claim contested deployment ids before
     * session beans do.
     */
    public void mergeXml(Document sourceDoc) {
        _sourceDoc = sourceDoc;
        collectEntityBeans();
        mergeEntity();
        
        collectSessionBeans();
        mergeSession();
    }


    /**
     * Returns null before the first mergeXml call.
     */
    public LinkedList getCmpEntityBeans() {
        return _cmpEntityBeans;
    }

    public LinkedList getBmpEntityBeans() {
        return _bmpEntityBeans;
    }

    public LinkedList getStatefulSessionBeans() {
        return _statefulSessionBeans;
    }

    public LinkedList getStatelessSessionBeans() {
        return _statelessSessionBeans;
    }

    public boolean hasCmpBeans() {
        return _hasCmpBeans;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so isFindMethod's
     * callers only have to handle failures from the source class loader.
     */
    static Class classForName(String className){ 
        try { 
            return Class.forName(className);
        } 
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // ***** Static Fields For java.util package classes *****
    static Class enumerationClass;
    /**
     * Static caches filled lazily by isFindMethod and shared by all instances.
     */
    static Class collectionClass;
}
