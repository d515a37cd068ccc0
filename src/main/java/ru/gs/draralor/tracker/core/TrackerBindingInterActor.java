/*
 * Declares an empty interface with no methods to implement.
 */
package ru.gs.draralor.tracker.core;

public interface TrackerBindingInterActor {
}
