/*
 * Draws a policy's features and criteria as list rows, and positions registered through markHeader
 * become section headers. getView prepares a holder whose header field is set only at header
 * positions. bindItem then draws either a header titled by the item's kind or a content row. A
 * feature's raw value becomes display text in two steps: featureValueText maps integer codes to
 * localized words, and featureDetailText reformats that text by feature type into durations,
 * percentages, names taken from JSON and similar. A feature whose first-step text is exactly
 * "true" or "false" shows an icon instead of text.
 */
package app.policy.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.policy.Feature;
import com.deskcenter.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyAdapter extends ArrayAdapter<PolicyItem> {
	private final Activity activity;
	private final List<PolicyItem> items;
	private final int layoutResId;

	/**
	 * Positions flagged by markHeader. getItemViewType and setupViews read this set on every bind,
	 * so it must be filled before those rows are drawn.
	 */
	private final TreeSet<Integer> headerPositions = new TreeSet<Integer>();

	public PolicyAdapter(Activity activity, int resource,
			List<PolicyItem> items) {
		super(activity, resource, items);
		this.layoutResId = resource;
		this.activity = activity;
		this.items = items;
	}

	/**
	 * Only the four connectivity types and the log level type have integer codes mapped here.
	 * Every other type, and any unmapped code, falls back to the value's toString. For example,
	 * gps with 2 gives the always-on text, while debug_log_level with 25 matches no branch and
	 * yields "25".
	 */
	private String featureValueText(Feature feature) {
		String featureName = feature.getType();

		String featureContent = "";
		if (featureName.equals("wifi")
				|| featureName.equals("bluetooth")
				|| featureName.equals("mobile_network")
				|| featureName.equals("gps")) {
			// These types must carry an Integer value; any other type makes the cast throw
			// ClassCastException.
			Integer value = (Integer) feature.getValue();
			featureContent = permissionStateText(value);
		} else if (featureName.equals("debug_log_level")) {
			Integer value = (Integer) feature.getValue();
			featureContent = logLevelText(value);
		}
		
		// An empty string means "no mapping", which is why the code helpers return "" for unknown
		// codes.
		if("".equals(featureContent)) {
			featureContent = feature.getValue().toString();
		}
		return featureContent;
	}

	/**
	 * Codes are matched exactly, so a value between them, such as 15, returns the empty string.
	 */
	private String logLevelText(int value) {
		String text = "";
		if(value == 0) {
			text = getContext().getString(R.string.verbose);
		} else if (value == 20) {
			text = getContext().getString(R.string.info);
		} else if (value == 10) {
			text = getContext().getString(R.string.debug);
		} else if (value == 30) {
			text = getContext().getString(R.string.warning);
		} else if (value == 40) {
			text = getContext().getString(R.string.error);
		} else if (value == 1000) {
			text = getContext().getString(R.string.none);
		}
		
		return text;
	}

	private String permissionStateText(int value) {
		String text = "";
		if (value == 0) {
			text = getContext().getString(R.string.blocked);
		} else if (value == 1) {
			text = getContext().getString(R.string.allowed);
		} else if (value == 2) {
			text = getContext().getString(R.string.always_on);
		}
		return text;
	}

	/**
	 * Splits whole minutes into hours and leftover minutes, each singular or plural by count. For
	 * example, "125" gives 2 hours then 5 minutes, and "60" gives only the hour part with a
	 * trailing space. Zero gives an empty string, and text that is not an integer throws
	 * NumberFormatException.
	 */
	private String durationMinutesText(String value) {
		int minutes = Integer.parseInt(value);
		int remainingMinutes = minutes;
		int hours = remainingMinutes / 60;
		remainingMinutes = remainingMinutes - (hours * 60);
		minutes = remainingMinutes;
		
		String hoursMinutesText = "";
		if(hours == 1) {
			hoursMinutesText += "1 "+this.activity.getString(R.string.hour)+" ";
		} else if(hours > 1) {
			hoursMinutesText += hours + " "+this.activity.getString(R.string.hours)+" ";
		}
		
		if(minutes == 1) {
			hoursMinutesText += "1 "+this.activity.getString(R.string.minute);
		} else if(minutes > 1) {
			hoursMinutesText += minutes + " "+this.activity.getString(R.string.minutes);
		}
		
		return hoursMinutesText;
	}

	/**
	 * Every branch gets the first-step text from featureValueText, not the raw value, so each
	 * helper sees either the value's toString or a mapped word. Numeric branches parse with
	 * Integer.parseInt and throw on non-numeric text, and JSON branches fall back as each helper
	 * describes. Types with no branch only lose one pair of enclosing square brackets.
	 */
	private String featureDetailText(Feature feature) {
		String value = featureValueText(feature);
		String featureName = feature.getType();

		if ("password_policy".equals(featureName)) {
			// Needs a plain integer string, which holds because featureValueText has no mapping
			// for this type.
			int quality = Integer.parseInt(value);
			value = passwordQualityText(quality);
		} else if ("screen_lock_timeout".equals(featureName)) {
			value = durationSecondsText(value);
		} else if ("screen_lock_constant_timeout".equals(featureName)) {
			value = durationSecondsText(value);
		} else if ("text_message_timeout".equals(featureName)) {
			value = durationSecondsText(value);
		} else if ("gps_period".equals(featureName)) {
			value = durationMinutesText(value);
		} else if ("force_vpn_timeout_value".equals(featureName)) {
			value = durationSecondsText(value);
		} else if ("log_rotate_size".equals(featureName)) {
			// Appended as it is, so "512" becomes "512 KB".
			value += " KB";
		} else if ("log_check_period".equals(featureName)) {
			value = durationMinutesText(value);
		} else if ("log_file_send_period".equals(featureName)) {
			value = durationMinutesText(value);
		} else if ("log_history_period".equals(featureName)) {
			value = durationMinutesText(value);
		} else if ("log_search_period".equals(featureName)) {
			value = durationMinutesText(value);
		} else if ("check_period".equals(featureName)) {
			value = durationMinutesText(value);
		} else if ("update_settings_period".equals(featureName)) {
			value = durationMinutesText(value);
		} else if ("app_usage_duration_period".equals(featureName)) {
			value = durationMinutesText(value);
		} else if ("last_app_usage_period".equals(featureName)) {
			value = durationMinutesText(value);
		} else if ("log_when_cpu_over".equals(featureName)) {
			value = percentValue(value);
		} else if ("log_when_ram_over".equals(featureName)) {
			value = percentValue(value);
		} else if ("log_when_storage_over".equals(featureName)) {
			value = percentValue(value);
		} else if ("backupped_apps_interval".equals(featureName)) {
            // Only exactly 1 gets the singular day word; 0, 2 and more get the plural.
            if(Integer.parseInt(value) == 1) {
                value += " " + this.activity.getString(R.string.day);
            } else {
                value += " " + this.activity.getString(R.string.days);
            }
		} else if ("wifi_configuration".equals(featureName)) {
            value = wifiConfigurationSsid(value);
        } else if ("wifi_configurations_list".equals(featureName)) {
            value = wifiSsidList(value);
        } else if ("single_app_mode".equals(featureName)) {
            value = singleAppModeId(value);
        } else if ("exchange_configuration".equals(featureName)) {
            value = exchangeDetails(value);
        } else if ("multiple_exchange_configuration".equals(featureName)) {
            value = multipleExchangeDetails(value);
        } else if ("deviceFiles".equals(featureName)) {
            value = deviceFileNames(value);
        } else if ("default_permission_policy".equals(featureName)) {
            value = permissionPolicyText(value);
        } else if ("system_update_policy".equals(featureName)) {
            value = nameFromJson(value);
        } else if ("wallpaper_selection".equals(featureName)) {
            value = nameFromJsonCapital(value);
        } else if ("violations".equals(featureName)) {
            value = violationsList(value);
        } else if ("samsung_kiosk_mode".equals(featureName)) {
            value = nameFromJson(value);
        } else if ("scepConfiguration".equals(featureName)) {
            value = nameFromJson(value);
        } else if ("keyguard_features".equals(featureName)) {
            value = nameFromJson(value);
        } else if ("inhouse_vpn_configuration".equals(featureName)) {
            value = nameFromJson(value);
        } else if ("deviceCertificates".equals(featureName)) {
            value = violationsList(value);
        } else if ("proxy_configuration".equals(featureName)) {
            value = nameFromJson(value);
        } else if ("permission_grant_states".equals(featureName)) {
            value = permissionGrantStates(value);
        } else if ("apn".equals(featureName)) {
            value = apnNames(value);
        } else if ("offline_warning_time".equals(featureName)) {
            value = durationMinutesText(value);
        } else if ("app_network_data_log_period".equals(featureName)) {
            value = networkDataLogPeriodText(value);
		} else {
            value = stripBrackets(value);
        }

		return value;
	}

	/**
	 * header is set only at header positions and is null otherwise, and bindItem uses that to
	 * choose header drawing. statusIcon and detail are reassigned on each bind.
	 */
	static class PolicyViewHolder {
		TextView header;
		TextView detail;
		TextView label;
		ImageView statusIcon;
	}

	/**
	 * Maps DevicePolicyManager quality constants to localized names; any other value returns null.
	 */
	private String passwordQualityText(int quality) {
		String password = null;
		
		if (quality == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
			password = this.activity.getString(R.string.password_quality_unspecified);
		} else if (quality == DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK) {
			password = this.activity.getString(R.string.password_quality_biometric_weak);
		} else if (quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
			password = this.activity.getString(R.string.password_quality_something);
		} else if (quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
			password = this.activity.getString(R.string.password_quality_numeric);
		} else if (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
			password = this.activity.getString(R.string.password_quality_alphabetic);
		} else if (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
			password = this.activity.getString(R.string.password_quality_alphanumeric);
		} else if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
			password = this.activity.getString(R.string.password_quality_complex);
		}

		return password;
	}

	/**
	 * Hides the label, detail and both icons, so a recycled content row shows only the heading
	 * text.
	 */
	private void showHeader(PolicyViewHolder viewHolder, View rowView,
			String headerText) {
		viewHolder.header.setVisibility(View.VISIBLE);
		viewHolder.header.setText(headerText);
		rowView.findViewById(R.id.policyDetailLabel)
				.setVisibility(View.GONE);
		rowView.findViewById(R.id.policyDetail).setVisibility(View.GONE);
        rowView.findViewById(R.id.imageViewEnable).setVisibility(View.GONE);
        rowView.findViewById(R.id.imageViewDisEnable).setVisibility(View.GONE);
	}

	/**
	 * Runs for fresh and recycled rows alike, because one view can move between header and content
	 * positions. Only the choice between header and label lookup depends on the view type.
	 */
	private void setupViews(View rowView, PolicyViewHolder viewHolder,
			int position) {
		if (this.getItemViewType(position) == 1) {
			viewHolder.header = (TextView) rowView
					.findViewById(R.id.policyDetailHeader);
		} else {
			viewHolder.header = null;
			viewHolder.label = (TextView) rowView
					.findViewById(R.id.policyDetailLabel);
		}
	}

    /**
     * Uses the criterion's own text as the label and hides the value detail and both status icons.
     */
    private void bindCriteria(PolicyViewHolder viewHolder, int position, View rowView){
        viewHolder.label = (TextView) rowView.findViewById(R.id.policyDetailLabel);
        viewHolder.label.setText(this.items.get(position).getCriterion().toString(this.activity
                .getApplicationContext()));
        viewHolder.label.setVisibility(View.VISIBLE);

        rowView.findViewById(R.id.policyDetail).setVisibility(View.GONE);
        rowView.findViewById(R.id.imageViewEnable).setVisibility(View.GONE);
        rowView.findViewById(R.id.imageViewDisEnable).setVisibility(View.GONE);
    }

	/**
	 * Branches on the first-step text, not the detail text. A Boolean value therefore renders as
	 * "true" or "false" and gets an icon, and so does a String value equal to either word. Any
	 * other text goes through featureDetailText into the detail view.
	 */
	private void bindFeature(PolicyViewHolder viewHolder, int position,
			View rowView) {
		viewHolder.label.setVisibility(View.VISIBLE);

		Feature feature = this.items.get(position).getFeature();
		viewHolder.label.setText(this.featureTitle(feature));
		String featureValue = featureValueText(feature);
		switch (featureValue) {
			case "true":
				rowView.findViewById(R.id.imageViewDisEnable).setVisibility(View.GONE);
		        rowView.findViewById(R.id.policyDetail).setVisibility(View.GONE);
				viewHolder.statusIcon = (ImageView) rowView.findViewById(R.id.imageViewEnable);
		        viewHolder.statusIcon.setVisibility(View.VISIBLE);
				break;
			case "false":
		        viewHolder.statusIcon = (ImageView) rowView.findViewById(R.id.imageViewDisEnable);
		        viewHolder.statusIcon.setVisibility(View.VISIBLE);
				rowView.findViewById(R.id.policyDetail).setVisibility(View.GONE);
                rowView.findViewById(R.id.imageViewEnable).setVisibility(View.GONE);
				break;
			default:

		        rowView.findViewById(R.id.imageViewEnable).setVisibility(View.GONE);
		        rowView.findViewById(R.id.imageViewDisEnable).setVisibility(View.GONE);

				viewHolder.detail = (TextView) rowView.findViewById(R.id.policyDetail);
				viewHolder.detail.setText(this.featureDetailText(feature));
				viewHolder.detail.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * At a header position the item supplies only its kind, which picks the feature or criteria
	 * heading; its own feature or criterion is not shown there.
	 */
	public void bindItem(PolicyViewHolder viewHolder, int position,
			View rowView) {
		if ("feature".equals(this.items.get(position).getKind())) {
			if (viewHolder.header != null) {
				this.showHeader(viewHolder, rowView, this.activity.getString(R.string.policy_feature));
			} else {
				rowView.findViewById(R.id.policyDetailHeader).setVisibility(
						View.GONE);
				this.bindFeature(viewHolder, position, rowView);
			}

		} else if ("criteria".equals(this.items.get(position).getKind())) {
        	this.bindCriteria(viewHolder, position, rowView);
        	if (viewHolder.header != null) {
                this.showHeader(viewHolder, rowView, this.activity.getString(R.string.policy_criteria));
            } else {
                rowView.findViewById(R.id.policyDetailHeader).setVisibility(
                		View.GONE);
                this.bindCriteria(viewHolder, position, rowView);
            }
        }
	}

	/**
	 * Splits whole seconds into hours, minutes and seconds, leaving out any part that is zero. For
	 * example, "3725" gives 1 hour, 2 minutes, 5 seconds, and "0" gives an empty string. Text that
	 * is not an integer throws NumberFormatException.
	 */
	private String durationSecondsText(String text) {

		int seconds = Integer.parseInt(text);
		int remainingSeconds = seconds;
		int hours = remainingSeconds / (60 * 60);
		remainingSeconds = remainingSeconds - (hours * 60 * 60);
		int minutes = remainingSeconds / 60;
		remainingSeconds = remainingSeconds - (minutes * 60);
		seconds = remainingSeconds;

		String hoursMinutesText = "";
		if(hours == 1) {
			hoursMinutesText += "1 "+this.activity.getString(R.string.hour)+" ";
		} else if(hours > 1) {
			hoursMinutesText += hours + " "+this.activity.getString(R.string.hours)+" ";
		}
		
		if(minutes == 1) {
			hoursMinutesText += "1 "+this.activity.getString(R.string.minute) + " ";
		} else if(minutes > 1) {
			hoursMinutesText += minutes + " "+this.activity.getString(R.string.minutes) + " ";
		}
		
		if(seconds == 1) {
			hoursMinutesText += "1 "+this.activity.getString(R.string.second);
		} else if(seconds > 1) {
			hoursMinutesText += seconds + " "+this.activity.getString(R.string.seconds);
		}
		
		return hoursMinutesText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;

		if (convertView == null) {
			LayoutInflater inflater = this.activity.getLayoutInflater();
			rowView = inflater.inflate(this.layoutResId, parent, false);

			PolicyViewHolder viewHolder = new PolicyViewHolder();
			this.setupViews(rowView, viewHolder, position);
			rowView.setTag(viewHolder);
		} else {
			rowView = convertView;
			PolicyViewHolder viewHolder = (PolicyViewHolder) convertView
					.getTag();
			this.setupViews(rowView, viewHolder, position);
		}

		// Reads the holder back from the tag, so both branches share one binding path.
		PolicyViewHolder viewHolder = (PolicyViewHolder) rowView.getTag();
		this.bindItem(viewHolder, position, rowView);

		return rowView;
	}

	/**
	 * Only feature rows of the two types checked here report enabled. Criteria rows and all other
	 * features return false.
	 */
	@Override
	public boolean isEnabled(int position) {
		boolean isEnabled = false;
		if ("feature".equals(this.items.get(position).getKind())) {
			Feature feature = this.items.get(position).getFeature();

			if(feature.getType().equals("violations") ||
					feature.getType().equals("samsung_kiosk_mode")) {
				isEnabled = true;
			}

		}

		return isEnabled;
	}

	/**
	 * Looks up a string resource named after the feature type. An id of 0 means no such resource,
	 * and then the raw type name is shown.
	 */
	private String featureTitle(Feature feature) {
		String kind = feature.getType();
		int id = Util.getResourceId(this.activity, kind, "string");
		String title = kind;

		if (id != 0) {
			title = this.activity.getString(id);
		}

		return title;
	}

	/**
	 * Adding the same position twice has no further effect, because the set keeps one entry per
	 * position.
	 */
	public void markHeader(int position) {
		this.headerPositions.add(position);
	}

	// Header rows are view type 1, all others 0
	@Override
	public int getItemViewType(int position) {

		if (headerPositions.contains(position)) {
			return 1;
		}

		return 0;
	}
	
	
	/**
	 * Collects the name field of each object in a JSON array, one per line; for example
	 * [{"name":"a"},{"name":"b"}] gives "a" and "b" on two lines. On a parse error the names
	 * gathered so far are still returned, so bad input can give an empty string.
	 */
	private String violationsList(String value) {
		List<String> violations = new ArrayList<String>();
		try {
			JSONArray jsonArray = new JSONArray(value);
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				violations.add(jsonObject.getString("name"));
			}
			
		} catch (JSONException e) {
			AppLogger.error("PolicyDetailCstmAdp", "Invalid JSON in handleViolationsList");
		}
		
		return TextUtils.join("\n", violations);
	}

    /**
     * Returns the SSID field, or an empty string when the text is not a JSON object with that key.
     */
    private String wifiConfigurationSsid(String value) {
        String ssid = "";
        try {
            JSONObject jsonObject = new JSONObject(value);
            ssid = jsonObject.getString("SSID");
        } catch (JSONException e) {
            AppLogger.error("PolicyDetailCstmAdp", "Invalid JSON in handleWifiConfiguration");
        }
        return ssid;
    }

    /**
     * Joins the SSID of each array element with a comma and space. On a parse error it keeps the
     * SSIDs read before the error.
     */
    private String wifiSsidList(String value) {
        List<String> ssidList = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(value);
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ssidList.add(jsonObject.getString("SSID"));
            }
        } catch (JSONException e) {
            AppLogger.error("PolicyDetailCstmAdp", "Invalid JSON in handleWifiConfiguration");
        }
        return TextUtils.join(", ", ssidList);
    }

    /**
     * Returns the Identifier field, or an empty string on invalid JSON.
     */
    private String singleAppModeId(String value) {
        String identifier = "";
        try {
            JSONObject jsonObject = new JSONObject(value);
            identifier = jsonObject.getString("Identifier");
        } catch (JSONException e) {
            AppLogger.error("PolicyDetailCstmAdp", "Invalid JSON in handleSingleAppMode");
        }
        return identifier;
    }

    /**
     * In a Turkish locale the percent sign goes before the number, otherwise after it, so "80"
     * becomes "%80" or "80%".
     */
    private String percentValue(String value) {
        AndroidHelper helper = new AndroidHelper(this.activity);
        if(helper.isTurkishLocale()) {
            value = '%' + value;
        } else {
            value = value + '%';
        }
        return value;
    }

    /**
     * Joins name, UserName and Host with " - ". If any key is missing, the whole raw text is
     * returned instead of a partial line.
     */
    private String exchangeDetails(String value) {
        String detail = "";
        try {
            JSONObject jsonObject = new JSONObject(value);
            detail += jsonObject.getString("name");
            detail += " - " + jsonObject.getString("UserName");
            detail += " - " + jsonObject.getString("Host");
        } catch (JSONException e) {
            AppLogger.error("PolicyDetailCstmAdp", "Invalid JSON in handleExchangeDetails");
            return value;
        }
        return detail;
    }

    /**
     * Passes each array element as text to exchangeDetails and joins the results with the system
     * line separator, with none after the last. A bad element falls back to its own raw text,
     * while an array that cannot be parsed returns the input unchanged.
     */
    private String multipleExchangeDetails(String value) {
        StringBuilder result =new StringBuilder();
        try {
            JSONArray jsonArray = new JSONArray(value);
            for(int i = 0; i < jsonArray.length(); i++) {
                result.append(exchangeDetails(jsonArray.getString(i)));
                if(i != jsonArray.length() - 1) {
                    result.append(System.getProperty("line.separator"));
                }
            }
        } catch (JSONException e) {
            AppLogger.error("PolicyDetailCstmAdp", "Invalid JSON in handleMultipleExchangeDetails");
            return value;
        }
        return result.toString();
    }

    /**
     * Each array element is itself a JSON-encoded string, which is parsed again for its
     * configName. The input is replaced only after every element succeeds, so any error returns it
     * unchanged.
     */
    private String deviceFileNames(String value) {
        try {
            StringBuilder builder = new StringBuilder();
            JSONArray fileArray = new JSONArray(value);
            for(int i = 0; i < fileArray.length(); i++) {
                String jsonString = fileArray.getString(i);
                JSONObject jsonObject = new JSONObject(jsonString);
                builder.append(jsonObject.get("configName"));
                if(i != fileArray.length() - 1) {
                    builder.append(System.getProperty("line.separator"));
                }
            }
            value = builder.toString();
        } catch (JSONException e) {
            AppLogger.error("PolicyDetailCstmAdp", "Invalid JSON in handleDeviceFileDetails");
        }
        return value;
    }

    /**
     * Codes 0, 1 and 2 map to the prompt, auto-grant and auto-deny texts. Other integers are shown
     * as given.
     */
    private String permissionPolicyText(String value) {
        int policyNo = Integer.parseInt(value);
        if(policyNo == 0) {
            return getContext().getString(R.string.permission_policy_prompt);
        } else if(policyNo == 1) {
            return getContext().getString(R.string.permission_policy_auto_grant);
        } else if(policyNo == 2) {
            return getContext().getString(R.string.permission_policy_auto_deny);
        }
        return value;
    }

    /**
     * Returns the lowercase name field, or the input unchanged when it is not a JSON object with
     * that key.
     */
    private String nameFromJson(String value) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            value = jsonObject.getString("name");
        } catch (JSONException e) {
            AppLogger.error("PolicyDetailCstmAdp", "Invalid JSON in handleJsonName");
        }
        return value;
    }

    /**
     * Same as nameFromJson, but reads the capitalised Name key.
     */
    private String nameFromJsonCapital(String value) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            value = jsonObject.getString("Name");
        } catch (JSONException e) {
            AppLogger.error("PolicyDetailCstmAdp", "Invalid JSON in handleJsonName");
        }
        return value;
    }

    /**
     * Treats the value as whole hours; 0 or a negative count gives an empty string.
     */
    private String networkDataLogPeriodText(String value) {
        int hour = Integer.parseInt(value);
        value = "";
        if(hour == 1) {
            value += "1 " + this.activity.getString(R.string.hour) + " ";
        } else if(hour > 1) {
            value += hour + " " + this.activity.getString(R.string.hours) + " ";
        }
        return value;
    }

    /**
     * Uses List.toString, so the names come back in square brackets, such as "[a, b]", unlike the
     * comma-joined lists above. Any parse error returns the input unchanged.
     */
    private String apnNames(String value) {
        try {
            List<String> names = new ArrayList<String>();
            JSONArray fileArray = new JSONArray(value);
            for(int i = 0; i < fileArray.length(); i++) {
                JSONObject jsonObject = fileArray.getJSONObject(i);
                names.add(jsonObject.getString("name"));
            }
            value = names.toString();
        } catch (JSONException e) {
            AppLogger.error("PolicyDetailCstmAdp", "Invalid JSON in handleApnListDetails");
        }
        return value;
    }

    /**
     * Joins each element's name with a comma and space. The input is returned unchanged on a parse
     * error.
     */
    private String permissionGrantStates(String value) {
        try {
            List<String> names = new ArrayList<String>();
            JSONArray fileArray = new JSONArray(value);
            for(int i = 0; i < fileArray.length(); i++) {
                JSONObject jsonObject = fileArray.getJSONObject(i);
                names.add(jsonObject.getString("name"));
            }
            value = TextUtils.join(", ", names);
        } catch (JSONException e) {
            AppLogger.error("PolicyDetailCstmAdp", "Invalid JSON in handlePermissionGrantStates");
        }
        return value;
    }

    /**
     * Removes one leading and one trailing bracket only when both are present, so "[a, b]" becomes
     * "a, b" while "[a" is left as it is.
     */
    private String stripBrackets(String value) {
        if(value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

}
