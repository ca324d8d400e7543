/*
 * Builds an email from three string resources (recipient, subject and body) and hands them to
 * EmailSender.sendEmail, then logs an "Email" event with the recipient and subject. Resources come
 * from the application context, while sendEmail receives the caller's context.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Context;
import android.content.res.Resources;

public class Email30048 {

    public void runIntent(final Context context) {
        final Resources resources = context.getApplicationContext().getResources();

        // Get values of recipient, subject, body
        final String emailTo = resources.getString(R.string.Email30048_address);
        final String emailSubject = resources.getString(R.string.Email30048_subject);
        final String emailBody = resources.getString(R.string.Email30048_text);

        // Send the email
        EmailSender.sendEmail(context, emailTo, emailSubject, emailBody);

        // Log the email
        Analytics.logEvent("Email", emailTo, emailSubject);
    }
}
