package com.tornelia.icedroidplus.core.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * A screen of the tablet app: its layout, the hotel theme (mTheme), its texts (set again when the
 * texts are reloaded) and the guest's unread message count.
 */
public abstract class BaseIceActivity extends AppCompatActivity {
    protected final IceThemeUtils mTheme = new IceThemeUtils();
    private final IceDescriptions.OnIceDescriptionsLoadedListener descriptionsListener =
            () -> runOnUiThread(this::setIceDescriptions);

    protected void onCreate(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState);
        mTheme.loadStyle(this);
        setContentView(layoutId);
        getViews();
        setListeners();
        setIceDescriptions();
        IceDescriptions.addOnIceDescriptionLoadedListener(descriptionsListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IceDescriptions.removeOnIceDescriptionLoadedListener(descriptionsListener);
    }

    protected abstract void getViews();

    protected abstract void setListeners();

    protected void setIceDescriptions() {
    }

    /** The guest has unreadCount unread messages. */
    public void handleMessagesUpdate(int unreadCount) {
    }

    /** Starts the app over at its launcher. */
    public void reloadApp() {
        startActivity(new Intent(this, MainIceActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
