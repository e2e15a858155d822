/*
 * The callback that ImageLoader invokes after setting a loaded or cached bitmap; it is also passed
 * the default image.
 */
package com.ixbetra.du.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageLoadListener {

  /**
   * Takes both a URI and a bitmap; implementations decide which one to use.
   */
  void display(String uri, Bitmap bitmap, ImageView imageView, int loadingResource);

}
