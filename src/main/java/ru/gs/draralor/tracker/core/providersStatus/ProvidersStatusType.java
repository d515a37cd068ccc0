package ru.gs.draralor.tracker.core.providersStatus;

/**
 * Level of the providers state: no warning, warning, error.
 */
public enum ProvidersStatusType {
    OK,
    WARNING,
    ERROR
}
