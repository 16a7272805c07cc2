/*
 * Reads a star rating, title and body, checks them locally, then sends them with AmpApi.addReview.
 * A 200 status stores usage value -1 and shows a success alert whose dismissal calls the
 * delegate's onComplete. Any other status shows the message parsed from the response body, and
 * dismissing it also calls onComplete. Cancel calls onComplete directly. The delegate must be set
 * before any tap, because it is used without a null check.
 */
package com.britevia.amp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class AmpReviewEditFragment extends Fragment {
    RatingBar reviewBar;
    EditText reviewTitle;
    EditText reviewText;
    Button submitButton;
    Button cancelButton;
    private AmpReviewEditDelegate delegate;

    interface AmpReviewEditDelegate {
        void onComplete();
    }

    void setAmpReviewEditDelegate(AmpReviewEditDelegate listener) {
        delegate = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.review_edit_fragment, container, false);
        showNeededViews(rootView);
        return rootView;
    }

    void showNeededViews(View rootView) {
        reviewBar = rootView.findViewById(R.id.review_dialog_ratingbar);
        reviewTitle = rootView.findViewById(R.id.review_dialog_title_edittext);
        reviewText = rootView.findViewById(R.id.review_dialog_edittext);
        submitButton = rootView.findViewById(R.id.review_dialog_submit);
        cancelButton = rootView.findViewById(R.id.review_dialog_cancel);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitButtonTapped();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButtonTapped();
            }
        });
    }

    void submitButtonTapped() {
        // The cast truncates, so 3.5 stars becomes 3 and 0.5 becomes 0, which the range check then
        // rejects; an untouched bar gives 0.
        int rating = (int)reviewBar.getRating();
        String title = reviewTitle.getText().toString();
        String body = reviewText.getText().toString();
        if (rating < 1 || rating > 5)
        {
            AmpAlerts.showGasAlertWithDismiss(getContext(), "Problem", "You must select at least one star for your review.", new AMP.AmpCompletion() {
                @Override
                public void onComplete() {

                }
            });
            return;
        }
        // Only emptiness is checked: a whitespace-only title passes, and the body may be empty.
        if (title.isEmpty())
        {
            AmpAlerts.showGasAlertWithDismiss(getContext(), "Problem", "You must at least include a title for your review.", new AMP.AmpCompletion() {
                @Override
                public void onComplete() {

                }
            });
            return;
        }
        AmpApi.addReview(rating, title, body, new AmpApi.ApiCompletion() {
            @Override
            public void onComplete(int statusCode, String body) {
                // The body is parsed before the status check, but its message is used only in the
                // failure alert.
                JSONObject result = AmpHelpers.getSafeJsonObject(body);
                ResultView rv = new ResultView(result);
                // 200 = saved
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // Stores -1 before the alert is shown, so it is recorded even if the alert is
                    // never dismissed.
                    AmpStorage.setUsages(-1);
                    AmpAlerts.showGasAlertWithDismiss(getContext(), "Success", "Your review was submitted successfully", new AMP.AmpCompletion() {
                        @Override
                        public void onComplete() {
                            delegate.onComplete();
                        }
                    });
                } else {
                    AmpAlerts.showGasAlertWithDismissAndRetry(getContext(), "Problem Submitting Review", rv.message, new AMP.AmpCompletion() {
                        @Override
                        public void onComplete() {
                            // Dismissing the failure alert ends the flow the same way as success.
                            delegate.onComplete();
                        }
                    }, new AMP.AmpCompletion() {
                        @Override
                        public void onComplete() {
                            // retry
                        }
                    });
                }
            }
        });
    }

    void cancelButtonTapped() {
        // Leaves without sending anything and without changing the stored usage value.
        delegate.onComplete();
    }
}
