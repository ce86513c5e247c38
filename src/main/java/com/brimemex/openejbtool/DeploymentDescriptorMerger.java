package com.brimemex.openejbtool;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Merges source ejb-jar descriptors one at a time into a single OpenEJB target document. Container
 * beans, assembly descriptors and facilities are each handled by their own helper.
 */
public class DeploymentDescriptorMerger extends OpenEjbMerger implements EjbDtdTags {
    private Element _mainContainer;

    // used to avoid name conflict.
    private HashSet _entireEjbDeploymentIds;
    private HashMap _name2DeploymentIdMap;
    private HashMap _home2DeploymentIdMap;
    private LinkedList _ejbNamesToChange;
    private LinkedList _secRolesToCreate;

    private URLClassLoader _sourceBeansClassLoader;

    private ContainerMerger _containerMerger;
    private AssemblyDescriptorMerger _assemblyDescriptorMerger;
    private FacilitiesMerger _facilitiesMerger;


    
    /**
     * Resolves each collected ejb-name marker first by ejb-name, then by home class name. Only
     * names from the current document are considered, because the maps are cleared for every
     * document.
     */
    private void tidyReferences() {
        // replace all the marker strings with the corresponding <ejb-link>(in OpenEJB) elements
        for(ListIterator listIterator = _ejbNamesToChange.listIterator(); listIterator.hasNext(); ) {
            Element name = (Element) listIterator.next();
            String marker = name.getFirstChild().getNodeValue();
            String ejbDeploymentId = getDeploymentIdGivenEjbName(marker);
            
            // can't find the bean <ejb-deployment-id> according to the string that is taken
            // as the value of current <ejb-name> element
            if(ejbDeploymentId == null) {
                // check if current <ejb-name> element exists in <home> elements
                ejbDeploymentId = getDeploymentIdGivenHome(marker);
                if(ejbDeploymentId == null) {
                    // An unresolved reference keeps this marker text in the output and is reported.
                    ejbDeploymentId = MARKER_FAKED_EJB_LINK;
                    notify(MARKER_FAKED_EJB_LINK_KEY, MARKER_FAKED_EJB_LINK + " : " + marker);
                }
            }
            name.getFirstChild().setNodeValue(ejbDeploymentId);
        }
    }
    
    
    public Document targetDoc() {
        return _targetDoc;
    }

    public ContainerMerger getContainerMerger() {
        return _containerMerger;
    }

    public URLClassLoader getSourceBeansClassLoader() {
        return _sourceBeansClassLoader;
    }

    public boolean hasCmpBeans() {
        return _containerMerger.hasCmpBeans();
    }


    // Home-to-deployment-id mapping, used to resolve references given by a home class name
    public void setHome2DeploymentIdMapping(String home, String ejbDeploymentId) {
        _home2DeploymentIdMap.put(home, ejbDeploymentId);
    }

    public String getDeploymentIdGivenHome(String home) {
        return (String) _home2DeploymentIdMap.get(home);
    }

    public void setEjbNameMapping(String ejbName, String ejbDeploymentId) {
        _name2DeploymentIdMap.put(ejbName, ejbDeploymentId);
    }

    public String getDeploymentIdGivenEjbName(String ejbName) {
        return (String) _name2DeploymentIdMap.get(ejbName);
    }

    public void setEjbNamesToChange(Element ejbNameElement) {
        _ejbNamesToChange.add(ejbNameElement);
    }

    public boolean ejbNameExists(String ejbName) {
        return _entireEjbDeploymentIds.contains(ejbName);
    }

    public void setExistedEjbName(String ejbName) {
        _entireEjbDeploymentIds.add(ejbName);
    }

    public void setSecRolesToCreate(String secRole) {
        _secRolesToCreate.add(secRole);
    }

    public LinkedList getSecRolesToCreate() {
        return _secRolesToCreate;
    }

    public LinkedList getSecurityRoles() {
        return _assemblyDescriptorMerger.getSecurityRoles();
    }


    public DeploymentDescriptorMerger(Document targetDoc, URLClassLoader urlClassLoader) {
        _targetDoc = targetDoc;
        _sourceBeansClassLoader = urlClassLoader;
        _mainContainer = (Element) _targetDoc.getElementsByTagName("containers").item(0);
        
        _entireEjbDeploymentIds = new HashSet();
        _name2DeploymentIdMap = new HashMap();
        _ejbNamesToChange = new LinkedList();
        _home2DeploymentIdMap = new HashMap();
        _secRolesToCreate = new LinkedList();

        // Initialize NodeXXX objects
        NodeNameChanger.getInstance().init(this, _targetDoc);
        NodeSharer.getInstance().init(this, _targetDoc);
        CmpField.getInstance().init(this, _targetDoc);
        EnvEntry.getInstance().init(this, _targetDoc);
        EjbRef.getInstance().init(this, _targetDoc);
        ResourceRef.getInstance().init(this, _targetDoc);
        SecurityRoleRef.getInstance().init(this, _targetDoc);
        
        // Instantiate Assistants
        _containerMerger = new ContainerMerger(this, _mainContainer);
        _assemblyDescriptorMerger = new AssemblyDescriptorMerger(this);
        _facilitiesMerger = new FacilitiesMerger(this);
    }


    /**
     * The order matters: beans must be merged first so that the name and home maps are filled
     * before the assembly descriptor is merged and tidyReferences runs.
     */
    public void mergeXml(Document sourceDoc) {
		// Reset the per-document maps and lists
		_name2DeploymentIdMap.clear();
		_ejbNamesToChange.clear();
		_home2DeploymentIdMap.clear();
		_secRolesToCreate.clear();
		
        // First, merge the bean elements, then the assembly descriptor
        _containerMerger.mergeXml(sourceDoc);
        _assemblyDescriptorMerger.mergeXml(sourceDoc);
        
        // Then replace the collected ejb-name markers with the matching deployment ids
        tidyReferences();
    }

    public void cleanMergedXml() {
        _containerMerger.clean();
        _assemblyDescriptorMerger.clean();
        _facilitiesMerger.clean();
    }
}
