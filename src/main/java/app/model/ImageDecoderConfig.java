/*
 * Static helpers that switch an ImageDecoder to software-allocated bitmaps and to the low-RAM
 * memory policy; ImageSizeLimiter calls both.
 */
package app.model;

import android.graphics.ImageDecoder;

public abstract class ImageDecoderConfig {
    public static void useSoftwareAllocator(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }

    public static void useLowRamMemoryPolicy(ImageDecoder decoder) {
        decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
    }
}
