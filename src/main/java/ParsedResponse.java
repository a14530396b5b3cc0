import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames. A .png file is one frame at offset 0. A .spr file is a sprite sheet:
 * u8 frame count, then per frame six big-endian 16-bit values (x, y, width, height in the sheet,
 * then the signed hot-spot x, y that is placed at the drawing point), then the sheet as a PNG.
 * A palette strip adds one colour variant of the sheet per palette row.
 */
final class ParsedResponse {
    /**
     * Scratch table of the frames a panel (9) or bar (3) is built from, filled by the caller.
     */
    public static int[] frameMap = new int[9];

    private Image[] variants;
    private int[] frames;

    private ParsedResponse(Image image, int[] frames) {
        this.variants = new Image[]{image};
        this.frames = frames;
    }

    private static ParsedResponse single(Image image) {
        return new ParsedResponse(image, new int[]{0, 0, image.getWidth(), image.getHeight(), 0, 0});
    }

    /**
     * A PNG from data[offset..offset+length); null when the range or the bytes are no image.
     */
    public static ParsedResponse parse(byte[] data, int offset, int length) {
        try {
            return single(Image.createImage(data, offset, length));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A .png or .spr resource; null when it is missing or unreadable.
     */
    public static ParsedResponse load(String path) {
        byte[] data = ImageCache.loadFile(path);
        if (data == null) {
            return null;
        }
        if (!path.endsWith(".spr")) {
            return parse(data, 0, data.length);
        }
        try {
            int count = data[0] & 0xff;
            int[] frames = new int[count * 6];
            for (int index = 0; index < frames.length; index++) {
                frames[index] = (short) ((data[1 + index * 2] & 0xff) << 8 | data[2 + index * 2] & 0xff);
            }
            int start = 1 + count * 12;
            return new ParsedResponse(Image.createImage(data, start, data.length - start), frames);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads path and makes one variant per palette row: the colours of row 0, found in the image,
     * are replaced by the same entries of each other row.
     */
    public static ParsedResponse loadStrip(String path, byte[] palette, int offset, int colors, int rows) {
        ParsedResponse sprite = load(path);
        if (sprite == null || rows < 1) {
            return sprite;
        }
        Image base = sprite.variants[0];
        int width = base.getWidth();
        int height = base.getHeight();
        int[] pixels = new int[width * height];
        base.getRGB(pixels, 0, width, 0, 0, width, height);
        sprite.variants = new Image[rows];
        sprite.variants[0] = base;
        int[] recoloured = new int[pixels.length];
        for (int row = 1; row < rows; row++) {
            for (int index = 0; index < pixels.length; index++) {
                recoloured[index] = pixels[index];
                for (int color = 0; color < colors; color++) {
                    if ((pixels[index] & 0xffffff) == rgb(palette, offset + color * 3)) {
                        recoloured[index] = pixels[index] & 0xff000000 | rgb(palette, offset + (row * colors + color) * 3);
                        break;
                    }
                }
            }
            sprite.variants[row] = Image.createRGBImage(recoloured, width, height, true);
        }
        return sprite;
    }

    private static int rgb(byte[] palette, int at) {
        return (palette[at] & 0xff) << 16 | (palette[at + 1] & 0xff) << 8 | palette[at + 2] & 0xff;
    }

    public int frameWidth(int frame) {
        return frame * 6 + 2 < frames.length ? frames[frame * 6 + 2] : 0;
    }

    public int frameHeight(int frame) {
        return frame * 6 + 3 < frames.length ? frames[frame * 6 + 3] : 0;
    }

    /**
     * Draws a frame with its hot-spot at (x, y), then moved by the anchor as for drawImage.
     * variant picks a palette row; a missing frame or row draws nothing or row 0.
     */
    public void drawFrame(Graphics graphics, int x, int y, int frame, int variant, int anchor) {
        int width = frameWidth(frame);
        int height = frameHeight(frame);
        if (width <= 0 || height <= 0 || variants == null) {
            return;
        }
        x -= frames[frame * 6 + 4];
        y -= frames[frame * 6 + 5];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        Image image = variants[variant >= 0 && variant < variants.length ? variant : 0];
        graphics.drawRegion(image, frames[frame * 6], frames[frame * 6 + 1], width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A w x h panel from nine frames, map[column * 3 + row]: corners as they are, edges and the
     * middle repeated to fill.
     */
    public void drawPanel(Graphics graphics, int x, int y, int w, int h, int[] map) {
        int[] columnX = {x, x + frameWidth(map[0]), x + w - frameWidth(map[6]), x + w};
        int[] rowY = {y, y + frameHeight(map[0]), y + h - frameHeight(map[2]), y + h};
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                fill(graphics, map[column * 3 + row], columnX[column], rowY[row], columnX[column + 1] - columnX[column], rowY[row + 1] - rowY[row]);
            }
        }
    }

    /**
     * A bar w wide from three frames: map[0] left, map[1] repeated, map[2] right.
     */
    public void drawBar(Graphics graphics, int x, int y, int w, int[] map) {
        int left = frameWidth(map[0]);
        int right = frameWidth(map[2]);
        fill(graphics, map[0], x, y, left, frameHeight(map[0]));
        fill(graphics, map[1], x + left, y, w - left - right, frameHeight(map[1]));
        fill(graphics, map[2], x + w - right, y, right, frameHeight(map[2]));
    }

    /**
     * Repeats a frame over a rectangle, clipped to it; the caller's clip is restored.
     */
    private void fill(Graphics graphics, int frame, int x, int y, int w, int h) {
        int width = frameWidth(frame);
        int height = frameHeight(frame);
        if (width <= 0 || height <= 0 || w <= 0 || h <= 0) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, w, h);
        for (int tileY = y; tileY < y + h; tileY += height) {
            for (int tileX = x; tileX < x + w; tileX += width) {
                drawFrame(graphics, tileX + frames[frame * 6 + 4], tileY + frames[frame * 6 + 5], frame, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Text is drawn with the device's fonts in the Graphics colour (Renderer), so a font sprite's
     * palette changes nothing on screen.
     */
    public void applyDefaultPalette() {
    }

    public void applyPalette(int style) {
    }

    public void release() {
        variants = null;
    }
}
