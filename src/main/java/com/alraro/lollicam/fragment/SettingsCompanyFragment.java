/*
 * Builds the company settings page and sends its three link buttons to outside apps. onCreateView
 * inflates the layout and tightens the top padding and margins only when the screen's width
 * divided by its height is exactly 0.75. It then registers this fragment as the click listener of
 * the homepage, facebook and instagram buttons. onClick maps the clicked button's id to a link
 * string resource and starts an ACTION_VIEW intent for it, so the link opens in whichever app
 * handles it.
 */
package com.alraro.lollicam.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.utils.DensityUtils;

public class SettingsCompanyFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_detail_company, container, false);

        // Stays true, keeping the layout's own spacing, when activity is null or the ratio
        // differs. For example, 768x1024 gives 768/1024 = 0.75 and switches to the tighter layout,
        // while 1080x1920 gives 0.5625 and leaves it unchanged.
        boolean modRatioCheck = true;
        if (activity != null) {
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(point);

            // 4:3 screens get a tighter layout
            float ratio = (float) point.x / (float) point.y;
            if (ratio == 0.75F) {
                modRatioCheck = false;
            }
        }
        if (!modRatioCheck) {
            // This padding is in raw pixels, while the two margins below are converted from dp
            // through DensityUtils.
            view.setPadding(0, 30, 0, 0);

            TextView moto = (TextView) view.findViewById(R.id.settings_company_moto);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)moto.getLayoutParams();
            // The params object is changed in place; the view has not been laid out yet, so the
            // new margin applies on its first layout.
            lp.topMargin = DensityUtils.dpToPx(moto.getContext(), 24.0F);

            LinearLayout containerLayout = (LinearLayout) view.findViewById(R.id.settings_company_container);
            LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams)containerLayout.getLayoutParams();
            lp0.topMargin = DensityUtils.dpToPx(containerLayout.getContext(), 25.0F);
        }

        ImageButton homepage = (ImageButton) view.findViewById(R.id.settings_company_homepage);
        ImageButton facebook = (ImageButton) view.findViewById(R.id.settings_company_facebook);
        ImageButton instagram = (ImageButton) view.findViewById(R.id.settings_company_instagram);

        homepage.setOnClickListener(this);
        facebook.setOnClickListener(this);
        instagram.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // One intent is built for every click, but it is only started in a matched case; any other
        // id falls to default and nothing is launched.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (v.getId()) {
            case R.id.settings_company_homepage :
                intent.setData(Uri.parse(getString(R.string.web_link_homepage)));
                startActivity(intent);
                break;
            case R.id.settings_company_facebook :
                intent.setData(Uri.parse(getString(R.string.web_link_facebook)));
                startActivity(intent);
                break;
            case R.id.settings_company_instagram :
                intent.setData(Uri.parse(getString(R.string.web_link_instagram)));
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
