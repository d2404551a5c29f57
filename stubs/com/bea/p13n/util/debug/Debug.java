/*
 * Stand-in for the debug utility of another component, which can not be had here. It writes to
 * System.err, each line led by the class's short name, only while the system property
 * "<the class's full name>.debug" is "true".
 */
package com.bea.p13n.util.debug;

public final class Debug {

    private final Class<?> owner;

    private Debug(Class<?> owner) {
        this.owner = owner;
    }

    public static Debug getInstance(Class<?> owner) {
        return new Debug(owner);
    }

    /**
     * A Throwable is printed with its stack trace.
     */
    public void out(Object message) {
        if (isOn()) {
            print(String.valueOf(message), message);
        }
    }

    /**
     * The line is only built while output is on, since callers pass values on every lookup.
     */
    public void out(String label, Object value) {
        if (isOn()) {
            print(label + ": " + value, value);
        }
    }

    private boolean isOn() {
        return Boolean.getBoolean(owner.getName() + ".debug");
    }

    private void print(String line, Object value) {
        System.err.println(owner.getSimpleName() + ": " + line);
        if (value instanceof Throwable) {
            ((Throwable) value).printStackTrace();
        }
    }
}
