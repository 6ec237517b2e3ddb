/*
 * Each case builds one RIGHT device with Sdk.dev, runs the built-in rule once through Sdk.auto and
 * compares the resulting {device id=requested id} text.
 */
package com.htc.vr.core.plugin;

import static com.htc.vr.core.plugin.Sdk.RIGHT;
import static com.htc.vr.core.plugin.Sdk.auto;
import static com.htc.vr.core.plugin.Sdk.dev;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.htc.vr.core.InputAttribute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AutoMapping's passes, each seen through the mapping the plug-in hands its listener; Convert's string form. */
@RunWith(RobolectricTestRunner.class)
public class MappingRulesTest {

    static InputAttribute req(int id, int cap) {
        return new InputAttribute(id, cap, 0);
    }

    @Test
    public void sameIdFirstAndSystemInputsNotMovedElsewhere() {
        // Request 1 finds input 1 by id; request 0 stays unmapped although input 2 is a free
        // button.
        assertEquals("{1=1}", auto(dev(RIGHT, 1, new int[]{1, 1}, new int[]{2, 1}), req(0, 1), req(1, 1)));
    }

    @Test
    public void oneTriggerKindFeedsTheOtherBeforeCapabilityMatching() {
        // Request 9 takes input 17 over input 3, which matches its button exactly. Request 17
        // takes input 9 over input 3 with flags 5. So the 9 and 17 pairing comes before any
        // capability match.
        assertEquals("{17=9}", auto(dev(RIGHT, 1, new int[]{3, 1}, new int[]{17, 5}), req(9, 1)));
        assertEquals("{9=17}", auto(dev(RIGHT, 1, new int[]{3, 5}, new int[]{9, 1}), req(17, 5)));
    }

    @Test
    public void exactCapabilityCountsA2DAxis() {
        // Both inputs have flags 7. The 2D request 20 takes 16, the input with axis type 1, which
        // leaves 3 for request 21.
        assertEquals("{3=21, 16=20}", auto(dev(RIGHT, 1, new int[]{3, 7, 0}, new int[]{16, 7, 1}),
                new InputAttribute(20, 7, 1), new InputAttribute(21, 7, 0)));
    }

    @Test
    public void partialCapabilityThenButtonForTouch() {
        // Input 5 covers request 20's button and touch; then input 6, which has touch only, serves
        // the button request 21.
        assertEquals("{5=20, 6=21}", auto(dev(RIGHT, 1, new int[]{5, 7}, new int[]{6, 2}), req(20, 3), req(21, 1)));
    }

    @Test
    public void convertStringForm() {
        InputAttribute a = new InputAttribute(5, 3, 1);
        String s = Convert.toString(a);
        assertTrue(s, s.matches("(id=5|capability=3|axisType=1)(,(id=5|capability=3|axisType=1)){2}"));
        assertEquals(a, Convert.toInputAttribute(s));
        // Parsing skips a part with no "=", reads 7 from "id=7=9" and leaves the absent axisType
        // at 0.
        assertEquals(new InputAttribute(7, 2, 0), Convert.toInputAttribute("capability=2,junk,id=7=9"));
        assertNull(Convert.toString(null));
        assertThrows(NumberFormatException.class, () -> Convert.toInputAttribute("id=x"));
    }
}
