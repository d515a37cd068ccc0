/*
 * Builds styled, localized messages that explain why an issue action is locked for the current
 * user. capabilityMissingMessage lists the capabilities the user's role lacks, and
 * stateMissingMessage lists the issue states that would grant them, grouped as alternatives. Both
 * turn keys into labels through two static tables filled once when the class loads. Both join a
 * plain header to a bulleted clause that stylingClause renders smaller and dark gray. The role
 * name comes from the account read from MyApp when the builder is constructed.
 */
package ru.gs.geotasks.issue.capabilities;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.JCurrentUser;
import ru.gs.geotasks.tables.JUserRole;

public class LockMessageBuilder {

    /**
     * Maps capability keys to localized labels; update_status and update_status_by_action share
     * one label. It is filled at class load, so MyApp.getInstance() must already be available.
     */
    static HashMap<String, String> mCapabilities = new HashMap<>();
    /**
     * Maps state names to localized labels, resolved once, so they stay in the language active
     * when the class loaded.
     */
    static HashMap<String, String> mStates = new HashMap<>();
    /**
     * Taken once per instance; its role in the current circle is read each time a message is
     * built.
     */
    JCurrentUser account = MyApp.getAccount();

    static {
        mCapabilities.put("show", MyApp.getInstance().getString(R.string.issue_review));
        mCapabilities.put("delete", MyApp.getInstance().getString(R.string.issue_removal));
        mCapabilities.put("delete_comment", MyApp.getInstance().getString(R.string.comment_removal));
        mCapabilities.put("update", MyApp.getInstance().getString(R.string.changing_auxiliary_fields_adding_media_files));
        mCapabilities.put("update_point", MyApp.getInstance().getString(R.string.location_changing));
        mCapabilities.put("update_assigned_period", MyApp.getInstance().getString(R.string.changing_period_for_issue));
        mCapabilities.put("update_text", MyApp.getInstance().getString(R.string.issue_description_changing));
        mCapabilities.put("update_assigned_user", MyApp.getInstance().getString(R.string.assigning_issue_on_employee));
        mCapabilities.put("update_type", MyApp.getInstance().getString(R.string.issue_type_changing));
        mCapabilities.put("update_status", MyApp.getInstance().getString(R.string.issue_status_changing));
        mCapabilities.put("update_status_by_action", MyApp.getInstance().getString(R.string.issue_status_changing));
        mCapabilities.put("update_priority", MyApp.getInstance().getString(R.string.priority_changing));
        mCapabilities.put("update_customer_info", MyApp.getInstance().getString(R.string.customer_information_changing));

        mStates.put("assigned_me", MyApp.getInstance().getString(R.string.assigned_to_me));
        mStates.put("belongs_to_me", MyApp.getInstance().getString(R.string.created_by_me));
        mStates.put("done", MyApp.getInstance().getString(R.string.was_done));
        mStates.put("not_done", MyApp.getInstance().getString(R.string.not_done));
        mStates.put("belongs_to_me_organization", MyApp.getInstance().getString(R.string.belongs_to_my_organization));
        mStates.put("assigned_to_me_organization", MyApp.getInstance().getString(R.string.assigned_to_my_organization));
        mStates.put("closed", MyApp.getInstance().getString(R.string.closed));
        mStates.put("not_closed", MyApp.getInstance().getString(R.string.not_closed));
        mStates.put("new", MyApp.getInstance().getString(R.string.new_issue));
        mStates.put("not_new", MyApp.getInstance().getString(R.string.sent_to_server));
        mStates.put("test_create_date_gt", "");
        mStates.put("denied", MyApp.getInstance().getString(R.string.denied));
        mStates.put("not_denied", MyApp.getInstance().getString(R.string.not_denied));
    }

    /**
     * The header names the role through no_right, and each key becomes a line ' • label [key]\n'.
     * The cast holds because TextUtils.concat returns a SpannedString when any piece is Spanned,
     * and stylingClause always supplies one. An empty list gives the header plus an empty styled
     * clause.
     */
    public SpannedString capabilityMissingMessage(List<String> missingCapabilities, List<JUserRole> userRoles) {
        String message = String.format(MyApp.getInstance().getString(R.string.no_right), getRoleDescription(account.getRoleInCurrentCircle(), userRoles));
        String clause = "";
        for (String missingCapability : missingCapabilities) {
            clause += String.format(" • %s\n", getCapabilityDescription(missingCapability));
        }
        return (SpannedString) TextUtils.concat(message, stylingClause(clause));
    }

    public SpannedString stateMissingMessage(List<CapabilitySolution> capabilitySolutionList, List<JUserRole> userRoles) {

        SpannedString string;
        // If any solution needs nothing but the issue still being new, the whole message is the
        // single 'only while creating' notice and no state list is built.
        if (onlyBlankNeeded(capabilitySolutionList)) {
            string = SpannedString.valueOf(String.format(MyApp.getInstance().getString(R.string.have_right_just_during_creating_issue), getRoleDescription(account.getRoleInCurrentCircle(), userRoles)));
        } else {
            // Changes the caller's list: 'is_new' is stripped so it is never listed as a missing
            // state.
            removeBlankState(capabilitySolutionList);

            String message = MyApp.getInstance().getString(R.string.to_have_right_necessary);
            String clause = "";
            for (CapabilitySolution capabilitySolution : capabilitySolutionList) {
                // Solutions that already have an allowed variant are skipped. Example: variants
                // [a, b] and [c] give ' • A\n • B\n' + or + ' • C\n' + or, then the trailing or is
                // cut and or_more is appended.
                if (!capabilitySolution.allowedVariantExist()) {
                    for (Variant variant : capabilitySolution) {
                        for (String missingState : variant) {
                            clause += String.format(" • %s\n", getStateDescription(missingState));
                        }
                        clause += MyApp.getInstance().getString(R.string.or);
                    }
                    clause = clause.substring(0, clause.lastIndexOf(MyApp.getInstance().getString(R.string.or)));
                    clause += MyApp.getInstance().getString(R.string.or_more);
                }
            }
            // Cuts the last or_more, so solutions read as alternatives joined by or_more. At least
            // one solution must have been listed, otherwise lastIndexOf returns -1 and substring
            // throws.
            clause = clause.substring(0, clause.lastIndexOf(MyApp.getInstance().getString(R.string.or_more)));
            string = (SpannedString) TextUtils.concat(message, stylingClause(clause));
        }
        return string;
    }

    /**
     * Removes the first 'is_new' from each variant, then drops every variant left empty from each
     * solution. Variant is a list, so remove(Object) matches by content, and any empty variant in
     * a solution matches.
     */
    private void removeBlankState(List<CapabilitySolution> capabilitySolutionList) {
        List<Variant> removedBlankVariants = new LinkedList<>();

        for (CapabilitySolution capabilitySolution : capabilitySolutionList) {
            for (Variant variant : capabilitySolution) {
                if (variant.remove("is_new"))
                    removedBlankVariants.add(variant);
            }
        }
        for (Variant removedBlankVariant : removedBlankVariants) {
            if (removedBlankVariant.isEmpty()) {
                for (CapabilitySolution capabilitySolution : capabilitySolutionList) {
                    capabilitySolution.remove(removedBlankVariant);
                }
            }
        }
    }

    /**
     * Returns true as soon as one solution qualifies; an empty list gives false.
     */
    public boolean onlyBlankNeeded(List<CapabilitySolution> capabilitySolutionList) {
        for (CapabilitySolution capabilitySolution : capabilitySolutionList) {
            if (onlyBlankNeeded(capabilitySolution))
                return true;
        }
        return false;
    }

    /**
     * Requires a single variant that holds only 'is_new'; an empty solution fails the size check
     * and gives false.
     */
    public boolean onlyBlankNeeded (CapabilitySolution capabilitySolution) {
        return capabilitySolution.size() == 1
                && capabilitySolution.get(0).size() == 1
                && capabilitySolution.get(0).get(0).equals("is_new");
    }

    /**
     * Applies dark gray and 80% relative size across the whole clause.
     */
    public Spannable stylingClause(String clause) {
        Spannable span = new SpannableString(clause);
        span.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.8f), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * An unknown state shows only its raw key in brackets, with a leading space and no label.
     */
    private String getStateDescription(String missingState) {
        String t = mStates.get(missingState);
        if (t == null)
            t = String.format(" [%s]", missingState);
        return t;
    }


    /**
     * A known key gives 'label [key]' and an unknown one 'capability [key]', so the key is always
     * shown.
     */
    private String getCapabilityDescription(String missingCapability) {
        String t = mCapabilities.get(missingCapability);
        if (t == null)
            t = "capability";

        return t + String.format(" [%s]", missingCapability);
    }

    /**
     * Scans all roles and keeps the last one whose id matches; with no match it falls back to
     * 'roleId <id>'.
     */
    private String getRoleDescription(long roleId, List<JUserRole> userRoles) {
        String t = null;
        for (JUserRole jUserRole : userRoles) {
            if (jUserRole.id == roleId) {
                t = jUserRole.getName();
            }
        }
        if (t == null)
            t = "roleId " + roleId;
        return t;
    }
}
