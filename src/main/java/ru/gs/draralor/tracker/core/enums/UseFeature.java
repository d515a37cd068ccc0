package ru.gs.draralor.tracker.core.enums;

/**
 * Three-state flag: not set, yes, no.
 */
public enum UseFeature {
    UNKNOWN,
    YES,
    NO
}
