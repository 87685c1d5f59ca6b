/*
 * Checks that CardTypeUtil keeps one type per card id, that a later save overwrites an earlier
 * one, and that an id never saved reads as -1.
 */
package com.ralvalor.multichip.jniapi;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardTypeUtilTest {
    @Test
    public void remembersTheLatestTypeOfEachCard() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(-1, CardTypeUtil.getCardType(context, "card1"));
        CardTypeUtil.saveCardIdAndType(context, "card1", 3);
        CardTypeUtil.saveCardIdAndType(context, "card1", 16);
        assertEquals(16, CardTypeUtil.getCardType(context, "card1"));
        assertEquals(-1, CardTypeUtil.getCardType(context, "card2"));
    }
}
