/*
 * Declares an empty public class without any fields or methods.
 */
package com.weltera.player;

public class SongAlertItem {
}
