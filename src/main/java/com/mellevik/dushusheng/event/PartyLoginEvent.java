/*
 * Immutable carrier for a third-party login result; the constructor turns each null argument into
 * an empty string, so every getter returns non-null.
 */
package com.mellevik.dushusheng.event;

/**
 * 第三方登录事件
 */
public class PartyLoginEvent {
    private String openId;
    private String nickName;
    private String headImageUrl;
    private String sex;

    public PartyLoginEvent(String openId, String nickName, String headImageUrl, String sex) {
        // For example, a null sex argument makes getSex() return "" instead of null.
        this.openId = openId == null ? "" : openId;
        this.nickName = nickName == null ? "" : nickName;
        this.headImageUrl = headImageUrl == null ? "" : headImageUrl;
        this.sex = sex == null ? "" : sex;
    }

    public String getOpenId() {
        return openId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public String getSex() {
        return sex;
    }
}
