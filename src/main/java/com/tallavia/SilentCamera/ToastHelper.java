/*
 * Shows short messages through a single Toast that carries a custom inflated view. Every overload
 * funnels into the five-argument showToast, which overwrites the shared text, duration and
 * position before showing.
 */
package com.tallavia.SilentCamera;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.Qcamera.everythings.camera.R;

class ToastHelper {
    Context context;
    private Toast toast;
    private TextView textView;
    /**
     * The context must be an Activity, since its layout inflater builds the toast view once here.
     */
    ToastHelper(Context context){
        View view = ((Activity)context).getLayoutInflater().inflate(
                R.layout.toast,
                null);
        textView=(TextView)view.findViewById(R.id.toast_text);
        toast=new Toast(context);
        toast.setView(view);
        this.context=context;
    }
    void showToast(int defaultResId){
        showToast(context.getString(defaultResId));
    }
    void showToast(int defaultResId,int gravity,int xOffset,int yOffset){
        showToast(context.getString(defaultResId),gravity,xOffset,yOffset);
    }
    void showToast(String text){
        // Default is centred with no offset and short.
        showToast(text,Gravity.CENTER,0,0,Toast.LENGTH_SHORT);
    }
    void showToast(String text,int gravity,int xOffset,int yOffset){
        showToast(text,gravity,xOffset,yOffset,Toast.LENGTH_SHORT);
    }
    /**
     * All calls reuse the same Toast and TextView, so each call replaces the text, duration and
     * position set by the previous one.
     */
    void showToast(String text,int gravity,int xOffset,int yOffset,int duration){
        textView.setText(text);
        toast.setDuration(duration);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }
}
