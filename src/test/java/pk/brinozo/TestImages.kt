/*
 * Draws test pictures on the host with java.awt rather than Android graphics. draw creates an ARGB
 * image, fills it with the background, runs the caller's painting block, and then disposes the
 * graphics. face and text are meant to be called inside that block, and toBitmap or toPng turns
 * the result into an Android Bitmap or a PNG file.
 */
package pk.brinozo

import android.graphics.Bitmap
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.geom.Point2D
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Pictures for the tests, drawn with java.awt (it rasterizes shapes and text on any host). */
object TestImages {
    fun draw(width: Int, height: Int, background: Color = Color(200, 200, 200), paint: Graphics2D.() -> Unit): BufferedImage =
        BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { image ->
            image.createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                color = background
                fillRect(0, 0, width, height)
                paint()
                dispose()
            }
        }

    /**
     * getRGB returns packed ARGB ints row by row with a scan size of width, the layout that
     * Bitmap.createBitmap reads for ARGB_8888, so each pixel copies across one to one.
     */
    fun BufferedImage.toBitmap(): Bitmap =
        Bitmap.createBitmap(getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888)

    fun BufferedImage.toPng(file: File): String = file.also { ImageIO.write(this, "png", it) }.absolutePath

    /** A frontal cartoon face of width [w] centred at ([cx], [cy]): hair, shaded skin, eye sockets, eyes, nose, mouth. */
    fun Graphics2D.face(cx: Int, cy: Int, w: Int) {
        // For w = 200: h = 260, ey = cy - 32, ex = 40, er = 16. The hair oval spans cy - 160 to cy
        // - 30, and the head oval drawn next covers its lower part, leaving hair above the
        // forehead.
        val h = (w * 1.3).toInt()
        val ey = cy - h / 8
        val ex = w / 5
        val er = w / 12
        color = Color(40, 40, 40); fillOval(cx - w / 2 - 10, cy - h / 2 - 30, w + 20, h / 2)
        // The gradient radius is 0.65w, 130 px for w = 200, so the darkest skin tone falls at the
        // top and bottom of the head.
        paint = RadialGradientPaint(Point2D.Float(cx.toFloat(), cy.toFloat()), w * 0.65f, floatArrayOf(0f, 0.6f, 1f),
            arrayOf(Color(235, 200, 170), Color(215, 170, 135), Color(150, 105, 80)))
        fillOval(cx - w / 2, cy - h / 2, w, h)
        // For each eye, later fills cover earlier ones: socket, then brow line, then white, then
        // pupil.
        for (x in listOf(cx - ex, cx + ex)) {
            color = Color(110, 75, 60); fillOval(x - er * 2, ey - er * 2, er * 4, er * 3)
            color = Color(60, 40, 30); stroke = BasicStroke(w / 20f); drawLine(x - er - 8, ey - er * 2, x + er + 8, ey - er * 2)
            color = Color(200, 190, 180); fillOval(x - er, ey - er / 2 - 2, er * 2, er + 4)
            color = Color(30, 20, 10); fillOval(x - er / 2, ey - er / 2, er, er)
        }
        color = Color(245, 215, 190); fillRect(cx - w / 24, ey - er, w / 12, h / 4)
        color = Color(150, 100, 80); fillOval(cx - w / 10, cy + h / 10, w / 5, w / 14)
        color = Color(120, 50, 50); fillOval(cx - w / 6, cy + h / 4, w / 3, w / 10)
    }

    /**
     * Sets colour and font on every call, so the gradient paint or the stroke left by face does
     * not carry over into the text.
     */
    fun Graphics2D.text(value: String, x: Int, y: Int, size: Int, family: String = Font.SANS_SERIF) {
        color = Color.BLACK
        font = Font(family, Font.PLAIN, size)
        drawString(value, x, y)
    }
}
