/*
 * Renders a flat list of policies in which some positions are header rows instead of policy rows.
 * The caller marks headers with addHeaderPosition; getItemViewType reports those positions as type
 * 1 and all others as type 0, and getView, initViews and bindView branch on that type. Both kinds
 * use one row layout, so the ViewHolder's views are looked up again for each position and the
 * parts a row does not use are hidden while binding. Header rows cannot be clicked.
 */
package app.policy2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.deskcenter.mobile.R;

import java.util.List;
import java.util.TreeSet;

public class PolicyListAdapter extends ArrayAdapter<Policy> {
    private final int layoutResId;
    private final Activity activity;
    private final List<Policy> policies;
    /**
     * Indexes into the shared policies list whose rows show only the type label of the policy
     * stored at that index.
     */
    private final TreeSet<Integer> headerPositions = new TreeSet<>();
    /**
     * Scratch flag shared by bindDetails, showCriteria and showFeatures; it only has meaning
     * during a single bindDetails call.
     */
    private boolean emptyPolicy = true;

    public PolicyListAdapter(Activity context, int layoutResId, List<Policy> policies) {
        super(context, layoutResId, policies);
        this.layoutResId = layoutResId;
        this.activity = context;
        this.policies = policies;
    }

    /**
     * The "always" and "default" policies get localized names from resources; any other type shows
     * the policy's own name.
     */
    private String getDisplayName(Policy policy) {
        if (policy.getType().equals("always")) {
            return activity.getString(R.string.always_policy_name);
        }
        if (policy.getType().equals("default")) {
            return activity.getString(R.string.default_policy_name);
        }
        return policy.getName();
    }


    /**
     * Runs for recycled rows too, because a recycled row may last have been bound as the other
     * view type; headers get only the type view, detail rows get name, criteria and feature views,
     * and both get the secondary view.
     */
    private void initViews(int position, View row, ViewHolder holder) {
        if (getItemViewType(position) == 1) {
            holder.typeView = (TextView) row.findViewById(R.id.policyType);
        } else {
            holder.typeView = null;
            holder.nameView = (TextView) row.findViewById(R.id.policyName);
            holder.criteriaView = (TextView) row.findViewById(R.id.policyCriteria);
            holder.featureView = (TextView) row.findViewById(R.id.policyFeature);
        }
        holder.secondaryView = (TextView) row.findViewById(R.id.secondaryProfile);
    }

    /**
     * Returns null for any type other than the four listed.
     */
    private String getPolicyTypeLabel(String type) {
        String policyType = null;
        switch (type) {
            case "always":
                policyType = activity.getString(R.string.policy_always);
                break;
            case "profile":
                policyType = activity.getString(R.string.policy_profile);
                break;
            case "default":
                policyType = activity.getString(R.string.policy_default);
                break;
            case "user":
                policyType = activity.getString(R.string.policy_user);
                break;
        }
        return policyType;
    }

    /**
     * Shows a count rather than the criteria themselves, for example "<criteria label>: 3" for
     * three criteria, and clears emptyPolicy; a null or empty list changes nothing.
     */
    private void showCriteria(ViewHolder holder, Policy policy) {
        if (policy.getCriteria() != null && policy.getCriteria().size() != 0) {
            holder.criteriaView.setVisibility(View.VISIBLE);
            String criteriaText = activity.getString(R.string.policy_criteria) + ": " + (policy.getCriteria()
                    .size());
            holder.criteriaView.setText(criteriaText);
            emptyPolicy = false;
        }
    }

    private void showFeatures(ViewHolder holder, Policy policy) {
        if (policy.getFeatures() != null && policy.getFeatures().size() != 0) {
            holder.featureView.setVisibility(View.VISIBLE);
            String featureText = activity.getString(R.string.policy_feature) + ": " + policy.getFeatures()
                    .size();
            holder.featureView.setText(featureText);
            emptyPolicy = false;
        }
    }

    /**
     * The label text is the same in both branches; only the visibility depends on whether the
     * policy targets the secondary profile.
     */
    private void showSecondaryProfile(Policy policy, ViewHolder holder){
        if(policy.isToSecondaryProfile()){
            holder.secondaryView.setText("WP");
            holder.secondaryView.setVisibility(View.VISIBLE);

        }
        else {
            holder.secondaryView.setText("WP");
            holder.secondaryView.setVisibility(View.GONE);
        }
    }
    /**
     * Both texts are cleared first so a recycled row keeps nothing from its previous policy.
     * Example: two features and no criteria set the feature text to "<feature label>: 2" and clear
     * emptyPolicy, so the criteria text stays empty; with neither, the criteria view shows the
     * empty-policy message.
     */
    private void bindDetails(ViewHolder holder, Policy policy) {
        holder.criteriaView.setText("");
        holder.featureView.setText("");
        emptyPolicy = true;
        showFeatures(holder, policy);
        showCriteria(holder, policy);
        if (emptyPolicy) {
            holder.criteriaView.setVisibility(View.VISIBLE);
            holder.criteriaView.setText(activity.getString(R.string.empty_policy_detail));
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = view;
        ViewHolder holder = null;
        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            initViews(position, row, holder);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
            initViews(position, row, holder);
        }

        bindView(holder, row, position);
        return row;
    }

    /**
     * Header rows show the type label of the policy at the header position and hide the name,
     * feature, criteria and secondary views; detail rows hide the type view and show name and
     * details.
     */
    public void bindView(ViewHolder holder, View row, int position) {
        if (this.getItemViewType(position) == 1) {
            //header item
            holder.typeView.setVisibility(View.VISIBLE);
            holder.typeView.setText(getPolicyTypeLabel(policies.get(position).getType()));
            row.findViewById(R.id.policyName).setVisibility(View.GONE);
            row.findViewById(R.id.policyFeature).setVisibility(View.GONE);
            row.findViewById(R.id.policyCriteria).setVisibility(View.GONE);
            holder.secondaryView.setVisibility(View.GONE);
        } else {
            row.findViewById(R.id.policyType).setVisibility(View.GONE);
            //policy detail item
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(getDisplayName(policies.get(position)));
            bindDetails(holder, policies.get(position));
            // The secondary profile marker is only touched on company-owned work profile devices.
            if (Util.isCompanyOwnedWorkProfile(getContext())){
                showSecondaryProfile(policies.get(position), holder);
            }

        }

    }

    public void addHeaderPosition(int position) {
        headerPositions.add(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (headerPositions.contains(position)) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are type 1, so only policy rows are enabled.
        return getItemViewType(position) == 0;
    }

    static class ViewHolder {
        TextView typeView;
        TextView nameView;
        TextView criteriaView;
        TextView featureView;
        TextView secondaryView;
    }
}
