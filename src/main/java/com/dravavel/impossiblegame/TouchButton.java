/*
 * Places one button image in a fixed layout and scales it to the screen. Its rectangle comes from
 * the bitmap's size and from x, y taken as centre or bottom-left corner; hitTest checks a touch
 * against it in layout units, and draw maps it to screen pixels with the game's scale and offset
 * for the layout in use. A disabled button neither hits nor draws, and release passes through to
 * the two sprites that own the textures.
 */
package com.dravavel.impossiblegame;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * A button image placed in the small 480x320 layout, or in the large 800x480 one when largeLayout,
 * with y up. Its size is its image's size in layout units.
 */
final class TouchButton
{
    public final ImpossibleGame game;
    public final Sprite sprite;
    public final Sprite pressedSprite;
    public final int x;
    public final int y;
    /**
     * True when x, y is the button's centre, false when it is its bottom left corner.
     */
    public final boolean centered;
    public boolean enabled = true;
    public boolean largeLayout;

    public TouchButton(ImpossibleGame game, int image, int pressedImage, int x, int y,
                       boolean centered)
    {
        this.game = game;
        sprite = new Sprite(game, image);
        // Image 0 means no pressed image, and draw then shows the normal image while pressed.
        pressedSprite = pressedImage != 0 ? new Sprite(game, pressedImage) : null;
        this.x = x;
        this.y = y;
        this.centered = centered;
    }

    /**
     * Marks a button of the large layout.
     */
    public final void setLargeLayout(boolean largeLayout)
    {
        this.largeLayout = largeLayout;
    }

    private float left()
    {
        sprite.loadBitmap();
        // Both edges load the bitmap first, since its size is only known once decoded; a centred
        // 160-wide button at x 240 starts at 160.
        return centered ? x - sprite.bitmap.getWidth() / 2f : x;
    }

    private float bottom()
    {
        sprite.loadBitmap();
        return centered ? y - sprite.bitmap.getHeight() / 2f : y;
    }

    /**
     * x1, y1 is the touch in the small layout and x2, y2 in the large one.
     */
    public final boolean hitTest(int x1, int y1, int x2, int y2)
    {
        if (!enabled)
        {
            return false;
        }
        int x = largeLayout ? x2 : x1;
        int y = largeLayout ? y2 : y1;
        float left = left();
        float bottom = bottom();
        // Right and top edges are exclusive: for that button x 160 hits and x 320 does not.
        return x >= left && x < left + sprite.bitmap.getWidth()
                && y >= bottom && y < bottom + sprite.bitmap.getHeight();
    }

    public final void draw(GL10 gl, boolean pressed)
    {
        if (!enabled)
        {
            return;
        }
        // Example: on a 500x340 screen the scale stays 1 and the offsets are 10, so the 160x40
        // play button centred at 240, 200 draws at 170, 190.
        float scaleX = largeLayout ? game.scaleXLarge : game.scaleX;
        float scaleY = largeLayout ? game.scaleYLarge : game.scaleY;
        float left = (largeLayout ? game.offsetXLarge : game.offsetX) + left() * scaleX;
        float bottom = (largeLayout ? game.offsetYLarge : game.offsetY) + bottom() * scaleY;
        // The size always comes from the normal image, so a pressed image is drawn in that same
        // rectangle.
        float width = sprite.bitmap.getWidth() * scaleX;
        float height = sprite.bitmap.getHeight() * scaleY;
        (pressed && pressedSprite != null ? pressedSprite : sprite).bind(gl);

        // Either a textured quad from the game's shared buffers, or the draw-texture extension,
        // which draws the rectangle straight in window coordinates.
        if (game.useVertexArrays)
        {
            // Strip order bottom left, bottom right, top left, top right; the bitmap's top row is t = 0
            FloatBuffer vertices = game.menuVertices;
            // Absolute puts leave the buffers' positions at 0, where the pointer calls read from.
            vertices.put(0, left).put(1, bottom).put(2, left + width).put(3, bottom)
                    .put(4, left).put(5, bottom + height).put(6, left + width).put(7, bottom + height);
            // The game's overlayVertices buffer is overwritten here with texture coordinates, so
            // whatever it held before is lost.
            FloatBuffer coords = game.overlayVertices;
            coords.put(0, 0f).put(1, 1f).put(2, 1f).put(3, 1f)
                    .put(4, 0f).put(5, 0f).put(6, 1f).put(7, 0f);
            // Both client states are turned off again after the draw, so later drawing starts with
            // the arrays off.
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        }
        else
        {
            ((GL11Ext) gl).glDrawTexfOES(left, bottom, 0f, width, height);
        }
    }

    /**
     * Deletes the textures with gl, or only forgets them when gl is null.
     */
    public final void release(GL10 gl)
    {
        // With null the ids are only zeroed, so the textures are made again on the next bind.
        sprite.release(gl);
        if (pressedSprite != null)
        {
            pressedSprite.release(gl);
        }
    }
}
