package com.lannomex.android.bormdm.app.policy;

import android.content.Context;
import android.location.Location;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.queue.QueueItem;
import com.deskcenter.mobile.R;
import com.google.gson.GsonBuilder;

import app.network.SecureConnectionManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to store an applied policy and its features.
 */
public class Policy implements QueueItem {

    private static final String TAG = "Policy";
    private static final long serialVersionUID = 1L;

    private static final int HASH_CODE_CONSTANT = 31;

    private Integer processId;
    private Long queueId;
    private List<Feature> features = new ArrayList<>();
    private List<Criterion> criteria = new ArrayList<>();
    private String name;
    private String type;
    private int priority;
    private boolean toSecondaryProfile;
    private String policyId;
    private String groupId;

    /**
     * Types of policies.
     */
    public static final String POLICY_ID_JSON_KEY = "_id";
    private static final String GROUP_ID_JSON_KEY = "groupId";
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_USER = "user";
    public static final String TYPE_ALWAYS = "always";
    public static final String TYPE_DEFAULT = "default";

    /**
     * Priorities of policy types; smaller values sort first.
     */
    private static final int PRIORITY_SPECIAL = 1;
    private static final int PRIORITY_DEFAULT = 5;
    private static final int PRIORITY_PROFILE = 4;
    private static final int PRIORITY_USER = 3;

    /**
     * Throws InvalidPolicyException unless the type is one of the four TYPE_ constants and the
     * priority is 0 or greater.
     */
    public Policy(String policyName, String policyType, int policyPriority) throws InvalidPolicyException {
        checkParams(policyType, policyPriority);

        name = policyName;
        type = policyType;
        priority = policyPriority;
    }

    /**
     * Builds the always-on policy whose name comes from string resources; it has no criteria and
     * no identifier.
     */
    public Policy(Context context, List<Feature> features) {
        initWithFeatureList(context, features);
    }

    /**
     * Features that fail to parse are logged and dropped, so the policy may hold fewer features
     * than the array.
     */
    public Policy(Context context, JSONArray jsonFeatures) {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < jsonFeatures.length(); i++) {
            try {
                JSONObject jsonFeature = jsonFeatures.getJSONObject(i);
                Feature feature = Feature.fromJson(jsonFeature);
                features.add(feature);
            } catch (JSONException | InvalidFeatureException e) {
                AppLogger.error(TAG, "Cannot parse feature at index " + i, e);
            }
        }
        initWithFeatureList(context, features);
    }

    /**
     * Skips checkParams, so any type string is accepted, yet the priority is always
     * PRIORITY_SPECIAL.
     */
    public Policy(String policyType, String policyName, JSONArray jsonFeatures) {
        type = policyType;
        name = policyName;
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < jsonFeatures.length(); i++) {
            try {
                JSONObject jsonFeature = jsonFeatures.getJSONObject(i);
                Feature feature = Feature.fromJson(jsonFeature);
                features.add(feature);
            } catch (JSONException | InvalidFeatureException e) {
                AppLogger.error(TAG, "Cannot parse feature at index " + i, e);
            }
        }
        priority = PRIORITY_SPECIAL;
        this.features.addAll(features);
    }

    /**
     * Requires "name", "criteria" and "restrictions"; a missing key throws JSONException. Invalid
     * criteria or features are logged and skipped rather than failing the whole policy.
     */
    public Policy(JSONObject jsonPolicy, String policyType, int policyPriority) throws JSONException, ParseException, InvalidPolicyException {
        checkParams(policyType, policyPriority);

        name = jsonPolicy.getString("name");
        type = policyType;
        toSecondaryProfile = jsonPolicy.optBoolean("toSecondaryProfile", false);
        priority = policyPriority;
        if (jsonPolicy.has(POLICY_ID_JSON_KEY)) {
            policyId = jsonPolicy.getString(POLICY_ID_JSON_KEY);
        }
        // optString with a null fallback keeps groupId null, not empty, when the key is absent.
        groupId = jsonPolicy.optString(GROUP_ID_JSON_KEY, null);

        JSONArray jsonCriteria = jsonPolicy.getJSONArray("criteria");
        JSONArray jsonFeatures = jsonPolicy.getJSONArray("restrictions");
        updateCriteria(jsonCriteria);
        updateFeatures(jsonFeatures);
    }

    /**
     * The given groupId overrides any groupId read from the JSON.
     */
    public Policy(JSONObject jsonPolicy, String policyType, int policyPriority, String groupId) throws JSONException, ParseException, InvalidPolicyException {
        this(jsonPolicy, policyType, policyPriority);

        this.groupId = groupId;
    }

    /**
     * Creates a list of policies from a given array of {@link JSONObject JSONObjects}.
     * <p>
     * Entries that cannot be parsed are logged and skipped.
     *
     * @param jsonPolicies the array of JSONObjects
     * @param policyType   the type of all policies to be read
     * @return the list of policies
     */
    public static List<Policy> createPoliciesFromJsonArray(JSONArray jsonPolicies, String policyType) {
        List<Policy> policies = new ArrayList<>();
        for (int i = 0; i < jsonPolicies.length(); i++) {
            try {
                // The priority is the entry's position in the array, starting at 1.
                JSONObject jsonPolicy = jsonPolicies.getJSONObject(i);
                policies.add(new Policy(jsonPolicy, policyType, i + 1));
            } catch (JSONException | ParseException | InvalidPolicyException e) {
                AppLogger.warn(TAG, "Cannot parse", e);
            }
        }
        return policies;
    }

    /**
     * When a criterion cannot be built, the loop stops and false is returned, so a malformed entry
     * counts as not matching. Because this is a containment check, duplicate entries can make unequal
     * lists look equal.
     */
    private boolean areCriteriaEqual(List<Criterion> criteria, JSONArray jsonCriteria) {
        if (criteria.size() != jsonCriteria.length()) {
            return false;
        }

        try {
            for (int i = 0; i < jsonCriteria.length(); i++) {
                if (!criteria.contains(new Criterion(jsonCriteria.getJSONObject(i)))) {
                    return false;
                }
            }
        } catch (JSONException | ParseException | InvalidDateRestrictionException | InvalidLocationRestrictionException e) {
            AppLogger.error(TAG, "Cannot create criterion", e);
            return false;
        }

        return true;
    }

    /**
     * Returns true if the given features are equivalent to the given JSON restrictions.
     *
     * @param lastPolicyFeatures A list of features that are compared against to features inside given JSONArray.
     * @return true if every feature from the given JSONArray is in the given list.
     */
    private boolean areFeaturesEqual(List<Feature> lastPolicyFeatures, JSONArray newJsonFeatures) {
        // A feature that fails to parse stops the loop and yields false, in the same way as
        // areCriteriaEqual.
        if (lastPolicyFeatures.size() != newJsonFeatures.length()) {
            // They are definitely not equal because of the size difference.
            return false;
        }

        try {
            for (int i = 0; i < newJsonFeatures.length(); i++) {
                if (!lastPolicyFeatures.contains(Feature.fromJson(newJsonFeatures.getJSONObject(i)))) {
                    return false;
                }
            }
        } catch (JSONException | InvalidFeatureException e) {
            AppLogger.error(TAG, "Cannot create Feature", e);
            return false;
        }

        return true;
    }

    private void checkParams(String policyType, int policyPriority) throws InvalidPolicyException {
        if (!TYPE_PROFILE.equals(policyType)
                && !TYPE_USER.equals(policyType)
                && !TYPE_ALWAYS.equals(policyType)
                && !TYPE_DEFAULT.equals(policyType)) {
            // The message mentions PRIORITY_TYPE_xxx, but the accepted values are the TYPE_
            // constants.
            throw new InvalidPolicyException("Type must be one of Policy.PRIORITY_TYPE_xxx");
        }
        if(policyPriority<0) {
            throw new InvalidPolicyException("Priority should be equal to or larger than 0");
        }
    }

    private void initWithFeatureList(Context context, List<Feature> features) {
        name = context.getString(R.string.always_policy_name);
        type = TYPE_ALWAYS;
        priority = PRIORITY_SPECIAL;
        this.features.addAll(features);
    }

    /**
     * Refreshes policy's internal criteria state with given JSONArray containing criteria.
     *
     * @param jsonCriteria JSONArray containing criteria that replaces current criteria of the policy.
     */
    private void updateCriteria(JSONArray jsonCriteria) throws JSONException, ParseException {
        List<Criterion> criteria = new ArrayList<>();
        for (int i = 0; i < jsonCriteria.length(); i++) {
            try {
                criteria.add(new Criterion(jsonCriteria.getJSONObject(i)));
            } catch (InvalidDateRestrictionException | InvalidLocationRestrictionException e) {
                AppLogger.error(TAG, "Cannot create criterion!", e);
            }
        }
        this.criteria = criteria;
    }

    private void updateFeatures(JSONArray newJsonFeatures) throws JSONException {
        List<Feature> features = new ArrayList<>();

        for (int i = 0; i < newJsonFeatures.length(); i++) {
            try {
                Feature newFeature = Feature.fromJson(newJsonFeatures.getJSONObject(i));
                features.add(newFeature);
            } catch (InvalidFeatureException e) {
                AppLogger.error(TAG, "Cannot create feature", e);
            }
        }

        // The list is replaced rather than merged, so earlier features are discarded even when
        // every new one fails to parse.
        this.features = features;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Policy policy = (Policy) o;

        // Priority, toSecondaryProfile and the queue fields are excluded, so policies differing
        // only in ordering compare equal.
        if (type != null ? !type.equals(policy.type) : policy.type != null) return false;
        if (name != null ? !name.equals(policy.name) : policy.name != null) return false;
        if (policyId != null ? !policyId.equals(policy.policyId) : policy.policyId != null) return false;
        if (features != null ? !features.equals(policy.features) : policy.features != null) return false;
        if (criteria != null ? !criteria.equals(policy.criteria) : policy.criteria != null) return false;
        return !(groupId != null ? !groupId.equals(policy.groupId) : policy.groupId != null);

    }

    /**
     * True when any typed lookup finds a value. A feature whose value is null under every type
     * reads as absent.
     */
    public boolean hasFeature(String featureName) {
        return getBooleanFeatureValue(featureName) != null
                || getListFeatureValue(featureName) != null
                || getStringFeatureValue(featureName) != null
                || getNumberFeatureValue(featureName) != null;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = HASH_CODE_CONSTANT * result + (name != null ? name.hashCode() : 0);
        result = HASH_CODE_CONSTANT * result + (policyId != null ? policyId.hashCode() : 0);
        result = HASH_CODE_CONSTANT * result + (features != null ? features.hashCode() : 0);
        result = HASH_CODE_CONSTANT * result + (criteria != null ? criteria.hashCode() : 0);
        result = HASH_CODE_CONSTANT * result + (groupId != null ? groupId.hashCode() : 0);
        return result;
    }

    /**
     * Within one type, entries are ordered by priority; across types, by getTypePriority, so
     * always comes before user, then profile, then default. Ties fall back to hashCode comparison,
     * so only hash-identical policies compare as 0.
     */
    public static final Comparator<Policy> ASCENDING_COMPARATOR = new Comparator<Policy>() {

        @Override
        public int compare(Policy policy1, Policy policy2) {
            int result;
            if (policy1.getType().equals(policy2.getType())) {
                // Plain subtraction is safe here because checkParams keeps priorities at 0 or
                // above, though policies built through setPriority are not checked.
                result = policy1.getPriority() - policy2.getPriority();
            } else {
                result = policy1.getTypePriority() - policy2.getTypePriority();
            }
            if (result == 0) {
                // hashCode values are compared directly so the ordering stays consistent.
                result = Integer.compare(policy1.hashCode(), policy2.hashCode());
            }
            return result;
        }
    };

    public Boolean getBooleanFeatureValue(String featureName) {
        return Feature.getBooleanFeatureValue(features, featureName);
    }

    public List<Criterion> getCriteria() {
        return criteria;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getListFeatureValue(String featureName) {
        return Feature.getListFeatureValue(features, featureName);
    }

    public String getName() {
        return name;
    }

    public Integer getNumberFeatureValue(String featureName) {
        return Feature.getNumberFeatureValue(features, featureName);
    }

    public String getPolicyId() {
        return policyId;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public Integer getProcessId() {
        return processId;
    }

    @Override
    public Long getQueueId() {
        return queueId;
    }

    public String getStringFeatureValue(String featureName) {
        return Feature.getStringFeatureValue(features, featureName);
    }

    public String getType() {
        return type;
    }

    /**
     * Returns processing priority of policy based on its {@link #type type}.
     *
     * @return processing priority. Exceptional {@link #PRIORITY_SPECIAL} value is returned for {@link #type type} {@link #TYPE_ALWAYS}
     */
    public int getTypePriority() {
        // Throws NullPointerException if type is null because switch on a String dereferences it.
        // Unknown types sort last via Integer.MAX_VALUE.
        switch (type) {
            case TYPE_DEFAULT:
                return PRIORITY_DEFAULT;
            case TYPE_PROFILE:
                return PRIORITY_PROFILE;
            case TYPE_USER:
                return PRIORITY_USER;
            case TYPE_ALWAYS:
                return PRIORITY_SPECIAL;
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Checks if criteria of this policy matches with given information.
     *
     * @param testDate A date to check if it matches with criteria of policy.
     * @param location A location to check if it matches with criteria of policy.
     * @return true if the policy has no criteria or any criterion matches with given information, false otherwise.
     */
    public boolean isCriteriaMatchedFor(SecureConnectionManager secureConnectionManager, Calendar testDate, Location location) {
        // Criteria are OR-ed; an empty list means the policy always applies.
        if (criteria.isEmpty()) {
            return true;
        }
        for (Criterion criterion : criteria) {
            if (criterion.isCriterionMatchedFor(secureConnectionManager, testDate, location)) {
                return true;
            }
        }
        return false;
    }

    public boolean isToSecondaryProfile() {
        return toSecondaryProfile;
    }

    /**
     * Returns true if this Policy equals to given policy.
     *
     * @param headPolicy The policy to compare with.
     * @return <code>true</code> if the given policy equals to this one.
     */
    public boolean equals(JSONObject headPolicy, String headType) {
        // Compares against a JSON policy. If the JSON has an "_id", only the ids and groupIds are
        // compared; otherwise name, type, criteria, features and groupId must all match.
        try {
            if (headPolicy.has(POLICY_ID_JSON_KEY)) {
                String headPolicyId = headPolicy.getString(POLICY_ID_JSON_KEY);
                boolean groupIdEqual = groupId != null ? groupId.equals(headPolicy.optString(GROUP_ID_JSON_KEY, null)) : headPolicy.optString(GROUP_ID_JSON_KEY, null) == null;
                // A locally built policy with a null policyId never equals a JSON policy that has
                // an id.
                return policyId != null && policyId.equals(headPolicyId) && groupIdEqual;
            } else {
                JSONArray headPolicyCriterion = headPolicy.getJSONArray("criteria");
                JSONArray headPolicyFeatures = headPolicy.getJSONArray("restrictions");

                // If name is null this throws NullPointerException, which is not caught by the
                // JSONException handler.
                boolean namesEqual = name.equals(headPolicy.getString("name"));
                boolean typesEqual = type.equals(headType);
                boolean groupIdEqual = groupId != null ? groupId.equals(headPolicy.optString(GROUP_ID_JSON_KEY, null)) : headPolicy.optString(GROUP_ID_JSON_KEY, null) == null;

                boolean criteriaEqual = areCriteriaEqual(criteria, headPolicyCriterion);
                boolean featuresEqual = areFeaturesEqual(features, headPolicyFeatures);

                return namesEqual && typesEqual && criteriaEqual && featuresEqual && groupIdEqual;
            }
        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException at Policy.equals", e);
            return false;
        }
    }

    /**
     * Removes in place through the iterator, which avoids ConcurrentModificationException. Lists
     * assigned through setFeatures must therefore support removal.
     */
    public void removeFeaturesOfType(String featureType) {
        Iterator<Feature> iterator = features.iterator();
        while (iterator.hasNext()) {
            Feature feature = iterator.next();
            if (feature.getType().equals(featureType)) {
                iterator.remove();
            }
        }
    }

    public void setCriteria(List<Criterion> criteria) {
        this.criteria = criteria;
    }

    public void setFeatures(List<Feature> features) {
        this.features = features;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void setProcessId(Integer processId) {
        this.processId = processId;
    }

    @Override
    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    public void setToSecondaryProfile(boolean toSecondaryProfile) {
        this.toSecondaryProfile = toSecondaryProfile;
    }

    @Override
    public String toString() {
        // A new Gson is built on every call. The output is the field-by-field JSON form of the
        // object, not the server's schema.
        return new GsonBuilder().create().toJson(this);
    }
}
