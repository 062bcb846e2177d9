package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.PointF;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for GPUImage's GPUImageToneCurveFilter: reads a Photoshop .acv curve file and keeps
 * its curves (composite, red, green, blue) as control points in 0..1, as the library does.
 */
public class GPUImageToneCurveFilter extends GPUImageFilter {
    private PointF[] rgbCompositeControlPoints;
    private PointF[] redControlPoints;
    private PointF[] greenControlPoints;
    private PointF[] blueControlPoints;

    /**
     * Big-endian shorts: version, curve count, then per curve its point count and each point as
     * (output y, input x) in 0..255. Curves past the fourth are ignored; a file cut short changes
     * nothing (the error is printed, as the library does).
     */
    public void setFromCurveFileInputStream(InputStream input) {
        try (DataInputStream in = new DataInputStream(input)) {
            in.readShort();
            PointF[][] curves = new PointF[in.readShort()][];
            for (int i = 0; i < curves.length; i++) {
                curves[i] = new PointF[in.readShort()];
                for (int j = 0; j < curves[i].length; j++) {
                    float y = in.readShort() / 255f;
                    curves[i][j] = new PointF(in.readShort() / 255f, y);
                }
            }
            rgbCompositeControlPoints = curves[0];
            redControlPoints = curves[1];
            greenControlPoints = curves[2];
            blueControlPoints = curves[3];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
