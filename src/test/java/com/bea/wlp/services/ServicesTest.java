/*
 * Covers the Services facade. It checks META-INF lookup by class name with comments and blank
 * lines in the descriptor, replacing an entry and the ServicesException on null arguments, and
 * deregistration undone by closing. It also checks bean properties converted from text with
 * unknown keys logged, and an InvocationHandler class served as a proxy of the type.
 */
package com.bea.wlp.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bea.wlp.services.environment.ApplicationEnvironment;
import com.bea.wlp.services.internal.ServiceRegistry;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class ServicesTest extends ServiceTestSupport {

    private static final String ENV = TestEnvironment.class.getName();

    private static final String HANDLER = NameHandler.class.getName();

    @Test
    void findsMetaInfEntriesByClassNameAndListsThem() throws Exception {
        // The text holds a comment line, a blank line, and an entry with padding and a trailing
        // comment. Finding ENV shows that padding and "#" comments are stripped.
        use(folder(META_INF, "# services\n\n  " + ENV + "  # the plain one\n" + HANDLER + "\n"));

        assertInstanceOf(TestEnvironment.class, Services.getService(ApplicationEnvironment.class, ENV));
        // An unknown name gives null rather than an exception.
        assertNull(Services.getService(ApplicationEnvironment.class, "unknown"));
        // META-INF entries are keyed by class name, so none stands under the null name.
        assertNull(Services.getService(ApplicationEnvironment.class));
        assertEquals(Set.of(ENV, HANDLER), Set.copyOf(Services.getServiceNames(ApplicationEnvironment.class)));
    }

    @Test
    void registerServiceReplacesDescriptorEntryAndRefusesNullClass() throws Exception {
        use(folder(META_INF, ENV + "\n"));

        // Null properties are accepted. The entry read from the descriptor under ENV is replaced
        // by OtherEnvironment.
        Services.registerService(ApplicationEnvironment.class, ENV, OtherEnvironment.class, null);
        assertInstanceOf(OtherEnvironment.class, Services.getService(ApplicationEnvironment.class, ENV));
        // A null class is refused, and so is a null type at lookup.
        assertThrows(ServicesException.class,
                     () -> Services.registerService(ApplicationEnvironment.class, "none", null, null));
        assertThrows(ServicesException.class, () -> Services.getService(null));
    }

    @Test
    void deregisteredEntryComesBackWhenLoaderOrRegistryIsClosed() throws Exception {
        ClassLoader loader = use(folder(META_INF, ENV + "\n"));
        ServiceRegistry registry = ServiceRegistry.getInstance();
        assertNotNull(Services.getService(ApplicationEnvironment.class, ENV));

        // Deregistration needs the loader the entry was read through.
        registry.deregister(loader, ApplicationEnvironment.class, ENV);
        assertNull(Services.getService(ApplicationEnvironment.class, ENV));
        // Closing an ancestor also closes the context loader, whose descriptors are read again.
        registry.close(loader.getParent());
        assertNotNull(Services.getService(ApplicationEnvironment.class, ENV));

        registry.deregister(loader, ApplicationEnvironment.class, ENV);
        // Closing the whole registry also drops the deregistration, and the descriptor is read
        // again.
        registry.close();
        assertNotNull(Services.getService(ApplicationEnvironment.class, ENV));
    }

    @Test
    void setsBeanPropertiesFromTextAndReportsUnknownKeys() throws Exception {
        // An empty folder as context loader means no descriptor entry interferes.
        use(folder());
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("applicationName", "shop");
        properties.put("version", "3");
        properties.put("active", "true");
        // TestEnvironment has no setter for colour, so this key stays unused.
        properties.put("colour", "red");

        // "3" becomes the int version and "true" the boolean active.
        Services.registerService(ApplicationEnvironment.class, "shop", TestEnvironment.class, properties);

        assertEquals("shop#3 active",
                     Services.getService(ApplicationEnvironment.class, "shop").getVersionedAppName());
        assertEquals(1, records.size());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertEquals("serviceStub.unusedProperties", records.get(0).getMessage());
        // The second parameter lists the unused keys, here only colour.
        assertEquals("[colour]", records.get(0).getParameters()[1]);
    }

    @Test
    void invocationHandlerIsGivenAsProxyOfTheType() throws Exception {
        // NameHandler implements InvocationHandler, not ApplicationEnvironment.
        use(folder(META_INF, HANDLER + "\n"));

        ApplicationEnvironment service = Services.getService(ApplicationEnvironment.class, HANDLER);

        assertTrue(Proxy.isProxyClass(service.getClass()));
        assertEquals("getApplicationName", service.getApplicationName());
    }
}
