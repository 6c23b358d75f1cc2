/*
 * Tests how PageID maps numeric pagecodes to page URLs, speech-markup URLs and picture names. The
 * cases show how a code is laid out: the leading digits are the course, the next two a variant and
 * the last three the page, so 181103042 gives course 1811, variant 03 and page 42, and course 10
 * needs only seven digits. Course 1234 has no pages and maps to fallback names.
 */
package com.example.steimann.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PageIDTest {
    private static final String PORTAL = "https://www.lernportal.example/ps/";

    @Test
    public void eachCourseHasItsPageAndSsmlLayout() {
        // Course 10 lies directly under oer, and its SSML name adds the page number after P.
        assertEquals(PORTAL + "oer/K10V1w.html#pdf7", PageID.fromPagecode("1001007").getURL());
        assertEquals(PORTAL + "oer/ssml/K10V1wP7.ssml", PageID.fromPagecode("1001007").getSSMLURL().toString());
        // Course 1811 has its own folder under oer, with an ssml folder inside it.
        assertEquals(PORTAL + "oer/1811/K1811V2w.html#pdf42", PageID.fromPagecode("181103042").getURL());
        assertEquals(PORTAL + "oer/1811/ssml/K1811V2wP42.ssml", PageID.fromPagecode("181103042").getSSMLURL().toString());
        // Courses 1814 and 1853 lie under docs rather than oer.
        assertEquals(PORTAL + "docs/K1814V1m.html#pdf5", PageID.fromPagecode("181402005").getURL());
        assertEquals(PORTAL + "docs/ssml/K1853V2mP120.ssml", PageID.fromPagecode("185304120").getSSMLURL().toString());
        // An unknown course gets the fallback page and SSML file, whatever the page number.
        assertEquals(PORTAL + "oer/fehlt.html", PageID.fromPagecode("123401001").getURL());
        assertEquals(PORTAL + "oer/ssml/fehlt.ssml", PageID.fromPagecode("123401001").getSSMLURL().toString());
    }

    @Test
    public void variantGivesVersionAndGender() {
        PageID page = PageID.fromPagecode("181106042");
        // Variant 06 gives version 3, not genderized; together with 01 and 02 giving version 1 and
        // 03 and 04 giving version 2 above, each two variants share one version.
        assertEquals(1811, page.courseNumber);
        assertEquals(3, page.courseVersion);
        assertFalse(page.genderized);
        assertEquals(42, page.pageNumber);
        assertTrue(PageID.fromPagecode("181105042").genderized);
    }

    @Test
    public void onlyNumbersInTheCourseRangeArePagecodes() {
        assertTrue(PageID.isPagecode("181103042"));
        // Course 10, variant 01, page 1 is accepted, while the number just below it is rejected.
        assertTrue(PageID.isPagecode("1000001"));
        assertFalse(PageID.isPagecode("1000000"));
        assertFalse(PageID.isPagecode("hallo"));
        assertFalse(PageID.isPagecode(""));
        // Eleven digits are too many to be a pagecode.
        assertFalse(PageID.isPagecode("10000000000"));
    }

    @Test
    public void pictureNamesForEachCourseWithAPage() {
        // Picture names write the version after a hyphen instead of a V.
        assertEquals("K10-1wP7", PageID.fromPagecode("1001007").getPictureFileName());
        assertEquals("K1811-2wP42", PageID.fromPagecode("181103042").getPictureFileName());
        assertEquals("K1814-1mP5", PageID.fromPagecode("181402005").getPictureFileName());
        assertEquals("K1853-2mP120", PageID.fromPagecode("185304120").getPictureFileName());
        // An unknown course gives one fixed picture name.
        assertEquals("Kunbekannt", PageID.fromPagecode("123401001").getPictureFileName());
    }
}
