package com.lanritec.belvarex.data.ddl;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * A copy of the schema DOM of a SchemaManager that can be changed on its own and built into a
 * new SchemaManager (SchemaManagerBuilder.prddlDom).
 */
public class PrddlDom
{
  private final SchemaManagerAdapter mAdapter;
  private final Document mDoc;

  /**
   * Copies the given document.
   *
   * @throws JAXBException declared for the JAXB view of the copy that callers take of it
   */
  public PrddlDom(SchemaManagerAdapter aAdapter, Document aDoc) throws ParserConfigurationException, JAXBException
  {
    mAdapter = aAdapter;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    mDoc = factory.newDocumentBuilder().newDocument();
    mDoc.appendChild(mDoc.importNode(aDoc.getDocumentElement(), true));
    mAdapter.logDebug("Copied the schema DOM", null);
  }

  /**
   * The document this PrddlDom holds.
   */
  public Document returnDoc()
  {
    return mDoc;
  }
}
