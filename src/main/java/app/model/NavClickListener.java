/*
 * Click handler for AccountActivity navigation, chosen by action: 0 closes the screen, 1 shows the
 * checking state, and any other value opens the legal center for a result.
 */
package app.model;

import android.content.Intent;
import android.view.View;

import ru.dorsaza.app.AccountActivity;
import ru.dorsaza.app.LegalCenterActivity;

public final class NavClickListener implements View.OnClickListener
{
    public final int action;
    public final AccountActivity activity;

    public NavClickListener(AccountActivity a, int action)
    {
        this.action = action;
        activity = a;
    }

    @Override
    public final void onClick(View v)
    {
        switch (action) {
        case 0: {
            activity.finish();
            break;
        }
        case 1: {
            activity.showCheckingState();
            break;
        }
        default: {
            // Request code 51 identifies this launch when its result returns to the activity.
            activity.startActivityForResult(new Intent(activity, LegalCenterActivity.class), 51);
            break;
        }
        }
    }
}
