/*
 * Checks UtilsTv.modelId and modelSeries against model codes from several years, two-letter codes
 * from 2021 on, and names that are not model codes.
 */
package com.elvitec.remotetvs;

import com.connectsdk.samsung.UtilsTv;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The model year letter, which picks each TV's protocol, app launch and app buttons. */
public class ModelIdTest {

    @Test
    public void theYearLetterFollowsTheSize() {
        assertEquals("C", UtilsTv.modelId("UE40C6000"));
        assertEquals("E", UtilsTv.modelId("UE40ES6800"));
        assertEquals("F", UtilsTv.modelId("UE40F6400"));
        // "UE48HU7500" gives only "H", unlike the codes from 2021 on, which keep two letters.
        assertEquals("H", UtilsTv.modelId("UE48HU7500"));
        assertEquals("J", UtilsTv.modelId("UE48JU6400"));
        assertEquals("R", UtilsTv.modelId("UE55RU7100"));
        // modelSeries gives the digit after the letters, "7" for "UE55RU7100".
        assertEquals("7", UtilsTv.modelSeries("UE55RU7100"));
    }

    @Test
    public void from2021TheOldLettersComeBackWithALetterAfterThem() {
        assertEquals("AU", UtilsTv.modelId("UE55AU7100"));
        assertEquals("CU", UtilsTv.modelId("UE55CU7100"));
    }

    @Test
    public void aNameThatIsNoModelCodeHasNoLetter() {
        assertEquals("", UtilsTv.modelId("[TV] Samsung 7 Series (55)"));
        // null gives an empty string rather than an exception.
        assertEquals("", UtilsTv.modelId(null));
    }
}
