/*
 * A mutable result bean with an implicit no-argument constructor and a getter and setter for each
 * field, so it is filled one field at a time.
 */
package com.norsabex.general.rest;

/**
 * One question found by the answers search: its title, the highlighted part of its body, its url
 * and whether it has an accepted answer.
 */
public class QuestionsEntity
{
    private String title;
    /**
     * May carry bold markup around the matched terms, and stays null when the question has no
     * body.
     */
    private String highlight;
    private String url;
    /**
     * Stays false until setAccepted(true) is called.
     */
    private boolean accepted;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getHighlight()
    {
        return highlight;
    }

    public void setHighlight(String highlight)
    {
        this.highlight = highlight;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public boolean isAccepted()
    {
        return accepted;
    }

    public void setAccepted(boolean accepted)
    {
        this.accepted = accepted;
    }
}
