/*
 * Holds the addresses the app uses, some as URL objects and some as plain strings. The constructor
 * sets only the config URL, the generic album art, song request and web service addresses, and
 * three empty strings; every other field stays null until assigned after construction.
 */
package com.weltera.player;

import java.net.MalformedURLException;
import java.net.URL;

public class Urls {
    //stream & cdn urls
    public URL config;
    public String backgroundImage;
    public String liveStream;
    public String albumArtGeneric;
    public String albumArtDefault;
    public String songRequest;
    public String listenerPolling;
    public String logo;
    public String geoCheck;
    public String songAlert;
    public String mediaRate;
    public String customAlarmSound;
    public String webService;
    public URL brandImage;
    public URL blackoutBed;
    public URL blackoutCheck;
    public URL status;
    public URL playlist;
    public URL threads;
    public URL instagram;
    public URL twitter;
    public URL facebook;
    public URL youtube;
    public URL newsRss;
    public URL sportsRss;
    public URL entertainmentRss;
    public URL configAuto;
    public URL podcastRss;
    public URL appStore;
    public URL currentStream;
    public URL currentRss;
    /**
     * Not set in the constructor; FragmentShoutout posts the multipart upload to it.
     */
    public String shoutout;
    public String adRequest;
    public String adRenderUrl;

    public Urls() {

        //main config file url
        try {
            // new URL throws the checked MalformedURLException; if it did, the exception would be
            // printed and config would stay null.
            config = new URL("https://media-service.example/dx/v11/config_app.cfm?stationcallsign=ABCD&authtoken=YOUR_AUTH_TOKEN");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        backgroundImage = "";

        albumArtGeneric = "https://media-service.example/images/album-art-transparent.png";

        liveStream = "";

        songRequest = "https://media-service.example/v5/scripts/song_request.cfm";

        geoCheck = "";

        webService = "https://media-service.example/v5/scripts/web_service_interchange.cfm";
    }
}
