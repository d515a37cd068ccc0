package ru.gs.geotasks.issue.capabilities;

/**
 * Selects how CapabilitiesManager decides field access.
 */
public enum CapabilityMode {
    ALL_ALLOWED,  // Режим, когда для текущей операции всегда разрешен доступ к полям
    ALL_DENIED,   // Режим, когда для текущей операции всегда запрещен доступ к полям
    NORMAL        // Режим, когда для текущей операции доступ к полям зависит от прав текущего пользователя, статуса задачи и т.п.
}
