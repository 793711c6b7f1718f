/*
 * An empty subclass that gives this package an activity class to open.
 */
package com.fenletia.jfw;

public class MainActivity extends jp.co.seltazo.html5app.MainActivity {
}
