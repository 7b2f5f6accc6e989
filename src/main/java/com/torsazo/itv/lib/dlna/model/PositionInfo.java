/*
 * Plain string holder for a playback position reply; the duration and both times start as 00:00:00
 * until set.
 */
package com.torsazo.itv.lib.dlna.model;

public class PositionInfo {
    public String Track;

    public String TrackDuration = "00:00:00";

    public String TrackMetaData;

    public String TrackURI;

    public String RelTime = "00:00:00";

    public String AbsTime = "00:00:00";

    public String RelCount;

    public String AbsCount;
}
