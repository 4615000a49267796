/*
 * Represents one device policy setting as a string key paired with a typed value, and checks that
 * pairing whenever one is built. Four fixed key lists decide which value class each key accepts:
 * Boolean, String, List or Integer. The constructor rejects any other class, a null value, or a
 * key outside the list for the value's class. fromJson reads a JSON object's "feature" key plus
 * one value field, and routes boolean input through a conversion step that maps four keys to 0 or
 * 1 so they fit the number list. The static lookup helpers scan a list of features and return the
 * first value stored under a key, but only when that key belongs to the list for the requested
 * value class; otherwise they return null.
 */
package com.lannomex.android.bormdm.app.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances cannot change after construction, and equals and hashCode use both key and value, so
 * two features with the same key but different values are distinct objects.
 */
public class Feature<T> implements Serializable{
    private static final String WARNING_UNCHECKED = "unchecked";
    /**
     * Multiplier that hashCode uses to combine the key hash with the value hash.
     */
    private static final int HASH_CODE_CONSTANT = 31;

    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Policy keys, matched with exact, case-sensitive equals against the JSON "feature" field, so
     * mixed spellings such as "scepConfiguration" beside snake_case keys must be kept verbatim. A
     * key is usable only once it appears in one of the four lists below; the constructor rejects a
     * key that is in none of them for every value class.
     */
    public static final String TYPE_DEVICE_MANAGEMENT = "device_management";
    public static final String TYPE_INSTALL_BLACKLIST = "install_blacklists";
    public static final String TYPE_UNINSTALL_BLACKLIST = "uninstall_blacklists";
    public static final String TYPE_VIOLATIONS = "violations";
    public static final String TYPE_MOBILE_NETWORK_CONFIG = "mobile_network_config";
    public static final String TYPE_CREDENTIALS_STORAGE = "credentials_storage";
    public static final String TYPE_WIFI = "wifi";
    public static final String TYPE_BLUETOOTH = "bluetooth";
    public static final String TYPE_FORGET_WIFI = "forgetting_wifi_password";
    public static final String TYPE_BLUETOOTH_CALL = "bluetooth_call";
    public static final String TYPE_CERT_INSTALL = "certificate_installation";
    public static final String TYPE_CLEAR_DATA_BLACKLIST = "clear_data_blacklist";
    public static final String TYPE_FORCE_STOP_BLACKLIST = "force_stop_blacklist";
    public static final String TYPE_COMPLIANCE_WHITELIST = "compliance_whitelist";
    public static final String TYPE_INCOMING_CALL_BLACKLIST = "incoming_call_blacklist";
    public static final String TYPE_OUTGOING_CALL_BLACKLIST = "outgoing_call_blacklist";
    public static final String TYPE_INCOMING_CALL_WHITELIST = "incoming_call_whitelist";
    public static final String TYPE_OUTGOING_CALL_WHITELIST = "outgoing_call_whitelist";
    public static final String TYPE_BATTERY_OPTIMIZATION_WHITELIST = "battery_optimization_whitelist";
    public static final String TYPE_WIFI_SSID_BLACKLIST = "wifi_ssid_blacklist";
    public static final String TYPE_WIFI_SSID_WHITELIST = "wifi_ssid_whitelist";

    public static final String TYPE_PASSWORD_POLICY = "password_policy";
    public static final String TYPE_PARENT_PROFILE_PASSWORD_POLICY = "parent_profile_password_policy";
    public static final String TYPE_LOG_CHECK_PERIOD = "log_check_period";
    public static final String TYPE_LOG_ROTATE_COUNT = "log_rotate_count";
    public static final String TYPE_LOG_ROTATE_SIZE = "log_rotate_size";
    public static final String TYPE_LOG_FILE_SEND_PERIOD = "log_file_send_period";
    public static final String TYPE_LOG_LIMIT_CPU = "log_when_cpu_over";
    public static final String TYPE_LOG_LIMIT_RAM = "log_when_ram_over";
    public static final String TYPE_LOG_LIMIT_DATA = "log_when_storage_over";
    public static final String TYPE_LOG_SEND_WHILE_IN_DOZE_MODE = "log_send_doze";

    public static final String TYPE_ALWAYS_RUNNING_SERVICE = "always_running_service";
    public static final String TYPE_CAMERA = "camera";
    public static final String TYPE_GPS = "gps";
    public static final String TYPE_MOBILE_NETWORK = "mobile_network";
    public static final String TYPE_MOBILE_NETWORK_NEW = "mobile_network_new";
    public static final String TYPE_USB_USAGE = "usb";
    public static final String TYPE_MICROPHONE = "mic";
    public static final String TYPE_USB_DEBUGGING_USAGE = "usb_debugging";
    public static final String TYPE_SDCARD_USAGE = "sd_card";
    public static final String TYPE_CHECK_PERIOD = "check_period";
    public static final String TYPE_NOT_LOGGED_IN_PERIOD = "not_logged_in_period";
    public static final String TYPE_KEYGUARD_FEATURES = "keyguard_features";
    public static final String TYPE_AIRPLANE_MODE = "airplane_mode";
    public static final String TYPE_SCEP_CONFIGURATION = "scepConfiguration";
    public static final String TYPE_DEBUG_LOG_LEVEL = "debug_log_level";
    public static final String TYPE_GPS_PERIOD = "gps_period";
    public static final String TYPE_UPDATE_SETTINGS_PERIOD = "update_settings_period";
    public static final String TYPE_TIME_ZONE = "time_zone";
    public static final String TYPE_MOBILE_DATA_USAGE_APP_BLACKLIST = "mobile_data_usage_app_blacklist";
    public static final String TYPE_MOBILE_DATA_USAGE_APP_WHITELIST = "mobile_data_usage_app_whitelist";
    public static final String TYPE_DATE_TIME_CHANGES = "date_time_changes";
    public static final String TYPE_FACTORY_RESET = "factory_reset";
    public static final String TYPE_FIRMWARE_RECOVERY = "firmware_recovery";
    public static final String TYPE_ALLOW_SETTINGS_CHANGES = "allow_settings_changes";
    public static final String TYPE_SET_ADMIN_REMOVABLE = "set_admin_removable";
    public static final String TYPE_REQUIRE_STORAGE_ENCRYPTION = "require_storage_encryption";
    public static final String TYPE_ALLOW_SCREEN_CAPTURE = "allow_screen_capturing";
    public static final String TYPE_ALLOW_TETHERING = "allow_tethering";
    public static final String TYPE_ALLOW_APPS_OUTSIDE_PLAY_STORE = "allow_apps_outside_play_store";
    public static final String TYPE_ALLOW_GOOGLE_PLAY = "allow_google_play";
    public static final String TYPE_ALLOW_DATA_ROAMING = "allow_data_roaming";
    public static final String TYPE_ALLOW_ROAMING_SYNC = "allow_roaming_sync";
    public static final String TYPE_ALLOW_ROAMING_VOICE_CALLS = "allow_roaming_voice_calls";
    public static final String TYPE_ALLOW_SET_MOCK_LOCATION = "allow_set_mock_location";
    public static final String TYPE_ALLOW_DEVELOPER_MODE = "allow_developer_mode";
    public static final String TYPE_LOG_HISTORY = "log_history";
    public static final String TYPE_LOG_SEARCH = "log_search";
    public static final String TYPE_LOG_SMS_CONTENT = "log_sms_content";
    public static final String TYPE_LOG_HISTORY_PERIOD = "log_history_period";
    public static final String TYPE_LOG_SEARCH_PERIOD = "log_search_period";
    public static final String TYPE_NETWORK_LOG_PERIOD = "network_log_period";
    public static final String TYPE_LOG_CALL = "log_call";
    public static final String TYPE_LOG_SMS = "log_sms";
    public static final String TYPE_SMS_SEND_RECEIVE = "sms_send_receive";
    public static final String TYPE_ALLOW_OUTGOING_CALLS = "allow_outgoing_calls";
    public static final String TYPE_WIFI_CONFIGURATION = "wifi_configuration";
    public static final String TYPE_ALLOW_CONFIG_WIFI = "allow_config_wifi";
    public static final String TYPE_BRIGHTNESS_MAX = "screen_brightness";
    public static final String TYPE_BRIGHTNESS_MIN = "screen_brightness_min";
    public static final String TYPE_SOUND_LEVEL = "sound_level";
    public static final String TYPE_SOUND_LEVEL_MIN = "sound_level_min";
    public static final String TYPE_APP_BACKUP_INTERVAL_DAYS = "backupped_apps_interval";
    public static final String TYPE_APP_BACKUP_LIST = "backupped_apps";
    public static final String TYPE_EXCHANGE_CONFIGURATION = "exchange_configuration";
    public static final String TYPE_TEXT_MESSAGE_TIMEOUT = "text_message_timeout";
    public static final String TYPE_SCREEN_LOCK_TIMEOUT = "screen_lock_timeout";
    public static final String TYPE_SCREEN_LOCK_CONSTANT_TIMEOUT = "screen_lock_constant_timeout";
    public static final String TYPE_ALLOW_EMAIL_ACCOUNT_ADDITION = "allow_email_account_addition";
    public static final String TYPE_ALLOW_DATA_SAVING = "allow_data_saving";
    public static final String TYPE_ALLOW_WALLPAPER_CHANGE = "allow_wallpaper_change";
    public static final String TYPE_WALLPAPER_SELECTION = "wallpaper_selection";
    public static final String TYPE_ALLOW_POWER_SAVING_MODE = "allow_power_saving_mode";
    public static final String TYPE_PERMISSION_GRANT_STATES = "permission_grant_states";
    public static final String TYPE_FORCE_PERMISSIONS = "force_permissions";
    public static final String TYPE_VPN_CONFIGURATION = "inhouse_vpn_configuration";
    public static final String TYPE_FORCE_LOGIN = "force_login";
    public static final String TYPE_AUTOMATIC_TIME = "automatic_time";
    public static final String TYPE_MAX_FAILED_PASSWORDS_FOR_WIPE = "max_failed_passwords_for_wipe";
    public static final String TYPE_PROXY_CONFIGURATION = "proxy_configuration";
    public static final String TYPE_ALLOW_GOOGLE_BACKUP = "allow_google_backup";
    public static final String TYPE_ALLOW_CRASH_REPORT = "allow_crash_report";
    public static final String TYPE_DEFAULT_PERMISSION_POLICY = "default_permission_policy";
    public static final String TYPE_MIN_WIFI_SECURITY = "min_wifi_security";
    public static final String TYPE_ALLOW_PRINTING = "allow_printing";
    public static final String TYPE_ALLOW_CROSS_PROFILE_COPY_PASTE = "allow_cross_profile_copy_paste";
    public static final String TYPE_SYSTEM_UPDATE_POLICY = "system_update_policy";
    public static final String TYPE_WHITELISTED_APPS = "whitelisted_apps";
    public static final String TYPE_BLACKLISTED_APPS = "blacklisted_apps";
    public static final String TYPE_KIOSK_CHECK_PERIOD = "kiosk_check_period";
    public static final String TYPE_AUTO_SYNC = "auto_sync";
    public static final String TYPE_ALLOW_FINGERPRINT_FOR_UNLOCK = "allowFingerprintForUnlock";
    public static final String TYPE_ACCOUNTS_SYNCHRONIZATION = "accounts_synchronization";
    public static final String TYPE_ADDING_ACCOUNTS = "adding_accounts";
    public static final String TYPE_OFFLINE_WARNING_TIME = "offline_warning_time";
    public static final String TYPE_SINGLE_APP_MODE = "single_app_mode";
    public static final String TYPE_KIOSK_MODE = "samsung_kiosk_mode";
    public static final String TYPE_APP_NOTIFICATION_BLOCK_BLACKLIST = "app_notification_block_blacklist";
    public static final String TYPE_BLUETOOTH_DATA_SHARING = "bluetooth_data_sharing";
    public static final String TYPE_ALLOW_OUTGOING_BEAM = "allow_outgoing_beam";
    public static final String TYPE_ALLOW_SBEAM = "allow_sbeam";
    public static final String TYPE_ALLOW_ANDROID_BEAM = "allow_android_beam";
    public static final String TYPE_ALLOW_WIFI_DIRECT = "allow_wifi_direct";
    public static final String TYPE_WARN_NETWORK_LOCATION_OFF = "warn_network_location_off";
    public static final String TYPE_ALLOW_INCOMING_MMS = "allow_incoming_mms";
    public static final String TYPE_ALLOW_INCOMING_SMS = "allow_incoming_sms";
    public static final String TYPE_ALLOW_OUTGOING_SMS = "allow_outgoing_sms";
    public static final String TYPE_ALLOW_OUTGOING_MMS = "allow_outgoing_mms";
    public static final String TYPE_ADD_CERTIFICATE_LIST = "deviceCertificates";
    public static final String TYPE_MULTIPLE_EXCHANGE_CONFIGURATION = "multiple_exchange_configuration";
    public static final String TYPE_LAST_APP_USAGE_PERIOD = "last_app_usage_period";
    public static final String TYPE_APP_USAGE_DURATION_LOG_PERIOD = "app_usage_duration_period";
    public static final String TYPE_APP_USAGE_DURATION_MAX_APP_COUNT = "app_usage_duration_max_app_count";
    public static final String TYPE_APP_NETWORK_DATA_LOG_PERIOD = "app_network_data_log_period";
    public static final String TYPE_APP_NETWORK_DATA_LOG_LIST = "app_network_data_log_list";
    public static final String TYPE_INDOOR_LOCATION = "log_indoor_period";

    public static final String TYPE_APN_LIST = "apn";
    public static final String TYPE_DEVICE_FILES = "deviceFiles";
    public static final String TYPE_FORCE_VPN = "force_vpn";
    public static final String TYPE_FORCE_VPN_TIMEOUT_VALUE = "force_vpn_timeout_value";
    public static final String TYPE_ALLOW_ONLY_SECURE_VPN = "allow_only_secure_vpn";
    public static final String TYPE_DISALLOW_SHARING_WIFI = "disallow_sharing_wifi";
    public static final String TYPE_ALLOW_ADJUST_VOLUME = "allow_adjust_volume";
    public static final String TYPE_ALLOW_BLUETOOTH_CONFIG = "allow_bluetooth_config";
    public static final String TYPE_WIFI_CONFIGURATIONS_LIST = "wifi_configurations_list";
    public static final String TYPE_ALLOW_CONTACTS_TO_SIM = "allow_contacts_to_sim";
    public static final String TYPE_ALLOW_APP_CONTROL = "allow_app_control";
    public static final String TYPE_ALLOW_WP_CONTACTS_MIGRATING_PRIMARY = "allow_wp_contacts_migrating_primary";
    public static final String TYPE_ALLOW_CONFIG_CREDENTIAL_CERTIFICATES = "allow_config_credential_certificates";
    public static final String TYPE_ALLOW_INSTALLATION_MODE = "type_allow_installation_mode";
    public static final String TYPE_ALLOW_UNINSTALLATION_MODE = "type_allow_uninstallation_mode";

    public static final String TYPE_DENIED_FIREWALL_RULES = "denied_firewall_rules";
    public static final String TYPE_ALLOWED_FIREWALL_RULES = "allowed_firewall_rules";
    public static final String TYPE_ENABLED_SYSTEM_APPS = "enabled_system_apps";
    public static final String TYPE_SUSPEND_LIST = "suspend_list";
    public static final String TYPE_DISABLE_ROTATION = "disable_rotation";
    public static final String TYPE_NFC_STATE = "nfc_state";
    public static final String TYPE_ALLOW_NFC_STATE_CHANGE = "allow_nfc_state_change";
    public static final String TYPE_ACTIVATE_SYSTEM_APPS = "activate_system_apps";
    public static final String MODIFY_ACCOUNTS = "modify_accounts";
    public static final String TYPE_DEVELOPER_MENU = "developer_menu";
    public static final String TYPE_ALLOW_ANDROID_UPDATE = "allow_android_updates";
    /**
     * Keys whose value must be a Boolean. Like the other three lists it is unmodifiable and
     * searched with contains, a linear scan, on every construction, typeCheck and lookup.
     */
    private static final List<String> BOOLEAN_TYPES = Collections.unmodifiableList(Arrays.asList(new String[] {
            TYPE_CAMERA,
            TYPE_MOBILE_NETWORK_NEW,
            TYPE_MOBILE_NETWORK_CONFIG,
            TYPE_MICROPHONE,
            TYPE_USB_USAGE,
            TYPE_USB_DEBUGGING_USAGE,
            TYPE_SDCARD_USAGE,
            TYPE_AIRPLANE_MODE,
            TYPE_FORGET_WIFI,
            TYPE_CERT_INSTALL,
            TYPE_DEVELOPER_MENU,
            TYPE_DATE_TIME_CHANGES,
            TYPE_CREDENTIALS_STORAGE,
            TYPE_DEVICE_MANAGEMENT,
            TYPE_ADDING_ACCOUNTS,
            TYPE_ACCOUNTS_SYNCHRONIZATION,
            Feature.TYPE_ALLOW_ONLY_SECURE_VPN,
            TYPE_FACTORY_RESET,
            TYPE_FIRMWARE_RECOVERY,
            TYPE_ALLOW_SETTINGS_CHANGES,
            TYPE_SET_ADMIN_REMOVABLE,
            TYPE_FORCE_VPN,
            TYPE_REQUIRE_STORAGE_ENCRYPTION,
            TYPE_DISALLOW_SHARING_WIFI,
            TYPE_ALLOW_SCREEN_CAPTURE,
            TYPE_ALLOW_TETHERING,
            TYPE_ALLOW_APPS_OUTSIDE_PLAY_STORE,
            TYPE_ALLOW_GOOGLE_PLAY,
            TYPE_ALWAYS_RUNNING_SERVICE,
            TYPE_ALLOW_DATA_ROAMING,
            TYPE_ALLOW_ROAMING_SYNC,
            TYPE_ALLOW_ROAMING_VOICE_CALLS,
            TYPE_ALLOW_SET_MOCK_LOCATION,
            TYPE_ALLOW_DEVELOPER_MODE,
            TYPE_LOG_HISTORY,
            TYPE_LOG_SEARCH,
            TYPE_LOG_CALL,
            TYPE_LOG_SMS,
            TYPE_ALLOW_ANDROID_UPDATE,
            TYPE_ALLOW_SBEAM,
            TYPE_ALLOW_ANDROID_BEAM,
            TYPE_ALLOW_WIFI_DIRECT,
            TYPE_LOG_SMS_CONTENT,
            TYPE_LOG_SEND_WHILE_IN_DOZE_MODE,
            TYPE_WARN_NETWORK_LOCATION_OFF,
            TYPE_AUTOMATIC_TIME,
            Feature.TYPE_FORCE_PERMISSIONS,
            Feature.TYPE_ALLOW_INSTALLATION_MODE,
            Feature.TYPE_ALLOW_UNINSTALLATION_MODE,
            Feature.TYPE_ALLOW_EMAIL_ACCOUNT_ADDITION,
            TYPE_ALLOW_DATA_SAVING,
            TYPE_ALLOW_WALLPAPER_CHANGE,
            TYPE_ALLOW_POWER_SAVING_MODE,
            TYPE_FORCE_LOGIN,
            TYPE_ALLOW_CONFIG_WIFI,
            TYPE_ALLOW_OUTGOING_CALLS,
            TYPE_SMS_SEND_RECEIVE,
            MODIFY_ACCOUNTS,
            TYPE_ALLOW_CRASH_REPORT,
            TYPE_ALLOW_GOOGLE_BACKUP,
            TYPE_ALLOW_FINGERPRINT_FOR_UNLOCK,
            TYPE_BLUETOOTH_DATA_SHARING,
            TYPE_BLUETOOTH_CALL,
            TYPE_ALLOW_OUTGOING_BEAM,
            TYPE_ALLOW_INCOMING_MMS,
            TYPE_ALLOW_INCOMING_SMS,
            TYPE_ALLOW_OUTGOING_SMS,
            TYPE_ALLOW_OUTGOING_MMS,
            TYPE_ALLOW_PRINTING,
            TYPE_ALLOW_CROSS_PROFILE_COPY_PASTE,
            TYPE_AUTO_SYNC,
            TYPE_ACTIVATE_SYSTEM_APPS,
            TYPE_ALLOW_NFC_STATE_CHANGE,
            TYPE_NFC_STATE,
            TYPE_DISABLE_ROTATION,
            TYPE_ALLOW_CONTACTS_TO_SIM,
            TYPE_ALLOW_WP_CONTACTS_MIGRATING_PRIMARY,
            TYPE_ALLOW_ADJUST_VOLUME,
            TYPE_ALLOW_BLUETOOTH_CONFIG,
            TYPE_ALLOW_APP_CONTROL,
            TYPE_ALLOW_CONFIG_CREDENTIAL_CERTIFICATES
    }));
    /**
     * Keys whose value must be a java.util.List. Only the outer class is checked, so element types
     * are not verified here, though fromJson always supplies a list of strings.
     */
    private static final List<String> LIST_TYPES = Collections.unmodifiableList(Arrays.asList(new String[] {
            TYPE_BLACKLISTED_APPS,
            TYPE_WHITELISTED_APPS,
            TYPE_INSTALL_BLACKLIST,
            TYPE_UNINSTALL_BLACKLIST,
            TYPE_ALLOWED_FIREWALL_RULES,
            TYPE_DENIED_FIREWALL_RULES,
            Feature.TYPE_APP_BACKUP_LIST,
            TYPE_WIFI_CONFIGURATIONS_LIST,
            Feature.TYPE_VIOLATIONS,
            Feature.TYPE_CLEAR_DATA_BLACKLIST,
            Feature.TYPE_FORCE_STOP_BLACKLIST,
            Feature.TYPE_COMPLIANCE_WHITELIST,

            Feature.TYPE_INCOMING_CALL_BLACKLIST,
            Feature.TYPE_OUTGOING_CALL_BLACKLIST,
            Feature.TYPE_INCOMING_CALL_WHITELIST,
            Feature.TYPE_OUTGOING_CALL_WHITELIST,
            TYPE_APN_LIST,
            TYPE_APP_NETWORK_DATA_LOG_LIST,
            TYPE_BATTERY_OPTIMIZATION_WHITELIST,

            TYPE_WIFI_SSID_BLACKLIST,
            TYPE_WIFI_SSID_WHITELIST,
            TYPE_PERMISSION_GRANT_STATES,

            TYPE_ENABLED_SYSTEM_APPS,
            TYPE_APP_NOTIFICATION_BLOCK_BLACKLIST,
            TYPE_ADD_CERTIFICATE_LIST,
            TYPE_MULTIPLE_EXCHANGE_CONFIGURATION,
            TYPE_DEVICE_FILES,
            TYPE_MOBILE_DATA_USAGE_APP_BLACKLIST,
            TYPE_MOBILE_DATA_USAGE_APP_WHITELIST,
            TYPE_SUSPEND_LIST
    }));
    /**
     * Keys whose value must be a String; fromJson fills these from stringValue and stores the text
     * without further parsing.
     */
    private static final List<String> STRING_TYPES = Collections.unmodifiableList(Arrays.asList(new String[] {
            TYPE_MIN_WIFI_SECURITY,
            Feature.TYPE_KEYGUARD_FEATURES,
            TYPE_SCEP_CONFIGURATION,
            TYPE_VPN_CONFIGURATION,
            TYPE_SYSTEM_UPDATE_POLICY,
            TYPE_WIFI_CONFIGURATION,
            TYPE_SINGLE_APP_MODE,
            TYPE_TIME_ZONE,
            TYPE_KIOSK_MODE,
            TYPE_EXCHANGE_CONFIGURATION,
            Feature.TYPE_WALLPAPER_SELECTION,
            TYPE_PROXY_CONFIGURATION
    }));
    /**
     * Keys whose value must be exactly an Integer; a Long or Double is rejected even when it holds
     * a whole number. gps, wifi, bluetooth and mobile_network are listed here, which is why
     * handleOldBooleanValues turns their boolean form into 0 or 1.
     */
    private static final List<String> NUMBER_TYPES = Collections.unmodifiableList(Arrays.asList(new String[] {
            TYPE_FORCE_VPN_TIMEOUT_VALUE,
            Feature.TYPE_SCREEN_LOCK_TIMEOUT,
            Feature.TYPE_SCREEN_LOCK_CONSTANT_TIMEOUT,
            Feature.TYPE_GPS_PERIOD,
            TYPE_PASSWORD_POLICY,
            TYPE_PARENT_PROFILE_PASSWORD_POLICY,
            TYPE_LOG_CHECK_PERIOD,
            TYPE_LOG_ROTATE_COUNT,
            TYPE_LOG_ROTATE_SIZE,
            TYPE_LOG_FILE_SEND_PERIOD,
            TYPE_LOG_LIMIT_CPU,
            TYPE_LOG_LIMIT_RAM,
            TYPE_LOG_LIMIT_DATA,
            TYPE_APP_BACKUP_INTERVAL_DAYS,
            TYPE_MOBILE_NETWORK,
            TYPE_WIFI,
            TYPE_BLUETOOTH,
            TYPE_GPS,
            TYPE_DEBUG_LOG_LEVEL,
            TYPE_BRIGHTNESS_MIN,
            TYPE_CHECK_PERIOD,
            TYPE_NOT_LOGGED_IN_PERIOD,
            TYPE_SOUND_LEVEL,
            TYPE_LOG_HISTORY_PERIOD,
            TYPE_LOG_SEARCH_PERIOD,
            TYPE_NETWORK_LOG_PERIOD,
            TYPE_UPDATE_SETTINGS_PERIOD,
            TYPE_TEXT_MESSAGE_TIMEOUT,
            TYPE_LAST_APP_USAGE_PERIOD,
            TYPE_OFFLINE_WARNING_TIME,
            TYPE_APP_NETWORK_DATA_LOG_PERIOD,
            TYPE_SOUND_LEVEL_MIN,
            TYPE_BRIGHTNESS_MAX,
            Feature.TYPE_DEFAULT_PERMISSION_POLICY,
            TYPE_KIOSK_CHECK_PERIOD,
            Feature.TYPE_APP_USAGE_DURATION_LOG_PERIOD,
            Feature.TYPE_APP_USAGE_DURATION_MAX_APP_COUNT,
            Feature.TYPE_INDOOR_LOCATION,
            Feature.TYPE_MAX_FAILED_PASSWORDS_FOR_WIPE
    }));
    /**
     * Both fields are final, and because the constructor validates before assigning, neither is
     * null on a constructed instance; equals, hashCode and the lookup helpers rely on this.
     */
    private final String type;
    private final T value;

    /**
     * Validation runs before assignment, so a rejected pair throws InvalidFeatureException and no
     * instance is produced. Example: new Feature<Boolean>("camera", true) succeeds, while new
     * Feature<Integer>("camera", 1) throws because camera is only in the boolean list.
     */
    public Feature(String type, T value) throws InvalidFeatureException {
        verifyParams(type, value);
        this.type = type;
        this.value = value;
    }

    /**
     * Value fields are tried in a fixed order: booleanValue, then a non-empty arrayValue, then
     * stringValue, then numberValue, so an object carrying several uses the first one present. A
     * missing "feature" key or no usable value raises JSONException; a value whose class does not
     * fit the key raises InvalidFeatureException. Example:
     * {"feature":"sd_card","booleanValue":false} yields Feature<Boolean>("sd_card", false).
     */
    public static Feature fromJson(JSONObject obj) throws JSONException, InvalidFeatureException {
        String type = obj.getString("feature");
        if(obj.has("booleanValue")) {
            // Boolean input goes through the conversion step rather than straight to the
            // constructor, so boolean values sent for the four numeric keys are still accepted.
            return handleOldBooleanValues(type, obj.getBoolean("booleanValue"));
        } else if(obj.has("arrayValue") && obj.getJSONArray("arrayValue").length() != 0) {
            // an empty array falls through to the remaining value kinds
            return new Feature<List<String>>(type, parseArrayStr(obj.getJSONArray("arrayValue")));
        } else if(obj.has("stringValue")) {
            return new Feature<String>(type, obj.getString("stringValue"));
        } else if(obj.has("numberValue")) {
            // getInt throws JSONException when the value cannot be read as an int.
            return new Feature<Integer>(type, obj.getInt("numberValue"));
        } else {
            // Also reached when arrayValue is present but empty and neither stringValue nor
            // numberValue follows.
            throw new JSONException("Cannot find valid 'value' at " + obj);
        }
    }

    /**
     * Maps the value's runtime class to its allowed-key list. A null result signals a class
     * outside the four supported ones, such as a Long or a Map, and callers turn that into a
     * rejection.
     */
    private List<String> getAllowedTypesForValue(T val) {
        if(val instanceof Boolean) {
            return BOOLEAN_TYPES;
        } else if(val instanceof String) {
            return STRING_TYPES;
        } else if(val instanceof List) {
            return LIST_TYPES;
        } else if(val instanceof Integer) {
            return NUMBER_TYPES;
        }

        return null;
    }

    /**
     * Returns the value of the first feature whose key equals type. It returns null when the key
     * is not a boolean key or when no feature carries it, and duplicates after the first match are
     * ignored. The cast holds because construction pairs every boolean key with a Boolean value.
     */
    public static Boolean getBooleanFeatureValue(List<Feature> features, String type) {
        Boolean ret = null;
        // The key category is checked before scanning, so asking for a key of another category
        // returns null without touching features. A null features list throws NullPointerException
        // only when this check passes.
        if(BOOLEAN_TYPES.contains(type)) {
            for(Feature feat : features) {
                if(feat.getType().equals(type)) {
                    ret = (Boolean)feat.getValue();
                    break;
                }
            }
        } 

        return ret;
    }

    /**
     * Same first-match lookup restricted to list keys. The returned list is the instance stored in
     * the feature, not a copy, so changes the caller makes to it are seen through that feature.
     */
    public static List getListFeatureValue(List<Feature> features, String type) {
        List ret = null;
        if(LIST_TYPES.contains(type)) {
            for(Feature feat : features) {
                if(feat.getType().equals(type)) {
                    ret = (List)feat.getValue();
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Same first-match lookup restricted to number keys. Example: for features [("gps",1)] and
     * type "gps" it returns 1; for type "camera" it returns null without scanning, because camera
     * is not a number key.
     */
    public static Integer getNumberFeatureValue(List<Feature> features, String type) {
        Integer ret = null;
        if(NUMBER_TYPES.contains(type)) {
            for(Feature feat : features) {
                if(feat.getType().equals(type)) {
                    ret = (Integer)feat.getValue();
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Same first-match lookup restricted to string keys. It returns null for a boolean, list or
     * number key even when a feature with that key is present.
     */
    public static String getStringFeatureValue(List<Feature> features, String type) {
        String ret = null;
        if(STRING_TYPES.contains(type)) {
            for(Feature feat : features) {
                if(feat.getType().equals(type)) {
                    ret = (String)feat.getValue();
                    break;
                }
            }
        }

        return ret;
    } 

    /**
     * The four keys gps, wifi, bluetooth and mobile_network accept only Integer, so a boolean for
     * them becomes 1 for true and 0 for false. Example: ("wifi", false) becomes
     * Feature<Integer>("wifi", 0).
     */
    private static Feature handleOldBooleanValues(String type, boolean val) throws InvalidFeatureException {
        // Pattern match for old data types...
        if(type.equals(TYPE_GPS) ||
                type.equals(TYPE_WIFI) ||
                type.equals(TYPE_BLUETOOTH) ||
                type.equals(TYPE_MOBILE_NETWORK)) {
            if(val) {
                return new Feature<Integer>(type, 1);
            } else {
                return new Feature<Integer>(type, 0);
            }
        } else {
            // Any other key keeps its Boolean. If the key is not a boolean key, the constructor
            // throws InvalidFeatureException, which fromJson passes on to its caller.
            return new Feature<Boolean>(type, val);
        }
    }

    /**
     * Copies each element in order into a new mutable ArrayList through getString; an empty array
     * gives an empty list.
     */
    public static List<String> parseArrayStr(JSONArray arrayStr) throws JSONException {
        List<String> ret = new ArrayList<String>();
        for(int i = 0; i < arrayStr.length(); i++) {
            ret.add(arrayStr.getString(i));
        }

        return ret;
    }

    /**
     * The null check must come first. Without it, a null value would reach
     * getAllowedTypesForValue, get null back, and then fail with NullPointerException on
     * val.getClass() instead of a clear InvalidFeatureException.
     */
    private void verifyParams(String type, T val) throws InvalidFeatureException {

        if(val == null) {
            throw new InvalidFeatureException("Value cannot be null");
        }

        List<String> allowedTypes = getAllowedTypesForValue(val);
        if(allowedTypes == null) {
            throw new InvalidFeatureException("Undefined class type: " + val.getClass());
        } else {
            // A null type also ends up here, because contains(null) is false for these lists, so a
            // constructed feature never has a null key.
            if(!allowedTypes.contains(type)) {
                throw new InvalidFeatureException("Invalid value for type: classType=" + val.getClass() + ", type=" + type+ ", value=" + val); 
            }
        }
    }

    /**
     * Equality requires the same runtime class, key and value. The value's own equals decides, so
     * two list values match only when their elements are equal in the same order.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        Feature feature = (Feature) other;

        return (type.equals(feature.type) && value.equals(feature.value));
    }

    @Override
    public int hashCode() {
        // Computes 31 * key hash + value hash, which stays consistent with equals because both
        // fields take part.
        int result = type.hashCode();
        result = HASH_CODE_CONSTANT * result + value.hashCode();

        return result;
    }

    /**
     * Non-throwing form of the constructor's checks. It returns false for a null value, an
     * unsupported value class or a key outside the matching list, and true otherwise.
     */
    public boolean typeCheck() {
        if(value == null) {
            return false;
        }  

        List<String> allowedTypes = getAllowedTypesForValue(value);
        if(allowedTypes == null) {
            return false;
        } else {
            if(!allowedTypes.contains(type)) {
                return false;
            } 
        }

        return true;
    }

    public String getType() {
        return type;
    }

    /**
     * Callers holding a raw Feature receive Object and must cast, as the static lookup helpers do.
     */
    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Example output: Feature{type='camera', value=true}; list values print through the list's
        // own toString.
        return "Feature{" +
                "type='" + type + '\'' +
                ", value=" + value +
                '}';
    }
}
