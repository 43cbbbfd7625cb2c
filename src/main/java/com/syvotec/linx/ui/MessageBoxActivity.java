/*
 * Lets the user type a message on a sticker-framed text box and send it to a contact through a
 * bound XMPPService. The extras supply the frame bitmap, the contact and a url; if no bitmap
 * arrives, it is loaded from the asset at that url. A bitmap with a nine-patch chunk becomes the
 * text box background, and any other bitmap gets a default balloon. The service is bound in
 * onStart and unbound in onStop, and the connection callback stores it. The send button needs a
 * connected, authenticated service to build and send a MessageItem, and it closes the activity
 * after every tap.
 */
package com.syvotec.linx.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.MessageItem;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.LinxLocationManager;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.NinePatchChunk;
import com.syvotec.linx.util.Utils;

public class MessageBoxActivity extends Activity {

    private Button buttonSend;
    Bitmap bitmap;
    Contact contact;
    String url;
    private EditText editText;
    /**
     * Set true as soon as binding is requested, not when the connection arrives, so onStop unbinds
     * even if the service never connected; a disconnect clears it.
     */
    private boolean mIsBound;
    private XMPPService mBoundService;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_messagebox);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            bitmap = b.getParcelable("frame");
            contact = b.getParcelable("contact");
            url = b.getString("url");
        }
        
        // The same url is the asset path for the frame and the url sent with the message.
        if (bitmap == null) {
            Logger.f("sticker", "bitmap is null, get from asset "+url);
            bitmap = ImageUtils.getBitmapFromAssetInputStream(this, url);
        }
        Logger.f("sticker", "(bitmap != null)? "+(bitmap != null));

        editText = ((EditText) findViewById(R.id.editText1));
        Utils.showSoftKey(this);

        buttonSend = (Button) findViewById(R.id.button1);
        buttonSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(" (contact != null) ? "
                        + (contact != null) + " <url> " + url);
                // With no contact or an empty url nothing is sent and no toast appears, but the
                // activity still finishes below.
                if (contact != null && !TextUtils.isEmpty(url)) {

                    // The service is null before onServiceConnected and after a disconnect; both
                    // cases, and an unauthenticated service, show the failed-request toast.
                    if (mBoundService != null
                            && mBoundService.isAuthenticated()) {
                        MessageItem mItem = new MessageItem();
                        mItem.jid = contact.jid;
                        mItem.name = contact.displayname;
                        mItem.urlDesc = "messagebox";
                        mItem.url = url;
                        mItem.message = editText.getText().toString();

                        // Location is attached only if location is enabled on the device and the
                        // "location_on" pref (default true) is set; otherwise label and value stay
                        // unset.
                        boolean isLocationEnabled = LinxLocationManager
                                .isLocationEnabled(MessageBoxActivity.this);
                        boolean isLocationOn = false;
                        if (isLocationEnabled) {
                            isLocationOn = CoreApplication.getBooleanPrefsValue("location_on", true);
                        }
                        if (isLocationOn) {
                            mItem.label = "location";
                            mItem.value = CoreApplication
                                    .getPrefsValue("location");
                        }
                        Logger.f("loc", "isLocationOn ? "+isLocationOn + " <location> "+mItem.value);
                        mBoundService.sendFile(mItem);
                    } else {
                        CoreApplication.showCenteredToast(
                                MessageBoxActivity.this,
                                getString(R.string.failed_request),
                                Toast.LENGTH_SHORT);
                    }
                }
                finish();
            }
        });

        // With no bitmap at all, the text box keeps its layout background.
        if (bitmap != null) {
            byte[] chunk = bitmap.getNinePatchChunk();
            boolean result = NinePatch.isNinePatchChunk(chunk);
            Logger.d("isNinePatchChunk(chunk) ? " + result + " chunk? "
                    + (chunk == null ? false : true));
            if (result) {
                // The padding comes from the deserialized chunk, so the typed text sits inside the
                // frame's content area.
                NinePatchDrawable patchy = new NinePatchDrawable(getResources(),
                        bitmap, chunk, NinePatchChunk.deserialize(chunk)
                                .mPaddings, null);
                // setBackground exists only from Jelly Bean; older releases use the deprecated
                // setBackgroundDrawable.
                if (Utils.hasJellyBean()) {
                    editText.setBackground(patchy);
                } else {
                    editText.setBackgroundDrawable(patchy);
                }
            } else {
                editText.setBackgroundResource(R.drawable.chat_balloon_out2);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        doBindService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        doUnbindService();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            setXmppService(((XMPPService.LocalBinder) service).getService());
        }

        public void onServiceDisconnected(ComponentName className) {
            setXmppService(null);
            mIsBound = false;
            Logger.d("Service disconnected");
        }
    };

    void doBindService() {
        Intent intent = new Intent(this, XMPPService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running; the binder is cast to
        // XMPPService.LocalBinder, so the service must run in this process.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    public XMPPService getXmppService() {
        return mBoundService;
    }

    public void setXmppService(XMPPService mBoundService) {
        this.mBoundService = mBoundService;
    }

}
