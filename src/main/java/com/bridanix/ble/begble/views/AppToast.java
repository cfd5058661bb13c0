package com.bridanix.ble.begble.views;

import android.content.Context;
import android.widget.Toast;

import com.bridanix.ble.begble.Base.BaseApplication;

/**
 * Handy Toast helper
 */
public class AppToast {

    /**
     * Private constructor, since the class only holds static helpers and is never instantiated.
     */
    private AppToast() {

    }

    /**
     * Shows a toast with short duration
     * @param text
     */
    public static void ShowToast(String text) {
        ShowToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows a toast with specified duration. Global context is used.
     * @param text
     * @param duration
     */
    private static void ShowToast(String text, int duration) {
        // Uses the application context from BaseApplication, so callers need no Activity and the
        // toast is not tied to any screen.
        ShowToast(BaseApplication.getContext(), text, duration);
    }

    /**
     * Shows a toast with specified duration
     * @param context
     * @param text
     * @param duration
     */
    private static void ShowToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Shows a toast with short duration
     * @param resourceId
     */
    public static void ShowToast(int resourceId) {
        // resourceId is a string resource, which Toast.makeText resolves to its text.
        ShowToast(resourceId, Toast.LENGTH_SHORT);
    }

    /**
     * Shows a toast with specified duration. Global context is used.
     * @param resourceId
     * @param duration
     */
    private static void ShowToast(int resourceId, int duration) {
        ShowToast(BaseApplication.getContext(), resourceId, duration);
    }

    /**
     * Shows a toast with specified duration
     * @param context
     * @param resourceId
     * @param duration
     */
    private static void ShowToast(Context context, int resourceId, int duration) {
        Toast.makeText(context, resourceId, duration).show();
    }
}
