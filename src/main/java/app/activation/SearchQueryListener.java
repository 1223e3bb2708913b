/*
 * Filters the program adapter on every query change. Submitting returns false, which leaves the
 * SearchView's default submit handling in place.
 */
package app.activation;

import android.widget.SearchView;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final ProgramAdapter adapter;

    public SearchQueryListener(ProgramAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.getFilter().filter(newText);
        return true;
    }
}
