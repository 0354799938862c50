/*
 * Maps a font-size choice word to three sizes, for message, sender and timestamp text. Built from
 * a word, the object does not set its own size fields, which keep their default of 24. Instead it
 * stores the matching sizes in a one-element list of new TextSizes objects, and callers read them
 * through getTextsizes().get(0).
 */
package Classes;

import java.util.ArrayList;

public class TextSizes {
    private ArrayList<TextSizes> textsizes = new ArrayList<TextSizes>();
    private float messagesize = 24;
    private float sendersize = 24;
    private float tssize = 24;
    private String selectedfontsize;

    public TextSizes(int messagesize, int sendersize, int tssize){
        this.messagesize = messagesize;
        this.sendersize = sendersize;
        this.tssize = tssize;
    }
    public TextSizes(String size){
        this.selectedfontsize = size;
        // Runs inside the constructor, so the list is filled as soon as the object exists. A null
        // size throws NullPointerException here.
        getTextsize();
    }

    public float getMessagesize() {
        return messagesize;
    }

    public void setMessagesize(float messagesize) {
        this.messagesize = messagesize;
    }

    public float getSendersize() {
        return sendersize;
    }

    public void setSendersize(float sendersize) {
        this.sendersize = sendersize;
    }

    public float getTssize() {
        return tssize;
    }

    public void setTssize(float tssize) {
        this.tssize = tssize;
    }

    public void getTextsize(){
        // Comparisons ignore case, so "small" and "SMALL" both match. Any other word matches none
        // of the three checks and leaves the list empty.
        if (selectedfontsize.equalsIgnoreCase("Small")){
            setsmalltextsize();
        }
        if (selectedfontsize.equalsIgnoreCase("Large")){
            setlargetextsize();
        }
        if (selectedfontsize.equalsIgnoreCase("Medium")){
            setmediumtextsize();
        }
    }
    private void setsmalltextsize(){
        // Clearing first keeps exactly one entry in the list even if getTextsize runs again.
        textsizes.clear();
        // The arguments are message, sender and timestamp sizes in that order: 10, 14 and 6 for
        // small, 14, 18 and 8 for medium, and 18, 22 and 10 for large.
        TextSizes st = new TextSizes(10,14,6);
        textsizes.add(st);
    }
    private void setlargetextsize(){
        textsizes.clear();
        TextSizes st = new TextSizes(18,22,10);
        textsizes.add(st);
    }
    private void setmediumtextsize(){
        textsizes.clear();
        TextSizes st = new TextSizes(14,18,8);
        textsizes.add(st);
    }

    public ArrayList<TextSizes> getTextsizes() {
        return textsizes;
    }

    public void setTextsizes(ArrayList<TextSizes> textsizes) {
        this.textsizes = textsizes;
    }
}
