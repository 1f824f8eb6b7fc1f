/*
 * Only creates, starts and resumes AppActivity through Robolectric, with nothing asserted, so it
 * fails only if startup throws.
 */
package com.fenberio.candyblast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches AppActivity as Android does (mvn -q test -Dtest=Start). */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Robolectric.buildActivity(AppActivity.class).setup();
	}
}
