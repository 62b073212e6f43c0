// Stand-in for Android Image Cropper's CropImageView: only the guideline modes callers name.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        ON
    }
}
