/*
 * Holds the player's state name as a mutable string, starting at MP_NULL.
 */
package com.yixia.xiaokaxiu.facedance.soundplayer;

public class PlayState {
	public String state = "MP_NULL";
}
