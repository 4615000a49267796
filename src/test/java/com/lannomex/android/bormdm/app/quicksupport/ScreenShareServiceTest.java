package com.lannomex.android.bormdm.app.quicksupport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.Display;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareServiceTest {

    /** Quick support: with the user's consent the screen is mirrored into a virtual display. */
    @Test
    public void consentedSharingMirrorsTheScreen() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The system's projection token, as the consent dialog hands it back.
        final Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection(this);
            }
        };
        Bundle consent = new Bundle();
        consent.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        Intent start = new Intent(ctx, ScreenShareService.class).setAction(ScreenShareService.ACTION_START)
                .putExtra(ScreenShareService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
                .putExtra(ScreenShareService.EXTRA_RESULT_DATA, new Intent().putExtras(consent));

        Robolectric.buildService(ScreenShareService.class, start).create().startCommand(0, 1);

        boolean mirrored = false;
        for (Display display : ctx.getSystemService(DisplayManager.class).getDisplays()) {
            mirrored |= "quick_support".equals(display.getName());
        }
        assertTrue(mirrored);
    }

    private static IMediaProjection projection(Binder token) {
        return (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return token;
                    if (method.getName().equals("applyVirtualDisplayFlags")) return args[0];
                    if (method.getReturnType() == boolean.class) return true;
                    if (method.getReturnType() == int.class) return 0;
                    return null;
                });
    }
}
