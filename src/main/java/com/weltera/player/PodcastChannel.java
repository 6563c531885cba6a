/*
 * Declares an empty public class, holding no fields or methods.
 */
package com.weltera.player;

public class PodcastChannel {
}
