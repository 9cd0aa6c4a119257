/*
 * Runs the ffprobe executable provided by JavaCPP's Loader on a file, parses the JSON report it
 * prints, and fills a MetaData. Size, frame rate and rotation come from the first video stream,
 * audio presence comes from any audio stream, and duration and bitrate come from the format
 * section. A missing file, a non-zero exit, a report with no streams or any exception gives null.
 * A missing format section, by contrast, only leaves duration and bitrate at 0.
 */
package com.netease.transcoding;

import org.bytedeco.ffmpeg.ffprobe;
import org.bytedeco.javacpp.Loader;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Reads a media file's properties with the ffprobe program.
 */
public class MediaMetadata {

    /**
     * Any value the report lacks stays 0 or false.
     */
    public static class MetaData {
        public int width;
        public int height;
        /** Clockwise degrees to turn the picture for display: 0, 90, 180 or 270. */
        public int rotation;
        /**
         * Rounded to whole frames per second, so 29.97 becomes 30.
         */
        public int fps;
        /** Milliseconds; VODProcess shortens it for a speed change. */
        public int duration;
        /** Milliseconds, as the file holds it. */
        public int originDuration;
        /**
         * Bits per second, from the format section.
         */
        public int bitrate;
        public boolean hasVideo;
        public boolean hasAudio;
        /** The file these values were read from. */
        public String filePath;

        @Override
        public String toString() {
            return "MetaData{width=" + width + ", height=" + height + ", rotation=" + rotation + ", fps=" + fps
                    + ", duration=" + duration + ", originDuration=" + originDuration + ", bitrate=" + bitrate
                    + ", hasVideo=" + hasVideo + ", hasAudio=" + hasAudio + "}";
        }
    }

    /**
     * Returns the file's MetaData, or null when the file is missing or can't be parsed.
     */
    public MetaData a(String path) {
        // Checked first so that no process is started for a path that isn't a regular file.
        if (path == null || !new File(path).isFile()) return null;
        try {
            // Loader.load returns the path of the extracted executable. The error output is
            // discarded, so only the JSON is read.
            Process process = new ProcessBuilder(Loader.load(ffprobe.class), "-v", "error",
                    "-print_format", "json", "-show_format", "-show_streams", path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                // All of the output is read before waitFor, so a full pipe can't leave the process
                // blocked while this thread waits for it.
                in.transferTo(out);
            }
            if (process.waitFor() != 0) return null;
            JSONObject root = new JSONObject(out.toString("UTF-8"));
            JSONArray streams = root.optJSONArray("streams");
            // A report with no streams counts as a failure, not as an empty MetaData.
            if (streams == null || streams.length() == 0) return null;
            MetaData metaData = new MetaData();
            metaData.filePath = path;
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                String type = stream.optString("codec_type");
                if ("audio".equals(type)) {
                    metaData.hasAudio = true;
                } else if ("video".equals(type) && !metaData.hasVideo) {
                    metaData.hasVideo = true;
                    metaData.width = stream.optInt("width");
                    metaData.height = stream.optInt("height");
                    double fps = frameRate(stream.optString("avg_frame_rate"));
                    // When the average rate is missing, "0/0" or unparseable, frameRate returns 0
                    // and the stream's r_frame_rate is tried instead.
                    if (fps <= 0) fps = frameRate(stream.optString("r_frame_rate"));
                    metaData.fps = (int) Math.round(fps);
                    JSONArray sideData = stream.optJSONArray("side_data_list");
                    for (int j = 0; sideData != null && j < sideData.length(); j++) {
                        JSONObject item = sideData.getJSONObject(j);
                        if (item.has("rotation")) {
                            // The display matrix turns counter-clockwise: -90 there is 90 here.
                            int degrees = (int) Math.round(-item.getDouble("rotation") / 90) * 90;
                            // Brings the result into 0..359: for a side-data value of 90 this
                            // gives -90, and (-90 % 360 + 360) % 360 is 270.
                            metaData.rotation = ((degrees % 360) + 360) % 360;
                        }
                    }
                }
            }
            JSONObject format = root.optJSONObject("format");
            if (format != null) {
                // Seconds become milliseconds: a duration of 12.345 gives 12345.
                metaData.originDuration = (int) Math.round(format.optDouble("duration", 0) * 1000);
                // The value is read as a long and narrowed to int; it is 0 when absent.
                metaData.bitrate = (int) format.optLong("bit_rate", 0);
            }
            metaData.duration = metaData.originDuration;
            return metaData;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses "num/den" or a plain number: "30000/1001" gives about 29.97 and "25" gives 25. A zero
     * denominator or text that isn't a number gives 0.
     */
    private static double frameRate(String ratio) {
        String[] parts = ratio.split("/");
        try {
            double den = parts.length > 1 ? Double.parseDouble(parts[1]) : 1;
            return den == 0 ? 0 : Double.parseDouble(parts[0]) / den;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
