/*
 * Declares the library's entry points as abstract methods, together with the plain holders their
 * arguments travel in. A transcoding job is described by a TranscodePara whose parts (source,
 * output, audio mix, speed, crop, scale, time cut, filter, still and animated watermarks) are each
 * optional, and it is passed to VODProcess. VideoReversePara goes to videoReverse and SnapshotPara
 * to snapShot. Some holders also have public fields besides their private settings, so the same
 * object can carry working values as well as input. The example calls init with a Context and key,
 * then getMediaInfo, then VODProcess.
 */
package com.netease.transcoding;

import android.content.Context;
import android.graphics.Bitmap;

import com.netease.transcoding.MediaMetadata.MetaData;

import java.util.Arrays;
import java.util.List;

/**
 * The library's public calls and their parameter holders. Times are milliseconds. A value left
 * unset leaves the media as it is.
 */
public abstract class TranscodingAPI {

    /**
     * Returns a boolean; the example calls it before any other method, with the application
     * Context.
     */
    public abstract boolean init(Context context, String key);

    public abstract void unInit();

    /**
     * Returns MediaMetadata's MetaData type, which is null when the file can't be read there.
     */
    public abstract MetaData getMediaInfo(String filePath);

    public abstract int videoReverse(VideoReversePara videoReversePara);

    public abstract int VODProcess(TranscodePara transcodePara);

    public abstract void stopVODProcess();

    public abstract int snapShot(SnapshotPara snapShotPara);

    /**
     * Has no setters, so its paths and callback are fixed once it is constructed.
     */
    public static class VideoReversePara {
        private String fileInPath;
        private String fileOutPath;
        private TranscodingNative.NativeCallBack callBack;

        public VideoReversePara(String fileInPath, String fileOutPath, TranscodingNative.NativeCallBack callBack) {
            this.fileInPath = fileInPath;
            this.fileOutPath = fileOutPath;
            this.callBack = callBack;
        }

        public String getFileInPath() { return fileInPath; }

        public String getFileOutPath() { return fileOutPath; }

        public TranscodingNative.NativeCallBack getCallBack() { return callBack; }

        @Override
        public String toString() {
            // The callback is left out; only the two paths are printed.
            return "VideoReversePara{fileInPath=" + fileInPath + ", fileOutPath=" + fileOutPath + "}";
        }
    }

    /**
     * Every part is null until its setter is called; toString prints null for each unset part.
     */
    public static class TranscodePara {
        private TranSource source;
        private TranOut out;
        private TranMixAudio mixAudio;
        private TranSpeedRate changeSpeed;
        private TranCrop crop;
        private TranScale scale;
        private TranTimeCut timeCut;
        private TranFilter filter;
        /**
         * Several still watermarks, each with its own time window; toString shows only how many
         * there are, or 0 when null.
         */
        private TranWaterMark[] waterMarks;
        private TranDynamicWater dynamicWater;

        /**
         * The setters store the given reference as it is, and passing null clears that part again.
         */
        public TranSource getSource() { return source; }
        public void setSource(TranSource source) { this.source = source; }
        public TranOut getOut() { return out; }
        public void setOut(TranOut out) { this.out = out; }
        public TranMixAudio getMixAudio() { return mixAudio; }
        public void setMixAudio(TranMixAudio mixAudio) { this.mixAudio = mixAudio; }
        public TranSpeedRate getChangeSpeed() { return changeSpeed; }
        public void setChangeSpeed(TranSpeedRate changeSpeed) { this.changeSpeed = changeSpeed; }
        public TranCrop getCrop() { return crop; }
        public void setCrop(TranCrop crop) { this.crop = crop; }
        public TranScale getScale() { return scale; }
        public void setScale(TranScale scale) { this.scale = scale; }
        public TranTimeCut getTimeCut() { return timeCut; }
        public void setTimeCut(TranTimeCut timeCut) { this.timeCut = timeCut; }
        public TranFilter getFilter() { return filter; }
        public void setFilter(TranFilter filter) { this.filter = filter; }
        public TranWaterMark[] getWaterMarks() { return waterMarks; }
        public void setWaterMarks(TranWaterMark[] waterMarks) { this.waterMarks = waterMarks; }
        public TranDynamicWater getDynamicWater() { return dynamicWater; }
        public void setDynamicWater(TranDynamicWater dynamicWater) { this.dynamicWater = dynamicWater; }

        @Override
        public String toString() {
            // For holders without their own toString, one key value is printed: the paths for
            // source, the file for out and mixAudio, the rate for speed and the ratio for scale.
            // The dynamic watermark is shown only as present or absent.
            return "TranscodePara{source=" + (source == null ? null : Arrays.toString(source.getFilePaths()))
                    + ", out=" + (out == null ? null : out.getFilePath())
                    + ", mixAudio=" + (mixAudio == null ? null : mixAudio.getFilePath())
                    + ", speed=" + (changeSpeed == null ? null : changeSpeed.getSpeedRate())
                    + ", scale=" + (scale == null ? null : scale.getRatio())
                    + ", crop=" + crop + ", timeCut=" + timeCut + ", filter=" + filter
                    + ", waterMarks=" + (waterMarks == null ? 0 : waterMarks.length)
                    + ", dynamicWater=" + (dynamicWater != null) + "}";
        }
    }

    /**
     * mergeWidth, mergeHeight and videoFadeDuration start at 0, and audioVolume starts at 1.0f.
     */
    public static class TranSource {
        private String[] filePaths;
        private int videoFadeDuration;
        private float[] changeSpeedRates;
        private int mergeWidth;
        private int mergeHeight;
        private float audioVolume = 1.0f;

        /**
         * The varargs array is kept as given: new TranSource(in) holds a one-element array, and a
         * call with no argument holds an empty one.
         */
        public TranSource(String... filePaths) { this.filePaths = filePaths; }

        public String[] getFilePaths() { return filePaths; }
        public int getVideoFadeDuration() { return videoFadeDuration; }
        public void setVideoFadeDuration(int videoFadeDuration) { this.videoFadeDuration = videoFadeDuration; }
        public float[] getChangeSpeedRates() { return changeSpeedRates; }
        public void setChangeSpeedRates(float[] changeSpeedRates) { this.changeSpeedRates = changeSpeedRates; }
        public int getMergeWidth() { return mergeWidth; }
        public void setMergeWidth(int mergeWidth) { this.mergeWidth = mergeWidth; }
        public int getMergeHeight() { return mergeHeight; }
        public void setMergeHeight(int mergeHeight) { this.mergeHeight = mergeHeight; }
        public float getAudioVolume() { return audioVolume; }
        public void setAudioVolume(float audioVolume) { this.audioVolume = audioVolume; }
    }

    /**
     * The path is fixed at construction, but the callback can be swapped later; the example passes
     * a lambda that takes current and total and prints them.
     */
    public static class TranOut {
        private String filePath;
        private TranscodingNative.NativeCallBack callBack;

        public TranOut(String filePath, TranscodingNative.NativeCallBack callBack) {
            this.filePath = filePath;
            this.callBack = callBack;
        }

        public String getFilePath() { return filePath; }
        public TranscodingNative.NativeCallBack getCallBack() { return callBack; }
        public void setCallBack(TranscodingNative.NativeCallBack callBack) { this.callBack = callBack; }
    }

    /**
     * mixVolume starts at 1.0f and fadeDuration at 0; only those two can be changed after
     * construction.
     */
    public static class TranMixAudio {
        private String filePath;
        private float mixVolume = 1.0f;
        private int fadeDuration;

        public TranMixAudio(String filePath) { this.filePath = filePath; }

        public String getFilePath() { return filePath; }
        public float getMixVolume() { return mixVolume; }
        public void setMixVolume(float mixVolume) { this.mixVolume = mixVolume; }
        public int getFadeDuration() { return fadeDuration; }
        public void setFadeDuration(int fadeDuration) { this.fadeDuration = fadeDuration; }
    }

    /**
     * The rate is 1.0f when built with no argument.
     */
    public static class TranSpeedRate {
        private float speedRate = 1.0f;

        public TranSpeedRate() {}

        public TranSpeedRate(float speedRate) { this.speedRate = speedRate; }

        public float getSpeedRate() { return speedRate; }
        public void setSpeedRate(float speedRate) { this.speedRate = speedRate; }
    }

    /**
     * x and y can be moved after construction, but width and height are fixed.
     */
    public static class TranCrop {
        private int x;
        private int y;
        private int width;
        private int height;

        public TranCrop(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getX() { return x; }
        public void setX(int x) { this.x = x; }
        public int getY() { return y; }
        public void setY(int y) { this.y = y; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }

        @Override
        public String toString() {
            return "TranCrop{x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "}";
        }
    }

    /**
     * The ratio is fixed at construction; the example uses 0.5f. width and height stay 0 until
     * something assigns them.
     */
    public static class TranScale {
        private float ratio;
        /** Set by VODProcess from the ratio. */
        public int width;
        public int height;

        public TranScale(float ratio) { this.ratio = ratio; }

        public float getRatio() { return ratio; }
    }

    public static class TranTimeCut {
        private int start;
        private int duration;

        /**
         * start and duration can both be changed later through their setters.
         */
        public TranTimeCut(int start, int duration) {
            this.start = start;
            this.duration = duration;
        }

        public int getStart() { return start; }
        public void setStart(int start) { this.start = start; }
        public int getDuration() { return duration; }
        public void setDuration(int duration) { this.duration = duration; }

        @Override
        public String toString() {
            return "TranTimeCut{start=" + start + ", duration=" + duration + "}";
        }
    }

    /**
     * brightness, hue and sharpenness start at 0, and contrast and saturation start at 1; toString
     * prints all five values.
     */
    public static class TranFilter {
        private float brightness = 0;
        private float contrast = 1;
        private float hue = 0;
        private float saturation = 1;
        private float sharpenness = 0;

        public float getBrightness() { return brightness; }
        public void setBrightness(float brightness) { this.brightness = brightness; }
        public float getContrast() { return contrast; }
        public void setContrast(float contrast) { this.contrast = contrast; }
        public float getHue() { return hue; }
        public void setHue(float hue) { this.hue = hue; }
        public float getSaturation() { return saturation; }
        public void setSaturation(float saturation) { this.saturation = saturation; }
        public float getSharpenness() { return sharpenness; }
        public void setSharpenness(float sharpenness) { this.sharpenness = sharpenness; }

        @Override
        public String toString() {
            return "TranFilter{brightness=" + brightness + ", contrast=" + contrast + ", hue=" + hue
                    + ", saturation=" + saturation + ", sharpenness=" + sharpenness + "}";
        }
    }

    /**
     * The bitmap can be replaced, but start and duration are fixed at construction. bitmapBuffer
     * is null until something fills it.
     */
    public static class TranWaterMark {
        private Bitmap bitmap;
        private int start;
        private int duration;
        /** The bitmap's pixels, filled by VODProcess for the effect codec. */
        public byte[] bitmapBuffer;

        public TranWaterMark(Bitmap bitmap, int start, int duration) {
            this.bitmap = bitmap;
            this.start = start;
            this.duration = duration;
        }

        public Bitmap getBitmap() { return bitmap; }
        public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
        public int getStart() { return start; }
        public int getDuration() { return duration; }
    }

    /**
     * Holds one Bitmap per frame of the animation, with a single time window for all of them.
     * bufferArray is null until something fills it.
     */
    public static class TranDynamicWater {
        private Bitmap[] bitmapArray;
        private int start;
        private int duration;
        /** The frames' pixels, filled by VODProcess for the effect codec. */
        public List<byte[]> bufferArray;

        public TranDynamicWater(Bitmap[] bitmapArray, int start, int duration) {
            this.bitmapArray = bitmapArray;
            this.start = start;
            this.duration = duration;
        }

        public Bitmap[] getBitmapArray() { return bitmapArray; }
        public int getStart() { return start; }
        public int getDuration() { return duration; }
    }

    /**
     * Every value is set in the constructor and none has a setter; toString leaves out the
     * callback.
     */
    public static class SnapshotPara {
        private String file;
        private int start;
        private int interval;
        private int duration;
        private int outWidth;
        private int outHeight;
        private boolean sdk_record;
        private SnapshotCallback callBack;

        public SnapshotPara(String file, int start, int interval, int duration, int outWidth, int outHeight,
                            boolean sdk_record, SnapshotCallback callBack) {
            this.file = file;
            this.start = start;
            this.interval = interval;
            this.duration = duration;
            this.outWidth = outWidth;
            this.outHeight = outHeight;
            this.sdk_record = sdk_record;
            this.callBack = callBack;
        }

        public String getFile() { return file; }
        public int getStart() { return start; }
        public int getInterval() { return interval; }
        public int getDuration() { return duration; }
        public int getOutWidth() { return outWidth; }
        public int getOutHeight() { return outHeight; }
        public boolean isSdk_record() { return sdk_record; }
        public SnapshotCallback getCallBack() { return callBack; }

        @Override
        public String toString() {
            return "SnapshotPara{file=" + file + ", start=" + start + ", interval=" + interval + ", duration=" + duration
                    + ", outWidth=" + outWidth + ", outHeight=" + outHeight + ", sdk_record=" + sdk_record + "}";
        }

        /**
         * Called with a Bitmap, an index and a total.
         */
        public interface SnapshotCallback {
            void result(Bitmap bitmap, int index, int total);
        }
    }
}
