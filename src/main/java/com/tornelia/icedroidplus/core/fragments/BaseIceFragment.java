package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * A panel of the tablet app: its layout (view), the hotel theme (mTheme) and its texts.
 */
public abstract class BaseIceFragment extends Fragment {
    protected View view;
    protected final IceThemeUtils mTheme = new IceThemeUtils();

    protected View onCreateView(LayoutInflater inflater, ViewGroup container, int layoutId) {
        mTheme.loadStyle(requireContext());
        view = inflater.inflate(layoutId, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadFragment();
        setIceDescriptions();
    }

    /** Sets up the panel's views once they exist. */
    protected abstract void loadFragment();

    protected void setIceDescriptions() {
    }

    /** The panel's close button: the panel goes away. */
    protected void onCloseClick(View button) {
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }
}
