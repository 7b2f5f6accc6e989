/*
 * Plain string holder for one program's URL, id, name, break point, picture and length.
 */
package com.torsazo.itv.lib.dlna.model;

public class MediaProgram {
    public String url;

    public String programId;

    public String programName;

    public String programBreakPoint;

    public String programPicUrl;

    public String programLength;
}
