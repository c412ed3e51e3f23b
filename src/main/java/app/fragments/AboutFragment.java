package app.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.renlavex.core.AppNavigator;
import br.com.renlavex.core.R;

import java.util.Calendar;

import handlers.BackPressHandler;

public class AboutFragment extends Fragment implements BackPressHandler{

    public int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_about, container, false);
        View closeButton = view.findViewById(R.id.about_close_button);
        TextView versionText = view.findViewById(R.id.version_text);
        TextView modelText = view.findViewById(R.id.model_text);
        TextView releaseText = view.findViewById(R.id.os_version_text);
        TextView copyrightText = view.findViewById(R.id.copyright_text);

        // These defaults are what gets displayed if the package lookup throws
        // NameNotFoundException: "1" for the name and 1 for the build.
        PackageInfo pInfo = null;
        String version = "1";
        int versionCode = 1;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // For example, versionName "2.3" with versionCode 41 renders as "Versão: 2.3 build 41".
        versionText.setText("Versão: " + version + " build " + versionCode);
        modelText.setText("Modelo: " + AppNavigator.getDeviceModel());
        releaseText.setText("Versão do S.O.: " + Build.VERSION.RELEASE);
        // The year is read from the device clock each time the view is created, so it follows the
        // current calendar year.
        copyrightText.setText("(C) " + Calendar.getInstance().get(Calendar.YEAR) + " " + requireContext().getString(R.string.copyright_owner));

        closeButton.setOnClickListener((v) -> onCloseClick(v));

        return view;
    }

    /**
     * The first animation argument is 0, so there is no enter animation. Only the exit animation
     * runs, and it plays as this fragment is removed.
     */
    private void onCloseClick(View v) {
        // Removes this fragment with an exit animation
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(0, R.anim.about_exit)
                .remove(this)
                .commit();
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false; this fragment does nothing of its own on back press.
        return false;
    }

    @Override
    public void refresh() {

    }
}
