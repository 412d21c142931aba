/*
 * On click, triggers back navigation on the activity that hosts the clicked view.
 */
package app.ui.click;

import android.app.Activity;
import android.view.View;

public final class BackClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        ((Activity) view.getContext()).onBackPressed();
    }
}
