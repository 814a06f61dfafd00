package com.fendatro.smartconnect;

/**
 * User rating of a hotspot. The ordinal is sent as the rating, so it equals the number of stars.
 */
public enum EnumHotspotRating {
    NO_STAR,
    ONE_STAR,
    TWO_STARS,
    THREE_STARS,
    FOUR_STARS,
    FIVE_STARS
}
