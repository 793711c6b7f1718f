// Stand-in for Firebase components' Component (not served here): only the accessor zzb calls,
// which hands back the instance a component was built with.
package com.google.firebase.components;

public final class Component {
    private Component() {
    }

    static Object access$8200(Object instance) {
        return instance;
    }
}
