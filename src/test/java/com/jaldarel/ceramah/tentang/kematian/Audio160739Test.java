package com.jaldarel.ceramah.tentang.kematian;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio160739Test extends AudioScreenJobs {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio160739.class;
    }
}
