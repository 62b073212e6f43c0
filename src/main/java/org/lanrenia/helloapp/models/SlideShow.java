/*
 * Holds one slide key string, set through the one-argument constructor or the setter; the
 * no-argument constructor leaves it null.
 */
package org.lanrenia.helloapp.models;

public class SlideShow {

private String slide_key;
    public SlideShow(){

    }
    public SlideShow(String slide_key) {
        this.slide_key = slide_key;
    }

    public String getSlide_key() {
        return slide_key;
    }

    public void setSlide_key(String slide_key) {
        this.slide_key = slide_key;
    }
}
