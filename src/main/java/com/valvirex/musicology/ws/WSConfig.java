/*
 * Builds every web-service URL from one site root and names the stats types sent as the type
 * parameter.
 */
package com.valvirex.musicology.ws;

public  class WSConfig {

    /**
     * Read from the musicology.site_url system property once, at class initialization; later
     * changes to the property do not affect these URLs.
     */
    public static final String SITE_URL = System.getProperty("musicology.site_url", "http://site.example");
    public static final String WP_URL = SITE_URL+"/wp-json/wp/v2/";

    public static final String BASE_URL = SITE_URL+"/admin/web/ws/";

    /**
     * WSManager routes responses by comparing the request URL against these constants, so they
     * must stay distinct.
     */
    public static final String GET_BLOG_RECENTS_POSTS = WP_URL+"posts";

    public static final String GET_STATS_FOR_PLAYER = BASE_URL+"getstatsforplayer";
    public static final String UPDATE_STATS_FOR_PLAYER = BASE_URL+"updatestatsforplayer";

    /**
     * WSManager sends one of these as the type parameter of the stats requests.
     */
    public static final String STATS_READ_STANDARD = "read_standard";
    public static final String STATS_SOLFEGE_STANDARD = "solfege_standard";
    public static final String STATS_SOLFEGE_RHYTM = "solfege_rhytm";
    public static final String STATS_DICTATION_RHYTM = "dictation_rhytm";
    public static final String STATS_EARTRAINING_SCALES = "eartraining_scales";
    public static final String STATS_EARTRAINING_INTERVALS = "eartraining_intervals";
    public static final String STATS_EARTRAINING_CHORDS = "eartraining_chords";
    public static final String STATS_EARTRAINING_SEVENTHS = "eartraining_sevenths";

}
