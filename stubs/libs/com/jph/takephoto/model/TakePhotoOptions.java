// Stand-in for the TakePhoto library's TakePhotoOptions: the pick options. The app sets none,
// so the stand-in has no option.
package com.jph.takephoto.model;

public class TakePhotoOptions {

    public static class Builder {

        public TakePhotoOptions create() {
            return new TakePhotoOptions();
        }
    }
}
