/*
 * Empty class used as the shared parameter type of the notify methods.
 */
package com.torsaza.algrithms;

public class IEvent {
}
