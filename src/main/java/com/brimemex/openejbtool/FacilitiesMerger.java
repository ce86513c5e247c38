/*
 * Completes the target document's security-service. clean reads the existing role-mapping
 * elements, getNewLogicalRoleNames compares their logical-role-name texts with the role-name of
 * each security role held by the merger, and clean appends one marker mapping per missing name.
 * The merger is notified once for each mapping it adds. The target document is fetched from the
 * merger once, in the constructor.
 */
package com.brimemex.openejbtool;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Adds a role-mapping to the security-service for each security role that has no
    logical-role-name mapping yet.
  */
public class FacilitiesMerger implements EjbDtdTags
{
    private DeploymentDescriptorMerger _ddMerger;
    private Document _targetDoc;

    private LinkedList getNewLogicalRoleNames(LinkedList existingRoleMappings)
    {
        LinkedList newLogicalRoleNames = new LinkedList();
        // Stays null when no mapping list is given, which the test below treats as every security
        // role being new.
        HashSet logicalRoleNames = null;
        if (existingRoleMappings != null)
        {
            logicalRoleNames = new HashSet(existingRoleMappings.size());
            ListIterator iterator = existingRoleMappings.listIterator();
            while (iterator.hasNext())
            {
                Node roleMapping = (Node)iterator.next();
                LinkedList roleNames = NodeListIterator.findChildren(roleMapping.getChildNodes(), null, LOGICAL_ROLE_NAME);
                ListIterator iterator2 = roleNames.listIterator();
                while (iterator2.hasNext())
                {
                    logicalRoleNames.add(((Node)iterator2.next()).getFirstChild().getNodeValue());
                }
            }
        }

        LinkedList securityRoles = _ddMerger.getSecurityRoles();
        ListIterator iterator = securityRoles.listIterator();
        while (iterator.hasNext())
        {
            Node securityRole = (Node)iterator.next();
            Node roleName = NodeListIterator.findChild(securityRole.getChildNodes(), null, ROLE_NAME);
            String roleNameStr = roleName.getFirstChild().getNodeValue();
            // Example: the existing mappings name admin and the security roles are admin and user,
            // so only user is returned.
            if ((logicalRoleNames == null) || (!logicalRoleNames.contains(roleNameStr)))
            {
                newLogicalRoleNames.add(roleNameStr);
            }
        }

        return newLogicalRoleNames;
    }

    private Element getSecurityService()
    {
        // Takes the first security-service element in document order; any later ones are left
        // alone.
        return (Element)_targetDoc.getElementsByTagName(SECURITY_SERVICE).item(0);
    }

    public FacilitiesMerger(DeploymentDescriptorMerger ddMerger)
    {
        _ddMerger = ddMerger;
        _targetDoc = ddMerger.targetDoc();
    }

    public void clean()
    {
        Element secService = getSecurityService();
        LinkedList roleMappings = NodeListIterator.findChildren(secService.getChildNodes(), null, ROLE_MAPPING);
        LinkedList logicalRoleNames = getNewLogicalRoleNames(roleMappings);
        ListIterator iterator = logicalRoleNames.listIterator();
        while (iterator.hasNext())
        {
            Element roleMapping = _targetDoc.createElement(ROLE_MAPPING);
            roleMapping.appendChild(Utilities.createTextElement(_targetDoc, LOGICAL_ROLE_NAME, (String)iterator.next()));
            roleMapping.appendChild(Utilities.createTextElement(_targetDoc, PHYSICAL_ROLE_NAME, MARKER_PHYSICAL_ROLE_NAME));
            // Runs once per added mapping, so two new roles give two marker notifications.
            _ddMerger.notify(MARKER_PHYSICAL_ROLE_NAME_KEY, MARKER_PHYSICAL_ROLE_NAME);
            secService.appendChild(roleMapping);
        }
    }
}
