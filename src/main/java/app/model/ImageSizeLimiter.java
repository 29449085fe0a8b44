/*
 * Caps a decoded image's longer side at 1800 pixels, keeping the aspect ratio, and switches the
 * decoder to software allocation and the low-RAM policy.
 */
package app.model;

import android.graphics.ImageDecoder;
import android.util.Size;

public final class ImageSizeLimiter implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        Size size = info.getSize();
        int limit = 1800;
        int max = Math.max(size.getWidth(), size.getHeight());
        if (max > limit) {
            // For 4000x3000, scale is 1800/4000 = 0.45, so the target is 1800x1350. An image at or
            // under 1800 is left at full size.
            float scale = limit / ((float) max);
            // The floor of 1 keeps a very thin side from rounding to zero: 4000x1 gives 0.45,
            // which rounds to 0 and is raised to 1.
            decoder.setTargetSize(Math.max(1, Math.round(size.getWidth() * scale)), Math.max(1, Math.round(size.getHeight() * scale)));
        }
        ImageDecoderConfig.useSoftwareAllocator(decoder);
        ImageDecoderConfig.useLowRamMemoryPolicy(decoder);
    }
}
