/*
 * Decides whether the current user's role may use named capabilities on an issue in its present
 * states. initialize loads the capability, state and access reference lists, but only in NORMAL
 * mode, and builds a StateBuilder from the issue's original data, or from its changed data when
 * there is no original. A capability string such as "a|b" is split into names. Each name is mapped
 * to access rows for the current role. Each row becomes a Variant listing the states it requires
 * that the task is not in. Access is granted when some row for every name has nothing missing.
 * Checks, lock messages and field UI states all follow this path, so initialize must run first.
 */
package ru.gs.geotasks.issue.capabilities;

import android.text.SpannedString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.IIssueData;
import ru.gs.geotasks.issue.edit.IFieldEdit;
import ru.gs.geotasks.tables.JAccess;
import ru.gs.geotasks.tables.JCapability;
import ru.gs.geotasks.tables.JState;
import ru.gs.geotasks.tables.JUserRole;

/**
 * Methods of this class can be divided in next groups:
 * 1. initialize() - initialize distribution states data
 * 2. checkPermissions() - check permission and handle UI
 * 3. getMissingCapabilities() - helpers methods for get info about invalid permission
 * 4. getLockMessage() - helpers methods for get message about invalid permission
 * 5. getCurrentTaskStates() - helpers methods for get info about distribution states
 * */
public class CapabilitiesManager {
    List<JCapability> capabilityList;
    List<JState> stateList;
    List<JAccess> accessesList;
    EditableIssue issue;
    StateBuilder stateBuilder;
    LockMessageBuilder lockMessageBuilder;
    CapabilityMode capabilityMode;
    /**
     * Set by initialize only; nothing here resets it.
     */
    Boolean initialized = false;

    public void initialize(EditableIssue issue, CapabilityMode capabilityMode) {
        this.issue = issue;
        this.capabilityMode = capabilityMode;
        this.capabilityList = new ArrayList<>();
        stateList = new ArrayList<>();
        accessesList = new ArrayList<>();

        // In the other modes the lists stay empty, so any name lookup through getCapabilityId
        // throws.
        if (capabilityMode == CapabilityMode.NORMAL) {
            this.capabilityList = JCapability.listAll(JCapability.class);
            this.stateList = JState.listAll(JState.class);
            this.accessesList = JAccess.listAll(JAccess.class);
        }

        IIssueData data = issue.getOriginal() == null ? issue.getChanged() : issue.getOriginal();
        stateBuilder = new StateBuilder(data, stateList);
        lockMessageBuilder = new LockMessageBuilder();

        initialized = true;
    }

    public void checkPermissions(IFieldEdit field){
        String[] requiredCapabilities = getRequiredCapabilities(field.getRequiredCapabilities());

        // A field is allowed only if every required capability exists for the role and the states
        // permit it. An empty requirement list passes both checks.
        if (capabilityExist(requiredCapabilities))
            if (taskInRightState(requiredCapabilities))
                field.setUiStateAllowed(stateBuilder.currentTaskStates);
            else
                field.setUiStateDenied(stateBuilder.currentTaskStates);
        else
            field.setUiStateDenied(stateBuilder.currentTaskStates);
    }

    /**
     * checkPermissions
     * @param requiredCapabilities список capability, каждая из которых должна быть доступна текущей роли
     * @return true если все capability из списка доступны текущей роли и текущий статус задачи им соответствует
     * */
    public boolean checkPermissions(String[] requiredCapabilities){
        boolean capabilityExist = capabilityExist(requiredCapabilities);
        if (!capabilityExist) return false;

        boolean taskInRightState = taskInRightState(requiredCapabilities);
        return taskInRightState;
    }

    private boolean taskInRightState(String[] requiredCapabilities) {
        // The &= below checks every capability, with no early stop. This is safe only after
        // capabilityExist, because getVariants throws for a capability with no access rows.
        if (requiredCapabilities.length == 0) return true;
        boolean statePermitted = true;
        for (String capability: requiredCapabilities)
            statePermitted &= taskInRightState(capability);
        return statePermitted;
    }

    private boolean taskInRightState(String capability) {
        CapabilitySolution capabilitySolution = getVariants(capability);
        boolean allowedVariantExist = capabilitySolution.allowedVariantExist();
        return allowedVariantExist;
    }

    private boolean capabilityExist(String[] requiredCapabilities) {
        List<String> missingCapabilities = getMissingCapabilities(requiredCapabilities);
        boolean capabilityExists = missingCapabilities.isEmpty();

        return capabilityExists;
    }

    /***
     * @return list of missing capabilities. Empty list means no missing capabilities.
     */
    public List<String> getMissingCapabilities(String[] requiredCapabilities) {
        List<String> missingCapabilities = new ArrayList<>();
        for (String capability : requiredCapabilities) {
            List<JAccess> alloweds = findCapability(capability);
            if (alloweds.isEmpty())
                missingCapabilities.add(capability);
        }
        return missingCapabilities;
    }

    public List<CapabilitySolution> getVariants(String[] requiredCapabilities) {
        List<CapabilitySolution> capabilitySolutionList = new LinkedList<>();

        for (String capability : requiredCapabilities) {
            CapabilitySolution capabilitySolution = getVariants(capability);
            capabilitySolutionList.add(capabilitySolution);
        }

        return capabilitySolutionList;
    }

    /**
     * Builds one Variant per access row for this capability and the current role. For example, a
     * row with states "new" and "open", on a task whose current states hold only "open", gives the
     * Variant ["new"], which does not allow access. A second row needing only "open" gives an
     * empty Variant, which does.
     */
    public CapabilitySolution getVariants(String capability) {
        CapabilitySolution capabilitySolution = new CapabilitySolution();
        List<JAccess> accesses = findCapability(capability);
        if (accesses.isEmpty())
            throw new UnsupportedOperationException("нельзя вызывать getVariants когда отсутствует обязательный capability");
        for (JAccess access : accesses) {
            Variant variant = new Variant();
            capabilitySolution.add(variant);
            for (Integer stateId : access.getStates()) {
                // Throws IllegalArgumentException when an access row names a state id missing from
                // the states list.
                JState state = getState(stateId);
                if (!taskInState(state))
                    variant.add(state.name);
            }
        }
        return capabilitySolution;
    }

    private boolean taskInState(JState state) {
        return stateBuilder.currentTaskStates.contains(state.name);
    }

    private JState getState(int stateId) {
        for (JState s: stateList) {
            if (s.id == stateId)
                return s;
        }
        throw new IllegalArgumentException("в справочнике states нет данных для stateId=" + stateId);
    }

    public String[] getRequiredCapabilities(String requiredCapabilitiesText) {
        String[] rc;
        if ((requiredCapabilitiesText == null) || requiredCapabilitiesText.equals(""))
            rc = new String[]{};
        else {
            // The pipe is escaped because split takes a regex. "|a" yields an empty first piece
            // and throws. Each piece must also be a key of LockMessageBuilder.mCapabilities.
            rc = requiredCapabilitiesText.split("\\|");
            for (String t: rc) {
                if (t.equals(""))
                    throw new IllegalArgumentException("Заданный формат прав некорректен - " + requiredCapabilitiesText);
                if (!LockMessageBuilder.mCapabilities.containsKey(t))
                    throw new IllegalArgumentException("Capability отсутствует в списке поддерживаемых - " + requiredCapabilitiesText);
            }
        }
        return rc;
    }

    /**
     * @param capability нельзя вызывать когда отсутствует обязательный capability
     */
    private List<JAccess> findCapability(String capability) {
        long capabilityId = getCapabilityId(capability);
        List<JAccess> accesses = new ArrayList<>();
        for (JAccess allowed: accessesList) {
            // Rows match only when both the capability id and the role id of the current circle
            // match. The role is read anew on each call.
            if (allowed.capabilityId == capabilityId && allowed.roleId == MyApp.getCurrentCircle().getRoleId()) {
                accesses.add(allowed);
            }
        }
        return accesses;
    }

    /**
     * @param capability Нельзя вызывать когда отсутствует обязательный capability
     * @return CapabilityId
     */
    private long getCapabilityId(String capability) {
        for (JCapability c: capabilityList) {
            if (c.name.equals(capability))
                return c.id;
        }
        // Thrown when the name is missing from the loaded capability list, which also happens
        // whenever that list was left empty.
        throw new IllegalArgumentException("Обновите справочники через настройки приложения (в capabilities нет данных для " + capability + ")");
    }

    public SpannedString getLockMessage(String requiredCapabilitiesText) {
        String[] requiredCapabilities = getRequiredCapabilities(requiredCapabilitiesText);
        List<String> missingCapabilities = getMissingCapabilities(requiredCapabilities);

        List<JUserRole> userRoles = JUserRole.listAll(JUserRole.class);

        SpannedString string;
        // Missing capabilities take priority. Only when all exist does the message explain the
        // states, so getVariants never meets a capability without rows.
        if (!missingCapabilities.isEmpty()) {
            string = lockMessageBuilder.capabilityMissingMessage(missingCapabilities, userRoles);
        } else {
            List<CapabilitySolution> capabilitySolutionList = getVariants(requiredCapabilities);
            string = lockMessageBuilder.stateMissingMessage(capabilitySolutionList, userRoles);
        }
        return string;
    }

    public Set<String> getCurrentTaskStates() {
        return stateBuilder.currentTaskStates;
    }

    public void setCorrectUIState(IFieldEdit iFieldEdit){
        // The fixed modes pass an empty state set. A null mode matches no branch and leaves the
        // field unchanged.
        if (capabilityMode == CapabilityMode.ALL_ALLOWED)
            iFieldEdit.setUiStateAllowed(new HashSet<String>());
        if (capabilityMode == CapabilityMode.ALL_DENIED)
            iFieldEdit.setUiStateDenied(new HashSet<String>());
        if (capabilityMode == CapabilityMode.NORMAL)
            checkPermissions(iFieldEdit);
    }

    public CapabilityMode getMode() {
        return capabilityMode;
    }

    public void setMode(CapabilityMode allAllowed) {
        // Only the mode changes; the reference lists keep whatever initialize loaded.
        capabilityMode = allAllowed;
    }

    public boolean canChangeCoordinates() {
        // In ALL_ALLOWED the permission check is skipped, so no lookups run on the empty lists.
        return capabilityMode == CapabilityMode.ALL_ALLOWED || checkPermissions(new String[]{"update_point"});
    }

    public boolean isInitialized(){
        return initialized;
    }
}
