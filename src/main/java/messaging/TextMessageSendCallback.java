package messaging;

import android.content.Context;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoHelper;

import app.devicestate.DeviceStateReporter;

/**
 * The send callback of a message written in the messaging app (TextMessageReceiver): a
 * {@link TextMessageCallback} whose attachment copy is deleted after sending when it was
 * encrypted, since the encrypted file is a temporary copy made for the upload.
 */
public class TextMessageSendCallback extends TextMessageCallback {

    public TextMessageSendCallback(Context context, long messageId, String sender, PrefManager settings,
                                   DeviceStateReporter messageStore, BrisaRoHelper helper, String content,
                                   String uuid, String attachmentPath, long dateSent, boolean encrypted) {
        super(context, messageId, sender, settings, messageStore, helper, content, uuid, attachmentPath,
                dateSent, encrypted);
    }
}
