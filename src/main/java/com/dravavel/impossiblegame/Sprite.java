/*
 * Wraps one drawable resource of a button: the decoded bitmap, loaded lazily and used for sizes
 * and hit tests, and the GL texture, made on the first bind. A bitmap set in drawn is uploaded
 * over the resource's pixels only when the texture is made, so a new drawn shows once the texture
 * has been released and made again. release zeroes the id so the next bind makes a fresh texture.
 */
package com.dravavel.impossiblegame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * One image of a TouchButton: the bitmap, decoded early so that its size is known before GL, and
 * the texture made from it on first use.
 */
final class Sprite
{
    public final ImpossibleGame game;
    public final int res;
    public Bitmap bitmap;
    /**
     * Pixels drawn in code that replace the resource's own in the texture, or null.
     */
    public Bitmap drawn;
    public int texture;

    public Sprite(ImpossibleGame game, int res)
    {
        this.game = game;
        this.res = res;
    }

    public final void loadBitmap()
    {
        if (bitmap == null)
        {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // inScaled false keeps the image at its pixel size whatever the screen density, so its
            // width and height are layout units.
            o.inScaled = false;
            bitmap = BitmapFactory.decodeResource(game.activity.getResources(), res, o);
        }
    }

    /**
     * Binds the texture, making it first if there is none.
     */
    public final void bind(GL10 gl)
    {
        if (texture == 0)
        {
            texture = ImpossibleGame.loadTexture(game.activity, gl, res, game.screenHeight,
                    Bitmap.Config.ARGB_8888);
            if (drawn != null)
            {
                // The upload goes to whichever texture is bound to GL_TEXTURE_2D at this point.
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, drawn, 0);
            }
        }
        else
        {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        }
    }

    /**
     * Deletes the texture with gl, or only forgets it when gl is null.
     */
    public final void release(GL10 gl)
    {
        // The check skips the delete when there is no texture, and the id is zeroed either way, so
        // a second release does nothing.
        if (gl != null && texture > 0)
        {
            gl.glDeleteTextures(1, new int[] {texture}, 0);
        }
        texture = 0;
    }
}
