/*
 * Parses one services.xml file and registers each service element whose type attribute equals the
 * loader's service type. Each registration passes the element's name (or null), its class, an
 * init-on-load flag, its properties and the file's URL to the base class's registerService.
 * getResourceName supplies the descriptor path that registerServices is given URLs for.
 */
package com.bea.wlp.services.internal;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads META-INF/services.xml, where each service element of the loader's type names one
 * implementation class and may give its bean properties.
 */
class XmlServiceLoader <T> extends ServiceLoader<T> {

    public XmlServiceLoader(ClassLoader classLoader, Class<T> serviceType) {
        super(classLoader, serviceType);
    }

    @Override
    protected String getResourceName() {
        return "META-INF/services.xml";
    }

    @Override
    protected void registerServices(URL url) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Warnings and errors from the parser go to the handler that ServiceLogger supplies.
        builder.setErrorHandler(ServiceLogger.getSAXErrorHandler());
        Document document;
        // The stream is closed in the finally block even when parsing throws. Passing the URL as
        // system id ties parse messages to this file.
        InputStream stream = url.openStream();
        try {
            document = builder.parse(stream, url.toString());
        } finally {
            stream.close();
        }
        // Matches service elements at any depth, in document order.
        NodeList services = document.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            // Elements of other types are skipped, for example a service typed java.lang.Runnable
            // when this loader serves ApplicationEnvironment.
            if (!getServiceType().getName().equals(service.getAttribute("type"))) {
                continue;
            }
            // A service without a name stands under the null name.
            String serviceName = service.hasAttribute("name") ? service.getAttribute("name") : null;
            // Only the exact text "true" turns eager creation on; an absent attribute or any other
            // text leaves it off.
            boolean initOnLoad = "true".equals(service.getAttribute("init-on-load"));
            NodeList properties = service.getElementsByTagName("property");
            // The map is built only when at least one property exists. With none, the loop below
            // never runs and null is passed on.
            Map<String, String> props =
                properties.getLength() == 0 ? null : new HashMap<String, String>();
            for (int j = 0; j < properties.getLength(); j++) {
                Element property = (Element) properties.item(j);
                // property elements are matched at any depth. When two share a name, the later one
                // replaces the earlier.
                props.put(property.getAttribute("name"), property.getAttribute("value"));
            }
            registerService(serviceName, service.getAttribute("class"), initOnLoad, props,
                            url.toString());
        }
    }

}
