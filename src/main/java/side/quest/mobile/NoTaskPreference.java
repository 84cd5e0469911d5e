/*
 * Preference row shown when there are no tasks, with a back button that runs the hosting
 * activity's back handling; the Context passed in must be an Activity.
 */
package side.quest.mobile;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class NoTaskPreference extends Preference {

    public Button backButton;
    public Activity activity;

    public NoTaskPreference(Context c) {
        super(c);
        activity = (Activity) c;
        setLayoutResource(R.layout.no_tasks_preference);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row itself ignores clicks; only the back button reacts.
        holder.itemView.setClickable(false);
        backButton = (Button) holder.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }
}
