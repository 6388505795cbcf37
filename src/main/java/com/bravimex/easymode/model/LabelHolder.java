/*
 * A mutable pair of strings, a text and a hint, each filled through its setter.
 */
package com.bravimex.easymode.model;

/**
 * A text with its hint, such as a step count with its calories.
 */
public class LabelHolder {
    private String text;
    private String hint;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
