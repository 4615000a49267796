/*
 * Validated, queueable push message. The constructor accepts only a non-null id and a type found
 * in ALLOWED_TYPES, and throws InvalidPushMessageException otherwise. The payload is kept as JSON
 * text, and getData parses that text afresh on each call. equals and hashCode use only id, type
 * and payload, so the retry counters and queue bookkeeping can change without changing equality or
 * the hash.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.queue.QueueItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage implements QueueItem {

  public static final String ADD_POLICY = "add_policy";
  public static final String AGREEMENT = "check_agreement";
  public static final String APP_INSTALL = "app_install";
  public static final String APP_LAST_USAGE = "app_last_usage";
  public static final String APP_MOST_USAGE = "app_most_usage";
  public static final String APP_RESTORE = "app_restore";
  public static final String APP_UNINSTALL = "app_uninstall";
  public static final String APPS_INSTALLED = "apps_installed";
  public static final String APP_USAGE_PER_MONTH = "app_usage_per_month";
  public static final String CHECK_SAMSUNG_KNOX_API = "check_samsung_knox_api";
  public static final String COLLECT_DEBUG_LOGS = "debug_logs";
  public static final String DISABLE_MDM_LOST_MODE = "disable_mdm_lost_mode";
  public static final String ENABLE_MDM_LOST_MODE = "enable_mdm_lost_mode";
  public static final String ENFORCE_SCREEN_LOCK = "enforce_screen_lock";
  public static final String FETCH_SYSTEM_APPS = "fetch_system_apps";
  public static final String GENERIC_NOTIFICATION = "generic_notification";
  public static final String INDOOR_REQUEST = "indoor_request";
  public static final String LIVE_TRACKING = "Live Tracking";
  public static final String LOCATION_REQUEST = "location_request";
  public static final String LOCK_DEVICE = "lock_device";
  public static final String LOCK_NOW = "lock_screen_now";
  public static final String LOGOUT = "logout_user";
  public static final String NEW_COMMAND = "new_command";
  public static final String NEW_TEXT_MESSAGE = "new_text_message";
  public static final String NEW_VERSION = "new_version";
  public static final String POLICY_UPDATED = "policy_updated";
  public static final String POWER_OFF = "power_off";
  public static final String QUICK_SUPPORT = "quick_support";
  public static final String RING_DEVICE = "ring_device";
  public static final String REBOOT = "reboot";
  public static final String REFRESH_KIOSK = "refresh_kiosk";
  public static final String REMOVE_POLICY = "remove_policy";
  public static final String REMOVE_PROFILE = "remove_profile";
  public static final String RESET_PASSWORD = "change_password_now";
  public static final String SECURITY_REPORT = "security_report";
  public static final String SET_DEFAULT_POLICY = "set_default_policy";
  public static final String SET_EMAIL = "set_email";
  public static final String SET_POLICY_FEATURES = "set_policy_features";
  public static final String SET_PROFILE = "set_profile";
  public static final String SET_SIM_CARDS = "set_sim_cards";
  public static final String START_APP = "start_app";
  /**
   * Request current status handler.
   */
  public static final String STATUS_REQUEST = "status_request";
  public static final String STOP_APP = "stop_app";
  public static final String TEXT_MESSAGE = "text_message";
  public static final String TEXT_MESSAGE_STATUS = "text_message_status";
  public static final String UNENROLL = "unenroll";
  public static final String UNLOCK_DEVICE = "unlock_device";
  public static final String UPDATE_PREFS = "pref_update";
  public static final String UPDATE_SETTINGS = "update_settings";
  public static final String VPN_CONFIGURATION = "vpn_configuration";
  public static final Integer PROCESS_ID_FAILED = 0;
  public static final String WIPE_AGENT_DATA = "wipe_agent_data";
  public static final String WIPE_DEVICE = "wipe_device";
  public static final String WIPE_LOGS = "wipe_logs";
  public static final String WIPE_LOGS_CUSTOM = "wipe_logs_custom";
  /**
   * isMessageTypeValid matches a type against this list exactly and case-sensitively. A type
   * constant that is declared above but missing here would make the constructor reject messages of
   * that type.
   */
  private static final List<String> ALLOWED_TYPES = Collections.unmodifiableList(
          Arrays.asList(LOCATION_REQUEST, INDOOR_REQUEST, APP_INSTALL, APP_UNINSTALL, APP_MOST_USAGE,
                  APP_LAST_USAGE, APP_USAGE_PER_MONTH, WIPE_LOGS, WIPE_AGENT_DATA, WIPE_DEVICE,
                  LOCK_NOW, ENFORCE_SCREEN_LOCK, SECURITY_REPORT, TEXT_MESSAGE, STATUS_REQUEST,
                  SET_PROFILE, ADD_POLICY, REMOVE_POLICY, SET_EMAIL, SET_POLICY_FEATURES,
                  VPN_CONFIGURATION, REBOOT, POWER_OFF, SET_DEFAULT_POLICY, START_APP, STOP_APP,
                  COLLECT_DEBUG_LOGS, APP_RESTORE, NEW_VERSION, NEW_COMMAND, LOCK_DEVICE, UNLOCK_DEVICE,
                  QUICK_SUPPORT, UNENROLL, NEW_TEXT_MESSAGE, SET_SIM_CARDS,
                  TEXT_MESSAGE_STATUS, POLICY_UPDATED, LIVE_TRACKING, RESET_PASSWORD, REMOVE_PROFILE,
                  APPS_INSTALLED, UPDATE_SETTINGS, UPDATE_PREFS, WIPE_LOGS_CUSTOM, GENERIC_NOTIFICATION,
                  RING_DEVICE,REFRESH_KIOSK, LOGOUT, FETCH_SYSTEM_APPS, AGREEMENT, ENABLE_MDM_LOST_MODE,
                  DISABLE_MDM_LOST_MODE, CHECK_SAMSUNG_KNOX_API));
  private static final int HASH_CODE_CONSTANT = 31;
  private static final String TAG = "PushMessage";
  private static final long serialVersionUID = 1L;
  private final String id;
  private final String type;
  /**
   * The payload is held as JSON text rather than as a JSONObject. getData rebuilds an object from
   * it, so callers never share or change the stored payload.
   */
  private final String dataStr;
  /**
   * failCount and tryCount both start at 0 and change only through their setters. This class never
   * increments them itself.
   */
  private int failCount;
  private Integer processId;
  /**
   * transient, so default Java serialization leaves it out. A deserialized message has a null
   * queue id until setQueueId is called.
   */
  private transient Long queueId;
  private int tryCount;

  public PushMessage(String id, String type, JSONObject data) throws InvalidPushMessageException {
    if (id == null) {
      throw new InvalidPushMessageException("Invalid id");
    }
    // A null type is rejected here as well, because the list contains no null entry.
    if (!isMessageTypeValid(type)) {
      throw new InvalidPushMessageException("Invalid type: " + type);
    }
    this.id = id;
    this.type = type;
    // A null payload stays null, which is how getData can tell that no payload was given.
    this.dataStr = data != null ? data.toString() : null;
    failCount = 0;
    tryCount = 0;
  }

  public PushMessage(String id, String type) throws InvalidPushMessageException {
    this(id, type, null);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PushMessage that = (PushMessage) o;

    //noinspection RedundantIfStatement
    if (dataStr != null ? !dataStr.equals(that.dataStr) : that.dataStr != null) {
      return false;
    }

    // id and type cannot be null here, because the constructor rejects a null id and any type
    // outside ALLOWED_TYPES.
    if (!id.equals(that.id) || !type.equals(that.type)) {
      return false;
    }

    return true;
  }

  /**
   * Returns null only when the message was built without a payload. Each call returns a new object
   * parsed from dataStr.
   */
  public JSONObject getData() {
    JSONObject data;
    try {
      data = dataStr != null ? new JSONObject(dataStr) : null;
    } catch (JSONException ex) {
      AppLogger.error(TAG, "Cannot convert dataStr to JSON. dataStr=" + dataStr);
      data = new JSONObject();
    }

    return data;
  }

  @Override
  public int hashCode() {
    // Combines the same three fields that equals compares, using the multiplier 31: result = 31 *
    // (31 * id.hashCode() + type.hashCode()) + payload hash, where a null payload contributes 0.
    int result = id.hashCode();
    result = HASH_CODE_CONSTANT * result + type.hashCode();
    result = HASH_CODE_CONSTANT * result + (dataStr != null ? dataStr.hashCode() : 0);

    return result;
  }

  public static boolean isMessageTypeValid(String type) {
    return ALLOWED_TYPES.contains(type);
  }

  public int getFailCount() {
    return failCount;
  }

  public String getId() {
    return id;
  }

  @Override
  public Integer getProcessId() {
    return processId;
  }

  @Override
  public Long getQueueId() {
    return queueId;
  }

  public int getTryCount() {
    return tryCount;
  }

  public String getType() {
    return type;
  }

  public void setFailCount(int failCount) {
    this.failCount = failCount;
  }

  @Override
  public void setProcessId(Integer processId) {
    this.processId = processId;
  }

  @Override
  public void setQueueId(Long queueId) {
    this.queueId = queueId;
  }

  public void setTryCount(int tryCount) {
    this.tryCount = tryCount;
  }

  @Override
  public String toString() {
    // Only the identifying fields are printed. Counters and queue ids are left out.
    return "{id=" + id + ", type=" + type + ", dataStr=" + dataStr + '}';
  }
}
