/*
 * Checks two pieces of shared screen code. AndromoActivity.ParentChecker decides whether any
 * declared parent class name is another screen of this app. TimeFormatter turns milliseconds into
 * clock text.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

    /**
     * The parent list comes from the varargs array, so withParents() gives an empty array and
     * (String[]) null gives null.
     */
    private static AndromoActivity withParents(final String... names) {
        return new Audio160738() {
            @Override
            public String[] getParentClassNamesArray() {
                return names;
            }
        };
    }

    private static boolean reachable(AndromoActivity activity) {
        return new AndromoActivity.ParentChecker().isReachable(activity, "material");
    }

    @Test
    public void parentIsAnotherActivityOfThisApp() {
        assertTrue(reachable(withParents(Dashboard.class.getName())));
        // One valid name is enough, even after one that names no class.
        assertTrue(reachable(withParents("no.such.Screen", Dashboard.class.getName())));
        assertFalse(reachable(withParents((String[]) null)));
        assertFalse(reachable(withParents()));
        assertFalse(reachable(withParents(Playlist.class.getName())));
        assertFalse(reachable(withParents(android.app.Activity.class.getName())));
        final String[] own = new String[1];
        AndromoActivity itself = new Audio160738() {
            @Override
            public String[] getParentClassNamesArray() {
                return own;
            }
        };
        // The anonymous class name exists only after construction, so the array is filled
        // afterwards; a screen that names itself is not reachable.
        own[0] = itself.getClass().getName();
        assertFalse(reachable(itself));
    }

    @Test
    public void timesAreMinutesAndSecondsOrHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Parts are truncated, not rounded: 59999 ms is 59.999 s, shown as 0:59; 3662000 ms is 1 h
        // 1 min 2 s.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("10:01", TimeFormatter.format(601000));
        assertEquals("1:01:02", TimeFormatter.format(3662000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }
}
