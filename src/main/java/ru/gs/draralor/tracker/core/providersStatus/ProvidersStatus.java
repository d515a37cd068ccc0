package ru.gs.draralor.tracker.core.providersStatus;

import java.io.Serializable;

// Класс с информацией о состоянии геолокационных провайдеров
public class ProvidersStatus implements Serializable {

    // Включен ли на устройстве wifi или сотовая позиция
    private boolean isNetworkEnabled = true;

    public boolean isNetworkEnabled() {
        return isNetworkEnabled;
    }

    public void setNetworkEnabled(boolean networkEnabled) {
        isNetworkEnabled = networkEnabled;
    }

    // Включен ли на устройстве GPS
    private boolean isGPSEnabled = true;

    public void setGPSEnabled(boolean GPSEnabled) {
        isGPSEnabled = GPSEnabled;
    }

    // Производится ли в данный момент запись точек
    private boolean arePointsCollecting = true;

    public void setArePointsCollecting(boolean arePointsCollecting) {
        this.arePointsCollecting = arePointsCollecting;
    }

    // Производится ли в данный момент отправка точек
    private boolean arePointsSending = true;

    public void setArePointsSending(boolean arePointsSending) {
        this.arePointsSending = arePointsSending;
    }

    // Уровень предупреждения (нет предупреждения, предупреждение, ошибка)
    private ProvidersStatusType statusType = ProvidersStatusType.OK;

    public ProvidersStatusType getStatusType() {
        return statusType;
    }

    public void setStatusType(ProvidersStatusType statusType) {
        this.statusType = statusType;
    }

    // Дефолтный текст ошибки
    private String defaultErrorText = null;

    public String getDefaultErrorText() {
        return defaultErrorText;
    }

    /**
     * Null means no message; it is set together with the status type so the two stay consistent.
     */
    public void setDefaultErrorWarningText(String defaultErrorText) {
        this.defaultErrorText = defaultErrorText;
    }

    public ProvidersStatus() {
    }

}
