/*
 * Stand-in for yasea's MP4 muxer, which can't be had here: nothing in the app records to a
 * file, so there is only the stop that the app calls.
 */
package net.ossrs.yasea;

public class SrsMp4Muxer {

    public void stop() {
    }
}
