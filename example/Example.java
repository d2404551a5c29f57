/*
 * Looks up ApplicationEnvironment services through Services and prints each result, then replaces
 * one entry while running. getService(type) returns the entry registered without a name.
 * getService(type, name) finds a META-INF/services entry by its class name, and getServiceNames
 * lists every name. The last lookup must follow registerService, because that call changes what
 * the name resolves to.
 */
import com.bea.wlp.services.Services;
import com.bea.wlp.services.environment.ApplicationEnvironment;

import java.util.Collections;

/**
 * Finds the services that example/META-INF describes, then replaces one of them.
 */
public class Example {

    /** Described in META-INF/services.xml, without a name and with properties. */
    public static class Configured implements ApplicationEnvironment {
        private String applicationName;
        private int version;

        /**
         * The setters let descriptor properties reach the object: a property named applicationName
         * or version is set through the matching setter.
         */
        public void setApplicationName(String applicationName) {
            this.applicationName = applicationName;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public String getApplicationName() {
            return applicationName;
        }

        /**
         * An unset version stays at the int default, so an object with only a name gives, for
         * example, "plain#0".
         */
        public String getVersionedAppName() {
            return applicationName + "#" + version;
        }
    }

    /** Named in META-INF/services/com.bea.wlp.services.environment.ApplicationEnvironment. */
    public static class Plain extends Configured {
        /**
         * META-INF/services entries carry no properties, so the name is set here. The lookup by
         * class name therefore prints "plain#0".
         */
        public Plain() {
            setApplicationName("plain");
        }
    }

    public static void main(String[] args) {
        ApplicationEnvironment configured = Services.getService(ApplicationEnvironment.class);
        System.out.println("getService(type): " + configured.getVersionedAppName());

        ApplicationEnvironment plain =
            Services.getService(ApplicationEnvironment.class, Plain.class.getName());
        System.out.println("getService(type, \"" + Plain.class.getName() + "\"): "
                           + plain.getVersionedAppName());

        System.out.println("getServiceNames(type): "
                           + Services.getServiceNames(ApplicationEnvironment.class));

        // Registering under Plain's class name replaces the descriptor's entry of that name. The
        // next lookup builds a Configured with only applicationName given, so it prints
        // "registered#0".
        Services.registerService(ApplicationEnvironment.class, Plain.class.getName(),
                                 Configured.class,
                                 Collections.singletonMap("applicationName", "registered"));
        System.out.println("after registerService: "
                           + Services.getService(ApplicationEnvironment.class, Plain.class.getName())
                               .getVersionedAppName());
    }
}
