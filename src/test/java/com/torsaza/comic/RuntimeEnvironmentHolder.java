/*
 * Gives tests the Robolectric application through one short call.
 */
package com.torsaza.comic;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

final class RuntimeEnvironmentHolder {
	private RuntimeEnvironmentHolder() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
