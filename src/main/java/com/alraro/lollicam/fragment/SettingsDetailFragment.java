/*
 * Acts as a shell for settings detail pages, with a title bar and a back button over a child
 * container. On each resume it reads "KeyFragment" and "KeyWebView" from its arguments and places
 * the matching child page in settings_detail_container. Value 1 shows SettingsTermsFragment: the
 * URL picks the title and is passed on under the same "KeyWebView" key. Value 2 shows
 * SettingsCompanyFragment. Arguments must be set before the fragment first resumes.
 */
package com.alraro.lollicam.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;

public class SettingsDetailFragment extends BaseFragment {

    public static final String TAG = "q";
    /**
     * Assigned in onCreateView and written by showDetailPage; onResume always follows view
     * creation, so it is set by the time it is read.
     */
    private TextView titleView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_detail, container, false);

        titleView = (TextView) view.findViewById(R.id.settings_detail_title);
        ImageButton backBtn = (ImageButton) view.findViewById(R.id.settings_detail_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the latest back-stack entry of the manager that holds this fragment, not of
                // the child manager that holds the inner page.
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getArguments() must not be null. A missing "KeyFragment" reads as 0, which reaches
        // default, so nothing is shown.
        int fragmentName = getArguments().getInt("KeyFragment");
        String url = getArguments().getString("KeyWebView");
        showDetailPage(fragmentName, url);
    }

    /**
     * Takes no = 1 or 2; url is read only for 1 and must then be non-null, because equals is
     * called on it.
     */
    private void showDetailPage(int no, String url) {
        Fragment fragment = null;
        String fragmentTag = "";

        switch (no) {
            case 1 : // term
                // The URL is matched against three link strings to choose the title. A URL that
                // matches none still opens, under the app_name title.
                if (url.equals(activity.getString(R.string.web_link_agreement))) { // 이용약관
                    titleView.setText(R.string.settings_terms);
                } else if (url.equals(activity.getString(R.string.web_link_personal_link))) { // 개인정보 처리방침
                    titleView.setText(R.string.settings_personal_info);
                } else if (url.equals(activity.getString(R.string.web_link_opensource))) { //오픈소스 라이선스
                    titleView.setText(R.string.settings_open_source);
                } else {
                    titleView.setText(R.string.app_name);
                }
                fragment = new SettingsTermsFragment();

                Bundle webData = new Bundle();
                webData.putString("KeyWebView", url);
                fragment.setArguments(webData);

                fragmentTag = "SettingsTermsFragment";
                break;
            // For example, no = 2 sets the company title and ignores url entirely.
            case 2 : // company
                titleView.setText(R.string.settings_company);
                fragment = new SettingsCompanyFragment();
                fragmentTag = "SettingsCompanyFragment";
                break;
            default:
                break;
        }

        // Stays null for values other than 1 and 2, so the container keeps whatever it already
        // shows.
        if (fragment != null) {
            // commitAllowingStateLoss does not throw once state is saved, but the add may then be
            // missing after a restore. onResume runs again after a link opened elsewhere, so the
            // page replaces the one already shown (a child page, removed with this one).
            getChildFragmentManager().beginTransaction().replace(R.id.settings_detail_container, fragment, fragmentTag).commitAllowingStateLoss();
        }
    }
}
