package com.com.interlock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/** Lets the app's worker threads answer: runs the main looper until the condition holds. */
final class Await {
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks the view and returns the text of the toast that the app shows for it. */
    static String toastAfterClick(View view) throws InterruptedException {
        ShadowToast.reset();
        view.performClick();
        until(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }
}
