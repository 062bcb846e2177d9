package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;

/** Stand-in for GPUImage's GPUImageTwoInputFilter: keeps its second input, the bitmap it combines with the image. */
public class GPUImageTwoInputFilter extends GPUImageFilter {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
