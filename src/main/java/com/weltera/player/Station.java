/*
 * Declares an empty public class; nothing is defined inside it.
 */
package com.weltera.player;

public class Station {
}
