package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.email.Email;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import email.BaseEmailManager;

/**
 * Sets up the mail account given in the push data through the device's email manager (Knox only;
 * elsewhere the push is answered as not applicable). SamsungDeviceManager also uses it, without a
 * push message, for the "emailSettings" of a policy.
 */
public class EmailHandler extends PushMessageHandler {

    private static final String TAG = "EmailHandler";
    private BaseEmailManager emailManager;

    public EmailHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.emailManager = DeviceManagerFactory.getInstance().createMailManager(context);
    }

    public void setEmailManager(BaseEmailManager emailManager) {
        this.emailManager = emailManager;
    }

    private static Email parseEmail(JSONObject json) throws JSONException {
        return new Email(json.getString("password"),
                json.getString("inComingProtocol"),
                json.getString("inComingServerAddress"),
                json.getInt("inComingServerPort"),
                json.getString("outGoingProtocol"),
                json.getString("outGoingServerAddress"),
                json.getInt("outGoingServerPort"));
    }

    /**
     * Adds the account described by the JSON; null (a policy without mail settings) removes the
     * accounts added before. Returns whether an account was handed to the email manager.
     */
    public boolean parseAndAddEmail(JSONObject emailJson) {
        if (emailJson == null) {
            emailManager.clearEmailAccounts();
            return false;
        }
        try {
            emailManager.addNewEmail(parseEmail(emailJson));
            return true;
        } catch (JSONException e) {
            AppLogger.exception(TAG, "Cannot parse email settings", e);
        } catch (NotSupportedException e) {
            AppLogger.warn(TAG, "Email accounts are not supported on this device");
        }
        return false;
    }

    @Override
    public void run() {
        JSONObject data = this.pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            this.sendResult(ResultJsonHelper.noData());
            return;
        }
        try {
            emailManager.addNewEmail(parseEmail(data));
            this.sendResult(ResultJsonHelper.result(true));
        } catch (JSONException e) {
            AppLogger.exception(TAG, "Cannot parse email settings", e);
            this.sendResult(ResultJsonHelper.error(e.getMessage()));
        } catch (NotSupportedException e) {
            this.sendResult(ResultJsonHelper.failNotApplicable());
        }
    }
}
