/*
 * Parses a numeric page code into course number, version, variant and page, and builds from them
 * the page's HTML URL, its SSML URL and a picture file name. isPagecode screens scanned text, then
 * fromPagecode builds the instance; the fields are final and the class is Serializable, so
 * MainActivity can keep it across recreation. Courses 10, 1811, 1814 and 1853 have their own URL
 * patterns, and any other course maps to fixed fallback addresses.
 */
package com.example.steimann.webview;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class PageID implements Serializable {

    /**
     * Divisors that split off two variant digits and three page digits.
     */
    private static final int placesVariantNumber = 100;
    private static final int placesPageNumber = 1000;
    /**
     * Course range that isPagecode accepts.
     */
    private static final int firstCourseNumber = 10;
    private static final int lastCourseNumber = 99999;

    public final int pageNumber;
    public final int courseVersion;
    public final boolean genderized;
    public final int courseNumber;

    private PageID(String pagecode) {
        // page number is last three places,
        // variant is next two (version, odd variant = genderized),
        // course number is the rest up to ten places.
        long digits = Long.valueOf(pagecode);

        // Example: 181103012 gives page 12 and leaves 181103; variant 3 gives version 2 and is
        // odd, so genderized; course 1811.
        pageNumber = (int)(digits % placesPageNumber);
        digits = digits / placesPageNumber;
        // Variants pair up per version: 1 and 2 give version 1, 3 and 4 version 2, the odd one
        // genderized; variant 0 gives version 0.
        courseVersion = (int)(((digits % placesVariantNumber) +1)/2);
        genderized = (digits % 2) == 1;
        courseNumber = (int)(digits / placesVariantNumber);
    }

    /**
     * Example: course 1811, version 2, genderized, page 12 gives
     * .../ps/oer/1811/K1811V2w.html#pdf12; m marks a non-genderized variant.
     */
    public String getURL() {
        switch (courseNumber) {
            case 10:
                return "https://www.lernportal.example/ps/oer/K"+courseNumber+
                        "V"+courseVersion+
                        (genderized ? "w" : "m")+
                        ".html#pdf"+pageNumber;
            case 1811:
                return "https://www.lernportal.example/ps/oer/"+courseNumber+
                        "/K"+courseNumber +
                        "V"+courseVersion +
                        (genderized ? "w" : "m") +
                        ".html#pdf"+pageNumber;
            case 1814:
            case 1853:
                return "https://www.lernportal.example/ps/docs/K"+courseNumber +
                        "V"+courseVersion +
                        (genderized ? "w" : "m") +
                        ".html#pdf"+pageNumber;
            default:
                return "https://www.lernportal.example/ps/oer/fehlt.html";
        }
    }

    /**
     * Same layout as getURL, with an ssml folder and a P-page suffix, e.g.
     * .../ps/oer/ssml/K10V1wP5.ssml; the checked exception becomes an Error so callers need no
     * handler.
     */
    public URL getSSMLURL() {
        try {
            switch (courseNumber) {
                case 10:
                    return new URL("https://www.lernportal.example/ps/oer/ssml/K"+courseNumber +
                            "V"+courseVersion+
                            (genderized ? "w" : "m")+
                            "P"+pageNumber +
                            ".ssml");
                case 1811:
                    return new URL("https://www.lernportal.example/ps/oer/"+courseNumber+
                            "/ssml/K"+courseNumber+
                            "V"+courseVersion+
                            (genderized ? "w" : "m")+
                            "P"+pageNumber +
                            ".ssml");
                case 1814:
                case 1853:
                    return new URL( "https://www.lernportal.example/ps/docs/ssml/K"+courseNumber +
                            "V"+courseVersion+
                            (genderized ? "w" : "m")+
                            "P"+pageNumber +
                            ".ssml");
                default:
                    return new URL("https://www.lernportal.example/ps/oer/ssml/fehlt.ssml");
            }
        } catch (MalformedURLException e) {
            throw new Error(e);
        }
    }

    /**
     * Example: "1001005" passes, while "1000000" fails because the lower bound is strict.
     */
    public static boolean isPagecode(String code)
    {
        try {
            // Accepts only numeric codes of at most ten characters whose value lies above the
            // first course's range start and below the end of the last course's range. Non-numeric
            // text returns false.
            return (  (code.length() <= 10) &&
                    ((Long.valueOf(code) > (firstCourseNumber *placesVariantNumber*placesPageNumber))
                    &&
                  (Long.valueOf(code) < ((lastCourseNumber + 1L) *placesVariantNumber*placesPageNumber)))
                    );
        } catch (NumberFormatException e) {
            // kein numerischer Code
            return false;
        }
    }

    /**
     * Callers check with isPagecode first; non-numeric text makes Long.valueOf throw.
     */
    public static PageID fromPagecode(String pagecode) {
        return new PageID(pagecode);
    }

    /**
     * Courses with a URL get their course, version, variant and page; any other is "Kunbekannt".
     */
    public String getPictureFileName() {
        // Example: course 1811, version 2, genderized, page 12 gives K1811-2wP12, used for the
        // photo's temp name and Exif comment.
        String prefix = "K";
        switch (courseNumber) {
            case 1814:
            case 1853:
                prefix += courseNumber + "-"+ courseVersion+(genderized?"w":"m")+"P"+ pageNumber;
                break;
            case 1811:
            case 10:
                prefix += courseNumber + "-"+ courseVersion+(genderized?"w":"m")+"P"+ pageNumber;
                break;
            default:
                prefix += "unbekannt";
        }
        return prefix;
    }
}
