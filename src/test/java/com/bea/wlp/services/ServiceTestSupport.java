/*
 * Gives each test fresh descriptor folders under a JUnit temp directory and URLClassLoaders over
 * them, set as the thread's context loader. It also gathers the records logged to the Services
 * logger while the test runs. captureLog saves the context loader and attaches the handler before
 * each test; restore undoes both afterwards. Small ApplicationEnvironment classes give the
 * descriptors something to name.
 */
package com.bea.wlp.services;

import com.bea.wlp.services.environment.ApplicationEnvironment;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gives each test its own descriptor folders and loaders, set as the context loader, and the
 * records logged meanwhile.
 */
abstract class ServiceTestSupport {

    static final String TYPE = ApplicationEnvironment.class.getName();

    /**
     * The META-INF/services descriptor path for the service type, named after its interface.
     */
    static final String META_INF = "META-INF/services/" + TYPE;

    @TempDir
    Path root;

    /**
     * Filled by the handler below; each test instance starts with an empty list.
     */
    final List<LogRecord> records = new ArrayList<LogRecord>();

    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            records.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private final Logger logger = Logger.getLogger(Services.class.getName());

    private ClassLoader previous;

    /**
     * The context loader is saved before tests replace it. Turning parent handlers off keeps
     * captured records out of the console.
     */
    @BeforeEach
    void captureLog() {
        previous = Thread.currentThread().getContextClassLoader();
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
    }

    /**
     * Restoring the loader keeps a test's descriptors from leaking into the next test. Removing
     * the handler stops records from reaching an old test's list.
     */
    @AfterEach
    void restore() {
        Thread.currentThread().setContextClassLoader(previous);
        logger.removeHandler(handler);
        logger.setUseParentHandlers(true);
    }

    /** A new folder holding the files given as pairs of path and text. */
    Path folder(String... pathsAndTexts) throws IOException {
        // Each call makes a fresh folder under root, so one test can build several folders whose
        // files share a path.
        Path folder = Files.createTempDirectory(root, "descriptors");
        // Arguments come in path and text pairs; an odd count throws on the last path.
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Path file = folder.resolve(pathsAndTexts[i]);
            // Creates the META-INF/services directories that the path names.
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndTexts[i + 1]);
        }
        return folder;
    }

    static URLClassLoader loader(ClassLoader parent, Path... folders) throws IOException {
        URL[] urls = new URL[folders.length];
        for (int i = 0; i < folders.length; i++) {
            // Path.toUri ends an existing directory's URI with a slash, which URLClassLoader needs
            // to read the folder as a directory.
            urls[i] = folders[i].toUri().toURL();
        }
        return new URLClassLoader(urls, parent);
    }

    /** A loader over the folders, below the test's own, set as the context loader. */
    ClassLoader use(Path... folders) throws IOException {
        // The parent is the test's own loader, so classes such as TestEnvironment resolve through
        // it.
        return use(loader(getClass().getClassLoader(), folders));
    }

    /**
     * Returns the loader so tests can pass it to deregister or close.
     */
    static ClassLoader use(ClassLoader loader) {
        Thread.currentThread().setContextClassLoader(loader);
        return loader;
    }

    public static class TestEnvironment implements ApplicationEnvironment {
        private String applicationName;
        private int version;
        private boolean active;

        public void setApplicationName(String applicationName) {
            this.applicationName = applicationName;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public String getApplicationName() {
            return applicationName;
        }

        public String getVersionedAppName() {
            // For example, name "shop", version 3 and active true give "shop#3 active".
            return applicationName + "#" + version + (active ? " active" : "");
        }
    }

    /**
     * A separate class, so assertions can tell which entry was created.
     */
    public static class OtherEnvironment extends TestEnvironment {
    }

    public static class CountingEnvironment extends TestEnvironment {
        /**
         * Static, so it counts across all tests; tests compare against a value read first.
         */
        static final AtomicInteger CREATED = new AtomicInteger();

        public CountingEnvironment() {
            CREATED.incrementAndGet();
        }
    }

    /** Answers every call with the method's name. */
    public static class NameHandler implements InvocationHandler {
        /**
         * Every call on a proxy returns the called method's name, so getApplicationName returns
         * "getApplicationName".
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            return method.getName();
        }
    }
}
