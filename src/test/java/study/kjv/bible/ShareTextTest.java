package study.kjv.bible;

import static org.junit.Assert.*;

import android.app.Application;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import study.kjv.bible.mirtheating.AppHelper;

@RunWith(Device.class)
public class ShareTextTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AppHelper h = AppHelper.INSTANCE;

    @Test // share texts per channel: "Book C:V" then the verse; WhatsApp bolds the reference, Facebook's link rides in its share content, others end with the store link
    public void shareTextPerChannel() {
        // WhatsApp bolds the reference with asterisks.
        assertEquals("*John 11:35*\nJesus wept.", h.buildShareText(app, "WA", "John", "11", "35", "Jesus wept."));
        assertEquals("John 11:35\nJesus wept.", h.buildShareText(app, "FB", "John", "11", "35", "Jesus wept."));
        // Other channels add a blank line, then the store link with the package id.
        assertEquals("John 11:35\nJesus wept.\n\nhttps://play.google.com/store/apps/details?id=study.kjv.bible",
                h.buildShareText(app, "Other", "John", "11", "35", "Jesus wept."));
    }

    @Test // mark-colour table: each colour name round-trips through its stored code (never 0, the unmarked value) to its own colour, never the list background; an unknown code still shows a mark colour
    public void markColourTable() {
        String[] names = {"SoftGray", "SoftBlue", "SoftPink", "SoftSkyblue", "SoftMarineblue", "SoftYellow", "SoftOrange", "SoftViolet", "SoftGreen", "SoftBrown"};
        int background = app.getColor(R.color.sijpqRewards);
        Set<Integer> codes = new HashSet<>(), colours = new HashSet<>();
        for (String name : names) {
            int code = h.getMarkCode(name), colour = h.resolveColor(app, name);
            assertNotEquals(0, code);
            assertEquals(name, h.getMarkColor(code));
            // The unsigned shift makes the alpha read as 0xFF for an opaque colour; a signed shift
            // would give -1.
            assertEquals(0xFF, colour >>> 24);
            assertNotEquals(background, colour);
            codes.add(code);
            colours.add(colour);
        }
        // Ten distinct codes and ten distinct colours means no two names share either.
        assertEquals(names.length, codes.size());
        assertEquals(names.length, colours.size());
        assertNotEquals(background, h.resolveColor(app, h.getMarkColor(1)));
    }
}
