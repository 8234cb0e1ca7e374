/*
 * Holds one feedback message: its text, the sender's email and an extra string. content and email
 * can be read back, while extra can only be set.
 */
package com.dornezo.familylocator.data.entity;

public class FeedbackEntity extends BaseModel {

    private String content;
    private String email;
    private String extra;

    /**
     * Feedback has no identity of its own, so the identifier is always null.
     */
    @Override
    public String getIdentifier() {
        return null;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
