/*
 * Robolectric tests that pin down the rules of the util helpers: a preferences store reached from
 * any context, string helpers that accept null, date formatting and conversion, and ID card number
 * checks. Each test calls the helpers directly and asserts only their return values, so a changed
 * rule shows up as a failing assertion.
 */
package cn.talrolor.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.talrolor.lib.util.date.DateUtils;
import cn.talrolor.lib.util.storage.SharedPrefs;
import cn.talrolor.lib.util.text.IdCardValidator;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void aFlagWrittenFromOneScreenIsReadOnAnotherAndByTheApp() {
        // the Mine screen writes "isLegalNameChange", the home screen reads it
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPrefs.getInstance(mine).putBoolean("isLegalNameChange", true);
        // Both activities and the application must read the same stored value, so the store cannot
        // be kept per activity context.
        assertTrue(SharedPrefs.getInstance(home).getBoolean("isLegalNameChange", false));
        assertTrue(SharedPrefs.getInstance(RuntimeEnvironment.getApplication()).getBoolean("isLegalNameChange", false));
    }

    @Test
    public void stringHelpersAreNullSafe() {
        assertTrue(StringUtils.isEmpty(null) && StringUtils2.isEmpty(""));
        // A single space is not empty; only isBlank treats whitespace-only text as blank, and " a"
        // is not blank because it holds a letter.
        assertFalse(StringUtils.isEmpty(" "));
        assertTrue(StringUtils2.isBlank(null) && StringUtils2.isBlank(" \t") && !StringUtils2.isBlank(" a"));
        assertFalse(StringUtils.hasText(null));
        assertEquals("", StringUtils.nullToEmpty(null));
        assertEquals("", StringUtils.trimToEmpty(null));
        assertNull(StringUtils.trim(null));
        assertNull(StringUtils.toUpperCase(null));
        assertEquals("http://h/a", StringUtils.join("http://", null, "h", "/a"));
        // Parameters are read after the "?" even when it sits inside the "#/ca" fragment, and the
        // empty "x=" does not stop "type" from being read.
        assertEquals("2", StringUtils.getUrlParams("http://h/uiview/#/ca?type=2&x=").get("type"));
        assertEquals(Collections.emptyMap(), StringUtils.getUrlParams(null));
    }

    @Test
    public void datesAreFormattedAndConverted() throws Exception {
        // The string is parsed in the default time zone, so the results below match only if
        // DateUtils formats in that same zone.
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2021-01-31 08:05:09").getTime();
        assertEquals("2021-01-31 08:05:09", DateUtils.format(time));
        assertEquals("2021-01-31 08:05:09", DateUtils.formatDateTime(time));
        assertEquals("2021-01-31", DateUtils.formatDate(time));
        // A one-digit month is padded, so "2021-5-25 18:00:00" becomes "2021-05-25"; text that is
        // no date, as on the next line, comes back unchanged.
        assertEquals("2021-05-25", DateUtils.formatDate("2021-5-25 18:00:00"));
        assertEquals("明天", DateUtils.formatDate("明天"));
        // Adding one month to 31 January clamps to the last day of February, the 28th in 2021, and
        // keeps the time of day.
        assertEquals("2021-02-28 08:05:09", DateUtils.format(DateUtils.addMonths(new java.util.Date(time), 1)));
        // 205 seconds is 3 minutes and 25 seconds, each part padded to two digits.
        assertEquals("03:25", DateUtils.formatMinuteSecond(205));
        // convertTime takes epoch milliseconds as text; a date string or null gives "" instead of
        // an exception.
        assertEquals("2021-01-31 08:05:09", DateUtils.convertTime(String.valueOf(time)));
        assertEquals("", DateUtils.convertTime("2021-01-31 08:05"));
        assertEquals("", DateUtils.convertTime(null));
    }

    @Test
    public void idCardNumbersNeedADateAndTheCheckDigit() {
        // Eighteen characters with the birth date 19491231 and a final check character X, accepted
        // in upper or lower case.
        assertTrue(IdCardValidator.isValid("11010519491231002X"));
        assertTrue(IdCardValidator.isValid("11010519491231002x"));
        // Changing only the last character to 1 fails the check digit; the next line has 31
        // February, and the one after is one character short.
        assertFalse(IdCardValidator.isValid("110105194912310021"));
        assertFalse(IdCardValidator.isValid("110105194902310025"));
        assertFalse(IdCardValidator.isValid("11010519491231002"));
        assertFalse(IdCardValidator.isValid(null));
    }
}
