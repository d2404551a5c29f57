/*
 * A child loader over a parent loader, each with its own descriptor entry, lists both entries.
 * Deregistering through the parent removes only the parent's entry, and the child's entry still
 * resolves.
 */
package com.bea.wlp.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bea.wlp.services.environment.ApplicationEnvironment;
import com.bea.wlp.services.internal.ServiceRegistry;

import java.util.Set;

import org.junit.jupiter.api.Test;

class LoaderIsolationTest extends ServiceTestSupport {

    @Test
    void childLoaderReadsOnlyItsOwnDescriptors() throws Exception {
        String parentEntry = TestEnvironment.class.getName();
        String childEntry = OtherEnvironment.class.getName();
        ClassLoader parent = loader(getClass().getClassLoader(), folder(META_INF, parentEntry));
        use(loader(parent, folder(META_INF, childEntry)));

        assertEquals(Set.of(parentEntry, childEntry),
                     Set.copyOf(Services.getServiceNames(ApplicationEnvironment.class)));

        // Deregistration is called with the parent loader, the one whose descriptor supplied this
        // entry, although lookups go through the child context loader.
        ServiceRegistry.getInstance().deregister(parent, ApplicationEnvironment.class, parentEntry);
        assertNull(Services.getService(ApplicationEnvironment.class, parentEntry));
        assertInstanceOf(OtherEnvironment.class,
                         Services.getService(ApplicationEnvironment.class, childEntry));
    }
}
