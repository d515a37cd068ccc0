/*
 * Gson model of a group's billing config; only the balance's enoughFor and bad flags are exposed.
 */
package ru.gs.geotasks.rest.receive;

import com.google.gson.annotations.SerializedName;

public class BillingData {

    @SerializedName("currentTariff")
    private String mCurrentTariff;

    @SerializedName("balance")
    private BillingBalanceData mBalance;

    /**
     * Both getters read through the nested balance, so the response must contain a balance object.
     */
    public int getEnoughDays() {
        return mBalance.mEnoughFor;
    }

    public boolean isSituationBad(){
        return mBalance.mBad;
    }

    private class BillingBalanceData {

        @SerializedName("value")
        private double mValue;

        @SerializedName("recommended")
        private double mRecommended;

        @SerializedName("bad")
        private boolean mBad;

        @SerializedName("enoughFor")
        private int mEnoughFor;
    }

}
