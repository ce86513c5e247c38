package com.brimemex.openejbtool;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Gathers security roles, method permissions and container transactions from each source
 * assembly-descriptor, then appends them to the target container-system in a fixed order when
 * clean is called.
 */
public class AssemblyDescriptorMerger implements EjbDtdTags 
{

    // principal data members 
    private DeploymentDescriptorMerger  _ddMerger;
    
    private Document _targetDoc;
    
    private ContainerMerger _containerMerger;

    // the <container-system> node of the target document
     private Node _containerSystem;

    // tools
    private NodeNameChanger _nodeNameChanger;
    private NodeSharer _nodeSharer;

    // junk holders
    private LinkedList _securityRoles;
    private LinkedList _methodPermissions;
    private LinkedList _implicitMtdPermissions;    
    private LinkedList _methodTransactions;
    private LinkedList _implicitMtdTransactions;

    // strings for comments to be placed in our xml file
    private static final String IMPLICIT_METHOD_TRANSACTION_COMMENT = "" +
        "*** MARKER: If an entity bean or a session does not have at least one " +
        "corresponding <method-transaction> element found, then the following " +
        "<method-transaction> elements are intelligently prepopulated:" +
        " For entity beans, " +
        "1 - All business methods defined in the remote interface " +
        "(and all superinterfaces, excluding javax.ejb.EJBObject). " +
        "2 - Create and Find methods defined in the home interface. " +
        "3 - Remove methods defined in the home interface. " +
        "Only for session beans with Container transaction-type, " +
        "4 - All business methods defined in the remote interface " +
        "(and all superinterfaces, excluding javax.ejb.EJBObject). " +
        "The default value of <trans-attribute> is \"Required\".";
    private static final String IMPLICIT_METHOD_PERMISSION_COMMENT =
        "The <method-permission> added by default is very liberal. It uses an imaginary role and " +
        "allows that role to access all the methods of a bean.";
        
    private static final String SECURITY_ROLE_COMMENT =
        "It is important to realize that the security role names defined here are logical names; " +
        "they are not derived from a specific security realm. Real security roles in the target environment are known as physical roles. " +
        "The mapping from logical roles to physical roles are defined at deployment time and they are located in the <facilities> section.";

    // private methods
    private void transfer(Node tmpMtdHolder,LinkedList methodsHolder)
    {
        // tmpMtdHolder is used just to extract the children of the <container-transaction> elements or the <method-permission> elements
        NodeList children;
        
        // transfer all the children to methodsHolder
        children = tmpMtdHolder.getChildNodes();
        
        // Children are copied into an array first because the list is live: adding a node to
        // methodsHolder does not move it, but later appending it to another parent removes it from
        // tmpMtdHolder and would shift the indexes.
        Object[] array = new Object[children.getLength()];
        
        for(int i=0; i<array.length; i++)
        {
            array[i] = children.item(i);
        }
        
        for(int i=0; i<array.length; i++)
        {
            methodsHolder.add(array[i]);
        }
        
        
    }
    
    
    /**
     * Renames every ejb-name under tmpMtdHolder to ejb-deployment-id, replaces its text with the
     * deployment id, moves the children into methodsHolder and returns the set of ids that were
     * referenced.
     */
    private HashSet tidyMethods(Node tmpMtdHolder,LinkedList methodsHolder)
    {
        // tmpMtdHolder is used just to extract the children of the <container-transaction> elements or the <method-permission> elements
        // convert ejb-names to ejb-deployment-ids    
        NodeList ejbNames = ((Element)tmpMtdHolder).getElementsByTagName("ejb-name");
        _nodeNameChanger.iterate(ejbNames,0,"ejb-name",null,"ejb-deployment-id",true);
        NodeList ejbDeploymentIds = ((Element)tmpMtdHolder).getElementsByTagName("ejb-deployment-id");
        
        // The live ejb-name list must be empty after renaming; any leftover means the rename did
        // not cover every element.
        if (ejbNames.getLength() != 0)
        {
            throw new IllegalStateException("Internal state exception found in <assembly-descriptor>");
        }
        
        // modify the content of the ejb-deployment-id elements to the actual ejb-deployment-ids
        int size = ejbDeploymentIds.getLength();
        
        HashSet hashSet = new HashSet(size);        
        
        for (int i=0; i<size; i++)
        {
            Element ejbName = (Element)ejbDeploymentIds.item(i);
            // Assumes each element has a text first child; an empty element throws a
            // NullPointerException.
            String ejbNameStr = ejbName.getFirstChild().getNodeValue();
            String ejbDeploymentId = _ddMerger.getDeploymentIdGivenEjbName(ejbNameStr);
            // Every referenced bean must already be known to the deployment descriptor merger, so
            // bean sections have to be merged before this runs.
            if(ejbDeploymentId == null)
            {
                throw new IllegalStateException("Cannot locate the corresponding <ejb-deployment-id> for : " + ejbNameStr);
            }
            ejbName.getFirstChild().setNodeValue(ejbDeploymentId);            
            hashSet.add(ejbDeploymentId);
        }
        
        transfer(tmpMtdHolder,methodsHolder);
        
        return hashSet;
        
        
    }
    
    /**
     * Adds a generated security-role for each name the merger flagged, then collects the source
     * security-role elements and returns the index where the scan stopped.
     */
    private int collectSecurityRoles(NodeList children, int childIndex)
    {
        Node tmpSecRoles;    
    
        // prepare for the few security roles to be created
        ListIterator iterator = _ddMerger.getSecRolesToCreate().listIterator();
        while (iterator.hasNext())
        {
            Element description = _targetDoc.createElement("description");
            Text descriptionText = _targetDoc.createTextNode("This was referenced in a previous security-role-ref element. It has to be changed into a proper logical security role");
            description.appendChild(descriptionText);
    
            String roleNameStr = (String)iterator.next();
            Element roleName = _targetDoc.createElement("role-name");
            roleName.appendChild(_targetDoc.createTextNode(roleNameStr));
            
            Element secRole = _targetDoc.createElement("security-role");
            secRole.appendChild(description);
            secRole.appendChild(roleName);
            
            _securityRoles.add(secRole);
        }
        
        // collect all the security-role elements
        tmpSecRoles = _targetDoc.createElement("tmpsecurity-roles");
        childIndex = _nodeSharer.iterate(children,childIndex,"security-role",tmpSecRoles,true);
        transfer(tmpSecRoles,_securityRoles);
        tmpSecRoles = null;
    
        return childIndex;
    }
    
    // will also "assemble" the knowledge for implicit method permissions
    private int collectMethodPermissions(NodeList children, int childIndex)
    {
        // <tmpmethod-permissions> is used just to extract the children of the <method-permission>s
        Node tmpMtdHolder = _targetDoc.createElement("tmpmethod-permissions");

        childIndex = _nodeSharer.iterate(children,childIndex,"method-permission",tmpMtdHolder,true);
        // convert ejb-names to ejb-deployment-ids    
        HashSet usedIds = tidyMethods(tmpMtdHolder,_methodPermissions);

        // Beans whose ids are not in usedIds get default permissions added to the implicit list.
        ImplicitMethods.find(usedIds, _implicitMtdPermissions, "method-permission");
    
        tmpMtdHolder = null;
    
        return childIndex;
    }
    
    private int collectMethodTransactions(NodeList children, int childIndex)
    {
        // <tmpmethod-transactions> is used just to extract the children of the <container-transaction> elements
        Node tmpMtdHolder = _targetDoc.createElement("tmpmethod-transactions");
    
        // container-transaction elements are renamed to method-transaction as they are collected.
        childIndex = _nodeNameChanger.iterate(children,childIndex,"container-transaction",tmpMtdHolder,"method-transaction",true);
        
        HashSet usedIds = tidyMethods(tmpMtdHolder,_methodTransactions);
    
        ImplicitMethods.find(usedIds, _implicitMtdTransactions, "method-transaction");
        
        tmpMtdHolder = null;
    
        return childIndex;
    }
    
    private void assemble(LinkedList childrenList)
    {
        ListIterator iterator = childrenList.listIterator();
    
        while (iterator.hasNext())
        {
            _containerSystem.appendChild((Node)iterator.next());
        }
    }

    // assemble elements and also comment them
    private void assemble(String comment,LinkedList childrenList)
    {
    
        // put the comment on its own line inside <container-system>
        _containerSystem.appendChild(_targetDoc.createTextNode("\n"));
        Comment commentNode = _targetDoc.createComment(comment);
        _containerSystem.appendChild(commentNode);
        _containerSystem.appendChild(_targetDoc.createTextNode("\n"));
                    
        assemble(childrenList);
    
    }

    public LinkedList getSecurityRoles()
    {
        return _securityRoles;
    }

    
    // constructor
    public AssemblyDescriptorMerger(DeploymentDescriptorMerger ddMerger)
    {
        _ddMerger = ddMerger;
        _targetDoc = ddMerger.targetDoc();
        _containerMerger = ddMerger.getContainerMerger();

        // Assumes the target already holds a container-system element; without one, every later
        // append fails.
        _containerSystem = _targetDoc.getElementsByTagName("container-system").item(0);
        
        // initializing the list of methods
        ImplicitMethods.init(_targetDoc,_containerMerger,ddMerger.getSourceBeansClassLoader());

        // initializing tools
        _nodeNameChanger = NodeNameChanger.getInstance();
        _nodeSharer = NodeSharer.getInstance();
    
        // initializing junk holders
        _securityRoles = new LinkedList();
        _methodPermissions = new LinkedList();
        _implicitMtdPermissions = new LinkedList();
        _methodTransactions = new LinkedList();
        _implicitMtdTransactions = new LinkedList();
     }

    // Appends the collected elements in order: security roles first, then the method permissions,
    // then the transaction definitions.
    public void clean()
    {
        // '_securityRoles' contains all the <security-role> elements that were collected or created
        assemble(SECURITY_ROLE_COMMENT,_securityRoles);
        
        // assemble method permissions
        assemble(_methodPermissions);
        // comment the implicitly generated <method-permission> elements
        assemble(IMPLICIT_METHOD_PERMISSION_COMMENT,_implicitMtdPermissions);
                
        // method transactions
        assemble(_methodTransactions);
        // comment the implicitly generated <method-transaction> elements
        assemble(IMPLICIT_METHOD_TRANSACTION_COMMENT,_implicitMtdTransactions);

        _methodPermissions = null;
        _methodTransactions = null;
        
    }

    public void mergeXml(Document sourceDoc)
    {
        Node assemblyDescriptor = sourceDoc.getElementsByTagName("assembly-descriptor").item(0);

        NodeList children = null;
        // A source with no assembly-descriptor passes null children along, but the generated
        // security roles are still added.
        if(assemblyDescriptor!=null)
        {
            children = assemblyDescriptor.getChildNodes();
        }
        // Each collector resumes where the previous one stopped, which follows the child order the
        // DTD requires: roles, then permissions, then transactions.
        int childIndex = 0;
        
        // the order is SIGNIFICANT
        childIndex = collectSecurityRoles(children,childIndex);
        childIndex = collectMethodPermissions(children,childIndex);
        childIndex = collectMethodTransactions(children,childIndex);
    }



} // end of class
