/**
 * Gives JAXB-mapped classes in this package their default XML namespace.
 */
@XmlSchema(namespace = "http://v5.ws.vads.ixleria.com/")
package com.ixleria.vads.ws.v5;

import javax.xml.bind.annotation.XmlSchema;
