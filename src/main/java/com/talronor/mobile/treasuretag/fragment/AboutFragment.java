/*
 * Inflates the about screen and does all its work in onCreateView, keeping no state between calls.
 * Two labels become tappable links by wrapping their own layout text in an anchor to a constant
 * address. The version label's text is used as a format pattern for the installed version name,
 * and the learn-more button opens a browser.
 */
package com.talronor.mobile.treasuretag.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talronor.mobile.treasuretag.R;

public class AboutFragment extends Fragment {

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        // Privacy policy hyperlink
        TextView NLTreasuretagPrivacyPolicyText = (TextView) rootView.findViewById(R.id.NLTreasuretagPrivacyPolicyText);
        // The visible link text is whatever the layout put in the label, because getText() is read
        // before setText replaces it.
        NLTreasuretagPrivacyPolicyText.setText(Html.fromHtml("<a href=\"" + FragmentConst.PRIVACY_POLICY + "\">" +
                NLTreasuretagPrivacyPolicyText.getText() + "</a>"));
        // An anchor in a TextView only responds to taps once LinkMovementMethod is set; without
        // this line the link is drawn but does nothing.
        NLTreasuretagPrivacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());

        // Service terms hyperlink
        TextView serviceTerms = (TextView) rootView.findViewById(R.id.NLTreasuretagTermsOfUseText);
        serviceTerms.setText(Html.fromHtml("<a href=\"" + FragmentConst.SERVICE_TERMS + "\">" +
                serviceTerms.getText() + "</a>"));
        serviceTerms.setMovementMethod(LinkMovementMethod.getInstance());

        // App versionName
        TextView version = (TextView) rootView.findViewById(R.id.appName);
        // This fallback is shown if the package lookup throws, since the catch below leaves it
        // untouched.
        String versionNo = "0.0";
        try {
            PackageInfo pInfo = version.getContext().getPackageManager().getPackageInfo(version.getContext().getPackageName(), 0);
            versionNo = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore exception
        }
        // The label's layout text is the format pattern. For example, a pattern "Version %s" with
        // version name "1.2" displays "Version 1.2".
        version.setText(String.format(version.getText().toString(), versionNo));

        // Learn more button
        Button NLTreasuretagPivotTextButton = (Button) rootView.findViewById(R.id.NLTreasuretagPivotTextButton);
        NLTreasuretagPivotTextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_VIEW with a web Uri lets the system pick an app that can open the
                // address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FragmentConst.LEARN_MORE_CONTENT_URL));
                startActivity(browserIntent);
            }
        });
        return rootView;
    }

}
