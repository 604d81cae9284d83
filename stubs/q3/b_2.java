/*
 * Stand-in for the ad SDK's initialisation status, which PlaybackApp's callback receives. Ads are
 * not rebuilt: the status is empty.
 */
package q3;

public class b_2 {
}
