/*
 * Shows a token or PIN prompt for the VPN service as a dialog-only activity and hands the user's
 * answer back to the service. onStart binds to CudaVPNService, and the connection callback stores
 * it in mService. onResume builds and shows the dialog from the intent extras "nextToken" and
 * "pinToAccept". Either button passes text to tokenEntered, with an empty string for cancel, and
 * finishes the activity. If the activity is paused without a button press, onPause reports it
 * through notifyTokenLock, and it always finishes, so the prompt does not outlive leaving the
 * screen.
 */
package com.cyroza.unimobclient.cudavpn.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyroza.ngfirewall.sslvpn.mobileapp.R;
import com.cyroza.unimobclient.cudavpn.CudaVPNService;

public class BackGroundDialogs extends Activity  {

    /**
     * Kept so onPause can dismiss the dialog if it is still showing.
     */
    public AlertDialog mAlert;
    CudaVPNService mService;
    /**
     * Set by the connection callbacks and cleared in onStop, so unbindService runs only while a
     * binding is recorded.
     */
    boolean mBound = false;
    /**
     * Records a button press for the current showing; onResume clears it and onPause reads it to
     * decide whether to report a token lock.
     */
    boolean mClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content is set, which is why it sits in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void showAlert() {
        // fill dialog content
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        final LayoutInflater inflater = this.getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.dialog_token, null);
        // With no extra, nextToken is 0; against the fallback codes 110 to 114 that matches no
        // branch below, so the message line is hidden.
        int nextToken = this.getIntent().getIntExtra("nextToken", 0);
        final String pinToAccept = this.getIntent().getStringExtra("pinToAccept");

        // fallback values, used if the service constants cannot be read
        int mVPN2_CODE_NEXT_TOKEN = 110;
        int mVPN2_CODE_NEW_PIN = 111;
        int mVPN2_CODE_NEXT_TOKEN_NEW_PIN = 112;
        int mVPN2_CODE_OTP_REQUIRED = 113;
        int mVPN2_CODE_ACCEPT_NEW_PIN = 114;

        // Reads the real codes from the service's public static fields in order; if one lookup
        // throws, the fields read before it keep the service values and the rest keep the
        // fallbacks.
        try {
            mVPN2_CODE_NEXT_TOKEN = CudaVPNService.class.getField("VPN2_CODE_NEXT_TOKEN").getInt(null);
            mVPN2_CODE_NEW_PIN = CudaVPNService.class.getField("VPN2_CODE_NEW_PIN").getInt(null);
            mVPN2_CODE_NEXT_TOKEN_NEW_PIN = CudaVPNService.class.getField("VPN2_CODE_NEXT_TOKEN_NEW_PIN").getInt(null);
            mVPN2_CODE_OTP_REQUIRED = CudaVPNService.class.getField("VPN2_CODE_OTP_REQUIRED").getInt(null);
            mVPN2_CODE_ACCEPT_NEW_PIN = CudaVPNService.class.getField("VPN2_CODE_ACCEPT_NEW_PIN").getInt(null);
        } catch (Exception e) {
            Log.d("CudaVPN", "Failed to get int values of next token codes");
        }
        //set dialog text field
        String dialogText = "";
        // Two codes share the one-time-password prompt; only the accept-new-PIN branch appends
        // pinToAccept to its text.
        if ((nextToken == mVPN2_CODE_NEXT_TOKEN) || (nextToken == mVPN2_CODE_OTP_REQUIRED)) {
            dialogText = getResources().getString(R.string.radius_resp_otp);
        } else if(nextToken == mVPN2_CODE_NEW_PIN){
            dialogText = getResources().getString(R.string.radius_resp_enterPin);
        } else if(nextToken == mVPN2_CODE_NEXT_TOKEN_NEW_PIN){
            dialogText = getResources().getString(R.string.radius_resp_acceptedPin);
        } else if(nextToken == mVPN2_CODE_ACCEPT_NEW_PIN){
            dialogText  = getResources().getString(R.string.radius_resp_acceptPin);
            dialogText += pinToAccept;
        }
        //init message and token input fields
        TextView message = dialogView.findViewById(org.apache.cordova.R.id.message);
        EditText token = dialogView.findViewById(R.id.token);
        // An empty text means nextToken matched no known code, and the message view is then
        // removed from the layout rather than left blank.
        if(!dialogText.isEmpty()){
            // Add the dialog view to that dialog
            message.setText(dialogText);
            message.setVisibility(View.VISIBLE);
        }else{
            message.setVisibility(View.GONE);
        }
        // A non-empty pinToAccept turns the dialog into a confirmation: the field is hidden but
        // holds "yes", so the positive button sends "yes". Otherwise the user types the token into
        // a visible, empty field.
        if(!pinToAccept.isEmpty()){
            token.setText("yes");
            token.setVisibility(View.GONE);
        }else{
            token.setText("");
            token.setVisibility(View.VISIBLE);
        }
        builder.setView(dialogView).setPositiveButton(R.string.login_saveContinue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                EditText token = dialogView.findViewById(R.id.token);
                // Stays empty if the layout has no token field, so the service still gets a
                // string.
                String textValue = "";
                if (token != null) {
                    textValue = token.getText().toString();
                }

                // pass entered data to CudaVPNService
                mService.tokenEntered(textValue);
                // Set before finish(), so the onPause that follows does not also report a token
                // lock.
                mClicked = true;
                dialog.dismiss();
                finish();
            }
        }).setNegativeButton(R.string.cancel_title, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                // Cancel reports an empty string, the same value the positive button sends for an
                // empty field.
                mService.tokenEntered("");
                dialog.dismiss();
                mClicked = true;
                finish();
            }
        });
        mAlert = builder.create();
        mAlert.show();
        // Both buttons share these parameters: width 0 with weight 1 gives each an equal share of
        // the row, with 8-pixel margins on every side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(8,8, 8,8);
        params.width = 0;
        // Styling happens after show(), since the dialog creates its button views then; the null
        // check skips a button that is absent.
        Button button = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setBackground(getResources().getDrawable(R.drawable.rounded_button));
            button.setLayoutParams(params);
            button.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
            button.setTextColor(0xFFFFFFFF);
            button.setTypeface(Typeface.DEFAULT_BOLD);
        }
        button = mAlert.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null) {
            button.setBackground(getResources().getDrawable(R.drawable.rounded_button));
            button.setLayoutParams(params);
            button.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
            button.setTextColor(0xFFFFFFFF);
            button.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            CudaVPNService.LocalBinder binder = (CudaVPNService.LocalBinder) service;
            // mService stays null until this runs, because binding completes asynchronously after
            // onStart.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to LocalService
        Intent intent = new Intent(this, CudaVPNService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts with no recorded press and builds a fresh dialog.
        mClicked = false;
        showAlert();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed first so its window is not left behind the finishing activity.
        if(mAlert!= null && mAlert.isShowing()) {
            mAlert.dismiss();
        }

        // no button was clicked, notify the service
        if(!mClicked && mService != null) {
            // Notify token lock
            mService.notifyTokenLock();
        }

        // background activity is finished
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
