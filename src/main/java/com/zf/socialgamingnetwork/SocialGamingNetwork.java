/*
 * The platform's game network (sign-in, achievements, leaderboards) as native code sees it.
 */
package com.zf.socialgamingnetwork;

public interface SocialGamingNetwork {
}
