package com.bea.wlp.services.internal.classloaders;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds only the resources that the wrapped loader holds itself, so that descriptors on a
 * parent's class path are not read again for each child loader.
 */
public class IsolatedResourceClassLoader extends ClassLoader {

    public IsolatedResourceClassLoader(ClassLoader classLoader) {
        super(classLoader);
    }

    /**
     * The wrapped loader's resources, less those its own parent also returns. Under the top
     * loader, all of them are kept.
     */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> urls = Collections.list(getParent().getResources(name));
        ClassLoader inheritedFrom = getParent().getParent();
        if (inheritedFrom != null) {
            Set<String> inherited = new HashSet<String>();
            for (URL url : Collections.list(inheritedFrom.getResources(name))) {
                inherited.add(url.toExternalForm());
            }
            urls.removeIf(url -> inherited.contains(url.toExternalForm()));
        }
        return Collections.enumeration(urls);
    }
}
