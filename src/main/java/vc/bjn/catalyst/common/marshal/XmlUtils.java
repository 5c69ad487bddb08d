/*
 * Runs an XPath query over a DOM document and returns the matched nodes as a list, optionally
 * resolving the prefix t to the root element's namespace.
 */
package vc.bjn.catalyst.common.marshal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

    private XmlUtils() {
    }

    /**
     * The nodes that the XPath expression selects in the document; none for a null document.
     *
     * @param useDocumentNamespace binds the prefix <code>t:</code> to the namespace of the
     *                             document's root element, so that <code>/t:Status</code> finds
     *                             the root of any version of a namespaced format
     */
    public static List<Node> findNodesByXPath(Document document, String xpathExpression, boolean useDocumentNamespace) {
        if (document == null) {
            return Collections.emptyList();
        }
        // A new XPath is made on each call, so no instance is shared between threads; JAXP XPath
        // objects are not thread-safe.
        XPath xpath = XPathFactory.newInstance().newXPath();
        if (useDocumentNamespace) {
            final String namespace = document.getDocumentElement().getNamespaceURI();
            xpath.setNamespaceContext(new NamespaceContext() {
                @Override
                public String getNamespaceURI(String prefix) {
                    // Any other prefix, or t when the root has no namespace, resolves to the empty
                    // string, which JAXP treats as no namespace.
                    return "t".equals(prefix) && namespace != null ? namespace : "";
                }

                @Override
                public String getPrefix(String namespaceURI) {
                    return null;
                }

                @Override
                public Iterator<String> getPrefixes(String namespaceURI) {
                    return Collections.emptyIterator();
                }
            });
        }
        try {
            // Asking for NODESET makes evaluate return a NodeList, which is copied into an
            // ArrayList so callers get an ordinary List.
            NodeList nodes = (NodeList) xpath.evaluate(xpathExpression, document, XPathConstants.NODESET);
            List<Node> found = new ArrayList<>(nodes.getLength());
            for (int i = 0; i < nodes.getLength(); i++) {
                found.add(nodes.item(i));
            }
            return found;
        } catch (XPathExpressionException e) {
            // A malformed expression becomes an unchecked IllegalArgumentException naming the
            // expression, so callers need no checked handling.
            throw new IllegalArgumentException("Bad XPath expression " + xpathExpression, e);
        }
    }
}
