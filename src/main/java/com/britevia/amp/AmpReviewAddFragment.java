/*
 * Shows three buttons that ask whether to review and passes each tap straight to the delegate as
 * onYes, onNo or onNever. It has no logic of its own. The delegate is used without a null check,
 * so it must be set before a tap, as AmpReviewActivity does in onAttachFragment.
 */
package com.britevia.amp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class AmpReviewAddFragment extends Fragment {
    private AmpReviewAddDelegate delegate;
    Button yesButton;
    Button noButton;
    Button neverButton;

    /**
     * Each method maps to exactly one button.
     */
    interface AmpReviewAddDelegate
    {
        void onYes();
        void onNo();
        void onNever();
    }

    void setAmpReviewAddDelegate(AmpReviewAddDelegate listener) {
        delegate = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.review_add_fragment, container, false);
        showNeededViews(rootView);
        return rootView;
    }

    /**
     * The buttons are kept in fields, but each listener only forwards the tap.
     */
    void showNeededViews(View rootView) {
        yesButton = rootView.findViewById(R.id.review_add_review_yes);
        noButton = rootView.findViewById(R.id.review_add_review_no);
        neverButton = rootView.findViewById(R.id.review_add_review_never);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.onYes();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.onNo();
            }
        });
        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.onNever();
            }
        });
    }
}
