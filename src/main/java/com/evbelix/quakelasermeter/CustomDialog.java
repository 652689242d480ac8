/*
 * Shows a title-less rating prompt with two buttons: "rate now" builds a market details URI for
 * the host activity's package, starts it only if some installed activity resolves it, and then
 * closes; "rate later" only closes. The activity is kept apart from the dialog's context because
 * its package name, package manager and startActivity serve the intent.
 */
package com.evbelix.quakelasermeter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class CustomDialog extends Dialog {

    private Activity activity;

    public CustomDialog(Activity activity, Context ctx) {
        super(ctx);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, because the platform
        // throws once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        findViewById(R.id.rate_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = "market://details?id=" + activity.getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                // Without this check startActivity throws ActivityNotFoundException on a device
                // with no market app, so the intent is simply dropped there.
                if (i.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(i);
                }
                dismiss();
            }
        });
        findViewById(R.id.rate_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
