/*
 * Declares an empty public class; it has no fields or methods.
 */
package com.weltera.player;

public class ListenerPoll {
}
