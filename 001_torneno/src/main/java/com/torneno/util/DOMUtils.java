package com.torneno.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class DOMUtils {

  private static final String LOG_NAME = DOMUtils.class.getName();

  private static final Logger LOG = Logger.getLogger(LOG_NAME);

  public static final String TEXT_NODE = "#text";

  private static final String XML_TRANSFORMER_INDENTATION_PROPERTY = "{http://xml.apache.org/xslt}indent-amount";

  private static final String XML_TRANSFORMER_INDENTATION_VALUE = "2";

  private static final String ATTR_TARGET_NAMESPACE = "targetNamespace"; //$NON-NLS-1$

  private static DOMImplementationRegistry domImplRegistrySingleton = null; //once initialized, it won't be null

  private static final String SCHEMA_INSTANCE_URI_2001 = "http://www.w3.org/2001/XMLSchema-instance";

  private static final String XMLNS_URI_2000 = "http://www.w3.org/2000/xmlns/";

  private static XPathFactory xPathfactory = XPathFactory.newInstance();

  public static void serialize(Element _doc, OutputStream _os) throws IOException {
    serialize(_doc, _os, true);
  }

  public static void serializeAsDocument(Element _doc, OutputStream _os) throws IOException {
    serialize(_doc, _os, false);
  }

  private static void serialize(Element _doc, OutputStream _os, boolean omitXmlDeclaration) throws IOException {
    OutputFormat format = new OutputFormat();
    format.setMethod("xml");
    format.setEncoding("UTF-8");
    format.setIndenting(true);
    format.setIndent(2);
    format.setOmitXMLDeclaration(omitXmlDeclaration);
    XMLSerializer serializer = new XMLSerializer(_os, format);
    serializer.serialize(_doc);
    _os.flush();
  }

  public static String nodeToStringSafe(Node n_) {
    if (n_ == null){
      return "null";
    }
    try {
      OutputFormat format = new OutputFormat();
      format.setMethod("xml");
      format.setEncoding("UTF-8");
      format.setIndenting(true);
      format.setIndent(2);
      format.setOmitXMLDeclaration(true);
      Writer writer = new StringWriter();
      XMLSerializer serializer = new XMLSerializer(writer, format);
      serializer.serialize((Element) n_);
      writer.flush();
      return writer.toString();
    }
    catch (Exception e) {
      LOG.debug("An error occurred when trying to recursively convert a W3C DOM node to a String; returning Node.toString() instead.", e);
      return n_.toString();
    }
  }

  /**
   * Find and return a numeric attribute value of the given name; returns null
   * if there's no attribute available with the given name or it is not a number.
   * @param node_
   * @param attributeName_
   * @return attributeValue_ as number
   */
  public static Long findAttributeLong(final Node node_, final String attributeName_) {

    String val = DOMUtils.findAttribute(node_, attributeName_);
    try {
      return Long.valueOf(val);
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Find and return a numeric attribute value of the given name; returns 0
   * if there's no attribute available with the given name or it is not a number.
   * @param node_
   * @param attributeName_
   * @return attributeValue_ as number
   */

  public static Long findAttributeLongOrZero(final Node node_, final String attributeName_) {
    String val = DOMUtils.findAttribute(node_, attributeName_);
    try {

      val = (val != null ? val.trim(): null);

      return Long.valueOf(val);
    }
    catch (Exception ex) {
      return 0L;
    }
  }
  /**
   * Find and return a numeric attribute value of the given name
   * or throws an exception
   * @param node_
   * @param attributeName_
   * @return attributeValue_ as number
   */
  public static Long findAttributeLongOrException(final Node node_, final String attributeName_) throws IllegalArgumentException {

    final String val = DOMUtils.findAttribute(node_, attributeName_);

    try {
      return Long.valueOf(val);
    }
    catch (final Exception ex) {
      throw new IllegalArgumentException("cannot convert " + val + " to long; " + ex.getMessage());
    }
  }


  /**
   * Retrieves the value of the named attribute from the specified Node.
   * @param node_  The Node which will be checked for the requested attribute.
   * @param attributeName_  The name of the attribute to be retrieved from the Node.
   * @return The value of the named attribute or null if there is no attribute with that name.
   */
  public static String findAttribute(Node node_, String attributeName_) {
    // check for a valid node
    if (node_ == null) {
      return null;
    }

    // check for a valid list of attributes
    NamedNodeMap nnm = node_.getAttributes();
    if (nnm == null) {
      return null;
    }

    // check for a valid attribute with the given name
    Node val = nnm.getNamedItem(attributeName_);
    return ((val != null) ? val.getNodeValue() : null);
  }

  /**
   * Retrieves a String value of the named attribute from the specified Node, substituting the specified default value if not found.
   * @param node  The Node which will be checked for the requested attribute.
   * @param attributeName  The name of the attribute to be retrieved from the Node.
   * @param def the String value to substitute for nonexistent attributes
   * @return The value of the named attribute or the specified default value if attribute not found.
   */
  public static String findAttribute(Node node, String attributeName, String def) {
    String attribute = DOMUtils.findAttribute(node, attributeName);
    if (attribute == null) {
      return def;
    }
    return attribute;
  }

  /**
   * Find and return an attribute value of the given name; returns null if there's no attribute with that name.
   * Returned value will be unescaped if the argument unescape_ is set true.
   */
  public static String findAttribute(Node node_, String attributeName_, boolean unescape_) {
    if (unescape_) {
      return unescape(DOMUtils.findAttribute(node_, attributeName_));
    } else {
      return DOMUtils.findAttribute(node_, attributeName_);
    }
  }

  /**
   * Find and return a boolean attribute value of the given name; returns given default if there's no attribute with that name, or if the attribute value cannot be understood as a boolean value.
   * Character string values that toBoolean() recognizes as valid boolean values - "0", "1", "no", "yes", "true", "false", "on", "off" - are allowed.
   * @param node_ Node in which to search for attribute value.
   * @param attributeName_ the name of the attribute to retrieve.
   * @param def_ the default to return if given attribute not filled or value is not understood as boolean.  (true or false)
   * @return the boolean or default value of the attribute.
   */
  public static boolean findAttributeBoolean(Node node_, String attributeName_, boolean def_) {
    String sAttr = DOMUtils.findAttribute(node_, attributeName_);
    return toBoolean(sAttr, def_);
  }

  /**
   * Find and return a boolean attribute value of the given name; returns null if there's no attribute with that name.
   * Value can be (non-null) true or false if the attribute has value 1|yes|on|true or 0|no|off|false, ignoring case sensitivity.
   * Any other value, or tag with no or empty attribute value, will return null.
   * @param node_ Node in which to search for attribute value.
   * @param attributeName_ name of the attribute to retrieve.
   * @return the boolean value of the attribute, or null.
   */
  public static Boolean findAttributeBoolean(Node node_, String attributeName_) {
    String sAttr = DOMUtils.findAttribute(node_, attributeName_);
    return toBooleanOrNull(sAttr);
  }

  /**
   * Return a boolean value of the given character string;
   * returns null if the string is null.
   * String values that are valid booleans = "0", "1", "no", "yes", "true", "false", "on", "off", ignoring case.  (If the boolean value of the str is in doubt, return null).
   * @param str_ the String value to interpret
   * @return the boolean value of the string, or null.
   */
  public static Boolean toBooleanOrNull(String str_) {
    if (str_ == null) {
      return null;
    }

    if ("true".equalsIgnoreCase(str_) || "yes".equalsIgnoreCase(str_) || "on".equalsIgnoreCase(str_) || "1".equalsIgnoreCase(str_)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      return Boolean.TRUE;
    } else if ("false".equalsIgnoreCase(str_) || "no".equalsIgnoreCase(str_) || "off".equalsIgnoreCase(str_) || "0".equalsIgnoreCase(str_)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      return Boolean.FALSE;
    } else {
      return null;
    }
  }

  /**
   * Return a boolean value of the given character string.
   * String values that are valid booleans = "0", "1", "no", "yes", "true", "false", "on", "off", ignoring case.  (If the string is null or its boolean value is in doubt, return def_).
   * @param str_ the String value to interpret
   * @param def_ the value to return if str_ is not understood as boolean
   * @return the boolean value of the string, or def_.
   */
  public static boolean toBoolean(String str_, boolean def_) {
    if (str_ == null) {
      return def_;
    }

    if ("true".equalsIgnoreCase(str_) || "yes".equalsIgnoreCase(str_) || "on".equalsIgnoreCase(str_) || "1".equalsIgnoreCase(str_)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      return true;
    } else if ("false".equalsIgnoreCase(str_) || "no".equalsIgnoreCase(str_) || "off".equalsIgnoreCase(str_) || "0".equalsIgnoreCase(str_)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      return false;
    } else {
      return def_;
    }
  }

  /**
   * Find and return the first child node with given name.
   * If no such named child is present, returns null.
   *
   * @param node_
   * @param name_ name of the desired child node
   * @return Node the first node with that name, if any; null if no such node exists.
   */
  public static Node findFirstChildNamed(Node node_, String name_) {
    NodeList nl = node_.getChildNodes();
    int numChildren = nl.getLength();
    for (int i = 0; i < numChildren; i += 1) {
      Node nextChild = nl.item(i);
      if (nextChild.getNodeName().equals(name_)) {
        return nextChild;
      }
    }
    return null;
  }

  /**
   * Find and return the first child node whose node name or local name is the given name.
   * If no such named child is present, returns null.
   *
   * @param node_
   * @param localPart_ name of the desired child node
   * @return Node the first node with that name, if any; null if no such node exists.
   */
  public static Node findFirstChildIgnoringNamespace(Node node_, String localPart_) {
    NodeList nl = node_.getChildNodes();
    int numChildren = nl.getLength();
    for (int i = 0; i < numChildren; i += 1) {
      Node nextChild = nl.item(i);
      if (localPart_.equals(nextChild.getNodeName()) ||
          localPart_.equals(nextChild.getLocalName())) {
        return nextChild;
      }
    }
    return null;
  }

  /**
   * Find and return the next sibling following the given node with given name.
   * If no such named sibling is found, returns null.
   *
   * @param node_
   * @param name_ name of the desired sibling node
   * @return Node the next node with that name, if any; null if no such node exists.
   */
  public static Node findNextSiblingNamed(Node node_, String name_) {
    Node tempNode = node_;
    while (tempNode != null) {
      tempNode = tempNode.getNextSibling();
      if (tempNode != null && (name_.equals(tempNode.getNodeName()) || name_.equals(tempNode.getLocalName()))) {
        return tempNode;
      }
    }
    return null;
  }

  /**
   * Returns the value of the first child node of the given node, or the empty string if there is none.
   * Returns null if the given node is null.
   */

  public static String getValueOrEmpty(final Node node) {
    if (node == null) {
      return null;
    }
    final String v = DOMUtils.getValue(node);

    return (v == null) ? "" : v;
  }

  /**
   * Extract the value from the first child text node of the given node.
   * If the given node is null or has no child node, returns null.
   *
   * A text node is defined as "XML" where 'node_' is a child of "<XML></XML>":
   *      e.g. consider String xml = "<XML><category>Java W3C Training</category></XML>"
   *      In the example above, in order to get the value of  "<category>" tag,
   *      you have to: use findFirstChildNamed(...) --> obtain the Node for tag "<category>"
   *      then pass the Node to this function "DOMUtils.getValue(...)" and it will
   *      obtain First child of given Node and get the value of the first child.
   *
   * @param node_
   * @return String the node's text value, or null if there isn't one.
   */

  public static String getValue(final Node node_) {
    if (node_ == null) {
      return null;
    }
    final Node testNode = node_.getFirstChild();
    return ((testNode != null) ? testNode.getNodeValue() : null);
  }

  /**
   * Concatenates the values of the leading consecutive text child nodes of the given node,
   * stopping at the first non-text child.
   * Returns null if the given node is null or has no children.
   */
  public static String getConcatValue(final Node node_) {
    if (node_ == null) {
      return null;
    }

    final Node testNode = node_.getFirstChild();
    final NodeList kids = node_.getChildNodes();
    final int numKids = kids.getLength();

    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < numKids; i += 1) {
      final Node nextKid = kids.item(i);
      if (nextKid.getNodeType() == Node.TEXT_NODE) {
        sb.append(nextKid.getNodeValue());
      }
      // if hit a non-text node, stop.
      else {
        break;
      }
    }

    return ((testNode != null) ? sb.toString() : null);

  }


  /**
   * Obtain the value from the first child text node of the given node.
   * If the given node is null or has no child node, returns null.
   *
   * Like getValue(), but returns null if reading the value fails.
   *
   * @param node_
   * @return String the node's text value, or null if there isn't one.
   */

  public static String getValueOrNull(final Node node_) {
    if (node_ == null) {
      return null;
    }
    final Node testNode = node_.getFirstChild();
    String val = null;

    if (testNode != null) {
      try {
        val = testNode.getNodeValue();
      }
      catch (final Exception e) {
        return null;
      }
    }

    return val;
  }


  /**
   * Obtain the value from the first child text node of the given node.
   * If the given node is null or has no text child node, returns false;
   * Uses toBoolean(String, boolean) to map String value onto boolean.
   *
   * NOTE: parse boolean element values consistent with attributes:
   * be forgiving by considering "true", "yes", "on" or "1" as true
   * "no", "off", "false" and "0" as false; anything not analyzable default to false.
   *
   * @param node_ the boolean-valued element to probe
   * @return the boolean value depicted by the element.
   */
  public static boolean getBooleanValue(final Node node_) {
    return toBoolean(DOMUtils.getValue(node_), false);
  }


  /**
   * Extract a long value from the first child text node of the given node;
   * returns 0 if the node has no value or is not a number.
   */
  public static Long getLongValueOrZero(final Node node_) {

    final String val = DOMUtils.getValue(node_);
    return toLong(val, Long.valueOf(0));

  }

  public static Long toLong(String l, final Long def) {

    try {
      return Long.valueOf(l.trim());
    }
    catch (final Exception ex) {
      // not a whole number: read it through a double below
    }
    try {
      final Double d = Double.valueOf(l);
      return d.longValue();
    }
    catch (final Exception ex) {
      return def;
    }
  }

  /**
   * Obtain a long value from the first child text node of the given node;
   * throws IllegalArgumentException if the value cannot be understood as a long value.
   */
  public static Long getLongValueOrException(final Node node_) throws IllegalArgumentException {

    final String val = DOMUtils.getValue(node_);

    try {
      return Long.valueOf(val);
    }
    catch (final Exception ex) {
      throw new IllegalArgumentException("cannot convert " + val + " to long; " + ex.getMessage());
    }
  }

  /**
   * Obtain a long value from the first child text node of the given node;
   * e.g. <node>75</node>.
   * Returns null if no text child node, or text value cannot
   * be understood as a long value.
   */
  public static Long getLongValueOrNull(final Node node_) {
    try {
      return Long.valueOf(DOMUtils.getValue(node_));
    }
    catch (final NumberFormatException ex) {
      return null;
    }
  }

  /**
   * Obtain a Double value from the first child text node of the given node;
   *
   * e.g. <node>45.6</node>
   * returns null if no text child node, or text value cannot
   * be understood as a Double value.
   */

  public static Double getDoubleValueOrNull(final Node node_) {

    final String val = DOMUtils.getValue(node_);

    try {
      return Double.valueOf(val);
    }
    catch (final Exception ex) {
      return null;
    }
  }

  /**
   * Obtain a numeric value from the first child text node of the given node; throws IllegalArgumentException on error.
   * @param node_ the numeric-valued element to probe
   * @return the Double value depicted by the element.
   */
  public static Double getDoubleValueOrException(final Node node_) throws IllegalArgumentException {

    final String val = DOMUtils.getValue(node_);

    try {
      return Double.valueOf(val);
    }
    catch (final Exception ex) {
      throw new IllegalArgumentException("cannot convert " + val + " to Double; " + ex.getMessage());
    }
  }

  /**
   * Return the String representation of the object o_;
   * or the empty string if o_ is null.
   */
  public static String toStringOrEmpty(final Object o_) {
    return (o_ != null ? String.valueOf(o_) : "");
  }




  /**
   * Return the array of all children of the given parent which are named the given name.
   *
   * @param parent_
   * @param name_
   * @return all direct child nodes of the parent which have that name.
   */

  public static Node[] getAllChildrenByName(final Node parent_, final String name_) {
    if (parent_ == null) {
      return null;
    }

    if (name_ == null) {
      return new Node[0];
    }

    final List myList = new ArrayList();

    final NodeList nl = parent_.getChildNodes();
    final int numNodes = nl.getLength();
    for (int i = 0; i < numNodes; i++) {
      final Node nextNode = nl.item(i);
      if (name_.equals(nextNode.getNodeName())) {
        myList.add(nextNode);
      }
    }

    final int numResults = myList.size();
    final Node[] nodes = new Node[numResults];
    for (int k = 0; k < numResults; k++) {
      nodes[k] = (Node) myList.get(k);
    }
    return nodes;

  }

  public static Integer findAttributeInteger(final Node node_, final String attributeName_) {
    final String val = DOMUtils.findAttribute(node_, attributeName_);

    try {
      return Integer.valueOf(val);
    }
    catch (final Exception ex) {
      return null;
    }
  }

  /**
   * Obtain an integer value from the first child text node of the given node;
   * throws IllegalArgumentException if the node has no value or is not an integer.
   */
  public static Integer getIntegerValueOrException(final Node node_) throws IllegalArgumentException {

    final String val = DOMUtils.getValue(node_);

    try {
      return Integer.valueOf(val);
    }
    catch (final Exception ex) {
      throw new IllegalArgumentException("cannot convert " + val + " to long; " + ex.getMessage());
    }
  }

  /**
   * Obtain an integer value from the first child text node of the given node; returns null if the node has no value or is not an integer.
   */
  public static Integer getIntegerValueOrNull(final Node node_) {

    final String val = DOMUtils.getValue(node_);

    try {
      return Integer.valueOf(val);
    }
    catch (final Exception ex) {
      return null;
    }
  }

  /**
   * Replace escaped XML entities with their equivalents
   *
   * '<' (lt) <br/>
   * '>' (gt) <br/>
   * '"' (quot) <br/>
   * ' ' (nbsp) <br/>
   * '&' (amp) is replaced last so that escaped entities are not unescaped twice <br/>
   *
   * @param html_ the XML string to unescape
   * @return html_ with the &xxxx; escapes replaced with their equivalents
   */
  public static String unescape(String html_) {
    if (html_ != null) {
      html_ = html_.replaceAll("&lt;", "<"); //$NON-NLS-1$//$NON-NLS-2$
      html_ = html_.replaceAll("&gt;", ">"); //$NON-NLS-1$//$NON-NLS-2$
      html_ = html_.replaceAll("&quot;", "\""); //$NON-NLS-1$ //$NON-NLS-2$
      html_ = html_.replaceAll("&nbsp;", " "); //$NON-NLS-1$//$NON-NLS-2$
      html_ = html_.replaceAll("&amp;", "&"); //$NON-NLS-1$//$NON-NLS-2$
    }
    return html_;
  }

  /**
   * Build the Node representation of the specified XML String. The Node will represent the DocumentElement of the XML document and SHOULD NOT return a Document node.
   *
   * @param xml_ the XML String to be parsed
   * @return Node representation of the XML String
   * @throws Exception
   */
  public static Node parse (final String xml_) throws Exception {
    final Document document = parseDocument(xml_);
    return document.getDocumentElement();
  }

  /**
   * Like parse(String), but parses with an Apache SecurityManager.
   *
   * @param xml_ the XML String to be parsed
   * @return Node representation of the XML String
   * @throws Exception
   */
  public static Node parseWithSecurityManager (final String xml_) throws Exception {
    final Document document = parseDocumentWithSecurityManager(xml_);
    return document.getDocumentElement();
  }

  /**
   * Build the Node representation of the specified XML InputStream. The Node will represent the DocumentElement of the XML document and SHOULD NOT return a Document node.
   *
   * @param is_ the Input Stream of the XML to be parsed
   * @return Node representation of the XML String
   * @throws Exception
   */
  public static Node parse (final InputStream is_) throws Exception {
    final Document document = parseDocument(is_);
    return document.getDocumentElement();
  }

  /**
   * Build the Document representation of the specified XML InputStream.
   *
   * @param in_ the Input Stream of the XML to be parsed
   * @return Document representation of the XML String
   * @throws SAXException
   * @throws IOException
   */
  public static Document parseDocument(InputStream in_) throws SAXException, IOException {
    final DOMParser parser = getDOMParser();
    parser.parse(new InputSource(in_));
    return parser.getDocument();
  }

  /**
   * Build the Document representation of the specified XML String.
   *
   * @param xml_ the String of XML to be parsed
   * @return Document representation of the XML String
   * @throws SAXException
   * @throws IOException
   */
  public static Document parseDocument(final String xml_) throws SAXException, IOException {
    final DOMParser parser = getDOMParser();
    parser.parse(new InputSource(new StringReader(xml_)));
    return parser.getDocument();
  }

  /**
   * Build the Document representation of the specified XML String using an Apache SecurityManager.
   *
   * @param xml_ the String of XML to be parsed
   * @return Document representation of the XML String
   * @throws SAXException
   * @throws IOException
   */
  public static Document parseDocumentWithSecurityManager(final String xml_) throws SAXException, IOException {
    final DOMParser parser = getDOMParser();

    final org.apache.xerces.util.SecurityManager securityManager = new org.apache.xerces.util.SecurityManager();
    parser.setProperty ("http://apache.org/xml/properties/security-manager", securityManager);

    parser.parse(new InputSource(new StringReader(xml_)));
    return parser.getDocument();
  }

  /**
   * Build the Document representation of the specified XML Reader.
   *
   * @param xml the Reader of XML to be parsed
   *
   * @return Document representation of the XML
   * @throws SAXException
   * @throws IOException
   */
  public static Document parseDocument(final Reader xml) throws SAXException, IOException {
    final DOMParser parser = getDOMParser();
    parser.parse(new InputSource(xml));
    return parser.getDocument();
  }

  /**
   * Create a new instance of the DOMParser with direct/external dtd loading
   * turned off, for better XML security.
   *
   * @return the configured parser
   * @throws SAXNotRecognizedException
   * @throws SAXNotSupportedException
   */
  private static DOMParser getDOMParser() throws SAXNotRecognizedException, SAXNotSupportedException {
    DOMParser parser = new DOMParser();
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);

    return parser;
  }

  /**
   * Turns off loading of external entities and DTDs on a DOM3 parser configuration,
   * where the implementation supports it.
   */
  private static void disableExternalEntities(final DOMConfiguration conf) {
    final String[] features = {
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities",
        "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
    for (final String feature : features) {
      if (conf.canSetParameter(feature, Boolean.FALSE)) {
        conf.setParameter(feature, Boolean.FALSE);
      }
    }
  }

  /**
   * Find and return the nth child node with given name. The index is zero based.
   * If no such named child is present, returns null.
   *
   * @param node_
   * @param localPart_ Local part of name of the desired child node
   * @param n_ index of the matching children. Zero based.
   * @return Node the nth node with that name (zero based index), if any; null if no such node exists.
   */
  public static Node findNthChildIgnoringNamespace(Node node_, String localPart_, int n_) {
    NodeList nl = node_.getChildNodes();
    int foundSoFar = 0;
    int numChildren = nl.getLength();
    for (int i = 0; i < numChildren; i += 1) {
      Node nextChild = nl.item(i);
      if (localPart_.equals(nextChild.getNodeName()) ||
          localPart_.equals(nextChild.getLocalName())) {
        if (foundSoFar == n_) {
          return nextChild;
        }
        foundSoFar++;
      }
    }
    return null;
  }

  /**
   * Return an array of nodes, excluding text nodes, in the same order as the children of the given node.
   * @param node_
   */
  public static Node[] getNonTextChildren(final Node node_) {

    if (node_ == null) {
      return null;
    }

    final List kidsList = new ArrayList();
    Node nextKid = node_.getFirstChild();
    if (nextKid != null) {
      final Node lastKid = node_.getLastChild();
      while (nextKid != lastKid) {
        if (!TEXT_NODE.equals(nextKid.getNodeName())) {
          kidsList.add(nextKid);
        }
        nextKid = nextKid.getNextSibling();
      }
      if (!TEXT_NODE.equals(nextKid.getNodeName())) {
        kidsList.add(nextKid);
      }
    }

    final int numGoodKids = kidsList.size();
    final Node[] goodNodes = new Node[numGoodKids];
    for (int i = 0; i < numGoodKids; i += 1) {
      goodNodes[i] = (Node) kidsList.get(i);
    }
    return goodNodes;
  }

  /**
   * Replace the VALUE of the given node, not the node itself, with newValue.
   */
  public static void replaceValue(final Node parentNode_, final short type_, final String newValue_) {

    final Document ownerDoc = parentNode_.getOwnerDocument();

    Node newValueNode = null;
    switch (type_) {
      case Node.TEXT_NODE:
        newValueNode = ownerDoc.createTextNode(newValue_);
        break;
      case Node.CDATA_SECTION_NODE:
        newValueNode = ownerDoc.createCDATASection(newValue_);
        break;
      default:
        break;
    }//end -- test on what node-type to create and assign to var newValueNode


    final NodeList nodeChildren = parentNode_.getChildNodes();

    if (nodeChildren != null) {
      final int numChildren = nodeChildren.getLength();

      for (int i = numChildren - 1; i >= 0; i--) {
        final Node oldValueNode = nodeChildren.item(i);
        if (oldValueNode != null) {
          parentNode_.replaceChild(newValueNode, oldValueNode);
        }
      }
      if (numChildren == 0) {
        parentNode_.appendChild(newValueNode);
      }
    }

  }

  /**
   * Create an element with the given name and the given value; return the new element
   */
  public static Node createElement(final Node parentNode_, final short type_, final String name_, final String newValue_) {
    Node value;
    Node element;
    final Document parentDoc = parentNode_.getOwnerDocument();

    element = parentDoc.createElement(name_);

    switch (type_) {
      case Node.CDATA_SECTION_NODE:
        value = parentDoc.createCDATASection(newValue_);
        break;

      default:
        value = parentDoc.createTextNode(newValue_);
        break;
    }//end -- test to create cdata or textnode

    element.appendChild(value);
    parentNode_.appendChild(element);
    return element;

  }

  /**
   * Build the Document representation of the specified XML String using the DOM3 parser.
   *
   * @param xml the xml to parse
   * @return Document the resulting xml document
   */
  public static Document parseDOM3Document(String xml) {
    if (xml == null) {
      throw new NullPointerException("xml cannot be null");
    }
    final DOMImplementationRegistry registry = getDOMImplementationRegistry();
    final DOMImplementationLS impl = (DOMImplementationLS)registry.getDOMImplementation("LS");
    final LSInput input = impl.createLSInput();
    final Reader reader = new StringReader(xml);
    input.setCharacterStream(reader);
    final LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
    disableExternalEntities(parser.getDomConfig());

    //TODO: (another time) possibly use DOM3 handlers instead of validation to get better error messages...

    return parser.parse(input);
  }

  /**
   * Push the specified input stream through the DOM3 parser. DOM3 is used here for its better
   * support of XSD validation and detection of duplicate element and attribute definitions.
   *
   * @param is the stream to parse
   * @return presumably valid Document, maybe
   */
  public static Document parseDOM3Document(InputStream is) {
    if (is == null) {
      throw new NullPointerException("is cannot be null");
    }
    final DOMImplementationRegistry registry = getDOMImplementationRegistry();
    final DOMImplementationLS impl = (DOMImplementationLS)registry.getDOMImplementation("LS");
    final LSInput input = impl.createLSInput();
    input.setByteStream(is);
    final LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
    disableExternalEntities(parser.getDomConfig());

    //TODO: (another time) possibly use DOM3 handlers instead of validation to get better error messages...

    return parser.parse(input);
  }

  /**
   * Push the specified input stream through the DOM3 parser. DOM3 is used here for its better
   * support of XSD validation and detection of duplicate element and attribute definitions.
   * The reference document will be resolved against a location on the classpath.
   *
   * @param is the stream to parse
   * @param schemaLocation the schemaLocation to use when validating the document. This should be a relative
   *        system identifer, which can be found on the classpath.
   * @return presumably valid Document, maybe
   * @throws IOException
   */
  public static Document parseDOM3Document(InputStream is, String schemaLocation) throws IOException {
    if (is == null) {
      throw new NullPointerException("is cannot be null");
    }
    if (schemaLocation == null) {
      throw new NullPointerException("schemaLocation cannot be null");
    }
    final URL resourceUrl = ClassLoaderUtils.getResourceUrlFromClasspath(schemaLocation);
    return parseDOM3Document(is, resourceUrl);
  }

  /**
   * Push the specified input stream through the DOM3 parser. DOM3 is used here for its better
   * support of XSD validation and detection of duplicate element and attribute definitions.
   *
   * @param is the stream to parse
   * @param schemaUrl the url from which to load the schema to validate against
   * @return presumably valid Document, maybe
   */
  public static Document parseDOM3Document(InputStream is, URL schemaUrl) {
    if (is == null) {
      throw new NullPointerException("is cannot be null");
    }
    final DOMImplementationRegistry registry = getDOMImplementationRegistry();
    final DOMImplementationLS impl = (DOMImplementationLS)registry.getDOMImplementation("LS");
    final LSInput input = impl.createLSInput();
    input.setByteStream(is);
    final LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
    final DOMConfiguration conf = parser.getDomConfig();
    disableExternalEntities(conf);

    //TODO: (another time) possibly use DOM3 handlers instead of validation to get better error messages...
    if (schemaUrl != null) {
      conf.setParameter("validate", Boolean.TRUE);
      conf.setParameter("schema-location", schemaUrl.toString());
    }
    return parser.parse(input);
  }


  /**
   * Get the DOMImplementationRegistry singleton, creating it if it doesn't yet exist.
   * Rethrows ClassCastExceptions unwrapped so that the important ExceptionInInitializerError
   * that gets thrown if certain libraries are missing can be easily unwrapped and unchained.
   * See the DOMImplementationRegistry#newInstance() API (one level up) for
   * details on possible base causes.
   * @return DOMImplementationRegistry or exception
   */
  private static synchronized DOMImplementationRegistry getDOMImplementationRegistry() {
    if (domImplRegistrySingleton == null) {
      try {
        domImplRegistrySingleton = DOMImplementationRegistry.newInstance();
      }
      catch (final ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
      catch (final ClassCastException e) {
        throw e;
      }
      catch (final InstantiationException e) {
        throw new RuntimeException(e);
      }
      catch (final IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
    return domImplRegistrySingleton;
  }

  public static String toString(final Node node) throws TransformerFactoryConfigurationError, TransformerException {
    final DOMSource domSource = new DOMSource(node);
    final StringWriter writer = new StringWriter();
    final StreamResult result = new StreamResult(writer);

    final TransformerFactory transformerFactory = TransformerFactory.newInstance();
    transformerFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING,true);

    final Transformer transformer = transformerFactory.newTransformer();

    transformer.transform(domSource, result);

    return writer.toString();
  }

  public static String getFirstChildStringValue(final Node parent, final String elementName) {
    Node targetNode = null;
    targetNode = findFirstChildNamed(parent, elementName);

    if (targetNode == null) {
      return null;
    }
    else {
      return DOMUtils.getValue(targetNode);
    }
  }

  public static Long getFirstChildLongValue(final Node parent, final String elementName) {
    Node targetNode = null;
    targetNode = findFirstChildNamed(parent, elementName);

    if (targetNode == null) {
      return null;
    }
    else {
      return DOMUtils.getLongValueOrNull(targetNode);
    }
  }

  public static Long getFirstChildLongValue(final Node parent_, final String elementName, final long defaultValue) {
    Node targetNode = null;

    targetNode = findFirstChildNamed(parent_, elementName);

    if (targetNode == null) {
      return defaultValue;
    }
    else {

      final Long value = DOMUtils.getLongValueOrNull(targetNode);

      if (value != null) {
        return value;
      }
      else {
        return defaultValue;
      }
    }
  }

  /**
   * Get a String representation of a Document array
   *
   * Note : not ready for large DOM of course
   *
   * @param documents array of DOM Document
   * @return documentsAsString String array representing the associated XML of documents
   */
  public static String[] getDocumentsAsString(final Document[] documents) {
    if (documents == null) {
      return new String[0];
    }

    final int documentsLength = documents.length;

    if (documentsLength == 0) {
      return new String[0];
    }

    final String[] documentsAsString = new String[documentsLength];

    for (int i = 0; i < documentsLength; ++i) {
      documentsAsString[i] = getDocumentAsString(documents[i]);
    }

    return documentsAsString;
  }

  /**
   * Get a string representation of a DOM document.
   * This is meant to be the opposite of <code>DOMUtils.parseDocument(String xml)</code>
   *
   * Note : not ready for large DOM of course
   *
   * @param document the DOM to be transformed to a string
   * @return String representing the associated XML of <code>document</code>
   */
  public static String getDocumentAsString(final Document document) {
    return DOMUtils.nodeToStringSafe(document.getDocumentElement());
  }

  /**
   * Get targetNamespace of a schema Document
   * @param document
   * @return targetNamespace
   */
  public static String getTargetNamespace(final Document document) {
    final Element schemaElem = document.getDocumentElement();
    String targetNamespace = schemaElem.getAttribute(ATTR_TARGET_NAMESPACE);
    if (targetNamespace == null) {
      targetNamespace = ""; //$NON-NLS-1$
    }
    return targetNamespace;
  }

  /**
   * return child elements of a node
   * @param n_ node to get child elements from
   * @return Element[] of childnodes
   */
  public static Element[] getChildElements(final Node n_) {
    ArrayList<Node> al= new ArrayList<Node>();
    NodeList nl = n_.getChildNodes();
    for (int i=0; i<nl.getLength(); i++){
      Node child=nl.item(i);
      if (child instanceof Element) {
        al.add(child);
      }
    }
    return al.toArray(new Element[al.size()]);
  }

  /**
   * Get the xsd:qualified name for the node <code>xsi:type</code> attribute
   * @param node the node whose <code>xsi:type</code> attribute will be explored
   * @return a {@link javax.xml.namespace.QName QName}
   */
  public static QName getXsiType(Node node) {
    NamedNodeMap attrs = node.getAttributes();
    Node domValue = attrs.getNamedItemNS(SCHEMA_INSTANCE_URI_2001, "type");
    String value = getValue(domValue);
    if (value == null) {
      return null;
    } // ends if
    String[] prefixLocalPart = value.split(":");
    String prefix = prefixLocalPart.length == 1 ? null : prefixLocalPart[0];
    String nsUri = node.lookupNamespaceURI(prefix);
    if (nsUri == null) {
      Node domXmlns = attrs.getNamedItemNS(XMLNS_URI_2000, prefix);
      nsUri = getValue(domXmlns);
    } // ends if
    String localPart = prefixLocalPart[prefixLocalPart.length - 1];
    return new QName(nsUri, localPart);
  } // ends getXsiType

  /**
   * Creates an xsi:nil attribute
   * @param doc the document used to create the attribute; the attribute is not attached to any element
   * @param isNil the state of the xsi:nil attribute
   * @return the new xsi:nil attribute
   */
  public static Attr createXsiNilAttribute(Document doc, final boolean isNil) {
    Attr nilAttribute = doc.createAttributeNS(SCHEMA_INSTANCE_URI_2001, "xsi:nil");
    nilAttribute.setNodeValue(String.valueOf(isNil));
    return nilAttribute;
  }

  /**
   * Creates an element with the given qualified name and its `xsi:nil` attr set to true
   *
   * @param doc the document used to create the element
   * @param qName {@link javax.xml.namespace.QName QName} of the new element
   * @return the new nil element
   */
  public static Element createNilElement(Document doc, final QName qName) {
    Element newValue = doc.createElementNS(qName.getNamespaceURI(), qName.getLocalPart());
    Attr nil = createXsiNilAttribute(doc, true);

    newValue.getAttributes().setNamedItemNS(nil);
    return newValue;
  }

  /**
   * Updates an element adding a {@code xsi:type} attribute. The request to xsi:type has to exists
   * @param element node to update
   * @param type xsi:type to request
   * @param defaultPrefix default prefix to use
   */
  public static void addXsiTypeAttribute(Element element, QName type, String defaultPrefix) {
    addXsiTypeAttribute(element, type, element, defaultPrefix);
  }

  /**
   * Updates an element adding a {@code xsi:type} attribute. The request to xsi:type has to exists
   * @param element node to update
   * @param type xsi:type to request
   * @param namespaceNode a node containing namespace declarations for the prefix associated to
   *                      the type if any
   */
  public static void addXsiTypeAttribute(Element element, QName type, Node namespaceNode) {
    addXsiTypeAttribute(element, type, namespaceNode, null);
  }

  private static void addXsiTypeAttribute(Element element, QName type, Node namespaceNode, String defaultPrefix) {
    Document doc = element.getOwnerDocument();
    NamedNodeMap attrs = element.getAttributes();

    Attr xsiType = doc.createAttributeNS(SCHEMA_INSTANCE_URI_2001, "xsi:type");

    String namespaceURI = type.getNamespaceURI();

    if (namespaceURI.isEmpty()) {
      xsiType.setNodeValue(type.getLocalPart());
    } else {

      String prefix = namespaceNode.lookupPrefix(namespaceURI);

      if (prefix == null || prefix.length() == 0) {
        prefix = defaultPrefix;
        if (prefix != null) {
          Attr typeXmlns = doc.createAttributeNS(XMLNS_URI_2000, "xmlns:" + prefix);
          typeXmlns.setNodeValue(type.getNamespaceURI());
          attrs.setNamedItemNS(typeXmlns);
        }
      }
      if (prefix == null) {
        throw new IllegalArgumentException("Cannot determine prefix for namespace " + namespaceURI +
            ". Please provide a default prefix or a namespace node containing a xml namespace declaration for it. ");
      }
      xsiType.setNodeValue(prefix + ":" + type.getLocalPart());
    } // ends if

    attrs.setNamedItemNS(xsiType);
  }

  public synchronized static Object evaluateXpathQuery(Document document, String xpathQuery, QName returnType) throws XPathExpressionException {
    XPath xpath = xPathfactory.newXPath();

    XPathExpression expr = xpath.compile(xpathQuery);
    return expr.evaluate(document, returnType);

  }

} // ends DOMUtils
