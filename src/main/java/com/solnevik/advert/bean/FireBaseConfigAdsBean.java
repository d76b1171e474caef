/*
 * Holds three lists of ad unit ids, one per ad format, read from the JSON shown below; a list
 * whose key is missing stays null.
 */
package com.solnevik.advert.bean;

import java.util.List;

/**
 * The ad-unit ids JSON: {"bannerIds": [...], "interstIds": [...], "videoIds": [...]}.
 */
public class FireBaseConfigAdsBean {
    private List<String> bannerIds;
    private List<String> interstIds;
    private List<String> videoIds;

    public List<String> getBannerIds() {
        return bannerIds;
    }

    public List<String> getInterstIds() {
        return interstIds;
    }

    public List<String> getVideoIds() {
        return videoIds;
    }
}
