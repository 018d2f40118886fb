package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: images from bytes, and
 * rotated or flipped drawing done by MIDP 2's drawRegion.
 */
public class DirectUtils {
    // Sprite transforms by quarter turns (0, 90, 180, 270 counter-clockwise) and flips (none,
    // vertical, horizontal, both).
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_ROT180},
        {Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT90},
        {Sprite.TRANS_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_NONE},
        {Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270}};

    private DirectUtils() {
    }

    public static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int turns = (manipulation & 0x1FFF) / 90 % 4;
                int flips = ((manipulation & FLIP_VERTICAL) != 0 ? 1 : 0) | ((manipulation & FLIP_HORIZONTAL) != 0 ? 2 : 0);
                int transform = TRANSFORMS[turns][flips];
                int w = img.getWidth();
                int h = img.getHeight();
                if (transform >= Sprite.TRANS_MIRROR_ROT270) {
                    int t = w;
                    w = h;
                    h = t;
                }
                // The anchor is resolved here: the emulator's drawRegion places RIGHT, BOTTOM and
                // centre anchors one pixel off.
                if ((anchor & Graphics.RIGHT) != 0) {
                    x -= w;
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    x -= w / 2;
                }
                if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= h;
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    y -= h / 2;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
