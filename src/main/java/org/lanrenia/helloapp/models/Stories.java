/*
 * Holds a single slide key, with the same fields and accessors as SlideShow.
 */
package org.lanrenia.helloapp.models;

public class Stories {//basically a slide show

    private String slide_key;
    /**
     * The key stays null until setSlide_key is called.
     */
    public Stories() {
    }

    public Stories(String slide_key) {
        this.slide_key = slide_key;
    }

    public String getSlide_key() {
        return slide_key;
    }

    public void setSlide_key(String slide_key) {
        this.slide_key = slide_key;
    }
}
