package net.elrorix.android.util.utils;

import net.elrorix.android.model.ImageOrder;

/**
 * Image order interface.
 */
public interface ImageTask {

    /**
     * Orders up the image.
     * 
     * @param imageOrder image order
     */
    void orderImage(ImageOrder imageOrder);

    /**
     * Orders up the image, ordering it last in line for the queue.
     * 
     * @param imageOrder image order object
     */
    void orderImageFifo(ImageOrder imageOrder);

    /**
     * Orders up the image, ordering it first in line for the queue.
     * 
     * @param imageOrder image order object
     */
    void orderImageLifo(ImageOrder imageOrder);

}
