// Stand-in for Firebase components' ComponentContainer (not served here), as zzb uses it.
package com.google.firebase.components;

public interface ComponentContainer {
}
