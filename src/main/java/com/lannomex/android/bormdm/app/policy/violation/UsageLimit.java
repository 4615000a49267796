/*
 * Immutable holder for one usage limit: its name, label, type, used amount, limit and warning
 * percent, exposed through read-only getters.
 */
package com.lannomex.android.bormdm.app.policy.violation;

public class UsageLimit {

    private final String name;
    private final String label;
    private final String type;
    private final long used;
    private final long limit;
    private final int warningPercent;

    public UsageLimit(String name, String label, String type, long used, long limit, int warningPercent) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.used = used;
        this.limit = limit;
        this.warningPercent = warningPercent;
    }

    /**
     * Only the "callLimitExceeding" type is rescaled, by integer division by 60, so a limit of 150
     * yields 2. Every other type returns the limit unchanged.
     */
    public long getLimitInUnits() {
        if ("callLimitExceeding".equals(type)){
            return limit/60;
        }
        return limit;
    }

    public long getLimit() {
        return limit;
    }

    public long getUsed() {
        return used;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }
}
