/*
 * Shows the first registration screen with two buttons. Proceed opens EmailAndPassword and
 * finishes the host activity, so Back does not return here. The terms link opens
 * TermsAndConditionsActivity on top and leaves the host in place.
 */
package org.lanrenia.helloapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.activities.EmailAndPassword;
import org.lanrenia.helloapp.activities.TermsAndConditionsActivity;

public class RegisterFragment extends Fragment {
    private Button mButton;
    private Button mTerms;

    public RegisterFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        mTerms = (Button) view.findViewById(R.id.termLink);
        mButton = (Button) view.findViewById(R.id.btnProceed);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), EmailAndPassword.class));
                // finish() comes after startActivity, so the next screen is already requested when
                // the host is removed from the back stack.
                getActivity().finish();
            }
        });
        mTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), TermsAndConditionsActivity.class));
            }
        });
        return view;
    }

}
