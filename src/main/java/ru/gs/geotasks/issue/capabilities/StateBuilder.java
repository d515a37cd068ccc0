/*
 * Computes the set of state names an issue currently meets, checking each JState once in the
 * constructor through SatisfyChecker. States tied to the current user take their target from the
 * logged-in account.
 */
package ru.gs.geotasks.issue.capabilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.issue.IIssueData;
import ru.gs.geotasks.tables.JState;

class StateBuilder {
    Set<String> currentTaskStates = new HashSet<>();

    /**
     * The order of stateList doesn't matter, and duplicate names collapse in the set.
     */
    public StateBuilder(IIssueData issueData, List<JState> stateList) {
        for (JState state : stateList)
            if (isCurrentState(issueData, state))
                currentTaskStates.add(state.name);
    }

    private boolean isCurrentState(IIssueData issueData, JState state) {
        SatisfyChecker satisfyChecker = new SatisfyChecker(state);
        if (state.currentUserField != null) {
            Long valueFromSession = getValueFromSession(state.currentUserField);
            satisfyChecker.setValue(valueFromSession);
        }
        return satisfyChecker.satisfyField(issueData);
    }

    /**
     * Only 'id' is supported and returns the account's id; any other field throws.
     */
    public Long getValueFromSession(String currentUserField) {
        if (currentUserField.equals("id"))
            return MyApp.getAccount().id;
        else
            throw new IllegalArgumentException("Таблица states содержит неподдерживаемый field_from_session=" + currentUserField);
    }
}
