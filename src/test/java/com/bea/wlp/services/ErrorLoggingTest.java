/*
 * A META-INF entry that names a class which can not be loaded yields exactly one SEVERE record.
 * Its formatted message holds the service type and the entry, and it carries a
 * ClassNotFoundException.
 */
package com.bea.wlp.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bea.wlp.services.environment.ApplicationEnvironment;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.junit.jupiter.api.Test;

class ErrorLoggingTest extends ServiceTestSupport {

    @Test
    void missingClassIsLoggedWithItsTypeAndEntry() throws Exception {
        use(folder(META_INF, "com.example.Missing\n"));

        // Listing names alone produces the record, so the failing class is loaded when descriptors
        // are read.
        Services.getServiceNames(ApplicationEnvironment.class);

        assertEquals(1, records.size());
        LogRecord record = records.get(0);
        assertEquals(Level.SEVERE, record.getLevel());
        // formatMessage fills the record's parameters into its message, so the check sees real
        // values.
        String message = new SimpleFormatter().formatMessage(record);
        assertTrue(message.contains(TYPE) && message.contains("com.example.Missing"), message);
        assertInstanceOf(ClassNotFoundException.class, record.getThrown());
    }
}
