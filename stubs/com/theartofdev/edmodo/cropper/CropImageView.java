// Stand-in for the cropper's view class: only its Guidelines option is used.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines { ON }
}
