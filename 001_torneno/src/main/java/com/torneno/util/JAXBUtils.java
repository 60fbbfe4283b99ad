/*
 * Reads XML into JAXB objects, optionally validated against an XSD found on the class path. A
 * missing XSD is logged and the XML is read without validation. Failures are unchecked
 * DataBindingExceptions.
 */
package com.torneno.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class JAXBUtils {

  private static final Logger LOG = Logger.getLogger(JAXBUtils.class);

  /**
   * One JAXBContext per bound class, shared between threads. Two threads missing at once may each
   * build one, and either may end up kept.
   */
  private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

  private JAXBUtils() {
  }

  public static Object unmarshal(InputStream in, Class<?> type) {
    return JAXB.unmarshal(in, type);
  }

  public static Object unmarshalWithXsd(Node node, Class<?> type, String xsdClasspathLocation) {
    try {
      JAXBContext context = CONTEXTS.get(type);
      if (context == null) {
        context = JAXBContext.newInstance(type);
        CONTEXTS.put(type, context);
      }
      // A new Unmarshaller for each call, since JAXB unmarshallers are not safe to share between
      // threads.
      Unmarshaller unmarshaller = context.createUnmarshaller();
      URL xsd = ClassLoaderUtils.getResourceUrlFromClasspath(xsdClasspathLocation);
      if (xsd == null) {
        LOG.warn("XSD " + xsdClasspathLocation + " not found, reading " + type.getName() + " without validation");
      } else {
        // The schema is compiled from the XSD on every call; validation errors surface from
        // unmarshal.
        unmarshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd));
      }
      // Unmarshalling with the declared type lets the root element bind without @XmlRootElement;
      // getValue unwraps the JAXBElement.
      return unmarshaller.unmarshal(new DOMSource(node), type).getValue();
    } catch (JAXBException | SAXException e) {
      // Both binding and schema errors leave as the unchecked DataBindingException, with the cause
      // kept.
      throw new DataBindingException(e);
    }
  }
}
