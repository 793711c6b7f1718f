/*
 * Wraps a fixed object as a ComponentFactory. create ignores the container, passes the stored
 * object to Component.access$8200 and returns that result.
 */
package com.google.firebase.components;

final class zzb implements ComponentFactory {
    private final Object instance;

    private zzb(Object instance) {
        this.instance = instance;
    }

    public static ComponentFactory zza(Object instance) {
        return new zzb(instance);
    }

    @Override
    public final Object create(ComponentContainer container) {
        return Component.access$8200(this.instance);
    }
}
