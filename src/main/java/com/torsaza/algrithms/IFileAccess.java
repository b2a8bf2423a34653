/*
 * Contract for turning a location into a local file and for receiving events.
 */
package com.torsaza.algrithms;

import java.io.File;

public interface IFileAccess {
	File load(Location loc);
	void notify(IEvent event);
}
