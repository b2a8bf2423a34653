/*
 * An Activity subclass with no behaviour of its own.
 */
package com.torsaza.comic;

import android.app.Activity;

public class ActivityReader4 extends Activity {
}
