/*
 * Wraps either a Feature or a Criterion for PolicyAdapter. The constructor used fixes kind as
 * "feature" or "criteria", and the getter for the other object returns null.
 */
package app.policy.ui;

import com.lannomex.android.bormdm.app.policy.Criterion;
import com.lannomex.android.bormdm.app.policy.Feature;

public class PolicyItem {
    private Feature feature;
    private Criterion criterion;
    private final String kind;

    public PolicyItem(Feature feature) {
        this.feature = feature;
        this.kind = "feature";
    }

    public PolicyItem (Criterion criterion){
        this.criterion = criterion;
        this.kind = "criteria";
    }

    public Criterion getCriterion() {
        return criterion;
    }

    public Feature getFeature() {
        return feature;
    }

    public String getKind() {
        return kind;
    }
}
