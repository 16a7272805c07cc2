/*
 * Shows the error title and message read from AmpStorage when its view is created. AmpActivity
 * adds it instead of the normal screens when ampActivityCode is AMPACTIVITY_ERROR, and it takes no
 * delegate.
 */
package com.britevia.amp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public final class AmpErrorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.error_fragment, container, false);
        TextView errorTitleLabel = view.findViewById(R.id.error_title_label);
        TextView errorMessageLabel = view.findViewById(R.id.error_message_label);

        errorTitleLabel.setText(AmpStorage.getErrorTitle());
        errorMessageLabel.setText(AmpStorage.getErrorMessage());

        return view;
    }
}
