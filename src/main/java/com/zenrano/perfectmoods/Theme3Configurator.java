/*
 * Applies colours, fonts and background styles to the views of the theme 3 player screen. Each
 * configure method changes the views its caller passes in, in place, and keeps only a Context,
 * which it uses for assets and for creating views. The bicolor background is built by adding two
 * CanvasView children, each filling one side of a slanted dividing line.
 */
package com.zenrano.perfectmoods;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class Theme3Configurator {

    Context ctx;

    public Theme3Configurator(Context c) {
        this.ctx = c;
    }

    /**
     * backgroundType selects bicolor or gradient; any other value gives a flat fill with topColor,
     * and bottomColor goes unused.
     */
    protected void configureBackground(ConstraintLayout background, final int topColor, final int bottomColor, String backgroundType) {

        if (backgroundType.equals("bicolor")){

            Path path = new Path();
            path.moveTo(0, 0);
            path.moveTo((float) (background.getHeight() * 0.59),0);
            path.moveTo((float) (background.getHeight() * 0.248),background.getWidth());
            path.lineTo(0, background.getWidth());
            path.lineTo(0, 0);
            path.close();

            Paint paint = new Paint();
            paint.setARGB(255,153,29,29);
            paint.setStyle(Paint.Style.FILL);

            Canvas c = new Canvas();
            c.drawPath(path, paint);

            // Each CanvasView reads the background's size when it draws, so the dividing line
            // follows the laid-out size rather than the size at the time of this call.
            CanvasView canvasView = new CanvasView(ctx, topColor, true, background);
            CanvasView canvasView2 = new CanvasView(ctx, bottomColor, false, background);

            background.addView(canvasView);
            background.addView(canvasView2);


        } else if(backgroundType.equals("gradient")){

            int[] colors = {topColor,topColor,bottomColor,bottomColor};

            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

            background.setBackground(gd);

            // The shader is rebuilt with the drawable's current height on each resize. The top 15%
            // is solid topColor, 15% to 85% blends, and the last 15% is solid bottomColor; for a
            // 1000 px height that gives 0–150, 150–850 and 850–1000.
            ShapeDrawable.ShaderFactory sf =new ShapeDrawable.ShaderFactory() {
        @Override
        public Shader resize(int width, int height) {
        return new LinearGradient(0, 0, 0, height,
        new int[]{topColor,topColor,bottomColor,bottomColor},
        new float[]{0f, 0.15f, 0.85f, 1f,},
        Shader.TileMode.REPEAT);
        }
        };

         PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new RectShape());
        paintDrawable.setShaderFactory(sf);

        background.setBackground(paintDrawable);

        }else {

            background.setBackgroundColor(topColor);
        }
    }

    protected void configureHeader(ConstraintLayout header, ImageButton menuButton, ImageButton streamButton, TextView streamName, int itemsColor, int bgColor) {

        header.setBackgroundColor(bgColor);

        menuButton.setColorFilter(itemsColor);
        streamButton.setColorFilter(itemsColor);
        streamName.setTextColor(itemsColor);

    }

    protected void configureBottom(ImageButton contactButton, ImageButton shareButton, ImageButton buyButton, ImageView imgVolume, SeekBar volumeBar, int bottomIconsColor, int sliderColor,Button HDButton, Button zenraNoInfos) {

        contactButton.setColorFilter(bottomIconsColor);
        shareButton.setColorFilter(bottomIconsColor);
        buyButton.setColorFilter(bottomIconsColor);
        imgVolume.setColorFilter(bottomIconsColor);

        // The casts require the seek bar's progress drawable to be a LayerDrawable whose layer
        // with id progress is a ClipDrawable; any other drawable throws ClassCastException.
        LayerDrawable volumeProgress = (LayerDrawable)volumeBar.getProgressDrawable();
        ClipDrawable clipDrawable = (ClipDrawable)volumeProgress.findDrawableByLayerId(R.id.progress);

        // LIGHTEN keeps the lighter of the filter colour and the bar colour for the filled part,
        // while MULTIPLY darkens the thumb by sliderColor.
        clipDrawable.setColorFilter(sliderColor, PorterDuff.Mode.LIGHTEN);
        volumeBar.getThumb().setColorFilter(sliderColor, PorterDuff.Mode.MULTIPLY);

        // Typefaces are loaded again from the app's assets on every call.
        Typeface HDFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/analogue.ttf");
        HDButton.setTypeface(HDFont);

        Typeface zenraNoFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/fontawesome-webfont.ttf");
        zenraNoInfos.setTypeface(zenraNoFont);

    }

    protected void configurePlayer(Button player, String coverType, int playerColor, TextView currentTitle,TextView currentArtist, int fontTitleColor, int fontArtistColor) {

        // The play button's text is drawn with the icon font from the assets, so its characters
        // show as glyphs.
        Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fonts/fontawesome-webfont.ttf");
        player.setTypeface(font);
        player.setTextColor(playerColor);
        player.setVisibility(View.VISIBLE);

        currentTitle.setTextColor(fontTitleColor);
        currentArtist.setTextColor(fontArtistColor);

    }

    /**
     * Inner, non-static view that fills one of the two polygons of the bicolor background with a
     * single colour; creating it requires an enclosing Theme3Configurator.
     */
    public class CanvasView extends View{

        ConstraintLayout background;
        int color;
        boolean top;
        Path path;
        Paint paint;

        public CanvasView(Context context, final int  color, boolean top, ConstraintLayout background) {
            super(context);
            this.color = color;
            this.top = top;
            this.background = background;
            path = new Path();
            paint = new Paint();
        }

        /**
         * The divider runs from 57% of the height on the left edge to 24.8% on the right; on a 600
         * by 1000 background that means y 570 on the left and y 248 on the right. The top view
         * fills above the line and the bottom view below it, so together they cover the
         * background.
         */
        public void onDraw(Canvas canvas) {

            if (top) {
                path.moveTo(0,0);
                path.lineTo(0,(float)(background.getHeight() * 0.57));
                path.lineTo(background.getWidth(), (float)(background.getHeight() * 0.248));
                path.lineTo(background.getWidth(),0);
                path.lineTo(0,0);
                path.close();
            }else {
                path.moveTo(0, background.getHeight());
                path.lineTo(0, (float)(background.getHeight() * 0.57));
                path.lineTo(background.getWidth(),(float)(background.getHeight() * 0.248));
                path.lineTo(background.getWidth(),background.getHeight());
                path.moveTo(0, background.getHeight());
                path.close();
            }

            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawPath(path, paint);
        }

    }


}
