import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A helper class to perform drawing via the MIDP graphics.
 */
final class GraphicsHelper
{
  /**
 * A variable to store the RGB values for cyan.
 */
  static int colorCyan = 0x00ffff;

  /**
 * A variable to store the RGB values for black.
 */
  static int colorBlack = 0x000000;

  /**
 * A variable to store the RGB values for blue.
 */
  static int colorBlue = 0x0000ff;

  /**
 * A variable to store the RGB values for magenta.
 */
  static int colorMagenta = 0xff00ff;

  /**
 * A variable to store the RGB values for gray.
 */
  static int colorGray = 0x808080;

  /**
 * A variable to store the RGB values for dark green.
 */
  static int colorDarkGreen = 0x008000;

  /**
 * A variable to store the RGB values for lime.
 */
  static int colorLime = 0x00ff00;

  /**
 * A variable to store the RGB values for maroon.
 */
  static int colorMaroon = 0x800000;

  /**
 * A variable to store the RGB values for navy.
 */
  static int colorNavy = 0x000080;

  /**
 * A variable to store the RGB values for olive.
 */
  static int colorOlive = 0x808000;

  /**
 * A variable to store the RGB values for purple.
 */
  static int colorPurple = 0x800080;

  /**
 * A variable to store the RGB values for red.
 */
  static int colorRed = 0xff0000;

  /**
 * A variable to store the RGB values for silver.
 */
  static int colorSilver = 0xc0c0c0;

  /**
 * A variable to store the RGB values for teal.
 */
  static int colorTeal = 0x008080;

  /**
 * A variable to store the RGB values for white.
 */
  static int colorWhite = 0xffffff;

  /**
 * A variable to store the RGB value for yellow.
 */
  static int colorYellow = 0xffff00;

  /**
 * Transform image option for mirrored rotation clockwise 180 degrees.
 */
  static int transformMirrorRot180 = Sprite.TRANS_MIRROR_ROT180;

  /**
 * Transform image option for a mirror around the vertical axis.
 */
  static int transformMirror = Sprite.TRANS_MIRROR;

  /**
 * Transform image option for no mirror, clockwise 180 degree rotation without flip.
 */
  static int transformRot180 = Sprite.TRANS_ROT180;

  /**
 * Transform image option for no mirror, clockwise 270 degree rotation without flip.
 */
  static int transformRot270 = Sprite.TRANS_ROT270;

  /**
 * Transform image option for no mirror, clockwise 90 degree rotation without flip.
 */
  static int transformRot90 = Sprite.TRANS_ROT90;

  /**
 * Transform image option for no transform.
 */
  static int transformNone = Sprite.TRANS_NONE;

  /**
 * The graphics object to draw to.
 */
  Graphics graphics;

  /**
 * The original graphics object that was supplied to the graphics helper.
 */
  Graphics baseGraphics;

  /**
 * The current transform to apply to drawn images.
 */
  int transform = GraphicsHelper.transformNone;

  /**
 * Graphics helper constructor.
 * 
 * @param graphics
 *          The graphics that should be wrapped by this helper.
 */
  GraphicsHelper(Graphics graphics)
  {
    this.graphics = graphics;
    // This is kept apart from graphics because transformed images are always drawn to this
    // original object, whatever graphics refers to later.
    this.baseGraphics = graphics;
    // The small monospace font is set once here and stays until setFont is called.
    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
  }

  /**
 * Draws a string to the graphics, anchored to the bottom left of the bounding box, two pixels below the given y.
 * 
 * @param text
 *          The text to draw
 * @param x
 *          The x location to draw at
 * @param y
 *          The y location to draw at
 */
  void drawText(String text, int x, int y)
  {
    // The box's bottom edge sits at y + 2, and the glyphs extend upwards from there. Drawing at y
    // = 10 puts the bottom of the text box on row 12.
    graphics.drawString(text, x, y + 2, Graphics.LEFT | Graphics.BOTTOM);
  } 

  /**
 * Draws the given image with the current transformation.
 * 
 * @param image
 *          The image to draw
 * @param x
 *          The x location to draw at
 * @param y
 *          The y location to draw at
 */
  void drawImage(Image image, int x, int y)
  {
    // Only the untransformed path draws through graphics; the transformed path below goes to
    // baseGraphics.
    if (transform == GraphicsHelper.transformNone)
    {
      graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }
    else
    {
      // The whole image is the source region. With the 90 or 270 degree transforms the drawn area
      // swaps its sides: a 16x32 image drawn at (x, y) covers 32 wide by 16 high, with its
      // top-left corner still at (x, y).
      int width = image.getWidth();
      int height = image.getHeight();
      baseGraphics.drawRegion(image, 0, 0, width, height, transform, x, y,
          Graphics.LEFT | Graphics.TOP);
    }
  } 

  /**
 * Set the transformation applied to images drawn afterwards. Expected to be one of the GraphicsHelper.transform*
 * constants.
 * 
 * @param transformation
 *          The transformation.
 */
  void setTransform(int transformation)
  {
    // The value is not checked here and goes straight to drawRegion, which throws
    // IllegalArgumentException for any code other than its transform constants. It applies to
    // every later drawImage until it is changed.
    transform = transformation;
  } 

  /**
 * Draws a straight line from the XY coordinates to the XY coordinates, using the current color.
 * 
 * @param x1
 *          The x coordinate of the start of the line
 * @param y1
 *          The y coordinate of the start of the line
 * @param x2
 *          The x coordinate of the end of the line
 * @param y2
 *          The y coordinate of the end of the line
 */
  void drawLine(int x1, int y1, int x2, int y2)
  {
    graphics.drawLine(x1, y1, x2, y2);
  } 

  /**
 * Draws the outline of a rectangle using the current color and stroke style.
 * 
 * @param x
 *          The x location of the left side of the rectangle
 * @param y
 *          The y location of the top side of the rectangle
 * @param width
 *          The width of the rectangle
 * @param height
 *          The height of the rectangle
 */
  void drawRect(int x, int y, int width, int height)
  {
    graphics.drawRect(x, y, width, height);
  } 

  /**
 * Fills a rectangle with the current color.
 * 
 * @param x
 *          The x location of the left side of the rectangle
 * @param y
 *          The y location of the top side of the rectangle
 * @param width
 *          The width of the rectangle
 * @param height
 *          The height of the rectangle
 */
  void fillRect(int x, int y, int width, int height)
  {
    graphics.fillRect(x, y, width, height);
  } 

  /**
 * Sets the current font to be used by future draw calls.
 * 
 * @param f
 *          The font to use.
 */
  void setFont(Font f)
  {
    graphics.setFont(f);
  } 

  /**
 * Does nothing.
 */
  void reset()
  {
  } 

  /**
 * Returns the given color unchanged.
 */
  static int identity(int color)
  {
    return color;
  } 

  /**
 * @param r
 *          The red value
 * @param g
 *          The green value
 * @param b
 *          The blue value
 * @return The color
 */
  static int rgb(int r, int g, int b)
  {
    // Each component should be 0 to 255. The parts are added rather than masked, so a larger value
    // carries into the next channel. For example, rgb(255, 128, 0) gives 0xff8000, while rgb(0,
    // 256, 0) gives 0x010000, a dark red.
    return (r << 16) + (g << 8) + b;
  } 

  /**
 * Set the current drawing color.
 * 
 * @param color
 *          The RGB color
 */
  void setColor(int color)
  {
    // The top byte of the int is ignored, so only the low 24 bits select the color.
    graphics.setColor(color);
  } 

  /**
 * Always returns 0.
 * 
 * @return 0
 */
  int measureText(int first, int second)
  {
    return 0;
  } 

  /**
 * Repaints the game canvas and waits for the repaint to finish.
 */

  void flushRepaint(boolean flush)
  {
    Midlet.gameCanvas.repaint();
    Midlet.gameCanvas.serviceRepaints();
  } 
}
