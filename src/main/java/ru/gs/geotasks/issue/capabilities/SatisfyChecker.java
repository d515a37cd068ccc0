/*
 * Tests one issue field against a condition taken from a JState row. The field name chooses which
 * issue value is read, and the sign chooses equality, inequality or greater-than against a numeric
 * target. StateBuilder may replace the target through setValue before satisfyField is called.
 */
package ru.gs.geotasks.issue.capabilities;

import ru.gs.geotasks.issue.IIssueData;
import ru.gs.geotasks.tables.JState;

class SatisfyChecker {
    String field;

    String sign;
    Long needValue;

    public SatisfyChecker(JState state) {
        field = state.field;
        sign = state.sign;
        try {
            // A missing or non-numeric value falls back to 0, so the condition then compares
            // against 0.
            needValue = Long.valueOf(state.value);
        } catch (Exception e) {
            needValue = 0L;
        }
    }

    /**
     * Overrides the parsed target, for example with the session user's id.
     */
    public void setValue(Long value) {
        this.needValue = value;
    }

    public boolean satisfyField(IIssueData task) {
        boolean satisfies;
        // An unsupported field name throws rather than returning false. Example: field
        // assigned_user_id with target 7 is met when the assigned user's id is 7.
        if(field.equals("id")) {
            satisfies = satisfies(task.getIssueId());
        } else if (field.equals("status_id")) {
            satisfies = satisfies(task.getStatus().id);
        } else if (field.equals("assigned_user_id")) {
            satisfies = satisfies(task.getAssignedUser().id);
        } else if (field.equals("user_id")) {
            satisfies = satisfies(task.getUser().id);
        } else if (field.equals("create_date")) {
            satisfies = satisfies(task.getCreateDate());
        } else {
            throw new IllegalArgumentException("Таблица states содержит неподдерживаемый field=" + field);
        }
        return satisfies;
    }

    private boolean satisfies(long id) {
        return satisfies(id, sign, needValue);
    }

    /**
     * A null sign means equality; the Long target is unboxed, so the comparison is numeric.
     */
    private static boolean satisfies(long value, String sign, Long needValue) {
        boolean z;
        if(sign == null) {
            z = value == needValue;
        } else if(sign.equals("!=")) {
            z = value != needValue;
        } else if(sign.equals(">")) {
            z = value > needValue;
        } else {
            throw new IllegalArgumentException("Таблица states содержит неподдерживаемый знак " + sign);
        }
        return z;
    }

    private static boolean objectsEquals(Object objValue, Object objNeedValue) {
        String value = String.valueOf(objValue);
        String needValue = String.valueOf(objNeedValue);

        boolean equals;
        if(value.equals("null")) {
            equals = needValue.equals("NULL");
        } else {
            if(needValue.equals("f"))
                needValue = "false";
            if(needValue.equals("t"))
                needValue = "true";
            equals = value.equals(needValue);
        }

        return equals;
    }
}
