/*
 * Generates default descriptor entries for beans whose deployment ids are not in a given set:
 * method-transaction entries for public interface methods, or one catch-all method-permission per
 * bean. init must run first, since find and the builders read the document, container merger and
 * class loader it stores in static fields. find walks the CMP, BMP, stateful and stateless bean
 * lists in that order, creates one ImplicitMethods per interface or per bean, then asks each one
 * to add its elements to the caller's list. The elements are created in the target document but
 * are only collected in that list, not attached to the tree here.
 */
package com.brimemex.openejbtool;

import com.brimemex.foundation.NSForwardException;

import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** This class creates the general method-transaction and method-permission elements for all public methods of
    non-inherited EJB interfaces of an EJB. 
  */
public class ImplicitMethods implements EjbDtdTags
{
    private String _className;
    private boolean _isEntityBean;
    private String _ejbDeploymentId;
    private String _methodIntf;
    private boolean _isContainerTransactionType;
    private LinkedList _methodsHolder;

    private static Document _targetDoc;
    private static ContainerMerger _containerMerger;
    private static URLClassLoader _sourceXmlUrlClassLoader;

    private static final String EJB_OBJECT_CLASSNAME = "javax.ejb.EJBObject";
    private static final String EJB_HOME_CLASSNAME = "javax.ejb.EJBHome";
    private static final String REMOVE_MTD_NAME = "remove";

    private static final Class EJB_OBJECT_CLASS;
    private static final Class EJB_HOME_CLASS;

    /**
     * Loads the two base EJB interfaces once, at class initialisation; if either is missing from
     * the class path, initialisation fails with the ClassNotFoundException wrapped.
     */
    static
    {
        try
        {
            EJB_OBJECT_CLASS = Class.forName(EJB_OBJECT_CLASSNAME);
            EJB_HOME_CLASS = Class.forName(EJB_HOME_CLASSNAME);
        }
        catch (ClassNotFoundException e)
        {
            throw new NSForwardException(e);
        }
    }

    /** init method to be called before calling find
      */
    public static void init(Document targetDoc, ContainerMerger merger, URLClassLoader urlClassLoader)
    {
        _targetDoc = targetDoc;
        _containerMerger = merger;
        _sourceXmlUrlClassLoader = urlClassLoader;
    }

    public static void find(HashSet existingIds, LinkedList methodsHolder, String elementToFind)
    {
        // Collects the beans whose ids are not yet covered, then builds their
        // method-transaction or method-permission elements.

        LinkedList ImpMtdsClasses = new LinkedList();
        // Beans whose deployment id is in existingIds are skipped in every list, so those ids get
        // nothing added.
        find(ImpMtdsClasses, _containerMerger.getCmpEntityBeans(), true, existingIds, elementToFind);
        find(ImpMtdsClasses, _containerMerger.getBmpEntityBeans(), true, existingIds, elementToFind);
        find(ImpMtdsClasses, _containerMerger.getStatefulSessionBeans(), false, existingIds, elementToFind);
        find(ImpMtdsClasses, _containerMerger.getStatelessSessionBeans(), false, existingIds, elementToFind);

        ListIterator iterator = ImpMtdsClasses.listIterator();
        while (iterator.hasNext())
        {
            ImplicitMethods tmpCl = (ImplicitMethods)iterator.next();
            if (elementToFind.equals(METHOD_TRANSACTION))
            {
                 tmpCl.constructMtdTransactions(methodsHolder);
            }
            else
            {
                 tmpCl.constructMtdPermissions(methodsHolder);
            }
        }
    }


    /**
     * Adds to ImpMtdsClasses the builders for the beans of one list whose deployment ids are not
     * in existingIds. For method-transaction, a bean yields two builders, home then remote, or
     * none for a session bean whose transaction-type is Bean. For any other element kind it yields
     * one builder with an empty class and interface, which only the permission builder uses.
     */
    private static void find(LinkedList ImpMtdsClasses, LinkedList potential, boolean isEntityBean,
                             HashSet existingIds, String elementToFind)
    {
        ListIterator iterator = potential.listIterator();
        while (iterator.hasNext())
        {
            Node bean = (Node)iterator.next();
            NodeList children = bean.getChildNodes();
            // The same one-element index array is passed to every findChild call for this bean, in
            // the order deployment id, home, remote, transaction-type.
            int index[] = {0};
            Node found = NodeListIterator.findChild(children, index, EJB_DEPLOYMENT_ID);
            String id = found.getFirstChild().getNodeValue();
            if (existingIds.contains(id))
            {
                continue;
            }

            if (elementToFind.equals(METHOD_TRANSACTION))
            {
                Node homeNode = NodeListIterator.findChild(children, index, HOME);
                Node remoteNode = NodeListIterator.findChild(children, index, REMOTE);
                if (isEntityBean == false)
                {
                    Node transactionType = NodeListIterator.findChild(children, index, TRANSACTION_TYPE);
                    if (transactionType.getFirstChild().getNodeValue().equals(BMP))
                    {
                        continue;
                    }
                }
                ImpMtdsClasses.add(new ImplicitMethods(homeNode.getFirstChild().getNodeValue(), isEntityBean, id, METHOD_INTF_HOME));
                // Both builders record container transactions, since session beans with a Bean
                // transaction-type have already been skipped.
                ImpMtdsClasses.add(new ImplicitMethods(remoteNode.getFirstChild().getNodeValue(), isEntityBean, id, METHOD_INTF_REMOTE, true));
            }
            else
            {
                 ImpMtdsClasses.add(new ImplicitMethods("", isEntityBean, id, ""));
            }
        }
    }


    private void constructMtdTransaction(Method method)
    {
        Element mtdTransaction = _targetDoc.createElement(METHOD_TRANSACTION);
        Element mtdElement = _targetDoc.createElement(METHOD);
        mtdElement.appendChild(Utilities.createTextElement(_targetDoc, EJB_DEPLOYMENT_ID, _ejbDeploymentId));
        mtdElement.appendChild(Utilities.createTextElement(_targetDoc, METHOD_INTF, _methodIntf));
        Utilities.addNameParamsToMtd(mtdElement, _targetDoc, method);
        mtdTransaction.appendChild(mtdElement);
        mtdTransaction.appendChild(Utilities.createTextElement(_targetDoc, TRANS_ATTRIBUTE, DEFAULT_TRANS_ATTRIBUTE));
        _methodsHolder.add(mtdTransaction);
    }

    private void constructRemoveTransactionAttribute()
    {
        Element mtdTransaction = _targetDoc.createElement(METHOD_TRANSACTION);
        Element mtdElement = _targetDoc.createElement(METHOD);
        mtdElement.appendChild(Utilities.createTextElement(_targetDoc, EJB_DEPLOYMENT_ID, _ejbDeploymentId));
        mtdElement.appendChild(Utilities.createTextElement(_targetDoc, METHOD_NAME, REMOVE_MTD_NAME));
        mtdTransaction.appendChild(mtdElement);
        mtdTransaction.appendChild(Utilities.createTextElement(_targetDoc, TRANS_ATTRIBUTE, DEFAULT_TRANS_ATTRIBUTE));
        _methodsHolder.add(mtdTransaction);
    }

    private void entityBeanMtdTransactions() throws ClassNotFoundException
    {
        // getMethods on an interface returns its public methods together with those inherited from
        // its superinterfaces, so the declaring class must be checked to drop the EJB base
        // methods.
        Class cl = _sourceXmlUrlClassLoader.loadClass(_className);
        Method[] methods = cl.getMethods();

        for (int i = 0; i < methods.length; i++)
        {
            Class mtdDeclaringClass = methods[i].getDeclaringClass();

            // Exact matches on EJBObject and EJBHome drop their methods. Any method named remove
            // is dropped from both interfaces because the single remove entry written by the home
            // builder already covers every overload.
            if (mtdDeclaringClass.equals(EJB_OBJECT_CLASS) ||
                mtdDeclaringClass.equals(EJB_HOME_CLASS)   ||
                methods[i].getName().equals(REMOVE_MTD_NAME))
            {
                continue;
            }

            constructMtdTransaction(methods[i]);
        }
    }


    private void sessionBeanMtdTransactions() throws ClassNotFoundException
    {
        // Session beans get entries only for their remote interface, and only under container
        // transactions; the home builder returns here without loading its class.
        if ((_isContainerTransactionType == false) ||
            (_methodIntf.equals(METHOD_INTF_HOME) == true))
        {
            return;
        }

        Class cl = _sourceXmlUrlClassLoader.loadClass(_className);
        Method[] methods = cl.getMethods();

        for (int i = 0; i < methods.length; i++)
        {
            Class mtdDeclaringClass = methods[i].getDeclaringClass();

            // True when the declaring class is EJBObject itself or one of its supertypes, so the
            // EJBObject methods are left out while the bean's own remote methods are kept.
            if (mtdDeclaringClass.isAssignableFrom(EJB_OBJECT_CLASS))
            {
                continue;
            }

            constructMtdTransaction(methods[i]);
        }
    }

    private void constructMtdTransactions(LinkedList methodsHolder)
    {
        // Stored on the instance because constructMtdTransaction and
        // constructRemoveTransactionAttribute add to it without taking it as a parameter.
        _methodsHolder = methodsHolder;
        
        try
        {
            if (_isEntityBean)
            {
                // The remove entry names no interface and no parameters, so it applies to every
                // remove overload on both home and remote; only the home builder writes it.
                if (_methodIntf.equals(METHOD_INTF_HOME))
                    constructRemoveTransactionAttribute();
                entityBeanMtdTransactions();
            }
            else
            {
                sessionBeanMtdTransactions();
            }        
        }
        catch (ClassNotFoundException e)
        {
            throw new NSForwardException(e);
        }
    }


    /**
     * Grants every method of the bean, through the method-name wildcard, to a fixed default role;
     * the element names the role and the method but no interface.
     */
    private void constructMtdPermissions(LinkedList methodsHolder)
    {
        Element mtdElement = _targetDoc.createElement(METHOD);
        mtdElement.appendChild(Utilities.createTextElement(_targetDoc, EJB_DEPLOYMENT_ID, _ejbDeploymentId));
        mtdElement.appendChild(Utilities.createTextElement(_targetDoc, METHOD_NAME, "*"));
        Element mtdPermission = _targetDoc.createElement(METHOD_PERMISSION);
        mtdPermission.appendChild(Utilities.createTextElement(_targetDoc, DESCRIPTION, "Default liberal method permission"));
        mtdPermission.appendChild(Utilities.createTextElement(_targetDoc, ROLE_NAME, "Default liberal logical role"));
        mtdPermission.appendChild(mtdElement);
        methodsHolder.add(mtdPermission);
    }

    ImplicitMethods(String cl, boolean entity, String id, String intf)
    {
        this(cl, entity, id, intf, true);
    }

    ImplicitMethods(String cl, boolean entity, String id, String intf, boolean containerTransaction)
    {
        _className = cl;
        _isEntityBean = entity;
        _ejbDeploymentId = id;
        _methodIntf = intf;
        _isContainerTransactionType = containerTransaction;
    }
}
