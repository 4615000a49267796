package start;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.lannomex.android.bormdm.app.BorSecureLoginService;
import com.lannomex.android.bormdm.app.BorSecureMessageService;
import com.lannomex.android.bormdm.app.IBorSecureLoginService;
import com.lannomex.android.bormdm.app.IBorSecureMessageService;
import com.lannomex.android.bormdm.app.IMessageCallback;
import com.lannomex.android.bormdm.app.IMessageFileCallback;
import com.lannomex.android.bormdm.app.ResponseCallback;

/**
 * Stand-in for the separate messaging app (package com.deskcenter.mobile.messaging, a companion
 * product the agent hands messages to; not part of the agent). The start's "companion:WHAT[=VALUE]"
 * steps: install (it is installed, with a launcher activity, and its receivers print what the
 * agent broadcasts to it), login=USER,PASS (it signs the user in through the agent's
 * IBorSecureLoginService), bind (it binds the agent's IBorSecureMessageService as another process
 * would and asks for the logged-in user), messages (it reads the messages through the service),
 * file=ID (it downloads attachment ID through the service and opens it), send=TEXT and
 * sendfile=NAME (it sends a message, or a file it made, to "admin" through the agent's
 * SEND_MESSAGE broadcast, encrypted as the real app asks).
 */
final class MessagingApp {
    static final String PACKAGE = "com.deskcenter.mobile.messaging";
    private static IBorSecureMessageService service;

    private MessagingApp() {
    }

    static void step(String arg) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String what = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
        if (what.equals("install")) {
            ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
            Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
            IntentFilter agent = new IntentFilter("bormdm.intent.action.MESSAGE_SEND");
            agent.addAction("bormdm.intent.action.MESSAGE_STATUS_SEND");
            agent.addAction("bormdm.intent.action.TEXT_MESSAGE_REQUEST");
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    System.out.println("messaging app received: " + intent.getAction() + " " + intent.getExtras());
                }
            }, agent, Context.RECEIVER_EXPORTED);
        } else if (what.equals("bind")) {
            service = IBorSecureMessageService.Stub.asInterface(acrossProcesses(
                    Robolectric.buildService(BorSecureMessageService.class).create().get()
                            .onBind(new Intent(IBorSecureMessageService.class.getName()))));
            System.out.println("messaging app: logged-in user " + service.getLoggedInUserName()
                    + ", info " + service.getLoggedInInfo());
        } else if (what.equals("login")) {
            final CountDownLatch done = new CountDownLatch(1);
            IBorSecureLoginService login = IBorSecureLoginService.Stub.asInterface(acrossProcesses(
                    Robolectric.buildService(BorSecureLoginService.class).create().get()
                            .onBind(new Intent(IBorSecureLoginService.class.getName()))));
            // the messaging app's own side of the login callback (its AIDL code 1: onResult)
            login.login(value.split(",")[0], value.split(",")[1], ResponseCallback.LoginCallbackStub.asInterface(new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                    data.enforceInterface("com.lannomex.android.bormdm.app.ILoginCallback");
                    System.out.println("messaging app login result: " + data.readString());
                    done.countDown();
                    return true;
                }
            }));
            await(done);
        } else if (what.equals("messages")) {
            final CountDownLatch done = new CountDownLatch(1);
            service.getMessages(null, new IMessageCallback.MessagesCallbackStub() {
                @Override
                public void onSuccess(String json) {
                    System.out.println("messaging app got messages: " + json);
                    done.countDown();
                }

                @Override
                public void onError(int code, String message) {
                    System.out.println("messaging app got error " + code + ": " + message);
                    done.countDown();
                }
            });
            await(done);
        } else if (what.equals("file")) {
            final CountDownLatch done = new CountDownLatch(1);
            // the messaging app's own side of the file callback (its AIDL code: 1 onSuccess, 2 onFailure)
            service.getMessageFile(value, "txt", null, IMessageFileCallback.Stub.asInterface(new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                    data.enforceInterface("com.lannomex.android.bormdm.app.IMessageFileCallback");
                    String path = data.readString();
                    try {
                        System.out.println(code == 1 ? "messaging app opened " + path + ": "
                                + new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)
                                : "messaging app: file failed: " + path);
                    } catch (java.io.IOException e) {
                        System.out.println("messaging app cannot open " + path + ": " + e);
                    }
                    done.countDown();
                    return true;
                }
            }));
            await(done);
        } else if (what.equals("send") || what.equals("sendfile")) {
            Intent send = new Intent("com.lannomex.android.action.SEND_MESSAGE").setPackage(app.getPackageName())
                    .putExtra("receiver", "admin").putExtra("date_sent", System.currentTimeMillis())
                    .putExtra("encrypted", true).putExtra("content", value);
            if (what.equals("sendfile")) {
                File file = new File(app.getExternalCacheDir(), value);
                Files.write(file.toPath(), ("file " + value + " from the messaging app").getBytes(StandardCharsets.UTF_8));
                send.putExtra("attachment_path", file.getPath());
            }
            app.sendBroadcast(send, "com.lannomex.android.bormdm.BROADCASTER");
        } else {
            throw new IllegalArgumentException("unknown companion step: " + arg);
        }
    }

    /** Runs the main looper until the service has called back (it answers from a thread of its own). */
    private static void await(CountDownLatch done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
    }

    /** The binder as another process sees it: no local object, every call a transaction. */
    private static IBinder acrossProcesses(final IBinder local) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }
}
