/*
 * Home and remote interfaces and bean classes that the test descriptors name: Account is a CMP
 * entity keyed by a String, Order one keyed by OrderPK, and Cart a session bean. The public field
 * types of the bean classes decide the CMP field and SQL types that the tests expect.
 */
package com.brimemex.openejbtool;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

/**
 * The bean classes packed into the test jars.
 */
public class Beans {
    public interface Account extends EJBObject {
        double getBalance() throws RemoteException;
    }

    public interface AccountHome extends EJBHome {
        Account create(String id) throws RemoteException;
        Account findByPrimaryKey(String id) throws RemoteException;
        Account findByNumber(int number) throws RemoteException;
        Account findByEmail(String email) throws RemoteException;
        /**
         * Two parameters, so its generated query compares two columns, $1 and $2.
         */
        Collection findByOwner(String owner, int branch) throws RemoteException;
    }

    public static class AccountBean {
        public String id;
        public int number;
        public double balance;
        public byte[] photo;
        public Vector history;
    }

    public interface Order extends EJBObject {
        String getItem() throws RemoteException;
    }

    public interface OrderHome extends EJBHome {
        Order findByPrimaryKey(OrderPK key) throws RemoteException;
    }

    /**
     * Its two fields become the identity of the OrderBean mapping.
     */
    public static class OrderPK {
        public int orderNo;
        public String customer;
    }

    public static class OrderBean {
        public int orderNo;
        public String customer;
        public BigDecimal price;
    }

    public interface Cart extends EJBObject {
        void add(String item, int count) throws RemoteException;
    }

    public interface CartHome extends EJBHome {
        Cart create() throws RemoteException;
    }

    public static class CartBean {
    }
}
