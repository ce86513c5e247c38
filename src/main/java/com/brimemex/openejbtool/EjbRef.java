/*
 * Converts one source ejb-ref element into its target form: ejb-ref-name and home are copied, then
 * ejb-link is renamed to ejb-deployment-id inside a new ejb-ref-location element that is appended
 * last. A single shared instance is created lazily on the first getInstance call.
 */
package com.brimemex.openejbtool;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EjbRef extends NodeListIterator
{
    private static EjbRef _instance;

    public static EjbRef getInstance()
    {
        if (_instance == null)
        {
            _instance = new EjbRef();
        }

        return _instance;
    }

    protected EjbRef()
    {
    }

    protected void processNodeFound(Node foundNode, Node targetNode)
    {
        NodeList ejbRefChildren = foundNode.getChildNodes();
        Element ejbRef = _targetDoc.createElement(EJB_REF);
        String[] ejbRefTags = { EJB_REF_NAME, HOME };
        boolean[] moreThanOnes = { false, false};
        int childIndex = appendSharedChildElements(ejbRefChildren, 0, ejbRef, ejbRefTags, moreThanOnes);
        Element ejbRefLoc = _targetDoc.createElement(EJB_REF_LOCATION);
        _nodeNameChanger.iterate(ejbRefChildren, childIndex, EJB_LINK, ejbRefLoc, EJB_DEPLOYMENT_ID, false);

        // The new ejb-deployment-id, if the rename added one, is the last child of
        // ejb-ref-location; null means no ejb-link was found.
        Element ejbDeploymentId = (Element)ejbRefLoc.getLastChild();
        if(ejbDeploymentId == null)
        {
            // no ejb-link present: use the home element as the deployment id instead
            _nodeNameChanger.iterate(ejbRefChildren, 1, HOME, ejbRefLoc, EJB_DEPLOYMENT_ID, false);
            ejbDeploymentId = (Element)ejbRefLoc.getLastChild();
        }
        // The merger is told which deployment id this reference points at, whichever element
        // supplied it.
        ddMerger.setEjbNamesToChange(ejbDeploymentId);
        ejbRef.appendChild(ejbRefLoc);
        targetNode.appendChild(ejbRef);
    }
}
