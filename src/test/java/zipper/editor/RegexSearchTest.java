/*
 * Tests RegexSearch in literal and regex modes, along with its escapeRegex helper. The search
 * helper builds a throwaway activity and starts a search with a callback that records the match
 * list. It then keeps advancing the main looper until that callback has run or about two seconds
 * have passed. Each test reads the list the helper returns, and null means the callback never
 * fired.
 */
package zipper.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RegexSearchTest {
    private ArrayList<RegexSearch.MatchRange> found;

    /**
     * Any exception from the sleep in the wait loop passes up to the test. The returned list is
     * whatever onMatchesFound last delivered.
     */
    private ArrayList<RegexSearch.MatchRange> search(String query, String text, boolean regex, boolean ignoreCase) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reset before each search so that a search which never calls back returns null, which the
        // bad-pattern test relies on.
        found = null;
        new RegexSearch(activity, query, text, regex, ignoreCase, new RegexSearch.SearchCallback() {
            @Override
            public void onMatchesFound(ArrayList<RegexSearch.MatchRange> matches) {
                found = matches;
            }

            // Only the match list matters to these tests, so this second callback is left empty.
            @Override
            public void onSearchResult(Object matches) {
            }
        });
        // At most 200 rounds of a 10 ms sleep followed by a main-looper idle, roughly two seconds.
        // The loop stops as soon as the callback has stored a list.
        for (int i = 0; i < 200 && found == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return found;
    }

    @Test
    public void escapeRegexQuotesEveryMetacharacter() {
        assertEquals("1\\+1", RegexSearch.escapeRegex("1+1"));
        assertEquals("a\\.b\\*\\(c\\)\\\\", RegexSearch.escapeRegex("a.b*(c)\\"));
    }

    @Test
    public void literalAndRegexSearchesFindTheirRanges() throws Exception {
        // Literal mode treats the plus as a plain character, so "11 1+1 x1+1" gives exactly [3,6)
        // and [8,11), with end exclusive, and the leading "11" is not a match.
        ArrayList<RegexSearch.MatchRange> literal = search("1+1", "11 1+1 x1+1", false, false);
        assertEquals(2, literal.size());
        assertEquals(3, literal.get(0).start);
        assertEquals(6, literal.get(0).end);

        // Regex mode with ignoreCase makes b+ match "bbb" at [1,4) and the lone "B" at [5,6),
        // giving two ranges.
        ArrayList<RegexSearch.MatchRange> regex = search("b+", "abbb B", true, true);
        assertEquals(2, regex.size());
        assertEquals(1, regex.get(0).start);
        assertEquals(4, regex.get(0).end);
    }

    @Test
    public void badPatternShowsTheSyntaxToastAndNoResult() throws Exception {
        // An unclosed group cannot compile, so the callback never runs, found stays null, and a
        // toast shows the syntax message instead.
        assertNull(search("(", "text", true, false));
        assertTrue(ShadowToast.showedToast("The regular expression has a syntax error."));
    }
}
