/*
 * Builds ejb-jar descriptors as strings, packs each with the compiled Beans classes into a
 * temporary jar, runs Main.merge with System.out captured, then parses the written files and
 * checks them by XPath. mergeTwoJars runs once and leaves its output folder in _out and its
 * printed text in _printed, which the first two tests read. Every other test merges into a fresh
 * folder of its own.
 */
package com.brimemex.openejbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brimemex.foundation.NSForwardException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.parsers.DOMParser;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Merges, CMP mapping, frameworks, overwrite protection and validation through Main.merge, on bean
 * jars built from the classes in Beans.
 */
public class MainTest {
    /**
     * A class rule, so the folder exists before mergeTwoJars runs and is deleted after the last
     * test.
     */
    @ClassRule
    public static TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Nested classes carry a '$' in their binary names, so B + "AccountHome" gives the class name
     * in the form the merge must load.
     */
    static final String B = "com.brimemex.openejbtool.Beans$";
    static final String EJB_REF = ejbRef("Account", "<ejb-link>Account</ejb-link>");
    static final String DATASOURCE = "<resource-ref><res-ref-name>jdbc/Bank</res-ref-name><res-type>javax.sql.DataSource</res-type>"
        + "<res-auth>Container</res-auth></resource-ref>";
    /**
     * A stateful Cart that refers to Account by ejb-link; used in b.jar and in later tests.
     */
    static final String CART = bean("session", "Cart", "Cart", session("Stateful") + EJB_REF);

    static File _out;
    static String _printed;

    /**
     * Wraps body in a bean of the given kind; type picks the classes, so type Cart gives
     * Beans$CartHome, Beans$Cart and Beans$CartBean whatever the ejb-name is.
     */
    static String bean(String kind, String name, String type, String body) {
        return "<" + kind + "><ejb-name>" + name + "</ejb-name><home>" + B + type + "Home</home><remote>" + B + type
            + "</remote><ejb-class>" + B + type + "Bean</ejb-class>" + body + "</" + kind + ">";
    }

    static String ejbRef(String type, String link) {
        return "<ejb-ref><ejb-ref-name>ejb/" + type + "</ejb-ref-name><ejb-ref-type>Entity</ejb-ref-type><home>" + B + type
            + "Home</home><remote>" + B + type + "</remote>" + link + "</ejb-ref>";
    }

    /**
     * Container persistence with the given key class and one cmp-field per name; with no names,
     * only the key class and the reentrant flag are written.
     */
    static String cmp(String primKeyClass, String... fields) {
        String body = "<persistence-type>Container</persistence-type><prim-key-class>" + primKeyClass
            + "</prim-key-class><reentrant>False</reentrant>";
        for (int i = 0; i < fields.length; i++)
            body += "<cmp-field><field-name>" + fields[i] + "</field-name></cmp-field>";
        return body;
    }

    static String session(String type) {
        return "<session-type>" + type + "</session-type><transaction-type>Container</transaction-type>";
    }

    static String ejbJar(String doctype, String beans, String assembly) {
        return "<?xml version=\"1.0\"?>" + doctype + "<ejb-jar><enterprise-beans>" + beans + "</enterprise-beans>" + assembly
            + "</ejb-jar>";
    }

    /** A jar holding the descriptor and the classes of Beans. */
    static String jar(File dir, String name, String descriptor) throws Exception {
        File jar = new File(dir, name);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("META-INF/ejb-jar.xml"));
        out.write(descriptor.getBytes("UTF-8"));
        // The folder that holds Beans.class; the name filter keeps Beans.class and its nested
        // classes, such as Beans$Account.class, each stored under the package path.
        File[] classes = new File(Beans.class.getResource("Beans.class").toURI()).getParentFile().listFiles();
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].getName().startsWith("Beans")) {
                out.putNextEntry(new JarEntry("com/brimemex/openejbtool/" + classes[i].getName()));
                out.write(Files.readAllBytes(classes[i].toPath()));
            }
        }
        out.close();
        return jar.getPath();
    }

    /** Runs the merge and returns what it printed, then the exception it threw, if any. */
    static Object[] merge(File out, boolean overwrite, boolean validate, String... paths) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Printed text is collected here, and System.out is put back in finally even when the
        // merge fails.
        System.setOut(new PrintStream(printed, true));
        RuntimeException failure = null;
        try {
            new Main().merge(out.getPath(), Main.DEFAULT_SQL_MAPPING, paths, overwrite, validate);
        } catch (RuntimeException e) {
            failure = e;
        } finally {
            System.setOut(stdout);
        }
        return new Object[] { printed.toString(), failure };
    }

    static Document parse(File file, boolean validate) throws Exception {
        DOMParser parser = new DOMParser();
        // With validation on, the generated file is checked against its DTD, and ValidationHandler
        // turns any error into an exception.
        parser.setFeature("http://xml.org/sax/features/validation", validate);
        parser.setErrorHandler(new ValidationHandler());
        parser.parse(file.getPath());
        return parser.getDocument();
    }

    /** The texts of the nodes found, joined by '|'. */
    static String texts(Document doc, String xpath) throws Exception {
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
        String texts = "";
        for (int i = 0; i < nodes.getLength(); i++)
            texts += (i > 0 ? "|" : "") + nodes.item(i).getTextContent();
        return texts;
    }

    /**
     * a.jar holds a CMP Account and a stateless Teller with an assembly descriptor. b.jar holds a
     * second, smaller Account under the same ejb-name, the Order entity with a compound key, and
     * Cart. The merge runs without overwrite or validation.
     */
    @BeforeClass
    public static void mergeTwoJars() throws Exception {
        // Five cmp-fields, one for each Java type mapped in the CMP test, and an env-entry with a
        // non-ASCII name and no value.
        String account = bean("entity", "Account", "Account", cmp("java.lang.String", "id", "number", "balance", "photo", "history")
            + "<primkey-field>id</primkey-field><env-entry><env-entry-name>Höchstbetrag €</env-entry-name>"
            + "<env-entry-type>java.lang.Double</env-entry-type></env-entry>");
        // Teller reuses the Cart classes; its role reference boss has no role-link.
        String teller = bean("session", "Teller", "Cart", session("Stateless") + EJB_REF
            + "<security-role-ref><role-name>boss</role-name></security-role-ref>");
        String assembly = "<assembly-descriptor><security-role><role-name>teller</role-name></security-role>"
            + "<method-permission><role-name>teller</role-name><method><ejb-name>Teller</ejb-name><method-name>*</method-name>"
            + "</method></method-permission><container-transaction><method><ejb-name>Teller</ejb-name><method-name>add</method-name>"
            + "</method><trans-attribute>RequiresNew</trans-attribute></container-transaction></assembly-descriptor>";
        String secondAccount = bean("entity", "Account", "Account", cmp("java.lang.String", "id")
            + "<primkey-field>id</primkey-field>" + DATASOURCE);
        String order = bean("entity", "Order", "Order", cmp(B + "OrderPK", "orderNo", "customer", "price"));

        File dir = _tmp.newFolder();
        _out = _tmp.newFolder();
        Object[] result = merge(_out, false, false, jar(dir, "a.jar", ejbJar("", account + teller, assembly)),
                                jar(dir, "b.jar", ejbJar("", secondAccount + order + CART, "")));
        _printed = (String) result[0];
        assertNull(result[1]);
    }

    @Test
    public void mergesBeanJarsIntoOpenEjbConfiguration() throws Exception {
        // Parsed with validation against the DTD copied beside it
        Document doc = parse(new File(_out, "OpenEJBConfiguration.xml"), true);
        // The deployment id given to the Account from b.jar, whose ejb-name clashes with the one
        // from a.jar.
        String renamed = "Basic Cmp Container/Counter-1/Account";
        assertEquals("Account|" + renamed + "|Order",
                     texts(doc, "//entity-container[container-name='Basic Cmp Container']/entity-bean/ejb-deployment-id"));
        // Only containers for the bean kinds present are written, in this order.
        assertEquals("Basic Cmp Container|Basic Stateful Container|Basic Stateless Container",
                     texts(doc, "//containers/*/container-name"));
        assertEquals("Cart", texts(doc, "//stateful-session-container/stateful-bean/ejb-deployment-id"));
        // Cart's link to Account ends at the Account of its own jar, b.jar, hence the renamed id;
        // Teller's link below ends at a.jar's Account.
        assertEquals(renamed, texts(doc, "//stateful-bean//ejb-ref-location/ejb-deployment-id"));
        assertEquals("Account", texts(doc, "//stateless-bean[ejb-deployment-id='Teller']//ejb-ref-location/ejb-deployment-id"));

        // The env-entry had no value, so the marker text is written in its place.
        assertEquals("*** MARKER env-entry-value ***", texts(doc, "//entity-bean[ejb-deployment-id='Account']/jndi-enc/env-entry/env-entry-value"));
        // Written as UTF-8 whatever the default charset (the tests run with ISO-8859-1, see pom.xml)
        assertEquals("Höchstbetrag €", texts(doc, "//entity-bean[ejb-deployment-id='Account']/jndi-enc/env-entry/env-entry-name"));
        // The role reference without a link gets the marker followed by further text.
        String roleLink = texts(doc, "//stateless-bean/security-role-ref/role-link");
        assertTrue(roleLink, roleLink.startsWith("*** MARKER security-role-ref *** : "));
        // Finder order is not fixed, so the names are sorted; findByPrimaryKey gets no query
        // entry.
        String[] finders = texts(doc, "//entity-bean[ejb-deployment-id='Account']/query/method/method-name").split("\\|");
        Arrays.sort(finders);
        assertEquals("findByEmail|findByNumber|findByOwner", String.join("|", finders));
        // Each findByOwner parameter becomes a numbered column test. Both Account beans share the
        // home interface, so two statements match, and the first one is checked.
        assertEquals("SELECT Beans$Account FROM " + B + "AccountBean Beans$Account WHERE COLUMN1 = $1 AND COLUMN2 = $2",
                     texts(doc, "//query[method/method-name='findByOwner']/query-statement").split("\\|")[0]);

        assertEquals("Teller", texts(doc, "//method-permission[role-name='teller']/method/ejb-deployment-id"));
        // Beans with no method-permission of their own, which is all but Teller, fall under the
        // default role.
        assertEquals("Account|" + renamed + "|Order|Cart",
                     texts(doc, "//method-permission[role-name='Default liberal logical role']/method/ejb-deployment-id"));
        assertEquals("RequiresNew", texts(doc, "//method-transaction[method/ejb-deployment-id='Teller']/trans-attribute"));
        // Cart has no container-transaction, so its remote method add gets Required.
        assertEquals("Remote:add:Required", texts(doc, "//method-transaction[method/ejb-deployment-id='Cart']/method/method-intf")
                     + ":" + texts(doc, "//method-transaction[method/ejb-deployment-id='Cart']/method/method-name")
                     + ":" + texts(doc, "//method-transaction[method/ejb-deployment-id='Cart']/trans-attribute"));
        // Order gets method-transactions for its remote methods and for remove.
        assertTrue(texts(doc, "//method-transaction[method/ejb-deployment-id='Order']/method/method-name").contains("getItem"));
        assertEquals("remove", texts(doc, "//method-transaction/method[ejb-deployment-id='Order']/method-name[.='remove']"));
        // The role mapping lists the unlinked boss reference by its marker link, then the declared
        // teller role.
        assertEquals(roleLink + "|teller", texts(doc, "//security-service/role-mapping/logical-role-name"));

        assertTrue(new File(_out, "logging.conf").isFile());
        assertTrue(new File(_out, "TransactionManagerConfiguration.xml").isFile());
        assertTrue(_printed, _printed.contains("'Account' has been changed to '" + renamed + "'"));
        // The closing summary names the file, then gives one line per kind of marker written into
        // it.
        assertTrue(_printed, _printed.contains("In " + new File(_out, "OpenEJBConfiguration.xml") + " : \n"
                   + "*** MARKER env-entry-value ***\n*** MARKER security-role-ref ***\n"
                   + "*** MARKER physical-role-name ***\n*** MARKER query-statement ***\n"));
    }

    @Test
    public void mapsCmpBeansForCastor() throws Exception {
        Document doc = parse(new File(_out, "CMPConfiguration.xml"), false);
        // Both Account beans share AccountBean, so [1] picks the first mapping, the one with five
        // fields.
        String account = "//class[@name='" + B + "AccountBean'][1]";
        // Identity comes from primkey-field, access is exclusive, and the table name is left as a
        // marker.
        assertEquals("id|exclusive|*** MARKER table name ***", texts(doc, account + "/@identity") + "|"
                     + texts(doc, account + "/@access") + "|" + texts(doc, account + "/map-to/@table"));
        // String, int, double, byte[] and Vector map to these Castor types here and to the SQL
        // types on the next line.
        assertEquals("java.lang.String|integer|double|bytes|serializable", texts(doc, account + "/field/@type"));
        assertEquals("varchar|integer|double|varbinary|longvarbinary", texts(doc, account + "/field/sql/@type"));
        assertEquals("photo|history", texts(doc, account + "/field/sql[@dirty='ignore']/@name"));

        String order = "//class[@name='" + B + "OrderBean']";
        assertEquals("", texts(doc, order + "/@access"));
        // With a compound key, the identity lists OrderPK's fields separated by spaces in no fixed
        // order, so the test compares them as sets.
        assertEquals(new HashSet(Arrays.asList("orderNo", "customer")),
                     new HashSet(Arrays.asList(texts(doc, order + "/@identity").split(" "))));
        assertEquals("numeric", texts(doc, order + "/field[@name='price']/sql/@type"));

        assertTrue(new File(_out, "GlobalTransactionConfiguration.xml").isFile());
        // The DataSource reference that the second Account had is renamed, the others are added
        Document dd = parse(new File(_out, "OpenEJBConfiguration.xml"), false);
        // One reference per CMP entity bean, three in all, each under the same JNDI name.
        assertEquals("jdbc/basic/cmpGlobalDatabase|jdbc/basic/cmpGlobalDatabase|jdbc/basic/cmpGlobalDatabase",
                     texts(dd, "//entity-bean/jndi-enc/resource-ref/res-ref-name"));
        assertEquals("Automatically generated resource-ref element for CMP entity bean",
                     texts(dd, "//entity-bean[ejb-deployment-id='Order']/jndi-enc/resource-ref/description"));
        // Only the renamed Account matches here; its reference was renamed rather than added, so
        // it has no description.
        assertEquals("", texts(dd, "//entity-bean[ejb-deployment-id!='Account' and ejb-deployment-id!='Order']/jndi-enc/resource-ref/description"));
    }

    @Test
    public void mergesBmpBeansAndReferencesWithoutLink() throws Exception {
        // Ledger is a bean-managed entity built on the Order classes.
        String ledger = bean("entity", "Ledger", "Order", "<persistence-type>Bean</persistence-type>"
            + "<prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant>");
        // Clerk has bean-managed transactions and two ejb-refs without ejb-link.
        String clerk = bean("session", "Clerk", "Cart", "<session-type>Stateless</session-type><transaction-type>Bean</transaction-type>"
            + ejbRef("Order", "") + ejbRef("Account", ""));
        File out = _tmp.newFolder();
        Object[] result = merge(out, false, false, jar(_tmp.newFolder(), "ledger.jar", ejbJar("", ledger + clerk, "")));
        assertNull(result[1]);

        Document doc = parse(new File(out, "OpenEJBConfiguration.xml"), true);
        assertEquals("Basic Bmp Container|Basic Stateless Container", texts(doc, "//containers/*/container-name"));
        // The Order reference lands on Ledger, the bean using the Order interfaces; the Account
        // reference matches no bean and gets the faked-link marker, which is also printed.
        assertEquals("Ledger|*** MARKER faked ejb-link ***", texts(doc, "//stateless-bean//ejb-ref-location/ejb-deployment-id"));
        assertTrue(((String) result[0]).contains("*** MARKER faked ejb-link ***"));
        // A session bean with bean-managed transactions gets no method-transaction
        assertEquals("", texts(doc, "//method-transaction/method[ejb-deployment-id='Clerk']"));
        assertTrue(texts(doc, "//method-transaction/method[ejb-deployment-id='Ledger']/method-name").contains("getItem"));
        // Unlike the CMP beans, the BMP entity gets no generated resource reference, so it has no
        // jndi-enc.
        assertEquals("", texts(doc, "//entity-bean/jndi-enc"));
        assertFalse(new File(out, "CMPConfiguration.xml").exists());
        assertFalse(new File(out, "GlobalTransactionConfiguration.xml").exists());
    }

    @Test
    public void readsFrameworks() throws Exception {
        File dir = _tmp.newFolder();
        // Bank.framework keeps its jar in Resources/Beans/Java, named after the framework.
        File beans = new File(dir, "Bank.framework/Resources/Beans/Java");
        beans.mkdirs();
        jar(beans, "Bank.jar", ejbJar("", bean("session", "Teller", "Cart", session("Stateless")), ""));
        // Shop.framework has no jar inside; its Info.plist points through NSJavaBeanURL to
        // shop.jar elsewhere, given as a file URL.
        File resources = new File(dir, "Shop.framework/Resources");
        resources.mkdirs();
        String url = new File(jar(dir, "shop.jar", ejbJar("", CART, ""))).toURI().toString();
        Files.write(new File(resources, "Info.plist").toPath(), ("<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                    + "<key>NSExecutable</key><string>Shop</string><key>NSJavaBeanURL</key><string>" + url
                    + "</string></dict></plist>").getBytes("UTF-8"));
        File out = _tmp.newFolder();

        assertNull(merge(out, false, false, dir + "/Bank.framework", dir + "/Shop.framework")[1]);
        // The predicate keeps ids whose parent also has a home element, which selects the two
        // beans, one from each framework.
        assertEquals("Cart|Teller", texts(parse(new File(out, "OpenEJBConfiguration.xml"), false), "//ejb-deployment-id[../home]"));

        // Overwrite is on, so the existing output is no obstacle; a path that is neither a
        // directory nor a jar fails with this message.
        Exception failure = (Exception) merge(out, true, false, dir + "/notes.txt")[1];
        assertEquals(dir + "/notes.txt is neither a framework nor a jar file", failure.getMessage());
    }

    @Test
    public void refusesToOverwriteWithoutOption() throws Exception {
        String jar = jar(_tmp.newFolder(), "cart.jar", ejbJar("", CART, ""));
        File out = _tmp.newFolder();
        assertNull(merge(out, false, false, jar)[1]);
        File config = new File(out, "OpenEJBConfiguration.xml");
        // A second run into the same folder without overwrite fails with NSForwardException,
        // prints this hint and leaves no .orig backup.
        Object[] refused = merge(out, false, false, jar);
        assertTrue(refused[1] instanceof NSForwardException);
        assertTrue((String) refused[0], ((String) refused[0]).contains("File " + config
                   + " exists and overwriting not permitted. Use -f option or delete file."));
        assertFalse(new File(out, "OpenEJBConfiguration.xml.orig").exists());

        // With overwrite on, the earlier files are kept with a .orig suffix before they are
        // written again.
        assertNull(merge(out, true, false, jar)[1]);
        assertTrue(new File(out, "OpenEJBConfiguration.xml.orig").isFile());
        assertTrue(new File(out, "logging.conf.orig").isFile());
        assertTrue(config.isFile());
    }

    @Test
    public void validatesDescriptorsUnlessTurnedOff() throws Exception {
        // An internal DTD that requires an assembly-descriptor, which this descriptor lacks, so
        // validation fails on ejb-jar.
        String dtd = "<!DOCTYPE ejb-jar [<!ELEMENT ejb-jar (enterprise-beans, assembly-descriptor)>";
        // Every other element the descriptor uses is declared with ANY content, so ejb-jar's
        // content is the only error.
        String[] elements = { "enterprise-beans", "session", "ejb-name", "home", "remote", "ejb-class", "session-type", "transaction-type" };
        for (int i = 0; i < elements.length; i++)
            dtd += "<!ELEMENT " + elements[i] + " ANY>";
        String jar = jar(_tmp.newFolder(), "invalid.jar", ejbJar(dtd + "]>", bean("session", "Teller", "Cart", session("Stateless")), ""));
        File out = _tmp.newFolder();

        // The parser's exception arrives as the cause, the message names ejb-jar, and no output is
        // written.
        Exception failure = (Exception) merge(out, false, true, jar)[1];
        assertTrue(failure.getCause() instanceof SAXParseException);
        assertTrue(failure.getMessage(), failure.getMessage().contains("ejb-jar"));
        assertFalse(new File(out, "OpenEJBConfiguration.xml").exists());

        assertNull(merge(out, false, false, jar)[1]);
        assertTrue(new File(out, "OpenEJBConfiguration.xml").isFile());
    }
}
