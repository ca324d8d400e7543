/*
 * Builds an ACTION_SENDTO mailto intent with the recipient, subject and body, and starts it from
 * any Context. If no app can handle it, the failure is logged instead of thrown.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/** Hands an e-mail to the device's mail app. */
public final class EmailSender {
    private static final String TAG = "EmailSender";

    private EmailSender() {
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps. The recipient is also
        // passed as EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Starting an activity from a Context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No mail app", e);
        }
    }
}
