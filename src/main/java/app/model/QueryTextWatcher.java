/*
 * Keeps the activity's template search filter in step with a text field. On every text change it
 * stores the trimmed, lowercased query, returns to the first page and the top of the scroll, and
 * redraws the template grid.
 */
package app.model;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;

import ru.dorsaza.app.MainActivity;

/**
 * Updates the template search filter as the user types.
 */
public final class QueryTextWatcher implements TextWatcher
{
    public final MainActivity activity;
    public QueryTextWatcher(MainActivity act) { activity=act; }
    @Override public final void beforeTextChanged(CharSequence sequence,int start,int count,int after) {}
    @Override public final void onTextChanged(CharSequence sequence,int start,int before,int count)
    {
        // Locale.ROOT keeps the lowercasing independent of the device language. The page resets to
        // 0 because an earlier page may not exist for the new set of matches.
        activity.searchQuery=sequence.toString().trim().toLowerCase(Locale.ROOT); activity.currentPage=0;
        // Each step is skipped while its view is null, so the query and page are still stored even
        // before the grid exists.
        if(activity.templateScroll!=null) activity.templateScroll.scrollTo(0,0);
        if(activity.templatePages!=null) activity.renderTemplateGrid();
    }
    @Override public final void afterTextChanged(Editable editable) {}
}
