/**
 * The JAXB model of the schema XML (schema/pega_schema.xsd): a database of tables, each with
 * its columns (one element per column type) and indexes, and groups of views.
 */
@XmlSchema(namespace = "http://www.lanritec.com/prpc", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lanritec.belvarex.data.ddl.schema.jaxb;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
