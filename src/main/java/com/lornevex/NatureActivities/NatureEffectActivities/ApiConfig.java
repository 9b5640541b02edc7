package com.lornevex.NatureActivities.NatureEffectActivities;

/**
 * The content server (GIF list, GIFs, songs): the stand-in on this machine, on the port in the
 * system property content.port. Point it elsewhere for a real deployment.
 */
public class ApiConfig {
    private static final String SERVER = "http://127.0.0.1:" + System.getProperty("content.port", "8765");
    public static String gifListUrl = SERVER + "/gifs.json";
    public static String gifBaseUrl = SERVER + "/gifs/";
    public static String musicBaseUrl = SERVER + "/songs/";
}
