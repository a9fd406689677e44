/*
 * Holds a choice's id, plain text and HTML body, and serves the HTML with a header that loads a
 * bundled font for the page body.
 */
package com.ralbelor.shruti.model;

public class HtmlChoice {

    private int id;
    private String html;
    private String text;

    public HtmlChoice(int id, String html, String text) {
        this.id = id;
        this.html = html;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    /**
     * The style header is added on every read, so the stored html stays unchanged and setHtml
     * replaces only the body.
     */
    public String getHtml() {
		return "<head><style type='text/css'> @font-face { font-family: myfont; src: url('file:///android_asset/NotoSansOriyaGujarati.ttf')} body{font-family: myfont;} </style></head>" + html;
    }

    public String getText() {
        return text;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setText(String text) {
        this.text = text;
    }
}
