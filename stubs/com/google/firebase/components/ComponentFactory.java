// Stand-in for Firebase components' ComponentFactory (not served here), as zzb uses it.
package com.google.firebase.components;

public interface ComponentFactory {
    Object create(ComponentContainer container);
}
