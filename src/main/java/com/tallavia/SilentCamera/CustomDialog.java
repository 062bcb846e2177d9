/*
 * Builds one AlertDialog around an inflated custom layout and exposes setters that fill its title,
 * message, list and up to three buttons. The int passed to the constructor chooses the layout: 0
 * gives a message dialog whose parts all start hidden, and 1 gives a list dialog. Setters then
 * reveal and fill only the parts they touch. Callers configure the dialog, call show(), and later
 * call dismiss() or let a default button handler do it.
 */
package com.tallavia.SilentCamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Qcamera.everythings.camera.R;

/**
 * Every setter works on views bound by the constructor. For type 1 only the title and divider are
 * bound, so the message and button setters need a type 0 dialog.
 */
class CustomDialog{
    private Activity activity;
    private AlertDialog dialog;
    private View dialogView;
    private TextView textViewTitle;
    private ImageView divider;
    private TextView msgView;
    private Button positiveButton;
    private Button negativeButton;
    private Button neutralButton;
    /**
     * The context must be an Activity, because it is cast and then used for inflation, view lookup
     * and string resources. Type must be 0 or 1 for dialogView and the title view to be set.
     */
    CustomDialog(Context context, int type){
        activity=(Activity)context;
        if(dialog==null||!dialog.isShowing())
        {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Type 1 binds only the title and divider; the list is looked up later in setItems.
            if(type==1){
                dialogView = inflater.inflate(R.layout.dialog_list, (ViewGroup) activity.findViewById(R.id.linearLayoutDialog));
                textViewTitle=(TextView) dialogView.findViewById(R.id.textViewTitle);
                divider=(ImageView)dialogView.findViewById(R.id.imageViewDivider);
            }else if(type==0){
                dialogView = inflater.inflate(R.layout.dialog_message, (ViewGroup) activity.findViewById(R.id.linearLayoutDialog));
                textViewTitle=(TextView) dialogView.findViewById(R.id.textViewTitle);
                divider=(ImageView)dialogView.findViewById(R.id.imageViewDivider);
                msgView=(TextView)dialogView.findViewById(R.id.textViewMessage);
                positiveButton=(Button)dialogView.findViewById(R.id.buttonPositive);
                negativeButton=(Button)dialogView.findViewById(R.id.buttonNegative);
                neutralButton=(Button)dialogView.findViewById(R.id.buttonNeutral);
                // Hiding every part up front means a type 0 dialog shows only what its setters
                // reveal, so a dialog given only a message and one button shows just those two.
                textViewTitle.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                msgView.setVisibility(View.GONE);
                positiveButton.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                neutralButton.setVisibility(View.GONE);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity);
            builder.setView(dialogView);
            dialog = builder.create();
            // A transparent window background lets the inflated layout supply its own look, with
            // no default dialog panel painted behind it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }else return;
    }
    void setCancelable(boolean cancelable){
        dialog.setCancelable(cancelable);
    }
    /**
     * Turns on the divider together with the title, so the divider appears only when there is a
     * title.
     */
    void setTitle(String title){
        textViewTitle.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        textViewTitle.setText(title);
    }
    void setPositiveButton(String btnText,View.OnClickListener listener){
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(btnText);
        // With a null listener the button closes the dialog. A supplied listener replaces that
        // handler, so it must call dismiss() itself if the dialog should close.
        if(listener==null)
        positiveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dismiss();
            }
        });
        else positiveButton.setOnClickListener(listener);
    }
    /**
     * Needs a type 0 dialog, because msgView is bound only for that layout.
     */
    void setMessage(String message){
        msgView.setVisibility(View.VISIBLE);
        msgView.setText(message);
    }
    /**
     * The int overloads resolve a string resource through the activity and then defer to the
     * String versions.
     */
    void setMessage(int message){
        setMessage(activity.getString(message));
    }
    void setTitle(int title){
        setTitle(activity.getString(title));
    }
    void setNegativeButton(String btnText,View.OnClickListener listener){
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(btnText);
        if(listener==null)
        negativeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dismiss();
            }
        });
        else negativeButton.setOnClickListener(listener);
    }
    void setNeutralButton(String btnText,View.OnClickListener listener){
        neutralButton.setVisibility(View.VISIBLE);
        neutralButton.setText(btnText);
        if(listener==null)
        neutralButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dismiss();
            }
        });
        else neutralButton.setOnClickListener(listener);
    }
    void setPositiveButton(int btnText,View.OnClickListener listener){
        setPositiveButton(activity.getString(btnText),listener);
    }
    void setNegativeButton(int btnText,View.OnClickListener listener){
        setNegativeButton(activity.getString(btnText),listener);
    }
    void setNeutralButton(int btnText,View.OnClickListener listener){
        setNeutralButton(activity.getString(btnText),listener);
    }
    /**
     * Needs the type 1 layout, which holds the list view. Each string becomes one row built from
     * the item layout, and the listener gets the clicked position; it does not close the dialog by
     * itself.
     */
    void setItems(String[] items,AdapterView.OnItemClickListener listener){
        ListView listView = (ListView) dialogView.findViewById(R.id.listView);
        ArrayAdapter <String> adapter = new ArrayAdapter <String> (activity, R.layout.dialog_list_item, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
    }
    void show(){
        dialog.show();
    }
    /**
     * Also called by the default handlers that null listeners install on the buttons.
     */
    void dismiss(){
        dialog.dismiss();
    }
}
