/*
 * Static helpers that build W3C DOM documents from a file or a string, serialise them back to
 * text, follow a slash-separated path of element names, read attributes and prune nodes. Parsing,
 * serialising and path lookups wrap any failure in a new Exception with a prefixed message, so
 * callers deal with one checked type. Path lookups compare qualified node names literally, so a
 * prefix such as ase: must be written exactly as it appears in the document.
 */
package au.com.dranedex.transform;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** XML document helper class. */
public class DOMHelper {

    /**
     * Creates XML document from file.
     *
     * @param pFile
     *            file containing an XML document.
     * @return XML document.
     * @throws Exception
     *             if operation failed.
     */
    public static Document createDocument (File pFile)
        throws Exception {

        // Features are set on the factory before the builder is created; a parser that rejects any
        // of them fails here and the error is wrapped like a parse error.
        DocumentBuilder xmlBuilder = null;
        try {
            DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance ();
            // Do not resolve external entities or load external DTDs
            xmlFactory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            xmlFactory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            xmlFactory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            xmlBuilder = xmlFactory.newDocumentBuilder ();
            return xmlBuilder.parse (pFile);
        } catch (Exception e) {
            throw new Exception ("Error loading XML document from file: " + e.getMessage (), e);
        }
    }

    /**
     * Creates XML document from string.
     *
     * @param pDocument
     *            string containing an XML document.
     * @return XML document.
     * @throws Exception
     *             if operation failed.
     */
    public static Document createDocument (String pDocument)
        throws Exception {

        DocumentBuilder xmlBuilder = null;
        try {
            DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance ();
            // Do not resolve external entities or load external DTDs
            xmlFactory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            xmlFactory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            xmlFactory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            xmlBuilder = xmlFactory.newDocumentBuilder ();
            // The string is read through a StringReader, so no encoding declaration in the text is
            // applied to bytes.
            return xmlBuilder.parse (new InputSource (new StringReader (pDocument)));
        } catch (Exception e) {
            throw new Exception ("Error loading XML document from string: " + e.getMessage (), e);
        }
    }


    /**
     * Converts document to XML string.
     *
     * @param pXMLDoc
     *            document.
     * @return XML string.
     * @throws Exception
     *             if operation failed.
     */
    public static String convertDocumentToString (Document pXMLDoc)
        throws Exception {
        TransformerFactory lTransformerFactory = TransformerFactory.newInstance ();

        try {
          Transformer lTransformer = lTransformerFactory.newTransformer ();

          // Perform the transformation, sending the output to a string.
          StringWriter lStringWriter = new StringWriter ();
          // Uses an identity Transformer with default output settings, so the text includes an XML
          // declaration unless the implementation omits it by default.
          lTransformer.transform (new DOMSource (pXMLDoc), new StreamResult (lStringWriter));
          return lStringWriter.getBuffer ().toString ();
        } catch (Exception e) {
            throw new Exception ("Error converting XML document to string: " + e.getMessage (), e);
        }
    }

    /**
     * Finds the element below the given element following the requested element names.
     *
     * @param pParentElement
     *            parent element.
     * @param pElementsList
     *            remaining element names.
     * @return the element found, or null if there is none.
     */
    private static Element getElementNode (Element pParentElement,
            StringTokenizer pElementsList) throws Exception {
        // Consumes one token per level from the shared tokenizer; it follows only the first child
        // whose name equals the token, with no backtracking, so a later same-named sibling holding
        // the rest of the path is not found.
        try {
            if ((pParentElement == null) || (! (pElementsList.hasMoreTokens ()))) { return (null); }

            String lElementName = pElementsList.nextToken ();
            NodeList lNodeList = pParentElement.getChildNodes ();

            if (lNodeList != null) {
                for (int i=0; i < lNodeList.getLength (); i++) {
                    Node lNode = lNodeList.item (i);
                    if ((lNode. getNodeType () == Node.ELEMENT_NODE) && (lNode.getNodeName ().equals (lElementName))) {
                        if (! (pElementsList.hasMoreTokens ())) {
                            return (Element) lNode;
                        } else {
                            return (getElementNode ((Element) lNode, pElementsList));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new Exception ("Error getting node from XML document: " + e.getMessage (), e);
        }

        return (null);
    }


    /**
     * Matches the first token against the root element, then walks down; "ase:aseXML/Header/From"
     * returns the From element, and null if the document, root name or any step does not match.
     */
    public static Element getElementNode (Document pXMLDoc,
            String pElementsList)
        throws Exception {

        Element lReturn = null;
        try {
            StringTokenizer lElementList = new StringTokenizer (pElementsList, "/");
            if ((pXMLDoc == null) || (! (lElementList.hasMoreTokens ()))) { return (null); }

            String lElementName = lElementList.nextToken ();
            Element lNode = pXMLDoc.getDocumentElement ();

            // A document whose root has a different name, such as ase:Event when ase:aseXML is
            // asked for, yields null rather than an exception.
            if ((lNode == null) || (! (lNode.getNodeName ().equals (lElementName)))) { return (null); }

            if (! (lElementList.hasMoreTokens ())) {
                return (lNode);
            } else {
                lReturn = getElementNode (lNode, lElementList);
            }
        } catch (Exception e) {
            throw new Exception ("Error getting node from XML document: " + e.getMessage (), e);
        }

        return (lReturn);
    }

    /**
     * Returns null only for a null element; for a missing attribute DOM getAttribute returns the
     * empty string.
     */
    public static String getAttributeValue(Element pelement, final String attributeName) throws Exception {
      String result = null;

      try {
        if (pelement != null && (pelement.getNodeType() == Node.ELEMENT_NODE)) {
            result = pelement.getAttribute(attributeName);
        }
      } catch (final Exception e) {
        throw new Exception ("Error getting attribute value from XML document: " + e.getMessage (), e);
      }

      return result;
    }

    /**
     * A matching node is removed with its whole subtree, so its descendants are not visited; a
     * null name matches every node of the given type.
     */
    public static void removeAll(Node node, short nodeType, String name) {
        if (node.getNodeType() == nodeType
                && (name == null || node.getNodeName().equals(name))) {
           node.getParentNode().removeChild(node);
        } else {

           // Visit the children, last first, as removals shift the live list
           NodeList list = node.getChildNodes();
           for (int i=list.getLength()-1; i>=0; i--) {
              removeAll(list.item(i), nodeType, name);
           }
        }
     }

    /**
     * Recurses into child elements, drops whitespace-only text nodes, trims the rest and removes
     * comments; other node types such as CDATA sections are left as they are.
     */
    public static void clean(Node node) {
        Node child;
        NodeList childNodes = null;

        // remove extra whitespace (enter, tabs) from elements tags
        if (node.hasChildNodes()) {
            childNodes = node.getChildNodes();
        }

        if (childNodes != null) {
            // Iterates from the last child so that removing a child does not shift the indices
            // still to be visited.
            for (int i = childNodes.getLength() - 1; i >= 0; i -= 1) {
                child = childNodes.item(i);
                short childType = child.getNodeType();

                if (childType == Node.ELEMENT_NODE) {
                    clean(child);
                }
                else if (childType == Node.TEXT_NODE) {
                    String trimmedNodeVal = child.getNodeValue().trim();
                    if (0 == trimmedNodeVal.length()) {
                        node.removeChild(child);
                    } else {
                        child.setNodeValue(trimmedNodeVal);
                    }
                }

                else if (childType == Node.COMMENT_NODE) {
                    node.removeChild(child);
                }
            }
        }
    }

}
