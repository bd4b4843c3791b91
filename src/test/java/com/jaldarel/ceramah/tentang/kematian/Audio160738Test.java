/*
 * Runs the shared AudioScreenJobs tests against the Audio160738 screen, which screenClass names.
 */
package com.jaldarel.ceramah.tentang.kematian;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio160738Test extends AudioScreenJobs {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio160738.class;
    }
}
