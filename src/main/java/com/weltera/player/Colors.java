package com.weltera.player;

/**
 * The station's colours from its config, each a hex string without the leading '#'.
 */
public class Colors {
    public String main;
    public String transport;
    public String uiText;
}
