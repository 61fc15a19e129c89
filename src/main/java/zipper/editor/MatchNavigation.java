/*
 * Moves the selection between regex search matches. onResult stores the match list and enables the
 * next and previous buttons when the search bar is visible. It then reports the count, and
 * highlightNearest selects the nearest match after or before the caret, depending on
 * searchForward.
 */
package zipper.editor;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class MatchNavigation extends Main.SearchAction {
    final Main outer;
    MatchNavigation(Main main) {
        main.super();
        outer=main;
    }
	@Override
	public void highlightNearest() {
		final int currentPos = outer.editText.getSelectionStart();
		RegexSearch.MatchRange findMatch = new RegexSearch.MatchRange();
		findMatch.start = currentPos;
		// binarySearch needs outer.matches sorted by ascending start, because the comparator looks
		// only at start offsets.
		int index = Collections.binarySearch(outer.matches, findMatch, new Comparator<RegexSearch.MatchRange>() {
			@Override
			public int compare(final RegexSearch.MatchRange object1, final RegexSearch.MatchRange object2) {
				return object1.start - object2.start;
			}
		});
		// Caret sits exactly on a match start, so step one match in the search direction. Example:
		// starts 5, 20, 40 with caret at 20 give index 1; forward selects 40, backward selects 5.
		if (index >= 0) {
			if (outer.searchForward) {
				index++;
				if (index < outer.matches.size()) {
					selectMatch(index);
				}
			} else {
				index--;
				if (index >= 0) {
					selectMatch(index);
				}
			}
		} else {
			// A miss returns -(insertion point)-1, so nextIndex is the first match starting after
			// the caret. Example: caret 30 gives -3 and nextIndex 2; forward selects 40, backward
			// selects 20. Past either end, nothing is selected.
			int nextIndex = -1 - index;
			if (outer.searchForward) {
				if (nextIndex < outer.matches.size()) {
					selectMatch(nextIndex);
				}
			} else {
				nextIndex--;
				if (nextIndex >= 0) {
					selectMatch(nextIndex);
				}
			}
		}
	}
	@Override
	public void onResult(ArrayList<RegexSearch.MatchRange> result) {
		outer.matches = result;
		highlightNearest();
		if (outer.searchBar.getVisibility() == View.VISIBLE) {
			outer.nextButton.setEnabled(true);
			outer.previousButton.setEnabled(true);
		}
		// The count toast is skipped while the activity is finishing.
		if (!outer.isFinishing()) {
			final String message = outer.getString(R.string.search_found_count, result.size());
			Toast.makeText(outer, message, Toast.LENGTH_SHORT).show();
		}
	}
	private void selectMatch(final int i) {
		RegexSearch.MatchRange match = outer.matches.get(i);
		outer.editText.setSelection(match.start, match.end);
		outer.editText.requestFocus();
	}
	@Override
	public void onUpdate(Object o) {}
}
