/*
 * Plays an animated GIF with the framework Movie decoder. The constructor decodes the stream once.
 * Each onDraw picks the frame for the time since the first draw, scales the canvas from the GIF's
 * own size to the requested size, draws, and invalidates to ask for the next frame. The start time
 * is the only state kept between draws.
 */
package com.valvara.shademoji.gifplay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * Plays the GIF read from a stream, looped and scaled to the given size in pixels. A stream that
 * is null or does not decode leaves the view empty.
 */
public class GifMovieView extends View {
    private Movie movie;
    private int width, height;
    private long movieStart;

    public GifMovieView(Context context, InputStream stream, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;

        if (stream != null) {
            movie = Movie.decodeStream(stream);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }

        long now = SystemClock.uptimeMillis();
        // Zero marks "not started", so the first draw fixes the start and playback begins at frame
        // zero.
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        // Elapsed time modulo the duration loops the animation: with a 1200 ms GIF, 2500 ms after
        // start gives frame time 100. A duration of 0 would divide by zero, so the frame time
        // stays at 0.
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);

        canvas.save();
        // A 100x50 GIF drawn at 200x200 scales by 2 across and 4 down; save and restore keep that
        // scale off later drawing.
        canvas.scale((float) width / movie.width(), (float) height / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();

        // Draws again on the next frame so the animation keeps running.
        invalidate();
    }
}
