/*
 * Covers services.xml descriptors. Entries of the type register by name or under the null name,
 * and entries of other types are ignored. An init-on-load entry is created once while descriptors
 * are read. An XML entry wins over a META-INF entry of the same name, and a malformed file is
 * logged while another folder's file is still read.
 */
package com.bea.wlp.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bea.wlp.services.environment.ApplicationEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class XmlDescriptorTest extends ServiceTestSupport {

    private static final String XML = "META-INF/services.xml";

    /**
     * Builds a service element typed as ApplicationEnvironment with the given attributes and body.
     */
    private static String service(String attributes, String body) {
        return "<service type=\"" + TYPE + "\" " + attributes + ">" + body + "</service>";
    }

    @Test
    void registersEntriesOfItsTypeByNameOrUnderNullName() throws Exception {
        // Three elements: one named with two properties, one without a name, and one of another
        // type.
        use(folder(XML, "<services>"
                + service("name=\"formal\" class=\"" + TestEnvironment.class.getName() + "\"",
                          "<property name=\"applicationName\" value=\"shop\"/>"
                          + "<property name=\"version\" value=\"2\"/>")
                + service("class=\"" + OtherEnvironment.class.getName() + "\"", "")
                + "<service type=\"java.lang.Runnable\" name=\"other\" class=\""
                + NameHandler.class.getName() + "\"/>"
                + "</services>"));

        assertEquals("shop#2",
                     Services.getService(ApplicationEnvironment.class, "formal").getVersionedAppName());
        // The element without a name answers the lookup without a name.
        assertInstanceOf(OtherEnvironment.class, Services.getService(ApplicationEnvironment.class));
        // HashSet is used because one name is null, and Set.of rejects null.
        assertEquals(new HashSet<String>(Arrays.asList("formal", null)),
                     new HashSet<String>(Services.getServiceNames(ApplicationEnvironment.class)));
    }

    @Test
    void initOnLoadEntryIsCreatedWhenDescriptorsAreRead() throws Exception {
        use(folder(XML, "<services>"
                + service("name=\"eager\" init-on-load=\"true\" class=\""
                          + CountingEnvironment.class.getName() + "\"", "")
                + "</services>"));
        // The counter is static and shared, so only its growth from here is checked.
        int before = CountingEnvironment.CREATED.get();

        // Only listing names runs here, yet one object is created, because init-on-load builds it
        // when descriptors are read.
        Services.getServiceNames(ApplicationEnvironment.class);
        assertEquals(before + 1, CountingEnvironment.CREATED.get());
        ApplicationEnvironment eager = Services.getService(ApplicationEnvironment.class, "eager");
        // Later lookups return that same object and create no other.
        assertSame(eager, Services.getService(ApplicationEnvironment.class, "eager"));
        assertEquals(before + 1, CountingEnvironment.CREATED.get());
    }

    @Test
    void xmlEntryWinsOverMetaInfEntryOfTheSameName() throws Exception {
        String name = TestEnvironment.class.getName();
        // One folder holds both descriptors, each naming the same entry.
        use(folder(META_INF, name,
                   XML, "<services>"
                        + service("name=\"" + name + "\" class=\"" + OtherEnvironment.class.getName() + "\"", "")
                        + "</services>"));

        assertInstanceOf(OtherEnvironment.class, Services.getService(ApplicationEnvironment.class, name));
    }

    @Test
    void malformedFileIsLoggedAndTheOtherFileIsStillRead() throws Exception {
        // Two folders: the first holds a truncated file, the second a valid one.
        use(folder(XML, "<services><service"),
            folder(XML, "<services>" + service("name=\"good\" class=\"" + TestEnvironment.class.getName() + "\"", "")
                        + "</services>"));

        assertInstanceOf(TestEnvironment.class, Services.getService(ApplicationEnvironment.class, "good"));
        // The read error of the truncated file is logged under this message key.
        assertTrue(records.stream().anyMatch(record -> "serviceLoader.readError".equals(record.getMessage())));
    }
}
