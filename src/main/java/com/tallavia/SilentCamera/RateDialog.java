/*
 * Decides when to ask for an app rating and runs the rating dialog, recording each outcome in the
 * shared App's PrefStore. shouldShowRateDialog() reads the stored open count, "isEvaluate",
 * last-ask time and uncaught-exception count. showRateDialog() builds a non-cancelable dialog with
 * four buttons. Each button logs its action through App, and rate, deny and report also set
 * "isEvaluate", which stops further prompts. Rate opens the store listing, report starts a
 * feedback email, and later resets the count so the prompt can return.
 */
package com.tallavia.SilentCamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.Qcamera.everythings.camera.R;

import java.util.Locale;

class RateDialog {
    Context context;
    PrefStore prefs;
    App app;
    private AlertDialog dialog;
    /**
     * The context must be an Activity whose Application is App, because prefs and event logging
     * come from there. A passed-in dialog that is already showing blocks showRateDialog from
     * building another.
     */
    RateDialog(Context context,AlertDialog dialog){
        this.context=context;
        this.dialog=dialog;
        app=(App)((Activity)context).getApplication();
        this.prefs=app.prefs;
    }
    void sendFeedbackEmail() {
        try {
            Intent intent;
            PackageManager pm = context
                    .getPackageManager();
            Intent gmail = pm
                    .getLaunchIntentForPackage("com.google.android.gm");
            // If no launch intent exists for the Gmail package, a mailto SENDTO intent is used so
            // any mail app can handle it.
            if (gmail == null) {
                intent = new Intent(
                        Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "support@app.example", null));
            } else {
                // If Gmail is present, a SEND intent is aimed at that package directly, with the
                // recipient passed as an extra.
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/Gmail");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                intent.setPackage("com.google.android.gm");
            }
            // The subject reads as the bracketed app name followed by the subject string; the body
            // appends manufacturer, device, OS release and a fixed version label below blank
            // lines.
            intent.putExtra(Intent.EXTRA_SUBJECT, "[" + context.getString(R.string.app_name) + "] " + context.getString(R.string.evaluate_subject));
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "[" + context.getString(R.string.evaluate_subject) + "]\n"
                            + context.getString(R.string.evaluate_text)
                            + "\n\n\n\n\n"
                            + "[Device]"
                            + "\nVendor: "
                            + Build.MANUFACTURER
                            + "\nModel: "
                            + Build.DEVICE
                            + "\nAndroid: "
                            + Build.VERSION.RELEASE
                            + "\nVersion: 185 ");
            // Any failure, such as no app to handle the intent, is swallowed, so the user sees
            // nothing happen.
            context.startActivity(intent);
        } catch (Throwable ignore) {
            // Ignore.
        }
    }
    /**
     * アプリ評価に適切なタイミングか調べる。
     */
    boolean shouldShowRateDialog() {
        // Opens needed before asking: 20 by default, and 40 when the default locale language code
        // is "in".
        int evaluationOpenCount=20;
        try {
            Locale locale=Locale.getDefault();
            final String lang = locale.getLanguage();
            if(lang.equals("in"))evaluationOpenCount=40;
        }catch (Throwable ignore){}
        // Once set by rate, deny, report or opening the store, the prompt never returns.
        if (prefs.get("isEvaluate", false))
            return false;
        int count = prefs.get("count", 0);
        // Whole days since the last "later" press, using 86,400,000 ms per day. With no stored
        // time the default of 0 yields days since the epoch, so this test passes. It fails only if
        // the stored time is ahead of the clock.
        int dayFromLastEvaluate = (int) ((System.currentTimeMillis() - prefs.get("lastEvaluateDate", 0l)) / (24 * 60 * 60 * 1000));
        return count >= evaluationOpenCount
                && dayFromLastEvaluate >= 0
                && prefs.get("uncaughtException", 0) <= 0;
    }
    void showRateDialog(){
        // Builds and shows a new dialog only when none is currently showing, so repeated calls do
        // not stack dialogs.
        if(dialog==null||!dialog.isShowing())
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.dialog_rate, (ViewGroup) ((Activity)context).findViewById(R.id.linearLayoutRateDialog));
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);
            builder.setView(layout);
            // Back and outside taps cannot close it, so the user must choose one of the four
            // buttons.
            builder.setCancelable(false);
            dialog=builder.create();
            try
            {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }catch (Throwable ignore){}
            Button pos=(Button)layout.findViewById(R.id.PositiveButton);
            pos.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    app.logEventWithParam("rate_dialog", "action", "rate");
                    app.logEvent("rate_dialog_positive");
                    dialog.dismiss();
                    openPlayStore();
                }
            });
            Button neg=(Button)layout.findViewById(R.id.NegativeButton);
            neg.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    app.logEventWithParam("rate_dialog", "action", "deny");
                    // Deny sets the flag so shouldShowRateDialog returns false from then on.
                    prefs.put("isEvaluate", true);
                    dialog.dismiss();
                }
            });
            Button neu=(Button)layout.findViewById(R.id.NeutralButton);
            neu.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    app.logEventWithParam("rate_dialog", "action", "later");
                    // Later resets the open count and stamps the time, so the prompt returns once
                    // the count again reaches the threshold, for example after 20 more opens.
                    prefs.put("count", 0);
                    prefs.put("lastEvaluateDate", System.currentTimeMillis());
                    dialog.dismiss();
                }
            });
            Button rep=(Button)layout.findViewById(R.id.ReportButton);
            rep.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    app.logEventWithParam("rate_dialog", "action", "report");
                    // Report also ends future prompts before starting the feedback email.
                    prefs.put("isEvaluate", true);
                    dialog.dismiss();
                    sendFeedbackEmail();
                }
            });
            app.logEvent("rate_dialog_open");
            dialog.show();
        }
    }
    void openPlayStore() {
        try {
            // The flag is stored before the launch, so even if the store cannot open, the user is
            // not asked again.
            prefs.put("isEvaluate", true);
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            // Aims the view intent at the Play Store app. If it is absent, startActivity throws
            // and the error is ignored.
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        } catch (Throwable ignore) {}
    }
}
